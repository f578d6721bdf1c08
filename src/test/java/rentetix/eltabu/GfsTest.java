/*
 * Robolectric tests of the GFS page, the second pager page of a course. The tests accept or
 * decline registrations and mark an accepted presentation as held, using the confirmation dialogs,
 * the date picker and the topic popup. Local rows are checked with SQL, and serverCopy checks the
 * server's state by deleting the local rows and running a full sync through the main screen's
 * menu. Each action is followed by idle or pump so posted work and background tasks have finished
 * before the asserts run.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.goOffline;
import static rentetix.eltabu.TestSupport.idle;
import static rentetix.eltabu.TestSupport.query;
import static rentetix.eltabu.TestSupport.sql;
import static rentetix.eltabu.TestSupport.str;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** GFS presentations, the second page of a course. */
@RunWith(RobolectricTestRunner.class)
public class GfsTest {
  ViewMainScreen main;
  KursActivity course;

  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  /**
   * Page 1 of the course's ViewPager is the GFS page, and idle lets its lists populate.
   */
  void openGfsPage(int courseId) throws Exception {
    main = TestSupport.startInDemoMode();
    course = TestSupport.openCourse(main, courseId);
    ((ViewPager) course.findViewById(R.id.viewPager)).setCurrentItem(1);
    idle();
  }

