/*
 * Downloads the signed-in user's statistics from the server and replaces the local copies in
 * per-user stat_* tables, reporting progress in a sync panel of the parent fragment's view.
 * doInBackground first checks connectivity, then sends the last sync time and the locally known
 * course/student visit pairs, and hands the reply bytes to SaveStatisticsToDb. That method walks
 * ten sections of the reply with one shared read offset inside a single transaction, so an
 * exception part-way leaves the open transaction to be rolled back by the finally block.
 * onPostExecute restores the main layout, asks the fragment to redraw and shows any error text as
 * a toast.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncGetStatistics extends AsyncTask<Object, Integer, String> {

	/**
	 * Fragment that supplies the activity, resources and, through its own _parent, the user id and
	 * toast context; InitScreen is called on it when the task ends.
	 */
	FragmentMyClasses _parent;
	View _view;

	public AsyncGetStatistics(FragmentMyClasses parent, View v) {
		this._parent = parent;
		_view = v;
		// With no view passed in, the fragment's current view is used; it may still be null, so
		// each UI callback checks for null first.
		if (v == null)
			_view = _parent.getView();
	}

	/**
	 * Swaps the main layout for the sync panel before any background work runs.
	 */
	protected void onPreExecute() {
		if(_view == null)
			return;
		_view.findViewById(R.id.layMain).setVisibility(View.GONE);
		_view.findViewById(R.id.laySync).setVisibility(View.VISIBLE);
		_view.findViewById(R.id.lblNeedUpdate).setVisibility(View.GONE);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] is a percentage from 0 to 100 that fills both the label text and the bar.
		if(_view == null)
			return;
		((TextView)_view.findViewById(R.id.lblSyncProg)).setText(_parent.getResources().getString(R.string.syncprogress, progress[0]));
		((ProgressBar)_view.findViewById(R.id.prgSync)).setProgress(progress[0]);
	}

	protected String doInBackground(Object... params) {
		String strRet = "";
		FragmentActivity act = _parent.getActivity();
		publishProgress(0);
		// A non-empty result from the online check is the message to show, and returning it here
		// skips the database entirely.
		strRet = Helpers.checkOnline(act, 2);
		if (!strRet.equals("")) {
			return strRet;
		}
		DbHelper dbHelper = new DbHelper(_parent.getActivity());
		SQLiteDatabase DB = null;
		try {
			ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

			DB = dbHelper.getWritableDatabase();

			// The last sync time, formatted with SDF_DATETIME, is sent as "lastsync" so the server
			// can judge what to send back.
			Date lastSync = dbHelper.GetLastSyncTime(_parent._parent._usedid, true, DB, true);
			String sLastSync = Helpers.SDF_DATETIME.format(lastSync);

			param.add(new BasicNameValuePair("lastsync", sLastSync));

			// Add already visited pairs
			Cursor c = DB.query("stat_besucht_" + _parent._parent._usedid, new String[] { "kid", "sid" }, null, null, null, null, null);
			// Builds "kid/sid" pairs joined by ';', for example rows (3,7) and (3,9) give
			// "3/7;3/9"; with no rows the string is empty.
			StringBuilder sb = new StringBuilder(c.getCount() * 10 + 20);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (!c.isFirst())
					sb.append(";");
				sb.append(c.getInt(0));
				sb.append('/');
				sb.append(c.getInt(1));
				c.moveToNext();
			}
			String strVisited = sb.toString();
			c.close();
			param.add(new BasicNameValuePair("besucht", strVisited));

			publishProgress(20);

			// Network call; progress jumps from 20 to 50 around it and SaveStatisticsToDb reports
			// from 55 up to 100.
			byte[] bData = Helpers.getData(param, act, true);

			publishProgress(50);

			SaveStatisticsToDb(DB, bData);

		} catch (Exception e) {
			// The exception message becomes the task result and is shown as a toast in
			// onPostExecute.
			strRet = e.getMessage();
		} finally {
			// closes also when the download or the saving failed
			if (DB != null && DB.isOpen()) {
				// Ending a transaction that was never marked successful rolls back every delete
				// and insert of this run, so a reply that fails to parse leaves the old statistics
				// in place.
				if (DB.inTransaction()) // SaveStatisticsToDb could not read the data to its end
					DB.endTransaction();
				DB.close();
			}
			dbHelper.close();
		}
		
		return strRet;
	}

	/**
	 * Reads ten sections in a fixed order, each an int row count followed by that many rows; every
	 * readNext call advances the shared offset atData, so the field order per section must match
	 * the server exactly or all later reads shift. Throws when no "usedid" is stored in the
	 * preferences. The transaction it opens is committed only at the end; on an exception it stays
	 * open for the caller to end.
	 */
	private void SaveStatisticsToDb(SQLiteDatabase db, byte[] data) throws Exception {
		SharedPreferences sharedPref = _parent.getActivity().getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		int nUsedId = sharedPref.getInt("usedid", -1);
		if (nUsedId == -1)
			throw new Exception("Invalid user data");
		
		db.beginTransaction();

		String sTableName;
		// Delete old data
		db.delete("stat_klasse_" + nUsedId, null, null);
		db.delete("stat_ist_in_" + nUsedId, null, null);
		db.delete("stat_schueler_" + nUsedId, null, null);
		publishProgress(55);

		AtomicInteger atData = new AtomicInteger(0);
		// Sections: 0 classes, 1 student-class, 2 students, 3 courses, 4 visits, 5 lessons, 6
		// teachers, 7 attendance, 8 info, 9 visit deletions.
		for (int iTable = 0; iTable < 10; iTable++) {
			int nCount = DbObject.readNextInt(data, atData);

			for (int iRow = 0; iRow < nCount; iRow++) {
				ContentValues values = new ContentValues();
				if (iTable == 0) { // Classes
					sTableName = "stat_klasse_" + nUsedId;

					values.put("id", DbObject.readNextInt(data, atData));
					values.put("name", DbObject.readNextString(data, atData));
					values.put("sid", DbObject.readNextInt(data, atData));

					db.insert(sTableName, null, values);

				} else if (iTable == 1) { // Schueler-Klasse
					sTableName = "stat_ist_in_" + nUsedId;

					values.put("sid", DbObject.readNextInt(data, atData));
					values.put("kid", DbObject.readNextInt(data, atData));

					values.put("tid", DbObject.readNextInt(data, atData));

					db.insert(sTableName, null, values);

				} else if (iTable == 2) { // Students
					sTableName = "stat_schueler_" + nUsedId;

					values.put("id", DbObject.readNextInt(data, atData));
					values.put("vorname", DbObject.readNextString(data, atData));
					values.put("nachname", DbObject.readNextString(data, atData));

					db.insert(sTableName, null, values);

				} else if (iTable == 3) { // Kurs
					sTableName = "stat_kurs_" + nUsedId;

					values.put("id", DbObject.readNextInt(data, atData));
					values.put("lid", DbObject.readNextInt(data, atData));
					values.put("name", DbObject.readNextString(data, atData));
					values.put("kid", DbObject.readNextInt(data, atData));

					db.insertWithOnConflict(sTableName, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

				}
				else if (iTable == 4) { // Besucht
					sTableName = "stat_besucht_" + nUsedId;

					values.put("kid", DbObject.readNextInt(data, atData));
					values.put("sid", DbObject.readNextInt(data, atData));
					values.put("von", Helpers.SDF_DATE.format(DbObject.readNextTime(data, atData)));
					values.put("bis", Helpers.SDF_DATE.format(DbObject.readNextTime(data, atData)));

					db.insertWithOnConflict(sTableName, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

				}
				else if (iTable == 5) { // Termin
					sTableName = "stat_termin_" + nUsedId;

					values.put("id", DbObject.readNextInt(data, atData));
					values.put("datum", Helpers.SDF_DATE.format(DbObject.readNextTime(data, atData)));
					values.put("kid", DbObject.readNextInt(data, atData));
					// The lesson state arrives as a single char and is stored as a one-letter
					// string.
					values.put("stattgefunden", String.valueOf(DbObject.readNextChar(data, atData)));
					values.put("stunden", DbObject.readNextInt(data, atData));
					values.put("erstestunde", DbObject.readNextInt(data, atData));
					values.put("klausur", DbObject.readNextInt(data, atData));

					db.insertWithOnConflict(sTableName, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

				}
				else if (iTable == 6) { // Lehrer
					sTableName = "stat_lehrer_" + nUsedId;

					values.put("id", DbObject.readNextInt(data, atData));
					values.put("vorname", DbObject.readNextString(data, atData));
					values.put("nachname", DbObject.readNextString(data, atData));
					values.put("kuerzel", DbObject.readNextString(data, atData));

					db.insertWithOnConflict(sTableName, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

				}
				else if (iTable == 7) { // Anwesenheit
					sTableName = "stat_anwesenheit_" + nUsedId;

					values.put("tid", DbObject.readNextInt(data, atData));
					values.put("sid", DbObject.readNextInt(data, atData));
					values.put("status", DbObject.readNextInt(data, atData));

					db.insertWithOnConflict(sTableName, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

				}
				else if (iTable == 8) { // Info
					// The info section writes the server time to the identities row with this user
					// id, then stores three level values under keys like "level1_<id>" in the
					// shared preferences.
					String sDate = Helpers.SDF_DATETIME.format(DbObject.readNextTime(data, atData));
					values.put("lastgetstats", sDate);
					db.update("identities", values, "_id = ?", new String[] { String.valueOf(nUsedId) });

					int nLevel1 = DbObject.readNextInt(data, atData);
					int nLevel2 = DbObject.readNextInt(data, atData);
					int nLevel3 = DbObject.readNextInt(data, atData);
					SharedPreferences.Editor editor = sharedPref.edit();
					
					editor.putInt("level1_" + nUsedId, nLevel1);
					editor.putInt("level2_" + nUsedId, nLevel2);
					editor.putInt("level3_" + nUsedId, nLevel3);
					editor.commit();
				}
				else if (iTable == 9) { // Delete-Besucht
					// Each row names a kid/sid visit pair to remove from the local visit table.
					int kid = DbObject.readNextInt(data, atData);
					int sid = DbObject.readNextInt(data, atData);
					db.delete("stat_besucht_" + nUsedId, "kid = ? AND sid = ?", new String[] { String.valueOf(kid), String.valueOf(sid) });

				}
				else {
					Assert.assertTrue(false);
				}
			}

			// Maps bytes read so far onto 55 to 100, for example 500 of 1000 bytes gives 55 +
			// 22500 / 1000 = 77 by integer division.
			publishProgress(55 + (atData.get() * 45) / data.length);
		}

		// Drops attendance rows for students that are no longer in the freshly rebuilt student
		// table.
		db.delete("stat_anwesenheit_" + nUsedId, "sid NOT IN (SELECT id FROM stat_schueler_" + nUsedId + ")", null);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Runs on the UI thread; an empty or null result means success and shows no toast.
	 */
	protected void onPostExecute(String result) {
		// Tell the user about the result.
		if(_view != null) {
			_view.findViewById(R.id.layMain).setVisibility(View.VISIBLE);
			_view.findViewById(R.id.laySync).setVisibility(View.GONE);
		}
		if(_parent != null)
			_parent.InitScreen();
		if ((result != null) && (!result.equals("")))
			Toast.makeText(_parent._parent, result, Toast.LENGTH_LONG).show();
	}

};
