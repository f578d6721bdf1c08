/*
 * Builds the main course screen that the parent activity shows. On view creation it reads the
 * stored identity id from shared preferences into the parent activity and then picks which labels
 * to show. When asked for a time test and sync is not suppressed, it checks connectivity. Offline,
 * it may warn about old unsynced changes; online, it starts a background version check or database
 * sync and leaves the list hidden. Otherwise it shows the last sync time, a welcome line and the
 * courses grouped by school half-year, and tapping a course opens KursActivity.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class FragmentMainScreen extends Fragment implements
		ExpandableListView.OnChildClickListener {
	
	/**
	 * Parent activity, set in onCreateView; it carries the shared state (_usedid, _yid) that
	 * InitScreen reads and writes, so InitScreen must not run before it is set.
	 */
	ViewMainScreen _parent;
	/**
	 * When true, InitScreen skips the online test and the background sync even if a time test is
	 * requested.
	 */
	boolean bSuppressDbSync;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Activity and View setup
		_parent = (ViewMainScreen)getActivity();
        View view = inflater.inflate(R.layout.mycourses, container, false);
        
        // Configure screen
        InitScreen(view, savedInstanceState == null);
        
        return view;
	}
	
	/**
	 * Entry point for callers outside the fragment; before the view exists getView() is null, so
	 * only the identity id is reloaded.
	 */
	public void InitScreen(boolean bPerformTimeTest) {
		InitScreen(getView(), bPerformTimeTest);
	}
	
	public void suppressDbSync(boolean bSuppress) {
		bSuppressDbSync = bSuppress;
	}
	
	/**
	 * Each call first hides every label and then shows only what fits the current state, so
	 * repeated calls never leave stale views visible.
	 */
	void InitScreen(View view, boolean bPerformTimeTest) {
		Exception caughtException = null;
		
		// Load usedid from shared preferences
		SharedPreferences prefs = _parent.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		// -1 is the default when no identity was ever stored; it is read before the null-view
		// check so the parent stays current either way.
		_parent._usedid = prefs.getInt("usedid", -1);
		
		// Leave this function if no view is defined yet.
		if (view == null)
			return;
		
		// Init views on screen
		View layMain = view.findViewById(R.id.layMain);
		TextView lblWelcome = (TextView)view.findViewById(R.id.lblWelcome);
		TextView lblMyCourses = (TextView)view.findViewById(R.id.lblMyCourses);
		ExpandableListView elvMyCourses = (ExpandableListView)view.findViewById(R.id.elvMyCourses);
		TextView lblLastSync = (TextView)view.findViewById(R.id.lblLastSync);
		TextView lblNoSettings = (TextView)view.findViewById(R.id.lblNoSettings);
		TextView lblNoYear = (TextView)view.findViewById(R.id.lblNoYear);
		TextView lblNeedUpdate = (TextView)view.findViewById(R.id.lblNeedUpdate);
		View laySync = view.findViewById(R.id.laySync);
		layMain.setVisibility(View.VISIBLE);
		lblWelcome.setVisibility(View.GONE);
		lblMyCourses.setVisibility(View.GONE);
		elvMyCourses.setVisibility(View.GONE);
		lblLastSync.setVisibility(View.GONE);
		lblNoSettings.setVisibility(View.GONE);
		lblNoYear.setVisibility(View.GONE);
		lblNeedUpdate.setVisibility(View.GONE);
		laySync.setVisibility(View.GONE);
		
		DbHelper dbHelp = new DbHelper(_parent);
		SQLiteDatabase db = null;
		
		try {
			db = dbHelp.getReadableDatabase();
			// Die Konfigurationsdatei enthält keinen Eintrag mit einem Login-Schlüssel
			if (_parent._usedid == -1) {
				lblNoSettings.setVisibility(View.VISIBLE);
			} else {
				// Ermittle den Zeitpunkt der nächsten Versionsprüfung
				Cursor cursor = db.query("identities", new String[] {"username", "url", "nextupdatecheck"}, "_id = " + _parent._usedid, null, null, null, null);
				// An identity id from the preferences may have no row in the table; that case is
				// treated like missing settings below.
				boolean bUseridFound = cursor.getCount() > 0;
				
				boolean bMustCheckVersion = false;
				if (bUseridFound && bPerformTimeTest) {
					cursor.moveToFirst();
					Date nextcheck = null, now = Calendar.getInstance().getTime();
					// A missing or unparsable date falls back to now, and now.after(now) is false,
					// so such a row never forces a version check.
					try { nextcheck = Helpers.SDF_DATE.parse(cursor.getString(2)); } 
						catch (Exception e) { }
					if (nextcheck == null)
						nextcheck = now;
					if (now.after(nextcheck)) {
						bMustCheckVersion = true;
					}
				}
				cursor.close();
				
				if (!bUseridFound) {
					lblNoSettings.setVisibility(View.VISIBLE);
					return;
				}
				
				if (bPerformTimeTest && !bSuppressDbSync) {
					// Teste, ob Online ist (keine Nachrichtenanzeige bei negativem Ergebnis).
					final String msg = Helpers.checkOnline(_parent, 0);
					// checkOnline returns an empty string when online; any other text means
					// offline and starts the reminder logic.
					if (!msg.equals("")) {
						// Es besteht keine Internetverbindung, starte den Erinnerungsalgorithmus
						Date lastSync = dbHelp.GetLastSyncTime(_parent._usedid, false, db, false);
						// Whole days by integer division, e.g. 30 days and 20 hours since the last
						// sync gives 30.
						long days = (new Date().getTime() - lastSync.getTime()) / (1000*60*60*24);
						// Mehr als drei Wochen seit der letzten Synchronisation?
						if (days > 21) {
							// Dann prüfe die Zahl der/des Unterrichtstermine und der Anwesenheitslisten nach
							// diesem Zeitpunkt und gib bei mindestens 3 nicht synchronisierten Objekten eine Meldung aus.
							String sqllastsync = Helpers.SDF_DATETIME.format(lastSync);
							// Counts appointments changed since the last sync plus appointments
							// whose attendance entries changed since then; each appointment is
							// counted once.
							cursor = db.rawQuery("SELECT COUNT(*) FROM termin_" + _parent._usedid + " WHERE lastmod >= ? " +
									"OR _id IN (SELECT tid FROM anwesenheit_" + _parent._usedid + " WHERE lastmod >= ?)",
									new String[] { sqllastsync, sqllastsync });
							cursor.moveToFirst();
							int number = cursor.getInt(0);
							cursor.close();
							if (number >= 3) {
								int res; long value;
								// Over 62 days the age is given in months, otherwise in weeks;
								// e.g. 70 days gives 2 (70/31), 40 days gives 5 (40/7).
								if (days > 62) {
									res = R.string.n_monate;
									value = days / 31;
								} else {
									res = R.string.n_wochen;
									value = days / 7;
								}
								String message = getResources().getString(R.string.msg_unsynced, 
										getResources().getString(res, value),
										number);
								AlertDialog.Builder dialog = new AlertDialog.Builder(_parent);
								dialog.setTitle(R.string.hint);
								dialog.setMessage(message);
								dialog.setPositiveButton(android.R.string.ok, null);  
								dialog.show();
							}
						}
					} else {
						if (bMustCheckVersion) {
							// Die nächste Versionsprüfung ist fällig, prüfe im Hintergrund.
							new AsyncCheckServerVersion(true).execute(_parent);
						} else {
							// Online: synchronisiere die Datenbank im Hintergrund.
							new AsyncSynchronizeDB(_parent, this, view, bPerformTimeTest, _parent.getSecondPage())
									.execute((Integer[]) null);
						}
						// Returns before showing the sync time or the course list, so everything
						// except layMain stays hidden; the finally block still closes the
						// database.
						return;
					}
				}
				
				// Show date and time of last synchronization
				Date date = dbHelp.GetLastSyncTime(_parent._usedid, false, db, false);
				lblLastSync.setVisibility(View.VISIBLE);
				// A time of 0 means no sync has happened yet; the welcome line and the course list
				// are only shown after one.
				if (date.getTime() == 0L) {
					lblLastSync.setText(R.string.nosync);
				} else {
					lblLastSync.setText(getResources().getString(R.string.dateOfLastSync,
							DateFormat.getDateInstance().format(date),
							DateFormat.getTimeInstance().format(date)));
					
					String[] strings = new String[2];
					dbHelp.getCurrentUserData(_parent._usedid, strings, db);
					lblWelcome.setText(getResources().getString(R.string.welcome, strings[0], strings[1]));
					lblWelcome.setVisibility(View.VISIBLE);

					// The stored used year wins; without one the most current year is taken, and
					// -1 from both shows the no-year hint.
					_parent._yid = dbHelp.getUsedYearId(_parent._usedid, db);
					if (_parent._yid == -1)
						_parent._yid = dbHelp.getMostCurrentYear(_parent._usedid, db);
					
					if (_parent._yid != -1) {
						// Show list of courses									
						lblMyCourses.setText(R.string.mycoursesinyear);
						lblMyCourses.setVisibility(View.VISIBLE);
						elvMyCourses.setOnChildClickListener(this);
						elvMyCourses.setGroupIndicator(null);
						// Keeps at most one group open: expanding a new group collapses the
						// previously expanded one, and the expanded half-year's id is stored as
						// the used year.
						elvMyCourses.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							private int prev = -1;
							
							@Override
							public void onGroupExpand(int groupPosition) {
								// Nothing to collapse on the first expansion or when the same
								// group is expanded again.
								if (prev == -1 || prev == groupPosition) { }
								else
									elvMyCourses.collapseGroup(prev);
								prev = groupPosition;
								int sid = (int)elvMyCourses.getExpandableListAdapter().getGroupId(groupPosition);
								dbHelp.setUsedYear(_parent._usedid, sid);
							}
						});
						// The listener is already set, so LoadCourses expanding group 0 stores
						// that group as used year; the loop below then expands the group of _yid,
						// which collapses group 0 and stores _yid instead.
						LoadCourses(elvMyCourses, db);
						for (int g=0;g < elvMyCourses.getExpandableListAdapter().getGroupCount();g++) {
							if (elvMyCourses.getExpandableListAdapter().getGroupId(g) == _parent._yid) {
								elvMyCourses.expandGroup(g);
								break;
							}
						}
						elvMyCourses.setVisibility(View.VISIBLE);
					} else {
						lblNoYear.setVisibility(View.VISIBLE);
						return;
					}
				}
			}
		} catch (Exception e) {
			// The exception is kept so that the database is closed in finally before the error
			// dialog is shown.
			caughtException = e;
		}
		finally {
			if (db != null) db.close();
			dbHelp.close();
		}

		if (caughtException != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(_parent);
			dialog.setTitle(R.string.error);
			dialog.setMessage(caughtException.getMessage());
			dialog.show();
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Children with id 0 open nothing, but the click is still reported as handled.
		if (id != 0) {
			Course item = (Course)parent.getExpandableListAdapter().getChild(
					groupPosition, childPosition);
			Intent i = new Intent(_parent, KursActivity.class);
			i.putExtra("id", item._id);
			i.putExtra("name", item._name);
			// Started through the activity, so the result with request code 0 goes to the
			// activity, not to this fragment.
			getActivity().startActivityForResult(i, 0);
		 }
		return true;
	}
	
	/**
	 * One LEFT JOIN query sorted by half-year; consecutive rows with the same half-year id form
	 * one group. E.g. rows (1,A), (1,B), (2,null) give two groups, the first holding courses A and
	 * B, the second empty.
	 */
	void LoadCourses(ExpandableListView elv, SQLiteDatabase db) {
		Assert.assertNotNull(_parent);
		// Load course list from database with every schoolyear as section and every course as entry
		Cursor c = db.rawQuery("SELECT s._id, s.name, k._id, k.name, s.beginn, s.ende FROM schulhalbjahr_" + _parent._usedid + " s " +
				"LEFT JOIN kurs_" + _parent._usedid + " k ON k.sid = s._id ORDER BY s.beginn DESC, s.ende DESC, s.name DESC, s._id, k.name, k._id", null);
		ArrayList<Schoolyear> liste = new ArrayList<Schoolyear>();
		Schoolyear item = null;
		Date now = Calendar.getInstance().getTime();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (item == null || item._id != c.getInt(0)) {
				item = new Schoolyear(c.getInt(0), c.getString(1), c.getString(4), c.getString(5));
				liste.add(item);
			}
			// A half-year without courses yields one row with null course columns; it stays as an
			// empty group.
			if (!c.isNull(2) && !c.isNull(3))
			{
				Course ci = new Course(c.getInt(2), c.getString(3), 0, 0, _parent);
				item.kurse.add(ci);
				
				// Count past lectures that are still open or not entered yet.
				Cursor c2 = db.query("termin_" + _parent._usedid,
					new String[] {"COUNT(*)", "stattgefunden"},
					"kid = ? AND datum <= ? AND stattgefunden NOT IN ('f','n')",
					new String[] {String.valueOf(ci._id), Helpers.SDF_DATE.format(now)}, "stattgefunden", null, null);
				for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
					if (c2.getString(1).equals("z")) {
						ci._notentered += c2.getInt(0);
					} else {
						ci._open += c2.getInt(0);
					}
				}
				c2.close();
				
				// Collect the regular lectures of the course
				c2 = db.query("termin_" + _parent._usedid,
						new String[] {"datum", "erstestunde", "stunden"},
						"kid = ? AND zusatztermin = 0",
						new String[] {String.valueOf(ci._id)}, null, null, null);
				for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
					ci.AddTermin(c2.getString(0), c2.getInt(1), c2.getInt(2));
				}
				c2.close();
			}
		}
		c.close();
		/* Finish initialisation of the expandable list, after all data have been
		 * fetched from the database. */
		elv.setAdapter(new AdapterSchoolyearItem(liste, _parent));
		// The newest half-year is first because of the sort order.
		if (liste.size() > 0)
			// Expand the most current schoolyear.
			elv.expandGroup(0);
					
	}
}
