/*
 * Drives ViewTermin, a pager of a course's lesson dates, on the demo data. Each test starts demo
 * mode and opens the page for a course id and date index, as the course's date list would. It then
 * sets the took-place choice, topic, exam flag and student statuses through the page's views.
 * Results are read back from the identity's lesson and attendance tables as compact strings,
 * status|topic|exam and sid:status pairs, so the assertions show the codes the app wrote. The
 * lookup helpers all search page, so show must run after any page change.
 */
package rentetix.eltabu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.idle;
import static rentetix.eltabu.TestSupport.latestDialog;
import static rentetix.eltabu.TestSupport.press;
import static rentetix.eltabu.TestSupport.pump;
import static rentetix.eltabu.TestSupport.query;
import static rentetix.eltabu.TestSupport.str;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Recording a lesson, and excusing an absence afterwards, on the demo data. */
@RunWith(RobolectricTestRunner.class)
public class ViewTerminTest {
  ViewTermin act;
  /**
   * Root view of the shown page; v, text, choose and the row helpers search only inside it.
   */
  View page;

  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  /** Demo mode, then the Intent of FragmentDatesOfCourse.onItemClick for the idx-th date of course kid. */
  Intent dateIntent(int kid, int idx) throws Exception {
    return new Intent(TestSupport.startInDemoMode(), ViewTermin.class).putExtra("id", kid).putExtra("idx", idx);
  }

  void open(int kid, int idx) throws Exception {
    open(Robolectric.buildActivity(ViewTermin.class, dateIntent(kid, idx)).setup());
  }

  void open(ActivityController<ViewTermin> c) throws Exception {
    act = c.get();
    // pump lets the activity's loading tasks finish before the current page is looked up.
    pump();
    show(((ViewPager) act.findViewById(R.id.viewPager)).getCurrentItem());
  }

