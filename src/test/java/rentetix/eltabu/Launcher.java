/*
 * Boots the main screen under Robolectric with native graphics, prints the text of every visible
 * view and saves images, then replays clicks named in the launcher.click property. For each label
 * it searches the dialog that is still showing, or else the activity, and clicks the first visible
 * TextView whose text matches exactly. Before the first click that finds an input field, it types
 * launcher.type into that field. After every step, show prints the screen again and rewrites the
 * images, so the console reads as a log of what a user would see.
 */
package rentetix.eltabu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user does and prints what the screen shows; writes target/screen.png (and
 * target/dialog.png). Not part of the test suite. Run:
 * mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher.type=TEXT] [-Dlauncher.click="LABEL|LABEL"]
 * launcher.type goes into the first text field of the open dialog before the first click.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  @Test
  public void launch() throws Exception {
    ViewMainScreen activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    show(activity);
    String type = System.getProperty("launcher.type");
    // Splitting on a literal pipe turns an unset property into one empty label, which the next
    // line skips, so only the first screen is shown; "A||B" clicks A, then B.
    for (String label : System.getProperty("launcher.click", "").split("\\|")) {
      if (label.isEmpty()) continue;
      Dialog d = ShadowDialog.getLatestDialog();
      // A dismissed dialog can still be the latest one Robolectric recorded, so it is used only
      // while showing; otherwise the activity's own views are searched.
      View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
      EditText field = find(root, EditText.class, null);
      // Clearing type makes the text go in exactly once, into the first screen that has a field;
      // if a screen has no field, the text waits for a later one.
      if (type != null && field != null) { field.setText(type); type = null; }
      // Button extends TextView, so buttons match too; the search is depth-first, so an earlier
      // label with the same text would be clicked instead of the button.
      View button = find(root, TextView.class, label);
      if (button == null) throw new AssertionError("no button '" + label + "' on screen");
      System.out.println("\n>>> click '" + label + "'");
      button.performClick();
      show(activity);
    }
  }

  private static void show(ViewMainScreen activity) throws Exception {
    TestSupport.pump();
    System.out.println("=== screen" + (activity.isFinishing() ? " (activity finishing)" : "") + " ===");
    View decor = activity.getWindow().getDecorView();
    dump(decor, "");
    save(decor, "target/screen.png");
    // The old dialog image is removed first, so dialog.png exists only when a dialog is open on
    // this screen.
    new File("target/dialog.png").delete();
    Dialog d = ShadowDialog.getLatestDialog();
    if (d == null || !d.isShowing()) return;
    // The message part is added only for AlertDialogs with a non-empty message, so a title-only
    // dialog prints just its title.
    System.out.println("=== dialog: title '" + shadowOf(d).getTitle() + "'"
        + (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().length() > 0
        ? ", message '" + shadowOf((AlertDialog) d).getMessage() + "'" : "") + " ===");
    dump(d.getWindow().getDecorView(), ""); // includes the buttons
    save(d.getWindow().getDecorView(), "target/dialog.png");
  }

  private static void dump(View v, String indent) {
    // isShown is false when the view or any ancestor is hidden, so one check cuts off the whole
    // hidden subtree.
    if (!v.isShown()) return;
    // Empty labels are left out, but input fields are always printed, even when empty, so they
    // appear together with their hint.
    if (v instanceof TextView && (((TextView) v).length() > 0 || v instanceof EditText)) {
      TextView t = (TextView) v;
      String hint = t instanceof EditText && t.getHint() != null ? "  (hint: " + t.getHint() + ")" : "";
      System.out.println(indent + t.getClass().getSimpleName() + ": " + t.getText() + hint);
    }
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
  }

  private static <T extends View> T find(View v, Class<T> type, String text) {
    // A parent is tested before its children (pre-order), and a text match casts to TextView, so a
    // non-null text needs a TextView type.
    if (v.isShown() && type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = find(((ViewGroup) v).getChildAt(i), type, text);
        if (found != null) return found;
      }
    return null;
  }

  private static void save(View v, String file) throws Exception {
    // A view that was never laid out has zero size, and Bitmap.createBitmap rejects a zero width
    // or height, so nothing is written.
    if (v.getWidth() == 0 || v.getHeight() == 0) return;
    Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 does not change the file.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("(saved " + file + ")");
  }
}
