/*
 * Fetches an activation key in the background and, on the UI thread, either shows the returned
 * error text or stores the key and reinitialises the main screen. A leading "@" marks a key; any
 * other string is treated as an error message.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import junit.framework.Assert;

public class AsyncGetActivationKey extends AsyncTask<String, Object, String> {
  ViewMainScreen _parent;
  boolean _deleteDemoData;

  public AsyncGetActivationKey(ViewMainScreen parent, boolean deleteDemoData) {
    _parent = parent;
    _deleteDemoData = deleteDemoData;
  }

  @Override
  protected String doInBackground(String... params) {
    // execute needs two strings; params[0] is also the data whose signature is checked below.
    String _return = Helpers.getActivationKey(_parent, params[0], params[1]);

    // In case of returning a key, verify it
    if (_return.startsWith("@")) {
      // The "@" marker is stripped before the key is verified.
      boolean bSignatureOK = Helpers.RSAVerify(_return.substring(1), params[0]);

      // Assert that the key is valid
      Assert.assertTrue(bSignatureOK);
    }
    return _return;
  }

  @Override
  protected void onPostExecute(String key) {
    // key is either an activation key, or an error message
    if (!key.startsWith("@")) {
      // error message was returned
      AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
      builder.setTitle(R.string.error);
      builder.setMessage(key);
      builder.setPositiveButton(_parent.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Dismissing the error ends the activity, except when demo data was to be deleted.
          if (!_deleteDemoData)
            _parent.finish();
        }
      });
      builder.show();
    } else {
      // save activation key
      SharedPreferences settings = _parent.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      // The key is stored without its "@" prefix.
      editor.putString("activation", key.substring(1));
      editor.apply();

      if (_deleteDemoData) {
        // delete last used id (if set)
        final int usedid = settings.getInt("usedid", -1);
        // usedid is read before it is removed, so the identity it names can still be deleted; -1
        // means none was set.
        editor.remove("usedid");
        editor.apply();
        if (usedid != -1)
          Helpers.deleteIdentity(_parent, usedid);
      }

      // The menu is enabled only after a key has been saved.
      _parent.bMenuAvailable = true;
      _parent.InitScreen(true);
    }
  }
}