  void show(int idx) {
    ((ViewPager) act.findViewById(R.id.viewPager)).setCurrentItem(idx);
    // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>. The fragment
    // at idx must already exist, or the lookup yields null and getView throws.
    page = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + idx).getView();
  }

  String lesson(int tid) {
    return query("SELECT stattgefunden || '|' || thema || '|' || klausur FROM termin_ID WHERE _id = " + tid);
  }

  String attendance(int tid) {
    // The inner ORDER BY sid puts the pairs in student id order, e.g. 1001:9 1003:-3 1004:-4,
    // which differs from the list's order of students.
    return query("SELECT group_concat(sid || ':' || status, ' ') FROM (SELECT * FROM anwesenheit_ID WHERE tid = " + tid + " ORDER BY sid)");
  }

  <T extends View> T v(int id) {
    return page.findViewById(id);
  }

  String text(int id) {
    return ((TextView) v(id)).getText().toString();
  }

  void choose(int rb) {
    v(rb).performClick();
  }

  void type(String topic) {
    ((EditText) v(R.id.txtTopic)).setText(topic);
  }

  void enter() throws Exception {
    v(R.id.btnEnter).performClick();
    pump();
  }

  static String dialogMsg() {
    return shadowOf(latestDialog()).getMessage().toString();
  }

  View row(long packedPos) {
    ExpandableListView lv = v(R.id.lvSchueler);
    // getChildAt counts only visible rows, so the flat position is shifted by the first visible
    // one; an off-screen row gives null.
    return lv.getChildAt(lv.getFlatListPosition(packedPos) - lv.getFirstVisiblePosition());
  }

  /** Expands student g alone and returns its child row c. */
  View child(int g, int c) {
    // Collapsing every group but g keeps g's child rows right below its group row and on screen,
    // so row can find them.
    ExpandableListView lv = v(R.id.lvSchueler);
    for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++)
      lv.collapseGroup(i);
    lv.expandGroup(g);
    idle();
    return row(ExpandableListView.getPackedPositionForChild(g, c));
  }

  /** Presses student g's status button (R.id.rbPresent ...). */
  void status(int g, int button) {
    child(g, 0).findViewById(button).performClick();
  }

  String studentStatus(int g) {
    return ((TextView) row(ExpandableListView.getPackedPositionForGroup(g)).findViewById(R.id.schuelerstatus)).getText().toString();
  }

  static void touch(View b, int action) {
    // A zero-time event at 0,0. How long a button counts as held is set by the looper time the
    // tests advance between touch calls with idleFor.
    b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  /**
   * Down and up with no looper time between them make a single step, as the two taps giving 2
   * minutes show below.
   */
  static void tap(View b) {
    touch(b, MotionEvent.ACTION_DOWN);
    touch(b, MotionEvent.ACTION_UP);
  }

  @Test
  public void aLessonTookPlaceWithAttendanceIsFinalisedAndReopened() throws Exception {
    open(101, 5); // 3016, today
    choose(R.id.rbnTookplace);
    type("Binomische Formeln");
    status(0, R.id.rbLate); // Becker: + held for two steps of 5, then - tapped
    View plus = child(0, 0).findViewById(R.id.btnPlus);
    touch(plus, MotionEvent.ACTION_DOWN);
    // Held for 450 ms, the plus button steps twice by 5, to 10 minutes. The minus tap below then
    // takes 1, giving the 9 asserted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    touch(plus, MotionEvent.ACTION_UP);
    tap(child(0, 0).findViewById(R.id.btnMinus));
    assertEquals("9 Minuten verspätet", studentStatus(0));
    status(1, R.id.rbAbsent); // Fischer
    status(2, R.id.rbBeurlaubt); // Schneider, with the reason's popup
    tap(child(2, 0).findViewById(R.id.txtReason));
    AlertDialog popup = latestDialog();
    ((EditText) shadowOf(popup).getView()).setText("Arzttermin");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Beurlaubt: Arzttermin", studentStatus(2));
    enter();
    assertEquals(str(R.string.hint), shadowOf(latestDialog()).getTitle().toString());
    // Entering shows a hint listing a student with earlier missing entries, as a '* name' line
    // followed by tab-indented entries.
    assertTrue(dialogMsg(), dialogMsg().startsWith(str(R.string.msg_oldmissing) + "* Yilmaz, Deniz\n\t- "));
    // After this first entry the lesson is y with exam flag 0. Finalising then turns it to f,
    // reopening to r, and entering again to f.
    assertEquals("y|Binomische Formeln|0", lesson(3016));
    // Positive values are minutes late. -3 is the leave, matched by the reason row for sid 1003
    // below, and -4 is the absence.
    assertEquals("1001:9 1003:-3 1004:-4", attendance(3016));
    assertEquals("1", query("SELECT count(*) FROM beurlaubung_ID WHERE sid = 1003 AND grund = 'Arzttermin'"));

    assertEquals(str(R.string.termin_abschliessen), text(R.id.btnEnter));
    enter();
    assertEquals("f|Binomische Formeln|0", lesson(3016));
    // Finalising turns the open absence -4 into -2, unexcused, while the late and leave codes
    // stay.
    assertEquals("1001:9 1003:-3 1004:-2", attendance(3016));
    assertEquals(str(R.string.reopen), text(R.id.btnEnter));
    enter();
    assertEquals("r|Binomische Formeln|0", lesson(3016));
    assertEquals(View.GONE, child(1, 0).findViewById(R.id.rbAbsent).getVisibility()); // Fischer: unexcused or excused
    assertEquals(View.VISIBLE, child(1, 0).findViewById(R.id.rbUnexcused).getVisibility());
    status(1, R.id.rbExcused);
    enter();
    // Marking the reopened absence as excused and entering stores -1 and finalises the lesson
    // again.
    assertEquals("f|Binomische Formeln|0|1001:9 1003:-3 1004:-1", lesson(3016) + "|" + attendance(3016));
  }

  @Test
  public void aHeldDelayButtonStopsCountingWhenTheGestureIsTakenAway() throws Exception {
    open(101, 5); // 3016, today
    choose(R.id.rbnTookplace);
    status(0, R.id.rbLate);
    View plus = child(0, 0).findViewById(R.id.btnPlus);
    touch(plus, MotionEvent.ACTION_DOWN);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    touch(plus, MotionEvent.ACTION_CANCEL); // e.g. the list scrolls
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // 250 ms produced one step of 5; after the cancel, the further second adds nothing.
    assertEquals("5 Minuten verspätet", studentStatus(0));
  }

  @Test
  public void aLessonDidNotTakePlaceWithAReasonAndIsReopened() throws Exception {
    open(101, 2); // 3013, 3 weeks ago
    assertEquals("Wandertag", text(R.id.lblTopic));
    assertEquals(str(R.string.didnottakeplace_reason), text(R.id.lblReason));
    assertEquals(str(R.string.definitively), text(R.id.btnEnter));
    // A past lesson that did not take place offers the definitive button; tapping it shows a toast
    // explaining it.
    tap(v(R.id.btnEnter));
    assertEquals(str(R.string.definitively_explain, 14), ShadowToast.getTextOfLatestToast());

    show(4); // 3015, a week ago, not entered
    choose(R.id.rbnDidNotTakePlace);
    assertEquals(str(R.string.reason), text(R.id.lblReason));
    enter();
    // A lesson that did not take place needs its reason in the topic field; without one, entering
    // is refused with this message.
    assertEquals(str(R.string.error_muss_grund_fuer_ausfall_angeben), dialogMsg());
    type("Hitzefrei");
    enter();
    assertEquals("n|Hitzefrei|0", lesson(3015));
    assertEquals("1004:-3", attendance(3015));
    assertEquals(str(R.string.didnottakeplace_reason), text(R.id.lblReason));
    assertEquals(str(R.string.reopen), text(R.id.btnEnter));
    enter();
    // Reopening gives e and keeps both the did-not-take-place choice and its reason label.
    assertEquals("e|Hitzefrei|0", lesson(3015));
    assertEquals(R.id.rbnDidNotTakePlace, ((RadioGroup) v(R.id.rbgTookPlace)).getCheckedRadioButtonId());
    assertEquals(str(R.string.reason), text(R.id.lblReason));
  }

  @Test
  public void enteringNeedsAChoiceATopicTheDelayAndTheLeaveReason() throws Exception {
    open(102, 5); // 3026, today
    // The checks run in this order: took-place choice, topic, each late student's delay, then each
    // leave's reason. Each failure shows its message in a dialog.
    enter();
    assertEquals(str(R.string.error_angeben_ob_stattfand), dialogMsg());
    choose(R.id.rbnTookplace);
    enter();
    assertEquals(str(R.string.error_muss_thema_angeben), dialogMsg());
    type("Induktion");
    status(0, R.id.rbLate);
    enter();
    assertEquals(str(R.string.missing_delay, "Becker, Anna"), dialogMsg());
    status(0, R.id.rbPresent);
    status(2, R.id.rbBeurlaubt);
    enter();
    assertEquals(str(R.string.missing_excuse, "Schneider, Lukas"), dialogMsg());
    // None of the refused entries wrote anything: the lesson is still z with an empty topic.
    assertEquals("z||0", lesson(3026));

    status(2, R.id.rbPresent); // an exam without a topic takes "Klausur" as its topic
    type("");
    v(R.id.chkKlausur).performClick();
    enter();
    // This entry lands on f at once, unlike the entries with open absences, which stay at y.
    assertEquals("f|Klausur|1", lesson(3026));
  }

  @Test
  public void aFutureLessonTakesACommentAndALeave() throws Exception {
    open(101, 6); // 3017, in a week
    // A future date offers only saving a comment: the topic and exam flag are stored while the
    // lesson stays z.
    assertEquals(str(R.string.savecomment), text(R.id.btnEnter));
    type("Parabeln");
    v(R.id.chkKlausur).performClick();
    enter();
    assertEquals("z|Parabeln|1", lesson(3017));

    child(1, 0).findViewById(R.id.btnBeurlauben).performClick(); // Fischer
    AlertDialog ask = latestDialog();
    assertEquals(str(R.string.reason_excuse, "Fischer, Marie"), shadowOf(ask).getTitle().toString());
    // Confirming an empty reason is refused with the missing-excuse message, so the button has to
    // be pressed again.
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(str(R.string.missing_excuse, "Fischer, Marie"), dialogMsg());
    child(1, 0).findViewById(R.id.btnBeurlauben).performClick();
    ((EditText) shadowOf(latestDialog()).getView()).setText("Sportfest");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("1001:-3 1004:-3", attendance(3017));
    assertEquals("1", query("SELECT count(*) FROM beurlaubung_ID WHERE sid = 1004 AND grund = 'Sportfest'"));
    assertEquals(str(R.string.sch_beurlaubt), studentStatus(1));
  }

  @Test
  public void leavingWithUnsavedEntriesWarns() throws Exception {
    open(102, 6); // 3027, in 2 days
    type("Induktion und Lenz");
    // The date of page 6 is read before leaving that page, for the expected warning text.
    String date = act._data[6].getDatum();
    show(7);
    // Finishing with an unsaved page shows a warning that lists each unsaved date as a '- date'
    // line, with the OK and cancel labels in the text.
    act.finish();
    assertEquals(str(R.string.ungespeichert, "- " + date + "\n", str(android.R.string.ok), str(android.R.string.cancel)), dialogMsg());
    // Cancel keeps the activity and moves the pager back to the unsaved page 6.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(act.isFinishing());
    assertEquals(6, ((ViewPager) act.findViewById(R.id.viewPager)).getCurrentItem());
    act.finish();
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(act.isFinishing());
    // OK leaves without saving: the stored topic is still Induktion, not the typed text.
    assertEquals("z|Induktion|0", lesson(3027));
  }

  @Test
  public void aRecreatedLessonKeepsItsUnsavedEntries() throws Exception {
    Intent intent = dateIntent(103, 2); // 3033, 2 days ago
    ActivityController<ViewTermin> c = Robolectric.buildActivity(ViewTermin.class, intent).setup();
    open(c);
    choose(R.id.rbnTookplace);
    type("Rekursion");
    status(0, R.id.rbAbsent); // Hoffmann
    Bundle saved = new Bundle();
    // The full teardown with saved state, as the system does before ending a process.
    c.saveInstanceState(saved).pause().stop().destroy();
    Parcel p = Parcel.obtain(); // as when the process was ended
    // Writing to a Parcel and reading it back from position 0 forces every value in the Bundle
    // through real serialization, which reusing the Bundle object would skip.
    saved.writeToParcel(p, 0);
    p.setDataPosition(0);
    open(Robolectric.buildActivity(ViewTermin.class, intent).setup(p.readBundle(getClass().getClassLoader())));
    assertEquals("Rekursion", text(R.id.txtTopic));
    assertEquals(R.id.rbnTookplace, ((RadioGroup) v(R.id.rbgTookPlace)).getCheckedRadioButtonId());
    assertEquals(str(R.string.sch_fehlend), studentStatus(0));
    assertTrue(act._data[2].getDirty());
  }

  @Test
  public void aStudentStillMissingInAFinishedLessonExpandsWithoutExcuseButtons() throws Exception {
    Intent intent = dateIntent(101, 0); // 3011, finished
    TestSupport.sql("UPDATE anwesenheit_ID SET status = -4 WHERE tid = 3011 AND sid = 1003"); // as a sync may bring it
    open(Robolectric.buildActivity(ViewTermin.class, intent).setup());
    ((ExpandableListView) v(R.id.lvSchueler)).expandGroup(2); // Schneider
    idle();
    assertEquals(str(R.string.sch_fehlend), studentStatus(2));
  }

  @Test
  public void excusingTheMissingFinalisesTheLesson() throws Exception {
    open(103, 3); // 3034, today
    choose(R.id.rbnTookplace);
    type("Projekt");
    for (int g = 0; g < 3; g++) // Hoffmann, Schäfer, Yilmaz
      status(g, R.id.rbAbsent);
    enter();
    // All three are stored as absent, -4; the lesson stays y while any absence is open.
    assertEquals("1002:-4 1101:-4 1102:-4", attendance(3034));

    View late = child(2, 1);
    // With delay 0 the late button only shows the missing-delay toast. Two plus taps make 2
    // minutes, and the second press then records the late arrival.
    late.findViewById(R.id.btnLate).performClick();
    assertEquals(str(R.string.missing_delay, "Yilmaz, Deniz"), ShadowToast.getTextOfLatestToast());
    tap(late.findViewById(R.id.btnPlus));
    tap(late.findViewById(R.id.btnPlus));
    late.findViewById(R.id.btnLate).performClick();
    pump();
    assertEquals("2 Minuten verspätet", studentStatus(2));

    // Unexcused stores -2; the lesson stays y while student 0 is still open.
    child(1, 0).findViewById(R.id.btnUnentschuldigt).performClick();
    pump();
    assertEquals(str(R.string.sch_unentschuldigt), studentStatus(1));
    assertEquals("y|Projekt|0", lesson(3034));
    child(0, 0).findViewById(R.id.btnEntschuldigt).performClick();
    pump();
    assertEquals("1002:2 1101:-1 1102:-2", attendance(3034));
    // Once no absence is open, the lesson is finalised without another entry and the button offers
    // reopening.
    assertEquals("f|Projekt|0", lesson(3034));
    assertEquals(str(R.string.sch_entschuldigt), studentStatus(0));
    assertEquals(str(R.string.reopen), text(R.id.btnEnter));
  }
}
