package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the version string from the server of the identity in use and compares it with the
 * installed version. A regular check stays silent when they match.
 */
public class AsyncCheckServerVersion extends AsyncTask<ViewMainScreen, Object, String> {
  ViewMainScreen _parent;
  boolean _bRegularCheck;
  boolean _bOK;

  public AsyncCheckServerVersion(boolean bRegularCheck) {
    _bRegularCheck = bRegularCheck;
  }

  public AsyncCheckServerVersion() {
    this(false);
  }

  @Override
  protected String doInBackground(ViewMainScreen... params) {
    // The activity comes in as the execute parameter, not through the constructor.
    _parent = params[0];
    _bOK = false;

    // Check if device is connected to the internet
    ConnectivityManager connMgr = (ConnectivityManager)
            _parent.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    // Offline and all error paths leave _bOK false, so onPostExecute shows the returned text as an
    // error.
    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
      // get the currently used identity
      int usedid = _parent.getSharedPreferences("Eltabu", Context.MODE_PRIVATE)
              .getInt("usedid", -1);

      DbHelper dbh = new DbHelper(_parent);
      SQLiteDatabase inDB = dbh.getReadableDatabase();
      // With no usedid stored, -1 matches no row and ends in "Invalid user data".
      Cursor cursor = inDB.query("identities", new String[]{"url", "certificate"},
              "_id = " + usedid, null, null, null, null);
      if (cursor.getCount() == 0) {
        // Invalid user data
        cursor.close();
        inDB.close();
        dbh.close();
        return "Invalid user data";
      }
      cursor.moveToFirst();
      final String server_version_url = cursor.getString(0);
      final String Certificate = cursor.getString(1);
      cursor.close();
      inDB.close();
      dbh.close();

      // Create the actual http client, using the specific SchoolServer certificate
      HttpPost httppost = new HttpPost(server_version_url + "app/app_getversion.php");
      final DefaultHttpClient httpclient = Helpers.getNewHttpClient(Certificate);

      // Execute HTTP Post Request
      HttpResponse response;
      try {
        response = httpclient.execute(httppost);
      } catch (Exception ee) {
        // URL is invalid
        return _parent.getResources().getString(R.string.url_is_invalid, server_version_url)
                + ":\n" + ee.getMessage();
      }
      HttpEntity resultentity = response.getEntity();

      String result = "";
      try {
        result = EntityUtils.toString(resultentity);
      } catch (Exception e) {
        return e.getMessage(); // no version: shown as the error
      }

      // The body is read before the status is checked, so a non-200 reply still returns the
      // server's text for display.
      _bOK = response.getStatusLine().getStatusCode() == 200; // else result is the server's error page
      return result; // new version (or error string)
    } else {
      return _parent.getResources().getString(R.string.device_is_offline);
    }
  }

  @Override
  protected void onPostExecute(String resultString) {
    if (_bOK) { // valid new version string is returned
      // check if there is a new version of the App
      // by comparing the server version with our own version.
      String own_version;

      try {
        PackageInfo info = _parent.getPackageManager()
                .getPackageInfo(_parent.getPackageName(), 0);
        own_version = info.versionName;
      } catch (Exception e) {
        // If the own version can't be read, it is taken to equal the server's, so no update is
        // offered.
        own_version = resultString;
      }

      if (_bRegularCheck && own_version.equals(resultString)) {
        // automatic update check resulted in the same version --> update
        // nextupdate, and refresh screen, but no message
        Helpers.SetNextUpdateCheck(_parent, 14);
        _parent.InitScreen(true);
      } else {
        // Check if there is a new version available
        if (own_version.equals(resultString)) {
          // no new version is available
          AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
          builder.setTitle(_parent.getResources().getString(R.string.info));
          builder.setMessage(_parent.getResources().getString(R.string.app_is_up_to_date, resultString));
          builder.setPositiveButton(android.R.string.ok, null);
          builder.show();
        } else {
          // server has newer version of App
          AsyncTestSettings.ShowUpdateAlertDialog(_parent, resultString, _bRegularCheck);
        }
      }
    } else {
      // resultString contains Error alert
      AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
      builder.setTitle(_parent.getResources().getString(R.string.error));
      builder.setMessage(resultString);
      builder.setPositiveButton(_parent.getResources().getString(android.R.string.ok), null);
      builder.show();
    }
  }
}
