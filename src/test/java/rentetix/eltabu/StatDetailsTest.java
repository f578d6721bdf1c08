/*
 * Reaches a student's attendance details the way a user does, by tapping the student's details row
 * on the statistics page, then builds the started activity from the captured Intent.
 * openDetailsPage gives the pager a fixed size, checks the page title and collects its
 * TimetableViews. The tests render them to bitmaps, check a cell's colour at computed pixel
 * coordinates and tap the cell to read the toast it shows. The weekly page checks one late lesson
 * two weeks back, and the summary page checks the late and excused grids for today's weekday.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A student's attendance details: tap a student on the statistics page, then both pages of StatDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatDetailsTest {
  /** Weekday of today, Monday = 0: the demo course M 10b (lessons 3 and 4) falls on it every week. */
  static final int TODAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  /** Taps "Details…" of Anna Becker, starts the activity the app asks for, lays out and draws the given page. */
  static List<TimetableView> openDetailsPage(int page, String title) throws Exception {
    // Two statistics pages come from here: StatisticsTest.statisticsPage runs the sync that fills
    // the student list.
    ViewMainScreen main = TestSupport.startInDemoMode();
    View statistics = StatisticsTest.statisticsPage(main);
    ((ExpandableListView) statistics.findViewById(R.id.elvMyStudents)).expandGroup(0);
    ExpandableListView elv = StatisticsTest.students(statistics);
    // With group 0 expanded, its header sits at flat position 0 and its children start at 1, so
    // child 5 of group 0 is flat row 6, the details row.
    elv.performItemClick(elv.getChildAt(6), 6, elv.getExpandableListAdapter().getChildId(0, 5));
    // The tap only starts an activity; its Intent is taken here and the activity is built by hand.
    Intent intent = shadowOf(main).getNextStartedActivity();
    StatDetailsActivity details = Robolectric.buildActivity(StatDetailsActivity.class, intent).setup().get();
    ViewPager pager = details.findViewById(R.id.viewPager);
    pager.setCurrentItem(page);
    // An explicit measure and layout give the pager and its pages a fixed 1080 by 1920 size, so
    // the pixel positions and bitmaps below do not depend on a device.
    pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    pager.layout(0, 0, 1080, 1920);
    // The pager's child index is taken as the page index.
    ViewGroup content = (ViewGroup) pager.getChildAt(page);
    assertEquals(title, ((TextView) content.findViewById(R.id.tvTitle)).getText().toString());
    ViewGroup list = content.findViewById(R.id.llMain);
    List<TimetableView> views = new ArrayList<>();
    // Only TimetableView children are collected, so titles and other views in the list are
    // skipped.
    for (int i = 0; i < list.getChildCount(); i++)
      if (list.getChildAt(i) instanceof TimetableView)
        views.add((TimetableView) list.getChildAt(i));
    return views;
  }

  static Bitmap draw(View v) {
    // createBitmap fails on zero size, so the view has to be laid out first, as openDetailsPage
    // does.
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    return b;
  }

  static void tap(View v, float x, float y) {
    // Only an ACTION_UP event is sent, at view-local coordinates, straight to onTouchEvent.
    v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void theWeeklyCalendarDrawsAndTellsALessonsStatus() throws Exception {
    List<TimetableView> weeks = openDetailsPage(0, "Anwesenheit von Anna Becker (2. Halbjahr)");
    for (TimetableView week : weeks)
      draw(week);
    // two weeks ago she came 5 minutes late to M 10b, lessons 3-4
    TimetableView week = weeks.get(weeks.size() - 3);
    // Adding the column counts of the days before today to 1 gives today's first column; on a
    // Wednesday (TODAY 2) this is 1 plus Monday's and Tuesday's columns.
    int col = 1;
    for (int d = 0; d < TODAY; d++)
      col += week.getColumnsOfDay(d);
    // y lies two 45-pixel rows below the border and header, which is where the lesson-3 row the
    // comment above refers to starts.
    int x = week.getXCoord(col), y = TimetableView.BORDER + TimetableView.HEADER_HEIGHT + 2 * 45;
    // The colour is sampled a few pixels inside the cell, away from its edge.
    assertEquals(Color.parseColor("#006400"), draw(week).getPixel(x + 5, y + 5));
    tap(week, x + 10, y + 20);
    assertEquals("5 Minuten verspätet", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theAggregatedTimetableDrawsItsModesAndTellsACellsFigures() throws Exception {
    List<TimetableView> modes = openDetailsPage(1, "Zusammenfassung für Anna Becker (2. Halbjahr)");
    // The order of the list is the order used below: index 0 is excused and index 2 is late.
    assertEquals(4, modes.size()); // excused, unexcused, late, on leave
    for (TimetableView mode : modes)
      draw(mode);
    TimetableAggregationView late = (TimetableAggregationView) modes.get(2);
    // As with the weekly view, y skips a fixed top offset plus two 60-pixel rows to reach the cell
    // of lessons 3 and 4.
    int x = late.getXCoord(late.getIndexForWeekday(TODAY)), y = 5 + 37 + 2 * 60;
    // late once in 3 lessons: 33 %, between the second and third warning level
    assertEquals(Color.parseColor("#FF8020"), draw(late).getPixel(x + 3, y + 3));
    // The tap lands deeper inside the same cell whose colour was checked.
    tap(late, x + 10, y + 30);
    assertEquals("Kurs M 10b (MÜL)\n1/3 Stunden (33 %) verspätet\nDurchschnittliche Verspätung: 5 Minuten",
        ShadowToast.getTextOfLatestToast());
    // never excused absent there: under the first level
    assertEquals(Color.parseColor("#D3D3D3"), draw(modes.get(0)).getPixel(x + 3, y + 3));
  }
}
