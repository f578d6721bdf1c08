/*
 * Checks what ViewMainScreen does at start for given settings and device state. Covered: the
 * activation dialog while no valid key is stored, also after recreation with the menu disabled;
 * finishing when Wi-Fi reports no MAC address; the crash log of its uncaught exception handler;
 * and the About dialog in demo mode. Settings go straight into the app's SharedPreferences before
 * the activity is built.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.app;
import static rentetix.eltabu.TestSupport.idle;
import static rentetix.eltabu.TestSupport.latestDialog;
import static rentetix.eltabu.TestSupport.prefs;
import static rentetix.eltabu.TestSupport.str;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWifiInfo;

/** The start with its licence gate, and About. */
@RunWith(RobolectricTestRunner.class)
public class ViewMainScreenTest {

  static void setActivation(String key) {
    // commit writes synchronously, so the key is stored before the next activity is set up and
    // reads it.
    prefs().edit().putString("activation", key).commit();
  }

  /**
   * Checks the dialog's shape: its title, an EditText as the second child of its layout, OK as the
   * positive button and demo mode as the negative one.
   */
  private static void assertActivationDialog() {
    AlertDialog d = latestDialog();
    assertNotNull(d);
    assertTrue(d.isShowing());
    assertEquals(str(R.string.activation_title), shadowOf(d).getTitle().toString());
    LinearLayout lay = (LinearLayout) shadowOf(d).getView();
    assertTrue(lay.getChildAt(1) instanceof EditText);
    assertEquals(str(android.R.string.ok), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals(str(R.string.demo_mode), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
  }

  @Test
  public void withoutActivationTheActivationDialogShows() {
    Robolectric.buildActivity(ViewMainScreen.class).setup();
    assertActivationDialog();
  }

  @Test
  public void aRecreatedActivityKeepsTheActivationDialogAndTheMenuDisabled() {
    ActivityController<ViewMainScreen> c = Robolectric.buildActivity(ViewMainScreen.class).setup();
    AlertDialog first = latestDialog();
    c.recreate();
    // The rebuilt activity shows its own dialog, a different instance from the first.
    assertNotSame(first, latestDialog());
    assertActivationDialog();
    RoboMenu menu = new RoboMenu(c.get());
    c.get().onCreateOptionsMenu(menu);
    c.get().onPrepareOptionsMenu(menu);
    // The first three menu items stay disabled while the app is not activated.
    for (int i = 0; i < 3; i++)
      assertFalse(menu.getItem(i).isEnabled());
  }

  @Test
  public void aKeyThatFailsTheSignatureCheckIsNoActivation() {
    setActivation("bm90IGEgc2lnbmF0dXJl");
    Robolectric.buildActivity(ViewMainScreen.class).setup();
    assertActivationDialog();
  }

  @Test
  public void withoutWifiMacTheAppSaysSoAndFinishes() {
    WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setMacAddress(null);
    shadowOf(wm).setConnectionInfo(info);
    ViewMainScreen activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    AlertDialog d = latestDialog();
    assertEquals(str(R.string.wlan_not_found), shadowOf(d).getMessage().toString());
    // idle runs anything the click queued on the main looper before isFinishing is read.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theCrashHandlerWritesTheCrashLog() throws Exception {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // A no-op default is set first, so whatever the activity installs sits on top of it, and
    // nothing that handler passes the exception on to rethrows in the test. The finally block
    // restores the previous default.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
    try {
      Robolectric.buildActivity(ViewMainScreen.class).setup().recreate(); // as on a rotation
      // Calls the handler that is current after creation and recreation directly, without any
      // thread actually dying.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom 42"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eltabu_crashlog.txt");
    String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(written.contains("boom 42"));
    // indexOf equals lastIndexOf only when the text occurs exactly once.
    assertEquals(written.indexOf("boom 42"), written.lastIndexOf("boom 42")); // once, not once for each activity created
  }

  @Test
  public void aboutShowsNameVersionDateAndDemoHint() {
    // Marks the install as demo, so the About text ends with the demo hint.
    setActivation("DEMOVERSION");
    ViewMainScreen activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnAbout));
    AlertDialog d = latestDialog();
    assertEquals(str(R.string.about_eltabu), shadowOf(d).getTitle().toString());
    String msg = shadowOf(d).getMessage().toString();
    // The expected message is a name line, a version line with 4.2, then a date line whose value
    // is not checked.
    assertTrue(msg, msg.startsWith("Eltabu\n" + str(R.string.version) + ": 4.2\n" + str(R.string.datum) + ": "));
    assertTrue(msg, msg.endsWith("Demo-Version!"));
  }
}
