/*
 * Lets the user pick, enter, test, save and delete portal identities. Each identity is a username
 * and URL row in the "identities" table, and its password is kept encrypted in the "Eltabu"
 * preferences under "pass_<id>". onCreate loads the identity stored as "usedid", fills the spinner
 * and attaches the listeners; choosing a spinner entry loads that identity into the fields. The
 * text watcher keeps the test and save buttons in step: editing enables testing, and saving is
 * allowed only while the fields match the remembered values. finish writes the spinner's selected
 * id back to "usedid" and reports in the result intent whether the identity changed.
 */
package rentetix.eltabu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Showing and changing the settings of this application.
 * There are usernames, url and password to connect to the portal
 *
 */
public class ViewSettings extends Activity implements View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {

	EditText _tvUrl, _tvUser, _tvPass;
	Button _btnTest, _btnSave, _btnDelete, _btnNew;
	/**
	 * Values last loaded or saved; afterTextChanged compares the fields against them to decide
	 * whether saving may be enabled.
	 */
	String _oldURL, _oldUser, _oldPass;
	/**
	 * Set once an identity is saved in this session; finish folds it into the idchanged extra.
	 */
	boolean _bDirty;
	/**
	 * Id of the identity shown in the fields, or -1 when none is loaded or a new one is being
	 * entered.
	 */
	int _usedid;
	Spinner _spnIds;
	/**
	 * Certificate string of the loaded identity; it is passed to the connection test and stored
	 * only when a new identity is inserted.
	 */
	String _strNewCert;
	
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		SharedPreferences settings = getSharedPreferences("Eltabu", MODE_PRIVATE);
		_usedid = settings.getInt("usedid", -1);
		_bDirty = false;
		_tvUser = (EditText)findViewById(R.id.txtUsername);
		_tvUrl = (EditText)findViewById(R.id.txtBaseURL);
		_tvPass = (EditText)findViewById(R.id.txtPassword);
		_btnDelete = (Button)findViewById(R.id.btnDelIdentity);
		_btnTest = (Button)findViewById(R.id.btnTest);
		_btnSave = (Button)findViewById(R.id.btnSave);
		_btnNew = (Button)findViewById(R.id.btnNewId);
		_strNewCert = "";
		DbHelper dbHelper = new DbHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// always enable username and url at start, they are disabled again for a stored identity
		_tvUrl.setEnabled(true);
		_tvUser.setEnabled(true);
		// if there is no usedid value in the preferences, then there is no identity in the database
		// and we show empty fields 
		if (_usedid != -1) {
			try {
				Cursor res = db.query("identities", new String[]{ "username", "url", "certificate" },
						"_id = " + _usedid, null, null, null, null);
				res.moveToFirst();
				if (res.isAfterLast()) {
					// identity with this id no longer exists
					_usedid = -1;
				}
				else {
					_oldUser = res.getString(0);
					_tvUser.setText(_oldUser);
					_oldURL = res.getString(1);
					_tvUrl.setText(_oldURL);
					_strNewCert = res.getString(2);
					// The password is not in the database but in the preferences under a key per
					// id, e.g. id 4 reads "pass_4"; a missing key yields the empty default, which
					// is then passed to decrypt.
					_oldPass = settings.getString("pass_" + _usedid, "");
					_oldPass = Helpers.decrypt(_oldPass);
					_tvPass.setText(_oldPass);
					// If we load this values from a stored identity, then these values may not changed
					_tvUrl.setEnabled(false);
					_tvUser.setEnabled(false);
				}
				res.close();				
			}
			catch (Exception e) {
				// Any failure while reading is shown as a toast, and the fields keep whatever was
				// set before the failure.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else {
			_tvUser.setText(_oldUser);
			_tvUrl.setText(_oldURL);
			_tvPass.setText(_oldPass);
			_strNewCert = "";
		}
		_spnIds = (Spinner) findViewById(R.id.spnIdentities);
		// Passing the open database lets LoadIdentityList reuse it instead of opening and closing
		// its own.
		LoadIdentityList(db);
		db.close();
		dbHelper.close();
		_spnIds.setOnItemSelectedListener(this);
		// Text watchers are attached only after the fields are filled, so loading the stored
		// values does not run afterTextChanged.
		_tvUser.addTextChangedListener(this);
		_tvUrl.addTextChangedListener(this);
		_tvPass.addTextChangedListener(this);
		// Both buttons start disabled; only later edits, through afterTextChanged, switch them on.
		_btnTest.setEnabled(false);
		_btnTest.setOnClickListener(this);
		_btnSave.setEnabled(false);
		if (Helpers.isDemoMode(this)) {
			// The watchers are already attached, so this setText runs afterTextChanged, which
			// enables the test button unless the URL equals the remembered one.
			_tvUrl.setText("http://www.school-portal.example/demo/");
			_tvPass.setEnabled(false);
			_btnNew.setEnabled(false);
			_btnDelete.setEnabled(false);
			_spnIds.setEnabled(false);
		}
		else {
			_btnNew.setOnClickListener(this);
			_btnDelete.setOnClickListener(this);
			_btnDelete.setEnabled(_usedid == -1 ? false : true);
			_btnSave.setOnClickListener(this);
		}
		// Handler for the per-second countdown shown on the test button, described at
		// CountDownHandler.
		_handler = new CountDownHandler(_btnTest, getResources());
	}
	