  /** Expands a student's entry of a list; returns its child row (buttons, or date, topic and enter). */
  View expand(int listId, String student) {
    ExpandableListView elv = (ExpandableListView) course.findViewById(listId);
    for (int g = 0; g < elv.getExpandableListAdapter().getGroupCount(); g++)
      if (((GFSAnmeldung) elv.getExpandableListAdapter().getGroup(g))._strSchueler.equals(student)) {
        elv.expandGroup(g);
        idle();
        // Converts the child's packed position to an index among the current child views.
        return elv.getChildAt(elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)) - elv.getFirstVisiblePosition());
      }
    throw new AssertionError(student + " not listed");
  }

  /** Status, date and topic of a GFS as the server has them: local rows dropped, everything synced anew (menu Sync). */
  String serverCopy(int gid) throws Exception {
    // After the local rows are dropped and lastsync is set far back, the Sync menu item fetches
    // everything again, so the row read afterwards is the server's version.
    sql("DELETE FROM gfs_ID WHERE _id = " + gid);
    sql("DELETE FROM gfsanmeldung_ID WHERE gid = " + gid);
    sql("UPDATE identities SET lastsync = '2000-01-01 00:00:00'");
    main.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnSync));
    TestSupport.pump();
    return query("SELECT status || '|' || datum || '|' || thema FROM gfs_ID g, gfsanmeldung_ID a WHERE a.gid = g._id AND g._id = " + gid);
  }

  static void touch(View v) {
    // A single ACTION_UP at (1, 1) is enough for the views' touch listeners here; idle then runs
    // what they posted.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    idle();
  }

  static void ok(AlertDialog d) {
    // Clicks the positive button and idles so the dialog's action runs before the asserts.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void acceptingARegistrationAfterConfirmationReachesTheServer() throws Exception {
    openGfsPage(101);
    // With the spinner on its first entry, the pending-registrations block llgfs1 is shown.
    assertEquals(View.VISIBLE, course.findViewById(R.id.llgfs1).getVisibility());
    expand(R.id.elvAngemeldet, "Becker, Anna").findViewById(R.id.btnAnnehmen).performClick();
    AlertDialog d = TestSupport.latestDialog();
    assertEquals(str(R.string.confirmaccept), shadowOf(d).getTitle().toString());
    assertEquals(str(R.string.sureaccept, "Becker, Anna"), shadowOf(d).getMessage().toString());
    ok(d);
    // "saved_and_synced" confirms that the change reached the server, not just the local database.
    assertEquals(str(R.string.saved_and_synced), ShadowToast.getTextOfLatestToast());
    // Status "a" marks an accepted registration.
    assertEquals("a", query("SELECT status FROM gfsanmeldung_ID WHERE gid = 501"));
    // The empty-list label shows, so no pending registration is left.
    assertEquals(View.VISIBLE, course.findViewById(R.id.lblKeineAngemeldeten).getVisibility());
    expand(R.id.elvAngenommen, "Becker, Anna");
    // pump lets the background sync finish before serverCopy replaces the local rows.
    TestSupport.pump();
    assertTrue(serverCopy(501).startsWith("a|"));
  }

  @Test
  public void aDeclinedRegistrationStaysListedAsDeclinedAndOfflineIsOnlySaved() throws Exception {
    openGfsPage(103);
    // Going offline first means the decline is stored locally and the toast reads "saved", not
    // "saved_and_synced".
    goOffline();
    expand(R.id.elvAngemeldet, "Hoffmann, Paul").findViewById(R.id.btnAblehnen).performClick();
    AlertDialog d = TestSupport.latestDialog();
    assertEquals(str(R.string.suredecline, "Hoffmann, Paul"), shadowOf(d).getMessage().toString());
    ok(d);
    assertEquals(str(R.string.saved), ShadowToast.getTextOfLatestToast());
    // Status "l" marks a declined registration.
    assertEquals("l", query("SELECT status FROM gfsanmeldung_ID WHERE gid = 506"));
    ExpandableListView elv = (ExpandableListView) course.findViewById(R.id.elvAngemeldet);
    idle();
    // A declined entry keeps its group row but has no child row of buttons.
    assertEquals(0, elv.getExpandableListAdapter().getChildrenCount(0));
    String details = ((TextView) elv.getChildAt(0).findViewById(R.id.gfsdetails)).getText().toString();
    assertTrue(details, details.endsWith("(" + str(R.string.denied) + ")"));
  }

  @Test
  public void anAcceptedGfsIsMarkedHeldWithDateOfTheHalfYearAndTopic() throws Exception {
    openGfsPage(101);
    Spinner spn = (Spinner) course.findViewById(R.id.spnGFSView);
    // Spinner entry 1 switches to the accepted-GFS block llgfs2.
    spn.setSelection(1);
    idle();
    assertEquals(View.GONE, course.findViewById(R.id.llgfs1).getVisibility());
    assertEquals(View.VISIBLE, course.findViewById(R.id.llgfs2).getVisibility());
    View row = expand(R.id.elvAngenommen, "Yilmaz, Deniz");
    EditText txtDatum = (EditText) row.findViewById(R.id.txtDatum), txtTopic = (EditText) row.findViewById(R.id.txtTopic);
    assertEquals("Die Geschichte der Null", txtTopic.getText().toString());

    String today = txtDatum.getText().toString();
    touch(txtDatum);
    DatePickerFragment frg = (DatePickerFragment) course.getSupportFragmentManager().findFragmentByTag("datePicker");
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_MONTH, 1);
    // A date in the future is refused with the gfszukunft message, and the date field keeps its
    // previous text.
    frg.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    assertEquals(str(R.string.gfszukunft), shadowOf(TestSupport.latestDialog()).getMessage().toString());
    assertEquals(today, txtDatum.getText().toString());
    DatePickerDialog dpd = (DatePickerDialog) frg.getDialog();
    DatePicker picker = dpd.getDatePicker();
    day.add(Calendar.DAY_OF_MONTH, -42); // the half-year began 40 days ago: the picker goes back to today
    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
    // From 42 days back, adding 38 gives a date four days ago, which lies within the half-year.
    day.add(Calendar.DAY_OF_MONTH, 38);
    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    ok(dpd);
    // The field shows the date in the default DateFormat, while the database stores yyyy-MM-dd.
    assertEquals(DateFormat.getDateInstance().format(day.getTime()), txtDatum.getText().toString());

    touch(txtTopic);
    AlertDialog popup = TestSupport.latestDialog();
    assertEquals(str(R.string.topic), shadowOf(popup).getTitle().toString());
    ((EditText) shadowOf(popup).getView()).setText("Null und Unendlich");
    ok(popup);
    assertEquals("Null und Unendlich", txtTopic.getText().toString());

    // Entering marks the GFS as held: status "d" with the picked date and the new topic.
    row.findViewById(R.id.btnEnter).performClick();
    assertEquals(str(R.string.saved_and_synced), ShadowToast.getTextOfLatestToast());
    String held = "d|" + Helpers.SDF_DATE.format(day.getTime()) + "|Null und Unendlich";
    assertEquals(held, query("SELECT status || '|' || datum || '|' || thema FROM gfs_ID g, gfsanmeldung_ID a WHERE a.gid = g._id AND g._id = 502"));
    // Saving leaves the spinner on the accepted view.
    assertEquals(1, spn.getSelectedItemPosition());
    // Entry 2 shows the held list llgfs3; row 1 is the entry just marked held.
    spn.setSelection(2);
    idle();
    assertEquals(View.VISIBLE, course.findViewById(R.id.llgfs3).getVisibility());
    ListView lv = (ListView) course.findViewById(R.id.lvGehalten);
    assertEquals(2, lv.getAdapter().getCount());
    assertEquals(str(R.string.topic_1, "Null und Unendlich"), ((TextView) lv.getChildAt(1).findViewById(R.id.gfsthema)).getText().toString());
    // Pending sync work is finished first so serverCopy compares against the server's stored
    // state.
    TestSupport.pump();
    assertEquals(held, serverCopy(502));
  }
}
