/*
 * Exercises the app's update check from three entry points, against the stub server that the class
 * rule keeps running for all tests: the update menu item, the sync item's login, and the check due
 * at start. It also covers the APK download. Before each test the stub advertises version 4.2, the
 * app's own, and sends downloads with a length. Tests then raise or lower that version and compare
 * dialog texts with the app's string resources. HTTPS trust is JVM-wide state, so it is replaced
 * before each test and put back after.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.goOffline;
import static rentetix.eltabu.TestSupport.latestDialog;
import static rentetix.eltabu.TestSupport.press;
import static rentetix.eltabu.TestSupport.pump;
import static rentetix.eltabu.TestSupport.query;
import static rentetix.eltabu.TestSupport.sql;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.security.KeyStore;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check and download, on the demo install, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * Starts the stub once for the class and stops it after. startStub blocks until the stub prints
   * its ready line, so the first stubPost finds it listening.
   */
  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  /**
   * Read when the class loads, before any test swaps it, so trustAsBefore can put back the JVM's
   * own default.
   */
  static final SSLSocketFactory DEFAULT_SSL = HttpsURLConnection.getDefaultSSLSocketFactory();

  /**
   * The stub process outlives each test, so settings a test changed are reset here. With 4.2 on
   * both sides, a check reports up to date unless the test changes it.
   */
  @Before
  public void serverHasTheAppsVersion() throws Exception {
    TestSupport.stubPost("/stub/appversion", "4.2");
    TestSupport.stubPost("/stub/chunked", "false");
    trustTheAppServer();
  }

  @After
  public void trustAsBefore() {
    HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SSL);
  }

  /** The device trusts the maker's server (the download is https): here the stub's certificate, read from its handshake. */
  static void trustTheAppServer() throws Exception {
    // An empty in-memory keystore (load with nulls) gets the first certificate returned for the
    // server's URL. The trust managers built from it then have that certificate as their only
    // anchor.
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    ks.setCertificateEntry("appserver", Helpers.getListOfCertificates(null, "https://www.appserver.example/", null)[0]);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(null, tmf.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }

  /**
   * pump waits until the check's background task has finished and its dialog is posted, so the
   * message read answers this check and not an earlier one.
   */
  static String checkFromMenu(ViewMainScreen main) throws InterruptedException {
    main.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnUpdate));
    pump();
    return shadowOf(latestDialog()).getMessage().toString();
  }

  @Test
  public void updateFromTheMenuDownloadsTheApkAndStartsItsInstallation() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    TestSupport.stubPost("/stub/appversion", "9.9");
    assertEquals(main.getString(R.string.oldversion, "9.9", "4.2"), checkFromMenu(main));
    // press pumps until the AsyncTask pool is idle, so the download has finished and the install
    // Intent is already queued.
    press(DialogInterface.BUTTON_POSITIVE);
    Intent install = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(1024, new File(install.getData().getPath()).length());
  }

  @Test
  public void aDownloadWithoutContentLengthIsInstalledToo() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    TestSupport.stubPost("/stub/appversion", "9.9");
    // Makes the stub send the file without a Content-Length, so the download cannot know the size
    // in advance and must read to the end of the stream.
    TestSupport.stubPost("/stub/chunked", "true");
    checkFromMenu(main);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(1024, new File(shadowOf(main).getNextStartedActivity().getData().getPath()).length());
  }

  @Test
  public void theMenuCheckSaysWhenTheAppIsUpToDateNewerOrOlderThanTheServer() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    assertEquals(main.getString(R.string.app_is_up_to_date, "4.2"), checkFromMenu(main));
    TestSupport.stubPost("/stub/appversion", "1.0");
    assertEquals(main.getString(R.string.app_is_newer_than_server, "1.0", "4.2"), checkFromMenu(main));
    TestSupport.stubPost("/stub/appversion", "4.10"); // newer: the parts compare as numbers
    // With numeric parts, 4.10 is ahead of 4.2 because 10 > 2. Compared as text it would sort
    // before 4.2, and the app would be reported as newer.
    assertEquals(main.getString(R.string.oldversion, "4.10", "4.2"), checkFromMenu(main));
  }

  @Test
  public void theLoginCheckOfASyncOffersTheUpdateAndCancelLeavesTheHint() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    TestSupport.stubPost("/stub/appversion", "9.9");
    main.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnSync));
    pump();
    assertEquals(main.getString(R.string.oldversion, "9.9", "4.2"), shadowOf(latestDialog()).getMessage().toString());
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(View.VISIBLE, main.findViewById(R.id.lblNeedUpdate).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.laySync).getVisibility());
  }

  @Test
  public void aDueCheckAtStartIsSilentWhenUpToDateAndElseOffersToRemindLater() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    // Setting the date to yesterday and building a second activity runs the start-up check; the
    // first activity only supplies strings.
    makeCheckDue();
    Robolectric.buildActivity(ViewMainScreen.class).setup();
    pump();
    assertEquals(inDays(14), nextUpdateCheck());

    makeCheckDue();
    TestSupport.stubPost("/stub/appversion", "9.9");
    Robolectric.buildActivity(ViewMainScreen.class).setup();
    pump();
    // The reminder is a plain Dialog with its own layout, not an AlertDialog, so ShadowDialog
    // finds it and its views are looked up by id.
    Dialog d = ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.oldversion, "9.9", "4.2"), ((TextView) d.findViewById(R.id.txtLabel)).getText().toString());
    Spinner interval = d.findViewById(R.id.spnNextAlert);
    // The interval spinner preselects position 1; choosing position 2 stores a date 7 days ahead,
    // as the assertion below shows.
    assertEquals(1, interval.getSelectedItemPosition());
    interval.setSelection(2);
    d.findViewById(R.id.btnRemindLater).performClick();
    pump();
    assertEquals(inDays(7), nextUpdateCheck());
  }

  @Test
  public void offlineCheckAndFailedDownloadSaySo() throws Exception {
    ViewMainScreen main = TestSupport.startInDemoMode();
    TestSupport.stubPost("/stub/appversion", "9.9");
    checkFromMenu(main);
    // With the stub stopped, the download's connection fails. The finally block restarts it so
    // that later tests and the class rule find it running.
    TestSupport.stopStub();
    try {
      press(DialogInterface.BUTTON_POSITIVE);
      assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.error) + ": "));
    } finally {
      TestSupport.startStub();
    }
    goOffline();
    assertEquals(main.getString(R.string.device_is_offline), checkFromMenu(main));
  }

  /** The day of the next update check has come. */
  static void makeCheckDue() {
    // There is no WHERE clause, so every identity row is made due. The date comes from inDays, so
    // it has the same format that nextUpdateCheck is compared against.
    sql("UPDATE identities SET nextupdatecheck = '" + inDays(-1) + "'");
  }

  static String inDays(int days) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, days);
    return Helpers.SDF_DATE.format(c.getTime());
  }

  static String nextUpdateCheck() {
    return query("SELECT nextupdatecheck FROM identities");
  }
}