	// Filling the existing identities into the spinner
	void LoadIdentityList(SQLiteDatabase db) {
		// A null db means this method opens its own database and must close it at the end; a
		// database passed in stays open for the caller.
		boolean ownerDb = db == null;
		DbHelper dbHelper = null;
		Cursor iclist;
		if (db == null) {
			dbHelper = new DbHelper(this);
			db = dbHelper.getReadableDatabase();
		}
		// Rows are sorted by url, then username, so spinner positions follow that order rather
		// than the ids.
		iclist = db.query("identities", new String[]{ "_id", "username", "url" }, null, null, null, null, "url, username");
		ArrayList<Identity> idlist = new ArrayList<Identity>();
		int ps = -1;
		int i = 0;
		for (boolean ok = iclist.moveToFirst(); ok; ok = iclist.moveToNext(), i++) {
			idlist.add(new Identity(iclist.getInt(0), iclist.getString(2), iclist.getString(1), this));
			// Remembers the list position of the current identity: if it is the third row, ps
			// becomes 2 and is selected below; if it is absent, ps stays -1 and no selection is
			// set here.
			if (iclist.getInt(0) == _usedid) {
				ps = i;
			}
		}
		iclist.close();
		ArrayAdapter<Identity> adapter = new ArrayAdapter<Identity>(this, android.R.layout.simple_spinner_item, idlist);
		_spnIds.setAdapter(adapter);
		adapter.setDropDownViewResource(R.layout.largedropdown);
		if (ps != -1) {
			_spnIds.setSelection(ps);
		}
		// Delete is available only when at least one identity exists; with none, testing is
		// switched off as well.
		_btnDelete.setEnabled(idlist.size() > 0);
		if (idlist.size() == 0) {
			_btnTest.setEnabled(false);
		}
		if (ownerDb) {
			db.close();
			dbHelper.close();
		}
	}
	
