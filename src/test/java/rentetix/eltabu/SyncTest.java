/*
 * Runs the main screen in demo mode against the stub and checks synchronisation. Local edits go up
 * and come back under a second identity of the same teacher. An older local edit loses a conflict
 * to the server's data. A course or half year the stub deletes leaves the local tables, and errors
 * are reported by toast. Answers cut short leave the database writable. A Sync on the second page
 * fills the statistics tables. Some tests change the stub with stubPost or stop it, and restore it
 * in finally so that the tests do not depend on each other. useIdentity stores a further identity
 * and makes it the current one, as the settings activity would.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rentetix.eltabu.TestSupport.app;
import static rentetix.eltabu.TestSupport.prefs;
import static rentetix.eltabu.TestSupport.pump;
import static rentetix.eltabu.TestSupport.query;
import static rentetix.eltabu.TestSupport.usedId;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Synchronising with the school server, and the download of the class statistics, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  static void sync(ViewMainScreen activity) throws Exception {
    // Toasts are cleared first, so after a quiet sync the latest toast is null.
    ShadowToast.reset();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnSync));
    pump();
  }

  /** A new identity of the teacher, stored and selected as ViewSettings does. */
  static void useIdentity(String user, String pass) {
    ContentValues iv = new ContentValues();
    iv.put("username", user);
    iv.put("url", "http://www.school-demo.example/demo/");
    iv.put("lastsync", "0000-00-00");
    iv.put("timediff", 0);
    iv.put("kuerzel", "");
    iv.put("name", "");
    iv.put("certificate", "");
    // The row gets the values a fresh identity starts with; the columns are filled in later by the
    // sync.
    iv.put("usedyear", -1);
    DbHelper dbh = new DbHelper(app());
    SQLiteDatabase db = dbh.getWritableDatabase();
    // insert returns the new row id, which serves as the identity id for the password key and
    // usedid.
    int id = (int) db.insert("identities", null, iv);
    db.close();
    // The password is kept encrypted in the preferences under "pass_" plus the id, and usedid
    // switches the app to this identity.
    prefs().edit().putString("pass_" + id, Helpers.encrypt(pass)).putInt("usedid", id).commit();
    AsyncSynchronizeDB.CheckForSchema(dbh, id);
  }

  @Test
  public void localChangesReachTheServerAndFromThereAnotherIdentityOfTheTeacher() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    DbHelper dbh = new DbHelper(activity);
    // Four kinds of change are made under the demo identity: an excuse, a leave of absence, a held
    // presentation and a remark.
    dbh.setSchuelerExcused(1002, 3014, true, usedId());
    dbh.addBeurlaubung(usedId(), 1003, 3015, "Krank");
    dbh.setGFSGehalten(502, new Date(), "Null und nichtig", 101);
    dbh.addRemark(1001, "Referat vergessen.", usedId());
    new AsyncSynchronizeDB(activity).execute(); // as FragmentBemerkungen does after saving a remark
    pump();
    // A positive _id shows the server accepted the remark and gave it an id.
    assertTrue(Integer.parseInt(query("SELECT _id FROM bemerkung_ID WHERE text = 'Referat vergessen.'")) > 0);

    // Switching identities means the next sync fetches what the demo identity uploaded, now seen
    // by the other identity.
    useIdentity("mueller", "geheim");
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnSync));
    // While the sync runs, its progress layout replaces the main layout; this is checked before
    // pump lets it finish.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.laySync).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.layMain).getVisibility());
    pump();
    assertEquals(100, ((ProgressBar) activity.findViewById(R.id.prgSync)).getProgress());
    assertEquals(View.GONE, activity.findViewById(R.id.laySync).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.layMain).getVisibility());
    assertEquals("1001", query("SELECT sid FROM bemerkung_ID WHERE text = 'Referat vergessen.'"));
    // Two columns are joined into one string so that a single assertion checks both.
    assertEquals("-1 f", query("SELECT status || ' ' || stattgefunden FROM anwesenheit_ID, termin_ID WHERE tid = 3014 AND sid = 1002 AND _id = tid"));
    assertEquals("Krank", query("SELECT grund FROM beurlaubung_ID WHERE sid = 1003"));
    assertEquals("Null und nichtig d", query("SELECT thema || ' ' || status FROM gfs_ID, gfsanmeldung_ID WHERE _id = 502 AND gid = _id"));
  }

  @Test
  public void anOlderLocalChangeThanTheServersIsAConflictAndTheServersDataIsTaken() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    int demo = usedId();
    new DbHelper(activity).setTerminAusgefallen(3016, "Hitzefrei", demo);
    // More than a second passes between the demo identity's edit and the other identity's later
    // edit of the same lesson, so the first is clearly the older one.
    Thread.sleep(1100);
    useIdentity("mueller", "geheim");
    sync(activity);
    new DbHelper(activity).setTerminAusgefallen(3016, "Lehrerfortbildung", usedId());
    sync(activity);
    // The other identity's newer edit is accepted without a conflict.
    assertNull(ShadowToast.getTextOfLatestToast());

    prefs().edit().putInt("usedid", demo).commit();
    sync(activity);
    // Back under the demo identity its older edit conflicts; the toast holds the conflict text
    // after a newline, and the server's version replaces the local one.
    assertEquals("\n" + activity.getString(R.string.sync_conflicts), ShadowToast.getTextOfLatestToast());
    assertEquals("Lehrerfortbildung", query("SELECT thema FROM termin_ID WHERE _id = 3016"));
  }

  @Test
  public void aCourseTheServerNoLongerHoldsLeavesTheLocalTablesAtTheSyncOnStart() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    TestSupport.stubPost("/stub/deletecourse", "103");
    // A new activity syncs when it starts, which applies the deletion the stub was told about.
    activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get(); // the next start syncs
    pump();
    assertEquals("0", query("SELECT COUNT(*) FROM kurs_ID WHERE _id = 103"));
    assertEquals("0", query("SELECT COUNT(*) FROM termin_ID WHERE kid = 103"));
    assertEquals("0", query("SELECT COUNT(*) FROM besucht_ID WHERE kid = 103"));
    // The student in this row goes too, along with the course's lessons and enrolments.
    assertEquals("0", query("SELECT COUNT(*) FROM schueler_ID WHERE _id = 1101"));
    ExpandableListView courses = activity.findViewById(R.id.elvMyCourses);
    // Two of the three courses remain in the list.
    assertEquals(2, courses.getExpandableListAdapter().getChildrenCount(0));
  }

  @Test
  public void halfYearsTheServerDeletedAreNoLongerUsedByThisIdentityAlone() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    int demo = usedId();
    useIdentity("mueller", "geheim");
    sync(activity);
    int other = usedId();
    // After its first sync the other identity uses half year 2.
    assertEquals("2", query("SELECT usedyear FROM identities WHERE _id = " + other));
    prefs().edit().putInt("usedid", demo).commit();
    TestSupport.stubPost("/stub/deleteyears", "1,2");
    try {
      sync(activity);
    } finally {
      TestSupport.startStub();
    }
    // Only the identity that ran the sync drops its half year to -1; the other one keeps 2.
    assertEquals("-1", query("SELECT usedyear FROM identities WHERE _id = " + demo));
    assertEquals("2", query("SELECT usedyear FROM identities WHERE _id = " + other));
  }

  @Test
  public void aWrongPasswordOrAnUnreachableServerIsReported() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    // Storing a wrong password for the current identity makes the stub refuse the login.
    prefs().edit().putString("pass_" + usedId(), Helpers.encrypt("falsch")).commit();
    sync(activity);
    assertEquals("Benutzername oder Passwort falsch.", ShadowToast.getTextOfLatestToast());
    // With the stub stopped, the address cannot be reached, and the toast starts with the
    // invalid-address text.
    TestSupport.stopStub();
    try {
      sync(activity);
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.url_is_invalid, "http://www.school-demo.example/demo/")));
    } finally {
      TestSupport.startStub();
    }
    // After both failures the main layout is visible again.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.layMain).getVisibility());
  }

  @Test
  public void answersCutShortLeaveTheDatabaseUsable() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    ViewPager pager = activity.findViewById(R.id.viewPager);
    // Page 0 runs the normal sync, and page 1 the statistics download; each is cut short with
    // value 30, which is reset to 0 in finally.
    for (int page = 0; page < 2; page++) { // the sync, then the statistics download
      pager.setCurrentItem(page);
      TestSupport.stubPost("/stub/truncatesync", "30");
      try {
        sync(activity);
      } finally {
        TestSupport.stubPost("/stub/truncatesync", "0");
      }
      new DbHelper(activity).addRemark(1001, "Referat " + page, usedId()); // no transaction was left open
    }
    sync(activity);
    // The loop ends on page 1, so this complete sync downloads the statistics: two classes.
    assertEquals("2", query("SELECT COUNT(*) FROM stat_klasse_ID"));
    pager.setCurrentItem(0);
    // Back on page 0 a complete sync uploads the remark added after the cut-short statistics
    // download.
    sync(activity);
    assertTrue(Integer.parseInt(query("SELECT _id FROM bemerkung_ID WHERE text = 'Referat 1'")) > 0);
  }

  @Test
  public void syncOnTheSecondPageDownloadsTheStatistics() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
    sync(activity);
    assertEquals("2", query("SELECT COUNT(*) FROM stat_klasse_ID"));
    assertEquals("6", query("SELECT COUNT(*) FROM stat_schueler_ID"));
    // The counts are those of the default demo data: 2 classes, 6 students and 11 rows in
    // stat_ist_in_ID.
    assertEquals("11", query("SELECT COUNT(*) FROM stat_ist_in_ID"));
    assertTrue(Integer.parseInt(query("SELECT COUNT(*) FROM stat_anwesenheit_ID")) > 0);
    assertTrue(query("SELECT lastgetstats FROM identities WHERE _id = " + usedId()).startsWith("20"));
    assertEquals(View.VISIBLE, activity.getSecondPage().getView().findViewById(R.id.layMain).getVisibility());
  }
}
