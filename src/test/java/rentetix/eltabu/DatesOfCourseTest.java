/*
 * Robolectric tests of a course's dates screen. openCourse taps M 10b in the main list, captures
 * the started intent and builds KursActivity from it, keeping both for later result delivery. The
 * tests check the row texts, colours and row recycling, the initial scroll position, opening a
 * lesson in ViewTermin at the tapped index, and passing a changed lesson back through the activity
 * results to the course list and the main page.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dates of a course (KursActivity, FragmentDatesOfCourse), on the demo data. */
@RunWith(RobolectricTestRunner.class)
public class DatesOfCourseTest {
  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  /**
   * Kept as fields so the second test can hand the course's result back to the same main activity
   * and intent.
   */
  ViewMainScreen main;
  Intent courseIntent;

  /** Demo mode, then a tap on "M 10b" of the second half-year. */
  KursActivity openCourse() throws Exception {
    main = TestSupport.startInDemoMode();
    ExpandableListView elv = main.findViewById(R.id.elvMyCourses);
    // Child 1 of group 0 is M 10b, the second course of the second half-year.
    CourseOverviewTest.tap(elv, ExpandableListView.getPackedPositionForChild(0, 1));
    courseIntent = shadowOf(main).getNextStartedActivity();
    assertEquals(KursActivity.class.getName(), courseIntent.getComponent().getClassName());
    return Robolectric.buildActivity(KursActivity.class, courseIntent).setup().get();
  }

  /**
   * Joins status and topic with "|" so one string compares a whole row.
   */
  static String row(ListView lv, int position) {
    View v = lv.getAdapter().getView(position, null, lv);
    return CourseOverviewTest.text(v, R.id.status) + "|" + CourseOverviewTest.text(v, R.id.thema);
  }

  @Test
  public void aCourseListsItsDatesAndATappedDateOpensAtThatLesson() throws Exception {
    KursActivity course = openCourse();
    assertEquals("Termine des Kurses M 10b", ((TextView) course.findViewById(R.id.lblCourse)).getText().toString());
    ListView lv = course.findViewById(R.id.lstTermine);
    // Rows run chronologically from finished lessons through not-yet-entered ones to future ones.
    String[] rows = { "Abgeschlossen|Quadratische Gleichungen", "Abgeschlossen|Klassenarbeit 1", "Ausgefallen|Wandertag",
        "Nicht abgeschlossen|Satz des Vieta", "Nicht eingetragen|", "Nicht eingetragen|", "Zukünftig|Quadratische Funktionen",
        "Zukünftig|Klassenarbeit 2" };
    assertEquals(rows.length, lv.getAdapter().getCount());
    for (int i = 0; i < rows.length; i++)
      assertEquals(rows[i], row(lv, i));
    View first = lv.getAdapter().getView(0, null, lv);
    // The first entry is a double lesson, so its date ends with " (2 Std.)".
    assertTrue(CourseOverviewTest.text(first, R.id.datum).endsWith(" (2 Std.)"));
    assertEquals(Helpers.TERMIN_STATUS_FINISHED_OR_DID_NOT_TAKE_PLACE, ((TextView) first.findViewById(R.id.status)).getCurrentTextColor());
    View reused = lv.getAdapter().getView(0, lv.getAdapter().getView(4, null, lv), lv); // a recycled row without topic
    // Reusing a row without a topic must make the topic view visible again.
    assertEquals(View.VISIBLE, reused.findViewById(R.id.thema).getVisibility());

    assertEquals(2, lv.getFirstVisiblePosition());  // the row before the first lesson still to do
    // Row 4 is the first "Nicht eingetragen" lesson.
    shadowOf(lv).performItemClick(4);
    Intent lesson = shadowOf(course).getNextStartedActivity();
    assertEquals(ViewTermin.class.getName(), lesson.getComponent().getClassName());
    // The intent carries the course id 101 and the list index 4.
    assertEquals(101, lesson.getIntExtra("id", 0));
    assertEquals(4, lesson.getIntExtra("idx", -1));
    ViewTermin termin = Robolectric.buildActivity(ViewTermin.class, lesson).setup().get();
    TestSupport.pump();
    ViewPager pager = termin.findViewById(R.id.viewPager);
    // The pager has one page per list row (8) and opens on the tapped index.
    assertEquals(8, pager.getAdapter().getCount());
    assertEquals(4, pager.getCurrentItem());
    View page = ((PagerAdapter) pager.getAdapter()).getItem(4).getView();
    // The page label and the list row show the same date text.
    assertEquals(CourseOverviewTest.text(lv.getAdapter().getView(4, null, lv), R.id.datum), CourseOverviewTest.text(page, R.id.lblTermin));
  }

  @Test
  public void backFromAChangedLessonTheCourseAndTheMainPageReload() throws Exception {
    KursActivity course = openCourse();
    ListView lv = course.findViewById(R.id.lstTermine);
    shadowOf(lv).performItemClick(4);
    Intent lesson = shadowOf(course).getNextStartedActivity();
    ViewTermin termin = Robolectric.buildActivity(ViewTermin.class, lesson).setup().get();
    TestSupport.pump();
    // what FragmentTermin does when the lesson is saved as not taken place
    new DbHelper(termin).setTerminAusgefallen(3015, "Krank", termin._uid);
    // The dirty flag makes ViewTermin's result report a change, which makes the course reload.
    termin._bDirty = true;
    termin.finish();
    // Robolectric does not deliver results by itself, so the result is passed to the course
    // explicitly.
    shadowOf(course).receiveResult(lesson, Activity.RESULT_OK, shadowOf(termin).getResultIntent());
    assertEquals("Ausgefallen|Krank", row(lv, 4));

    course.finish();
    Intent result = shadowOf(course).getResultIntent();
    assertEquals("course", result.getStringExtra("source"));
    assertTrue(result.getBooleanExtra("dirty", false));
    // The main page recounts M 10b, going from 2 not-entered lessons to 1.
    shadowOf(main).receiveResult(courseIntent, Activity.RESULT_OK, result);
    ExpandableListView elv = main.findViewById(R.id.elvMyCourses);
    assertEquals("1 offen, 1 nicht eingetragen",
        CourseOverviewTest.text(CourseOverviewTest.childRow(elv, 0, 1), R.id.coursestatus));
  }
}