	void DoTestSettings() {
		_btnTest.setEnabled(false);
		_btnSave.setEnabled(false);
		// AsyncTestSettings receives both buttons and four values in the order user, password,
		// url, certificate.
		AsyncTestSettings ats = new AsyncTestSettings(_btnTest, _btnSave, this);
		ats.execute(_tvUser.getText().toString(), _tvPass.getText().toString(), _tvUrl.getText().toString(), _strNewCert);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btnTest) {
			String strUrl = _tvUrl.getText().toString();
			
			if (!strUrl.endsWith("/")) {
				strUrl += "/";
			}
			_tvUrl.setText(strUrl);
			DoTestSettings();
		}
		else if (view.getId() == R.id.btnDelIdentity) {
			if (_usedid == -1) {
				// All identities already deleted, there is nothing to delete
				return;
			}
			// The deletion itself happens in onClick(DialogInterface, int), which is registered
			// here as the OK listener; Cancel only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(getResources().getString(R.string.askdeleteidentity, _oldUser, _oldURL));
		    builder.setPositiveButton(android.R.string.ok, this);
		    builder.setNegativeButton(android.R.string.cancel, null);
		    builder.show();
		}
		else if (view.getId() == R.id.btnSave) {
			// save this string as new identity
			DbHelper dbHelper = new DbHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues iv = new ContentValues();
			iv.put("username", _tvUser.getText().toString());
			iv.put("url", _tvUrl.getText().toString());
			// These values are written on both insert and update, so updating an existing identity
			// also resets lastsync, timediff, kuerzel and name.
			iv.put("lastsync", "0000-00-00");
			iv.put("timediff", 0);
			iv.put("kuerzel", "");
			iv.put("name", "");
			if (_usedid == -1) {
				// New identity
				long testdate = Calendar.getInstance().getTimeInMillis();
				// 14 * 24 * 3600 * 1000 is 1,209,600,000 milliseconds, which still fits in an int
				// before it is added to the long.
				testdate += 14 * 24 * 3600 * 1000; // Two weeks later
				Date td = new Date(testdate);
				iv.put("nextupdatecheck", Helpers.SDF_DATE.format(td));
				iv.put("certificate", _strNewCert);
				iv.put("usedyear", -1);	
				// The new row id becomes the current id, so the password below is stored under the
				// new identity's key.
				_usedid = (int)db.insert("identities", null, iv);
			}
			else {
				// Update of existing identity
				db.update("identities", iv, "_id = " + _usedid, null);
			}
			SharedPreferences settings = getSharedPreferences("Eltabu", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			String strPass = Helpers.encrypt(_tvPass.getText().toString());
			editor.putString("pass_" + _usedid, strPass);
			editor.apply();
			db.close();
			dbHelper.close();
			// With the saved values remembered, afterTextChanged treats the fields as unchanged
			// until the user edits them again.
			_oldPass = _tvPass.getText().toString();
			_oldURL = _tvUrl.getText().toString();
			_oldUser = _tvUser.getText().toString();
			// Reloads the spinner so the saved identity appears and is selected by its id.
			LoadIdentityList(null);
			_btnSave.setEnabled(false);
			_bDirty = true;
			// Saved username and URL are locked, as for any stored identity.
			_tvUser.setEnabled(false);
			_tvUrl.setEnabled(false);
		}
		else if (view.getId() == R.id.btnNewId) {
			_tvUser.setText("");
			if (Helpers.isDemoMode(this)) {
				_tvUrl.setText("http://www.school-portal.example/demo/");
			}
			else {
				_tvUrl.setText("");
			}
			_tvUser.setEnabled(true);
			_tvUrl.setEnabled(true);
			_tvPass.setText("");
			_spnIds.setSelection(-1);
			// From here on, a save inserts a new row instead of updating one.
			_usedid = -1;
			_strNewCert = "";
			// Reset the stored selection; the new identity itself is only saved with the save button
			SharedPreferences settings = getSharedPreferences("Eltabu", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("user", "");
			editor.putString("url", "");
			editor.putString("pass", "");
			// Clearing usedid in the preferences at once means a later onCreate starts with empty
			// fields.
			editor.putInt("usedid", -1);
			editor.apply();			
		}
	}
	
	// if the user want's to leave the settings, this activity is finishing
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("source", "settings");
		// With unsaved changes only a warning is shown and usedid is left untouched; the activity
		// still finishes, and the result carries no idchanged extra.
		if (_btnSave.isEnabled()) {
			Toast.makeText(this, R.string.warning_notsaved, Toast.LENGTH_LONG).show();
		}
		else {
			SharedPreferences settings = getSharedPreferences("Eltabu", MODE_PRIVATE);
			int oldid = settings.getInt("usedid", -1);
			SharedPreferences.Editor editor = settings.edit();
			int newid;
			String username, url;
			username = "<" + getResources().getString(R.string.nothing) + ">";
			url = "<" + getResources().getString(R.string.nothing) + ">";
			// The spinner's selection, not _usedid, decides which identity becomes active.
			if (_spnIds.getSelectedItemId() != Spinner.INVALID_ROW_ID) {
				Identity identity = (Identity)_spnIds.getSelectedItem();
				newid = identity._id;
				username = identity._user;
				url = identity._url;
			}
			else {
				newid = -1;
			}
			// We always write out the id, maybe we have a new /deleted identity
			intent.putExtra("idchanged", _bDirty || newid != oldid);
			editor.putInt("usedid", newid);
			editor.apply();
			Toast.makeText(this, getResources().getString(R.string.selectedId, username, url), Toast.LENGTH_LONG).show();
		}
		setResult(RESULT_OK, intent);
		super.finish();		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	// user changed URL or credentials, so we have to test this settings and are allowed to save them
	public void afterTextChanged(Editable s) {
		// Any edit, including text set by code, first enables testing and blocks saving.
		_btnTest.setEnabled(true);
		_btnSave.setEnabled(false);
		// username changed, has to be tested
		if (_tvUser.getText().toString().equals(_oldUser) == false) return;
		// URL changed, has to be tested
		if (_tvUrl.getText().toString().equals(_oldURL) == false) return;
		// password changed, has to be tested
		if (_tvPass.getText().toString().equals(_oldPass) == false) return;
		// All fields now filled with stored values, this settings are no more checked,
		// but we are allowed to save anyway ...
		_btnTest.setEnabled(false);
		_btnSave.setEnabled(true);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// With an empty spinner there is no valid row, and the fields are left as they are.
		if (_spnIds.getSelectedItemId() == Spinner.INVALID_ROW_ID) return;
		Identity identity = (Identity)_spnIds.getSelectedItem();
		_usedid = identity._id;
		// These setText calls run afterTextChanged against the previous remembered values; the
		// explicit button states below override whatever it chose.
		_tvUser.setText(identity._user);
		_tvUrl.setText(identity._url);
		SharedPreferences settings = getSharedPreferences("Eltabu", MODE_PRIVATE);
		String pw = Helpers.decrypt(settings.getString("pass_" + _usedid, ""));
		_tvPass.setText(pw);
		_btnTest.setEnabled(false);
		_btnSave.setEnabled(false);
		_tvUser.setEnabled(false);
		_tvUrl.setEnabled(false);
		// Later edits are compared against this identity's values.
		_oldPass = pw;
		_oldUser = identity._user;
		_oldURL = identity._url;
	}

	// Overridden methode of "DialogInterface.OnClickListener",
	// needed to ask the user vor deletion of an identity
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clearing the fields runs afterTextChanged and enables testing; LoadIdentityList below
		// disables it again if no identity is left.
		_tvUser.setText("");
		_tvUrl.setText("");
		_tvPass.setText("");
		// Helpers.deleteIdentity receives the id before it is reset to -1.
		Helpers.deleteIdentity(this, _usedid);
		_usedid = -1;
		LoadIdentityList(null);
	}
	
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Counts down in the test button text once per second. A message whose what is n shows n and
	 * schedules n - 1 one second later, so what = 3 shows 3, 2, 1 and then stops.
	 */
	static class CountDownHandler extends Handler {
		Button _btnTest;
		Resources _r;

		public CountDownHandler(Button btnTest, Resources r) {
			_btnTest = btnTest;
			_r = r;
		}
		
        @Override
        public void handleMessage(Message msg) {
       		_btnTest.setText(_r.getString(R.string.testconn_n, msg.what));
       		if (msg.what > 1) {
       			// 1000 Milliseconds later handleMessage again ...
       			sendEmptyMessageDelayed(msg.what - 1, 1000);
       		}
        }
	};
	
	public Handler _handler;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Helpers is told the activity is active from onStart until onStop.
		Helpers.setActive(this, true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Helpers.setActive(this, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Helpers.pauseActivity(this);
	}

}
