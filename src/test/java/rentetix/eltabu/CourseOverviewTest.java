/*
 * Robolectric tests of the expandable course list on ViewMainScreen, using demo data. The helpers
 * build rows straight from the adapter or lay the list out so a tap reaches a real row view, and
 * other test classes reuse them. The tests check group labels, colours and per-course counts, that
 * the expanded half-year is saved as usedyear and restored after a restart, and the sync reminder
 * text after a back-dated lastsync.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.goOffline;
import static rentetix.eltabu.TestSupport.query;
import static rentetix.eltabu.TestSupport.sql;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The course overview on the main page, on the demo data. */
@RunWith(RobolectricTestRunner.class)
public class CourseOverviewTest {
  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Builds a fresh child view with no recycled view, so the texts reflect the adapter's current
   * data.
   */
  static View childRow(ExpandableListView elv, int g, int c) {
    return elv.getExpandableListAdapter().getChildView(g, c, false, null, elv);
  }

  /** Lays the list out and clicks its item at the given flat position, as a tap does. */
  static void tap(ExpandableListView elv, long packedPosition) {
    // An exact 480 x 3000 pixel layout is tall enough for every row to exist as a child view,
    // which getChildAt needs.
    elv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    elv.layout(0, 0, 480, 3000);
    int flat = elv.getFlatListPosition(packedPosition);
    // The flat position minus the first visible position converts it to an index among the list's
    // child views.
    elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, elv.getItemIdAtPosition(flat));
  }

  @Test
  public void theMainPageShowsTheHalfYearsWithTheirCourses() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    ExpandableListView elv = activity.findViewById(R.id.elvMyCourses);
    ExpandableListAdapter a = elv.getExpandableListAdapter();
    assertEquals(2, a.getGroupCount());
    TextView year2 = (TextView) a.getGroupView(0, true, null, elv), year1 = (TextView) a.getGroupView(1, false, null, elv);
    assertEquals("2. Halbjahr", year2.getText().toString());
    assertEquals(Helpers.TERMIN_STATUS_UNFINISHED, year2.getCurrentTextColor());  // M 10b has 3 past lessons to do
    assertEquals("1. Halbjahr", year1.getText().toString());
    // An opaque white label marks a half-year with nothing left to do.
    assertEquals(0xFFFFFFFF, year1.getCurrentTextColor());
    // On start, the second half-year (group 0) is expanded and the first is not.
    assertTrue(elv.isGroupExpanded(0));
    assertFalse(elv.isGroupExpanded(1));

    String[][] courses = { { "Inf 11", "0 offen, 2 nicht eingetragen" }, { "M 10b", "1 offen, 2 nicht eingetragen" },
        { "Ph 10b", "2 offen, 1 nicht eingetragen" } };
    assertEquals(3, a.getChildrenCount(0));
    for (int c = 0; c < 3; c++) {
      assertEquals(courses[c][0], text(childRow(elv, 0, c), R.id.coursename));
      assertEquals(courses[c][1], text(childRow(elv, 0, c), R.id.coursestatus));
    }
    // weekly rhythm: the regular lessons only (not the extra lesson of Inf 11 in the 9th hour)
    String weekday = android.text.format.DateFormat.format("E", new Date(System.currentTimeMillis() - 2 * 86400000L)).toString();
    assertEquals(weekday + ", 7.-8. Std.", text(childRow(elv, 0, 0), R.id.courserhythm));
    // Ph 10b has two regular slots, joined by "; ".
    assertEquals(2, text(childRow(elv, 0, 2), R.id.courserhythm).split("; ").length);
    assertEquals("0 offen, 0 nicht eingetragen", text(childRow(elv, 1, 0), R.id.coursestatus));
  }

  @Test
  public void expandingAYearMakesItTheUsedYear() throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    ExpandableListView elv = activity.findViewById(R.id.elvMyCourses);
    // Tapping a collapsed group expands it, collapses the other, and stores its index in the
    // identity's usedyear.
    tap(elv, ExpandableListView.getPackedPositionForGroup(1));
    assertTrue(elv.isGroupExpanded(1));
    assertFalse(elv.isGroupExpanded(0));
    assertEquals(1, Integer.parseInt(query("SELECT usedyear FROM identities WHERE _id = " + activity._usedid)));

    // started again (offline, a recent sync: no reminder) the used year is the open one
    AlertDialog before = TestSupport.latestDialog();
    // Offline, the restart performs no sync, so only the stored usedyear decides which group
    // opens.
    goOffline();
    activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    TestSupport.pump();
    elv = activity.findViewById(R.id.elvMyCourses);
    assertTrue(elv.isGroupExpanded(1));
    assertFalse(elv.isGroupExpanded(0));
    assertSame(before, TestSupport.latestDialog());
  }

  /**
   * Back-dates lastsync by the given days plus one hour, restarts offline and returns the hint
   * dialog's message; the extra hour keeps the age from falling just short of the whole number of
   * days.
   */
  private static String reminderAfter(int daysSinceSync) throws Exception {
    ViewMainScreen activity = TestSupport.startInDemoMode();
    sql("UPDATE identities SET lastsync = '"
        + Helpers.SDF_DATETIME.format(new Date(System.currentTimeMillis() - daysSinceSync * 86400000L - 3600000L)) + "'");
    goOffline();
    activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    TestSupport.pump();
    AlertDialog d = TestSupport.latestDialog();
    assertTrue(d.isShowing());
    assertEquals(activity.getString(R.string.hint), shadowOf(d).getTitle().toString());
    return shadowOf(d).getMessage().toString();
  }

  /**
   * With a lastsync 22 days back the expected text reads "3 Wochen".
   */
  @Test
  public void offlineForOverThreeWeeksTheAppRemindsOfTheUnsyncedEntries() throws Exception {
    // changed since then: 16 of the demo teacher's lessons
    assertEquals("Die letzte Synchronisation liegt 3 Wochen zurück, seitdem wurden 16 Einträge geändert. Bitte synchronisieren Sie bald.",
        reminderAfter(22));
  }

  @Test
  public void afterOverTwoMonthsTheReminderCountsMonths() throws Exception {
    assertTrue(reminderAfter(70).startsWith("Die letzte Synchronisation liegt 2 Monate zurück, seitdem wurden 21 Einträge"));
  }
}
