/*
 * Checks the tutor statistics on the second page of the main screen after a Sync from the menu. It
 * covers the class spinner, the colour and text of each student's summary, the detail rows an
 * expanded student shows, and how a reused row view is cleared. Two tests restart the stub with
 * edited demo data, an extra class without students or no classes at all, and always restore the
 * stub in finally so that later tests see the default data. students lays the list out at a fixed
 * size so that rows can be read by flat position.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Class statistics: what the second page of the main screen shows after its Sync. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  /** Demo mode, then menu Sync on the second page; returns that page. */
  static View statisticsPage(ViewMainScreen activity) throws InterruptedException {
    ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
    // The page is switched first because a Sync on the second page downloads the statistics, as
    // SyncTest shows.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.mBtnSync));
    TestSupport.pump();
    // The view is read only after pump, once the sync has filled the page.
    return activity.getSecondPage().getView();
  }

  static ExpandableListView students(View page) {
    ExpandableListView elv = page.findViewById(R.id.elvMyStudents);
    // A 5000-pixel height lays out every row at once, so getChildAt(i) is flat position i with no
    // scrolling; after expanding a group, this must be called again.
    elv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
    elv.layout(0, 0, 720, 5000);
    return elv;
  }

  static TextView text(View row, int id) {
    return row.findViewById(id);
  }

  private static void assertStudent(View row, String name, String status, int color) {
    assertEquals(name, text(row, R.id.schuelername).getText().toString());
    assertEquals(status, text(row, R.id.schuelerstatus).getText().toString());
    // The status colour is checked as well as the text, because the colour marks the type of
    // absence.
    assertEquals(color, text(row, R.id.schuelerstatus).getCurrentTextColor());
  }

  @Test
  public void theTutorsClassesAndTheirStudentsAbsencesShow() throws Exception {
    View page = statisticsPage(TestSupport.startInDemoMode());
    Spinner classes = page.findViewById(R.id.spnMyClasses);
    // The demo teacher tutors two classes; the first one is selected.
    assertEquals(2, classes.getCount());
    View item = classes.getSelectedView();
    assertEquals("Klasse 10b", text(item, R.id.lblKlassenname).getText().toString());
    assertEquals("2. Halbjahr", text(item, R.id.lblSchuljahr).getText().toString());
    ExpandableListView elv = students(page);
    // Six students, one group each; rows 0, 1 and 3 are checked.
    assertEquals(6, elv.getExpandableListAdapter().getGroupCount());
    assertStudent(elv.getChildAt(0), "Becker, Anna", "12% Verspätungen", Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT);
    assertStudent(elv.getChildAt(1), "Fischer, Marie", "32% unentschuldigte Fehlstunden", Helpers.SCHUELER_STATUS_COLOR_FEHLEND);
    assertStudent(elv.getChildAt(3), "Wagner, Jonas", "Fehlzeiten unauffällig", Helpers.SCHUELER_STATUS_COLOR_ANWESEND);
    // Expanding group 1 puts its children after flat row 1, so flat row 4 is its child 2, the
    // hours row, and flat row 6 is its child 4.
    elv.expandGroup(1);
    elv = students(page);
    View hours = elv.getChildAt(4);
    assertEquals("Fehlstunden:", text(hours, R.id.tvHeadline).getText().toString());
    // 3 of 25 lessons is 12 % when rounded down, and 8 of 25 is 32 %.
    assertEquals("Entschuldigt: 3/25 (12 %)", text(hours, R.id.tvText1).getText().toString());
    assertEquals(Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT, text(hours, R.id.tvText1).getCurrentTextColor());
    assertEquals("Unentschuldigt: 8/25 (32 %)", text(hours, R.id.tvText2).getText().toString());
    assertEquals("Verpasste Klausuren: 2", text(elv.getChildAt(6), R.id.tvHeadline).getText().toString());
    // Passing the hours row as convertView for child 4 makes the adapter reuse it for a row that
    // has no second or third text.
    View reused = elv.getExpandableListAdapter().getChildView(1, 4, false, hours, elv);
    // Both texts must be emptied on reuse; joining them with a pipe checks both at once, and an
    // empty pair gives "|".
    assertEquals("|", text(reused, R.id.tvText1).getText() + "|" + text(reused, R.id.tvText2).getText());
  }

  @Test
  public void choosingTheOtherClassCalculatesItsStatistics() throws Exception {
    View page = statisticsPage(TestSupport.startInDemoMode());
    ((Spinner) page.findViewById(R.id.spnMyClasses)).setSelection(1);
    TestSupport.pump();
    ExpandableListView elv = students(page);
    // The second class lists five students and is calculated on selection after pump.
    assertEquals(5, elv.getExpandableListAdapter().getGroupCount());
    assertStudent(elv.getChildAt(3), "Wagner, Jonas", "50% entschuldigte Fehltage", Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT);
  }

  /** Restarts the stub with the demo data as edited. */
  static void startStubWith(String file, UnaryOperator<Stream<String>> edit) throws Exception {
    Path data = Paths.get("target", file);
    // Each line of the default demo data goes through edit, and the result is written under target
    // so that the stub can load it.
    Files.write(data, edit.apply(Files.readAllLines(Paths.get("stubs/demo-data.txt")).stream()).collect(Collectors.toList()));
    TestSupport.startStub("--data", data.toString());
  }

  @Test
  public void aClassWithoutStudentsShowsAnEmptyList() throws Exception {
    // A further klasse line is added right after the one that starts with "klasse|21|", which
    // gives a second class with no students.
    startStubWith("emptyclass-data.txt", lines -> lines.map(l -> l.startsWith("klasse|21|") ? l + "\nklasse|22|10c|2|1" : l));
    try {
      View page = statisticsPage(TestSupport.startInDemoMode());
      Spinner classes = page.findViewById(R.id.spnMyClasses);
      classes.setSelection(1);
      TestSupport.pump();
      assertEquals("Klasse 10c", ((Klasse) classes.getSelectedItem()).name);
      assertEquals(0, students(page).getExpandableListAdapter().getGroupCount());
    } finally {
      // The default stub is restarted in every case so that the edited data does not leak into the
      // next test.
      TestSupport.startStub();
    }
  }

  @Test
  public void withoutATutoredClassTheNotutorHintShows() throws Exception {
    // Removing every klasse line leaves the teacher with no tutored class.
    startStubWith("notutor-data.txt", lines -> lines.filter(l -> !l.startsWith("klasse|")));
    try {
      View page = statisticsPage(TestSupport.startInDemoMode());
      TextView hint = page.findViewById(R.id.lblNoCourses);
      assertEquals(View.VISIBLE, hint.getVisibility());
      assertEquals("Sie sind im Schuljahr 2. Halbjahr für keine Klasse Tutor.", hint.getText().toString());
      // Both controls are hidden, so only the hint is shown.
      assertFalse(page.findViewById(R.id.spnMyClasses).isShown());
      assertFalse(page.findViewById(R.id.elvMyStudents).isShown());
    } finally {
      TestSupport.startStub();
    }
  }
}
