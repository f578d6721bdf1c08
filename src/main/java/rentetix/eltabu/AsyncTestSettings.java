/*
 * Tests server settings entered in ViewSettings on a background thread, then adjusts the Test and
 * Save buttons and shows the matching dialog. doInBackground first asks
 * Helpers.getListOfCertificates about the URL and fingerprint; a non-null chain is kept in _cert
 * and the login check is skipped. Otherwise Helpers.checkOnline returns an empty string on
 * success, or a message, and sets a flag when an update is needed, in which case the message is
 * the server version. onPostExecute checks these cases in order: certificate, then update or
 * error, then success. The static dialog and version-compare helpers need no task instance.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class AsyncTestSettings extends AsyncTask<String, Object, String> {

	Button _btnTest;
	Button _btnSave;
	ViewSettings _parent;
	boolean _bUpdate;
	String _strURL;
	EltabuCertificateException _cert;

	public AsyncTestSettings(Button btnTest, Button btnSave, ViewSettings parent) {
		super();
		_btnTest = btnTest;
		_btnSave = btnSave;
		_parent = parent;
		_bUpdate = false;
	}

	@Override
	protected String doInBackground(String... params) {
		// 0 = Loginname
		// 1 = PW
		// 2 = URL
		// 3 = Fingerprint
		_strURL = params[2];
		String strFP = params[3];
		// A non-null chain is wrapped for onPostExecute, which then shows the accept-certificate
		// dialog instead of a login result.
		X509Certificate cert[] = Helpers.getListOfCertificates(strFP, _strURL, _parent._handler);
		if(cert != null) {
			_cert = new EltabuCertificateException(cert, false, _strURL);
			return("");
		}
		AtomicBoolean bUpdate = new AtomicBoolean();
		String str = Helpers.checkOnline(_parent, 2, params[0], params[1], params[2], bUpdate, strFP, _parent._handler);
		// Copied into a field because onPostExecute reads it later on the UI thread.
		_bUpdate = bUpdate.get();
		return(str);
	}

	public static void ShowUpdateAlertDialog(final Context parent, final String strServerVersion) {
		ShowUpdateAlertDialog(parent, strServerVersion, false);
	}

	public static void ShowUpdateAlertDialog(final Context parent, final String strServerVersion, boolean bAllowRemindLater) {
		// The spinner position indexes this array in the dismiss listener, so R.array.intervals
		// must list its labels in the same order and have no more than five entries.
		final int[] intIntervals = { 1, 3, 7, 14, 30 };

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		String strAppVersion = "";
		try {
			strAppVersion = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0).versionName;
		} catch(Exception e) {
			// If the installed version cannot be read, it is treated as equal to the server
			// version, so compareVersions returns 0 and the update branch is taken.
			strAppVersion = strServerVersion;
		}
		// Example: app "4.10" against server "4.9" compares as positive, so only an information
		// dialog is shown and nothing is downloaded.
		if(compareVersions(strAppVersion, strServerVersion) > 0) {
			builder.setTitle(parent.getResources().getString(R.string.info));
			builder.setMessage(parent.getResources().getString(R.string.app_is_newer_than_server, strServerVersion, strAppVersion));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			if(parent instanceof ViewMainScreen) {
				((ViewMainScreen)parent).InitScreen(false);
			}
			return;
		} else {
			builder.setTitle(parent.getResources().getString(R.string.hint));
			PackageInfo pInfo = null;
			try {
				pInfo = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0);
			} catch(Exception e2) {

			}
			String strMsg = parent.getResources().getString(R.string.oldversion, strServerVersion, pInfo.versionName);
			builder.setMessage(strMsg);
			// Without remind-later, OK starts the download and Cancel marks the main screen as
			// needing an update and hides its sync area.
			if(!bAllowRemindLater) {
				builder.setPositiveButton(parent.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncLoadUpdate(strServerVersion).execute(parent);
					}
				});
				builder.setNegativeButton(parent.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(parent instanceof ViewMainScreen) {
							((ViewMainScreen)parent).findViewById(R.id.lblNeedUpdate).setVisibility(View.VISIBLE);
							((ViewMainScreen)parent).findViewById(R.id.laySync).setVisibility(View.GONE);
						}
					}
				});
				builder.show();
			} else {
				final Dialog d = new Dialog(parent);
				d.setContentView(R.layout.ask_update_dialog);
				d.setTitle(R.string.update_available);
				TextView txtLabel = (TextView)d.findViewById(R.id.txtLabel);
				txtLabel.setText(strMsg);
				final Spinner spnNextRemind = (Spinner)d.findViewById(R.id.spnNextAlert);
				String[] arrIntervals = parent.getResources().getStringArray(R.array.intervals);
				ArrayAdapter<String> adpIntervals = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, arrIntervals);
				adpIntervals.setDropDownViewResource(R.layout.largedropdown);
				spnNextRemind.setAdapter(adpIntervals);
				// Position 1 is preselected, which maps to intIntervals[1] = 3 if the dialog is
				// dismissed without a change.
				spnNextRemind.setSelection(1);
				Button btnRemindLater = (Button)d.findViewById(R.id.btnRemindLater);
				btnRemindLater.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				Button btnOK = (Button)d.findViewById(R.id.btnOK);
				btnOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Set before dismiss so the dismiss listener stores intIntervals[3] = 14
						// as the next check interval while the download runs.
						spnNextRemind.setSelection(3);
						d.dismiss();
						new AsyncLoadUpdate(strServerVersion).execute(parent);
					}
				});
				// Runs on every dismissal, including both buttons and the back key, so a
				// next-check interval is always stored.
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						int id = spnNextRemind.getSelectedItemPosition();
						Helpers.SetNextUpdateCheck(parent, intIntervals[id]);
						if(parent instanceof ViewMainScreen) {
							((ViewMainScreen)parent).InitScreen(false);
						}
					}
				});
				d.show();
			}
		}
	}

	// compares version names part by part, numbers as numbers: 4.10 is newer than 4.9
	static int compareVersions(String strVersion1, String strVersion2) {
		// Missing parts count as "0", so "4.9" equals "4.9.0"; when either part is not all digits,
		// the parts are compared as strings, so "9b" against "10" is positive. BigInteger lets
		// long digit runs compare without overflow.
		String[] p1 = strVersion1.split("\\."), p2 = strVersion2.split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			String s1 = i < p1.length ? p1[i] : "0", s2 = i < p2.length ? p2[i] : "0";
			int c = s1.matches("\\d+") && s2.matches("\\d+") ? new BigInteger(s1).compareTo(new BigInteger(s2)) : s1.compareTo(s2);
			if (c != 0)
				return c;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(final String result) {
		// Drops any messages still queued on the settings handler from the check, before the
		// result is shown.
		_parent._handler.removeCallbacksAndMessages(null);
		_btnTest.setEnabled(true);
		_btnTest.setText(R.string.testconn);
		if(_cert != null) {
			AsyncSynchronizeDB.ShowAcceptCertificateDialog(_cert, _parent, null, -1);
		} else if(!result.equals("")) {
			if(_bUpdate) {
				Assert.assertTrue(!_strURL.equals(""));
				ShowUpdateAlertDialog(_parent, result);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
				builder.setTitle(_parent.getResources().getString(R.string.error));
				builder.setMessage(result);
				builder.setPositiveButton(_parent.getResources().getString(android.R.string.ok), null);
				builder.show();
			}
		} else {
			// Only a fully successful test lets the settings be saved, and Test stays disabled
			// until the form re-enables it.
			_btnTest.setEnabled(false);
			_btnSave.setEnabled(true);
		}
	}
}
