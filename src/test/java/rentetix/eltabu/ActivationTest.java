/*
 * Robolectric tests of licence activation in ViewMainScreen. One test checks that a refused code
 * leaves the "activation" preference empty and the menu locked. The other two enter demo mode
 * through TestSupport, once with the server rule running and once with it stopped, and check the
 * welcome text, the course list, or the error and finish path.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.app;
import static rentetix.eltabu.TestSupport.latestDialog;
import static rentetix.eltabu.TestSupport.prefs;
import static rentetix.eltabu.TestSupport.press;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Activation with a code, and the demo mode, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
  /**
   * As a JUnit class rule it wraps the whole class, so every test shares one instance.
   */
  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  @Test
  public void theLicenceServerRefusesACodeAndTheAppStaysUnactivated() throws Exception {
    ViewMainScreen activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    AlertDialog activation = latestDialog();
    ((EditText) ((LinearLayout) shadowOf(activation).getView()).getChildAt(1)).setText("1234567890");
    press(DialogInterface.BUTTON_POSITIVE);
    AlertDialog error = latestDialog();
    assertEquals(activity.getString(R.string.error), shadowOf(error).getTitle().toString());
    assertEquals("Der Aktivierungscode ist ungültig.", shadowOf(error).getMessage().toString());
    // The preference must remain "", meaning a refused code stores nothing.
    assertEquals("", prefs().getString("activation", ""));
    assertFalse(activity.bMenuAvailable);
  }

  @Test
  public void demoModeSyncsTheDemoTeachersCourses() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    assertTrue(Helpers.isDemoMode(activity));
    assertEquals("Willkommen, Thomas Müller (MÜL)", ((TextView) activity.findViewById(R.id.lblWelcome)).getText().toString());
    assertTrue(((TextView) activity.findViewById(R.id.lblLastSync)).getText().toString().startsWith("Letzte Synchronisation: "));
    ExpandableListView courses = activity.findViewById(R.id.elvMyCourses);
    // Demo data yields two half-year groups, the first holding three courses.
    assertEquals(2, courses.getExpandableListAdapter().getGroupCount());
    assertEquals(3, courses.getExpandableListAdapter().getChildrenCount(0));
  }

  @Test
  public void demoModeWithoutServerShowsTheErrorAndFinishes() throws Exception {
    // Stopped before startup so the demo request fails; the finally block restarts it because
    // later tests share the class rule.
    TestSupport.stopStub();
    try {
      ViewMainScreen activity = TestSupport.startInDemoMode();
      AlertDialog error = latestDialog();
      // askAppServer puts APP_SERVER into its error text, so the host shows up in the dialog.
      assertTrue(shadowOf(error).getMessage().toString().contains("www.appserver.example"));
      press(DialogInterface.BUTTON_POSITIVE);
      assertTrue(activity.isFinishing());
      // After the failure no "DEMOVERSION" value was stored.
      assertFalse(Helpers.isDemoMode(app()));
    } finally {
      TestSupport.startStub();
    }
  }
}
