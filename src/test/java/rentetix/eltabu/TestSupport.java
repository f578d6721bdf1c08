package rentetix.eltabu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the stand-in servers of stubs/, the main looper, the app started in demo mode, its database and dialogs. */
public class TestSupport {
  /**
   * The one running stub process for the JVM; null when none runs.
   */
  static Process stub;

  /** The stand-in servers for a whole test class: {@code @ClassRule public static final ExternalResource STUB = TestSupport.stub();} */
  static ExternalResource stub() {
    return new ExternalResource() {
      @Override protected void before() throws Exception { startStub(); }
      @Override protected void after() {
        try {
          stopStub();
        } catch (InterruptedException e) {
          // after() may not throw checked exceptions, so an interrupt while waiting is rethrown
          // unchecked.
          throw new IllegalStateException(e);
        }
      }
    };
  }

  /** Starts stubs/EltabuStub.java afresh, on the address the hosts file gives the servers' names. */
  static void startStub(String... args) throws Exception {
    // Stop first, so a restart with other arguments never leaves two processes bound to the same
    // address.
    stopStub();
    // Launches the source file with the JVM that runs the tests. It binds to the address this
    // machine resolves for that name, so the app's requests reach it.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/EltabuStub.java",
        "--bind", InetAddress.getByName("www.school-demo.example").getHostAddress()));
    cmd.addAll(Arrays.asList(args));
    stub = new ProcessBuilder(cmd).redirectError(new File("target/stub.log")).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    String line;
    while ((line = out.readLine()) != null && !line.contains("EltabuStub ready")) { }
    // line is null only when stdout closed before the ready line, that is, when the process ended.
    if (line == null)
      throw new IllegalStateException("the stub did not start, see target/stub.log");
  }

  static void stopStub() throws InterruptedException {
    if (stub != null) {
      stub.destroy();
      // Waiting for the exit frees the address before the next start; null makes a second call a
      // no-op.
      stub.waitFor();
      stub = null;
    }
  }

  /** A setting of the stub, e.g. stubPost("/stub/appversion", "9.9"). */
  static void stubPost(String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://www.appserver.example" + path).openConnection();
    c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) {
      o.write(body.getBytes("UTF-8"));
    }
    // Reading the response code completes the request; any status but 200 fails at once.
    if (c.getResponseCode() != 200)
      throw new IllegalStateException(path + ": " + c.getResponseCode());
  }

  /** Runs what is due on the main looper. */
  static void idle() {
    // Runs only tasks already due; the looper's clock is not moved.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until no AsyncTask is left and the looper stays idle; at most 30 s. */
  static void pump() throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    int[] quiet = { 0 };
    // Quiet means five polls in a row (about 250 ms) with no task running or queued. A finished
    // task's result runs on the looper and may start another task, so one empty reading is not
    // enough. The timeout result is dropped: after 30 s pump returns anyway.
    pumpUntil(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) >= 5);
  }

  /** Runs the main looper until the condition holds; at most 30 s. */
  static boolean pumpUntil(BooleanSupplier done) throws InterruptedException {
    // Wall-clock deadline, because background threads run in real time, not looper time.
    long end = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < end) {
      // Due work runs before each check, even when the condition already holds on entry.
      idle();
      if (done.getAsBoolean())
        return true;
      Thread.sleep(50);
    }
    return false;
  }

  /** Starts the app as a new user does and chooses "Demo mode" in the activation dialog. */
  static ViewMainScreen startInDemoMode() throws InterruptedException {
    ViewMainScreen activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    press(DialogInterface.BUTTON_NEGATIVE);
    return activity;
  }

  /** Taps the course in the main page's list (FragmentMainScreen.onChildClick) and starts KursActivity with the Intent the app fires. */
  static KursActivity openCourse(ViewMainScreen main, int courseId) {
    ExpandableListView elv = (ExpandableListView) main.findViewById(R.id.elvMyCourses);
    ExpandableListAdapter a = elv.getExpandableListAdapter();
    for (int g = 0; g < a.getGroupCount(); g++)
      for (int c = 0; c < a.getChildrenCount(g); c++)
        if (a.getChildId(g, c) == courseId) {
          // A child has a flat list position only while its group is expanded.
          elv.expandGroup(g);
          elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), courseId);
          // Takes the Intent off the queue of started activities.
          Intent i = shadowOf(main).getNextStartedActivity();
          return Robolectric.buildActivity(KursActivity.class, i).setup().get();
        }
    throw new IllegalArgumentException("no course " + courseId);
  }

  static AlertDialog latestDialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the latest dialog and pumps. */
  static void press(int button) throws InterruptedException {
    latestDialog().getButton(button).performClick();
    pump();
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static String str(int id, Object... args) {
    return app().getString(id, args);
  }

  /** The app's settings ("usedid", "activation", "pass_ID" ...). */
  static SharedPreferences prefs() {
    // Must be the same file name the app uses.
    return app().getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
  }

  static int usedId() {
    // -1 before any identity is chosen.
    return prefs().getInt("usedid", -1);
  }

  /** The first column of the first row of a query on the used identity's tables ("_ID" stands for its suffix), null if none. */
  static String query(String sql) {
    SQLiteDatabase db = new DbHelper(app()).getReadableDatabase();
    // The replacement is case-sensitive, so a lowercase "_id" column stays. With usedid 3,
    // "termin_ID" becomes "termin_3".
    try (Cursor c = db.rawQuery(sql.replace("_ID", "_" + usedId()), null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      db.close();
    }
  }

  /** Runs a statement on the app's database, "_ID" as in query. */
  static void sql(String statement) {
    SQLiteDatabase db = new DbHelper(app()).getWritableDatabase();
    try {
      db.execSQL(statement.replace("_ID", "_" + usedId()));
    } finally {
      db.close();
    }
  }

  /** The device has no network. */
  static void goOffline() {
    // With no active network info, ConnectivityManager reports no connection.
    shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }
}
