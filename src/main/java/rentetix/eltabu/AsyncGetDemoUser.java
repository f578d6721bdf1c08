/*
 * Requests a demo user in the background and, on success, creates a local identity for it, stores
 * demo settings in the Eltabu preferences and starts a database sync. The result is a demo id
 * prefixed with "@" or an error text; dismissing the error dialog finishes the activity. The
 * identity row must be inserted first, because its row id keys the stored password, usedid, schema
 * creation and the sync.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Calendar;
import java.util.Date;

public class AsyncGetDemoUser extends AsyncTask<String, Object, String> {
  ViewMainScreen _parent;

  public AsyncGetDemoUser(ViewMainScreen parent) {
    _parent = parent;
  }

  @Override
  protected String doInBackground(String... params) {
    String _return = Helpers.getDemoUser(_parent);
    return _return;
  }

  @Override
  protected void onPostExecute(String key) {
    // key is either a demo id, prefixed with "@", or an error message
    if (!key.startsWith("@")) {
      // error message was returned
      AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
      builder.setTitle(R.string.error);
      builder.setMessage(key);
      builder.setPositiveButton(_parent.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          _parent.finish();
        }
      });
      builder.show();
    } else {
      DbHelper dbh = new DbHelper(_parent);
      SQLiteDatabase outDB = dbh.getWritableDatabase();
      // insert new Demouser into identities
      ContentValues cvIdentity = new ContentValues();
      // The username is the returned id without its "@" marker.
      cvIdentity.put("username", key.substring(1));
      cvIdentity.put("url", "http://www.school-demo.example/demo/");
      cvIdentity.put("lastsync", "0000-00-00");
      cvIdentity.put("timediff", 0);
      cvIdentity.put("kuerzel", "");
      cvIdentity.put("name", "");
      // 1000*60*60*24*14 is 1,209,600,000 ms (14 days), which fits in an int before it is added to
      // the long time.
      long nextupdate = Calendar.getInstance().getTimeInMillis() + 1000 * 60 * 60 * 24 * 14;
      Date dnextupdate = new Date(nextupdate);
      cvIdentity.put("nextupdatecheck", Helpers.SDF_DATE.format(dnextupdate));
      cvIdentity.put("certificate", "");
      cvIdentity.put("usedyear", -1);

      // The new row id becomes newid and is used below as the preference key suffix and the
      // selected identity.
      int newid = (int) outDB.insert("identities", null, cvIdentity);
      outDB.close();

      // store the Demo password plus activation key in the SharedPreferences
      SharedPreferences settings = _parent.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("activation", "DEMOVERSION");
      // the demo password is the empty string
      final String empty = Helpers.encrypt("");
      // Passwords are stored per identity under pass_ followed by the identity id.
      editor.putString("pass_" + newid, empty);
      editor.putInt("usedid", newid);
      editor.apply();

      // Finally, get the demo data
      _parent._usedid = newid;
      _parent.bMenuAvailable = true;
      // The schema for newid is created while dbh is still open; the helper is closed only
      // afterwards.
      AsyncSynchronizeDB.CheckForSchema(dbh, newid);
      dbh.close();

      FragmentMainScreen _fragment1 = _parent.getFirstPage();
      _parent.getSecondPage().InitScreen(); // initialize second page

      // The sync is handed the first-page fragment and null for its other two arguments.
      new AsyncSynchronizeDB(_parent, _fragment1, null, null).execute((Integer[]) null);
    }
  }
}
