package rentetix.eltabu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the stand-in servers of stubs/, the main looper, the app started in demo mode. */
public class TestSupport {
  static Process stub;

  /** Starts stubs/EltabuStub.java afresh, on the address the hosts file gives the servers' names. */
  static void startStub(String... args) throws Exception {
    stopStub();
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/EltabuStub.java",
        "--bind", InetAddress.getByName("www.school-demo.example").getHostAddress()));
    cmd.addAll(Arrays.asList(args));
    stub = new ProcessBuilder(cmd).redirectError(new File("target/stub.log")).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
    String line;
    while ((line = out.readLine()) != null && !line.contains("EltabuStub ready")) { }
    if (line == null)
      throw new IllegalStateException("the stub did not start, see target/stub.log");
  }

  static void stopStub() throws InterruptedException {
    if (stub != null) {
      stub.destroy();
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
    if (c.getResponseCode() != 200)
      throw new IllegalStateException(path + ": " + c.getResponseCode());
  }

  /** Runs the main looper until no AsyncTask is left and the looper stays idle; at most 30 s. */
  static void pump() throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    int[] quiet = { 0 };
    pumpUntil(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) >= 5);
  }

  /** Runs the main looper until the condition holds; at most 30 s. */
  static boolean pumpUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean())
        return true;
      Thread.sleep(50);
    }
    return false;
  }

  /** Starts the app as a new user does and chooses "Demo mode" in the activation dialog. */
  static ViewMainScreen startInDemoMode() throws InterruptedException {
    ViewMainScreen activity = Robolectric.buildActivity(ViewMainScreen.class).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    pump();
    return activity;
  }

  /** Taps the course in the main page's list (FragmentMainScreen.onChildClick) and starts KursActivity with the Intent the app fires. */
  static KursActivity openCourse(ViewMainScreen main, int courseId) {
    ExpandableListView elv = (ExpandableListView) main.findViewById(R.id.elvMyCourses);
    ExpandableListAdapter a = elv.getExpandableListAdapter();
    for (int g = 0; g < a.getGroupCount(); g++)
      for (int c = 0; c < a.getChildrenCount(g); c++)
        if (a.getChildId(g, c) == courseId) {
          elv.expandGroup(g);
          elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), courseId);
          Intent i = shadowOf(main).getNextStartedActivity();
          return Robolectric.buildActivity(KursActivity.class, i).setup().get();
        }
    throw new IllegalArgumentException("no course " + courseId);
  }

  static AlertDialog latestDialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
