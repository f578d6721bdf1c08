/*
 * Opens demo course 101 on its remarks page and checks the two outcomes of the enter button. A
 * filled-in remark for the student picked in the spinner is listed first and, after the sync, is
 * stored locally under a positive server id. An empty remark brings up an error dialog and stores
 * nothing. remark reads a text field of one listed row, and stored reads the local remark table
 * through SQL.
 */
package rentetix.eltabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rentetix.eltabu.TestSupport.idle;
import static rentetix.eltabu.TestSupport.query;
import static rentetix.eltabu.TestSupport.str;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Remarks on students, the third page of a course (demo course 101 "M 10b"). */
@RunWith(RobolectricTestRunner.class)
public class RemarksTest {
  /**
   * Set by openRemarksPage, which each test calls before touching the page.
   */
  KursActivity course;

  @ClassRule public static final ExternalResource STUB = TestSupport.stub();

  void openRemarksPage() throws Exception {
    course = TestSupport.openCourse(TestSupport.startInDemoMode(), 101);
    ((ViewPager) course.findViewById(R.id.viewPager)).setCurrentItem(2);
    idle();
  }

  String remark(int i, int part) {
    // i is the row position in the list, newest at 0; part is the id of a TextView inside that
    // row, such as coursestatus for the remark text and coursename for the student line.
    View item = ((LinearLayout) course.findViewById(R.id.layBemerkungsItems)).getChildAt(i);
    return ((TextView) item.findViewById(part)).getText().toString();
  }

  /** _id and text of the remarks on a student in the local table, newest first. */
  static String stored(int sid) {
    // The inner query sorts by datum before group_concat joins the rows with commas, for example
    // "12:First,9:Second"; a student without remarks gives SQL NULL.
    return query("SELECT group_concat(_id || ':' || text) FROM (SELECT * FROM bemerkung_ID WHERE sid = " + sid + " ORDER BY datum DESC)");
  }

  @Test
  public void aRemarkForTheChosenStudentIsListedFirstAndReachesTheServer() throws Exception {
    openRemarksPage();
    // The demo course holds two remarks before anything is entered.
    assertEquals(2, ((LinearLayout) course.findViewById(R.id.layBemerkungsItems)).getChildCount());
    assertEquals("Sehr gute Mitarbeit im Unterricht.", remark(0, R.id.coursestatus)); // newest first
    Spinner spn = (Spinner) course.findViewById(R.id.spnSchueler);
    // Position 1 of the student spinner; the next assertion pins which student that is.
    spn.setSelection(1);
    assertEquals("Fischer, Marie", spn.getSelectedItem().toString());
    EditText txt = (EditText) course.findViewById(R.id.txtBemerkung);
    txt.setText("Referat über Ökosysteme sehr gut vorbereitet."); // the server counts the bytes of umlauts
    course.findViewById(R.id.btnEnter).performClick();

    assertEquals(str(R.string.saved_and_synced), ShadowToast.getTextOfLatestToast());
    assertEquals("", txt.getText().toString());
    // The list grows from 2 to 3 rows, and the new remark takes position 0.
    assertEquals(3, ((LinearLayout) course.findViewById(R.id.layBemerkungsItems)).getChildCount());
    assertEquals("Referat über Ökosysteme sehr gut vorbereitet.", remark(0, R.id.coursestatus));
    assertTrue(remark(0, R.id.coursename).startsWith("Fischer, Marie ("));
    TestSupport.pump(); // the sync replaces the new remark by the server's copy with its id
    // The pattern allows exactly one row with an id that has no leading zero, so a second stored
    // remark or a non-positive id fails; the stored value is the failure message.
    assertTrue(stored(1004), stored(1004).matches("[1-9]\\d*:Referat über Ökosysteme sehr gut vorbereitet\\."));
  }

  @Test
  public void anEmptyRemarkIsRefused() throws Exception {
    openRemarksPage();
    // The text field is untouched and empty here.
    course.findViewById(R.id.btnEnter).performClick();
    AlertDialog d = TestSupport.latestDialog();
    assertEquals(str(R.string.error), shadowOf(d).getTitle().toString());
    assertEquals(str(R.string.error_empty_remark), shadowOf(d).getMessage().toString());
    // No row exists for student 1001, so stored returns null, proving that the refused remark
    // never reached the table.
    assertEquals(null, stored(1001));
  }
}
