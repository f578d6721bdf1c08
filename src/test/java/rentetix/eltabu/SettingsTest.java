/*
 * Drives the settings activity, mostly launched on its own with a plain Intent, and checks the
 * identity workflow: testing a login, saving, adding a second identity, selecting one and deleting
 * it after a confirmation. It also covers a wrong password, an unreachable server, and an unknown
 * https certificate that is accepted, stored and then used by a sync. The last test reaches
 * settings from the demo main screen, where the page is read-only and hands back a result that
 * leaves the course list unchanged. type fills the three login fields, and click insists that the
 * control is enabled, clicks it, then calls pump.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.app;
import static rentetix.eltabu.TestSupport.latestDialog;
import static rentetix.eltabu.TestSupport.press;
import static rentetix.eltabu.TestSupport.pump;
import static rentetix.eltabu.TestSupport.query;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Settings and identities. ViewSettings checks no licence and only demo installs reach the main page here,
 * so the full (non-demo) page is started with the menu's Intent on an install without activation.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * Ends with a slash; the first test types the address without it and expects this form back
   * after the connection test.
   */
  static final String PORTAL = "http://www.school-portal.example/demo/";

  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  static ViewSettings open() {
    // The Intent carries no extras, which gives the full, non-demo page.
    return Robolectric.buildActivity(ViewSettings.class, new Intent(app(), ViewSettings.class)).setup().get();
  }

  static EditText field(ViewSettings s, int id) {
    return s.findViewById(id);
  }

  static void type(ViewSettings s, String user, String url, String pass) {
    field(s, R.id.txtUsername).setText(user);
    field(s, R.id.txtBaseURL).setText(url);
    field(s, R.id.txtPassword).setText(pass);
  }

  static void click(ViewSettings s, int id) throws InterruptedException {
    View v = s.findViewById(id);
    // performClick runs the listener even on a disabled view, so this check stops a test from
    // pressing what a user could not.
    assertTrue(v.isEnabled());
    v.performClick();
    pump();
  }

  @Test
  public void identitiesAreCreatedTestedSavedSelectedAndDeleted() throws Exception {
    ViewSettings s = open();
    Spinner ids = s.findViewById(R.id.spnIdentities);
    Button test = s.findViewById(R.id.btnTest);
    assertEquals(0, ids.getCount());
    List<String> texts = new ArrayList<>();
    // The caption of the test button changes while pump runs and ends on the plain caption, so
    // each intermediate caption is recorded here to be checked afterwards.
    test.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence c, int a, int b, int d) { }
      public void onTextChanged(CharSequence c, int a, int b, int d) { }
      public void afterTextChanged(Editable e) { texts.add(e.toString()); }
    });
    type(s, "mueller", "http://www.school-portal.example/demo", "geheim");
    click(s, R.id.btnTest);
    assertEquals(PORTAL, field(s, R.id.txtBaseURL).getText().toString());
    // Some caption made from testconn_n with the value 10 must have appeared during the test; the
    // recorded list is the failure message.
    assertTrue(texts.toString(), texts.contains(s.getString(R.string.testconn_n, 10)));
    assertEquals(s.getString(R.string.testconn), test.getText().toString());
    click(s, R.id.btnSave);
    click(s, R.id.btnNewId);
    type(s, "schulz", PORTAL, "geheim2");
    click(s, R.id.btnTest);
    click(s, R.id.btnSave);
    // Two saves, with a new identity between them, leave two entries in the spinner.
    assertEquals(2, ids.getCount());

    ids.setSelection(0);
    pump();
    assertEquals("mueller", field(s, R.id.txtUsername).getText().toString());
    assertEquals("geheim", field(s, R.id.txtPassword).getText().toString());
    click(s, R.id.btnDelIdentity);
    // The confirmation text is built from the selected identity's user name and address.
    assertEquals(s.getString(R.string.askdeleteidentity, "mueller", PORTAL), shadowOf(latestDialog()).getMessage().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(1, ids.getCount());
    // After the deletion the remaining identity is selected, shown as "user (address)".
    assertEquals("schulz (" + PORTAL + ")", ids.getSelectedItem().toString());

    s.finish();
    // Any identity change makes finish return idchanged as true.
    assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("idchanged", false));
  }

  @Test
  public void theLoginCheckRefusesAWrongPasswordAndAnUnknownServer() throws Exception {
    ViewSettings s = open();
    type(s, "mueller", PORTAL, "falsch");
    click(s, R.id.btnTest);
    assertEquals("Benutzername oder Passwort falsch.", shadowOf(latestDialog()).getMessage().toString());
    // A failed login test leaves Save disabled.
    assertFalse(s.findViewById(R.id.btnSave).isEnabled());
    field(s, R.id.txtBaseURL).setText("http://www.nowhere.example/");
    click(s, R.id.btnTest);
    String msg = shadowOf(latestDialog()).getMessage().toString();
    // startsWith is used because text about the failure follows the formatted prefix.
    assertTrue(msg, msg.startsWith(s.getString(R.string.url_is_invalid, "http://www.nowhere.example/")));
  }

  @Test
  public void anUnknownHttpsCertificateIsAcceptedStoredAndTrustedAfterwards() throws Exception {
    String url = "https://www.school-portal.example/eltabu/";
    ViewSettings s = open();
    type(s, "mueller", url, "geheim");
    click(s, R.id.btnTest);
    AlertDialog d = latestDialog();
    assertEquals(s.getString(R.string.important_hint), shadowOf(d).getTitle().toString());
    assertTrue(shadowOf(d).getMessage().toString().contains("URL: " + url));
    // The first positive press accepts the hint that shows the address; the second confirms the
    // follow-up question, which asks whether the user is sure.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(s.getString(R.string.are_you_sure), shadowOf(latestDialog()).getMessage().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    click(s, R.id.btnSave);
    s.finish();

    // the sync the app runs after an edit trusts the stored certificate
    new AsyncSynchronizeDB(s).execute();
    pump();
    // Only the saved identity has a non-empty certificate, and its name column is filled by the
    // sync; a name here shows the sync got through using that certificate.
    assertEquals("Thomas Müller", query("SELECT name FROM identities WHERE length(certificate) > 0"));
  }

  @Test
  public void demoSettingsShowTheDemoIdentityReadOnlyAndTheMainPageKeepsItsData() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    // The stub drops course 103 here, so any sync on return would shrink the list, as SyncTest
    // shows.
    TestSupport.stubPost("/stub/deletecourse", "103");
    main.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnSettings));
    // The Intent the menu sent is reused, so the settings activity opens in the caller's demo
    // mode.
    IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
    ViewSettings s = Robolectric.buildActivity(ViewSettings.class, i.intent).setup().get();
    pump();
    assertEquals("http://www.school-demo.example/demo/", field(s, R.id.txtBaseURL).getText().toString());
    // In demo mode, every control that could change the identity is disabled.
    for (int id : new int[] { R.id.btnTest, R.id.btnSave, R.id.btnNewId, R.id.btnDelIdentity, R.id.spnIdentities, R.id.txtPassword })
      assertFalse(s.findViewById(id).isEnabled());

    s.finish();
    assertFalse(shadowOf(s).getResultIntent().getBooleanExtra("idchanged", true));
    // Robolectric does not route the result between these separately built activities, so
    // receiveResult delivers it by hand.
    shadowOf(main).receiveResult(i.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    pump();
    // Three courses remain, so with idchanged false the main screen did not sync again after the
    // stub dropped course 103.
    assertEquals(3, ((ExpandableListView) main.findViewById(R.id.elvMyCourses)).getExpandableListAdapter().getChildrenCount(0));
  }
}
