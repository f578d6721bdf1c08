/*
 * Shows the statistics classes of the current identity: a spinner of classes and an expandable
 * list of the pupils in the chosen class. InitScreen sets visibility from the parent's identity id
 * and shows the last sync time. While the parent is syncing, it shows only a progress bar.
 * Otherwise it loads the classes, preselects the stored class and builds one pupil adapter per
 * class. Choosing a class starts AsyncCalculateStatistics on that class's adapter, and tapping a
 * pupil opens StatDetailsActivity with the pupil and half-year ids.
 */
package rentetix.eltabu;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

import junit.framework.Assert;

public class FragmentMyClasses extends Fragment implements AdapterView.OnItemSelectedListener, ExpandableListView.OnChildClickListener {

	// Reference to the MainScreen instance
	ViewMainScreen _parent;
	/**
	 * Pupil adapters keyed by class id; built in InitScreen and looked up by the spinner's item id
	 * when a class is selected.
	 */
	SparseArray<AdapterStatSchueler> _adapters;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Activity and View setup
		_parent = (ViewMainScreen)getActivity();
        View view = inflater.inflate(R.layout.mystudents, container, false);
        
	    // Configure screen
 	    InitScreen(view);
        
        return view;
	}
	
	private void InitScreen(View view) {
		Assert.assertNotNull(view);
		TextView lblLastSync = (TextView)view.findViewById(R.id.lblLastSync);
		TextView lblNoSettings = (TextView)view.findViewById(R.id.lblNoSettings);
		// Without an identity (-1) only the no-settings hint is visible; with one, sync label,
		// spinner and list are shown.
		lblNoSettings.setVisibility(_parent._usedid != -1 ? View.GONE : View.VISIBLE);
		lblLastSync.setVisibility(_parent._usedid != -1 ? View.VISIBLE : View.GONE);
		Spinner spnMyClasses = (Spinner)view.findViewById(R.id.spnMyClasses);
		spnMyClasses.setVisibility(_parent._usedid != -1 ? View.VISIBLE : View.GONE);
		ExpandableListView elvMyStudents = (ExpandableListView)view.findViewById(R.id.elvMyStudents);
		elvMyStudents.setVisibility(_parent._usedid != -1 ? View.VISIBLE : View.GONE);
		TextView lblNoCourses = (TextView)view.findViewById(R.id.lblNoCourses);
		lblNoCourses.setVisibility(View.GONE);
		
		// Progress bar
		final ProgressBar prgWait = (ProgressBar)view.findViewById(R.id.prgWaitforsync);
		prgWait.setVisibility(View.GONE);
		
		if (_parent._usedid != -1) {
			DbHelper dbHelp = new DbHelper(_parent);
			SQLiteDatabase db = dbHelp.getReadableDatabase();
			
			Date date = dbHelp.GetLastSyncTime(_parent._usedid, false, db, true);
			if (date.getTime() == 0L) {
				lblLastSync.setText(R.string.nosync);
			} else {
				lblLastSync.setText(getResources().getString(R.string.dateOfLastSync,
						DateFormat.getDateInstance().format(date),
						DateFormat.getTimeInstance().format(date)));
			}
			
			// While the parent is syncing, no class data is read; only the progress bar is shown.
			if (_parent._syncing) {
				lblNoSettings.setVisibility(View.GONE);
				spnMyClasses.setVisibility(View.GONE);
				elvMyStudents.setVisibility(View.GONE);
				
				prgWait.setVisibility(View.VISIBLE);
			} 
			else {
				try {
					Cursor c = db.query("identities", 
							new String[] { "usedclass" }, "_id = ?", 
							new String[] { String.valueOf(_parent._usedid) }, null, null, null);
					// A missing identity row leaves iid at -1, so no class matches and the first
					// class gets selected.
					c.moveToFirst(); int iid = -1;
					if (!c.isAfterLast())
						iid = c.getInt(0);
					c.close();
					// Load class listing from database (select all statistics classes from selected identity)
					c = db.rawQuery("SELECT id, k.name, s.name, s._id FROM stat_klasse_" + _parent._usedid + " k " + 
								"JOIN schulhalbjahr_" + _parent._usedid + " s ON s._id = k.sid " +
								"ORDER BY s.beginn DESC, s.ende DESC, s.name DESC, s._id, k.name", null);
					
					// No classes: the list is hidden and a hint names the half-year _yid instead.
					if (c.getCount() == 0) {
						lblNoSettings.setVisibility(View.GONE);
						spnMyClasses.setVisibility(View.GONE);
						elvMyStudents.setVisibility(View.GONE);
						
						c.close();
						// Show a hint that there are no classes for this tutor in the schoolyear.
						c =	db.query("schulhalbjahr_" + _parent._usedid,
								new String[] { "name" }, "_id = ?",
								new String[] { String.valueOf(_parent._yid) }, null, null, null);
						c.moveToFirst();
						if (!c.isAfterLast()) {
							lblNoCourses.setText(getResources().getString(R.string.notutor, c.getString(0)));
							// The hint appears only after at least one sync, since before that an
							// empty class table says nothing.
							if (date.getTime() != 0L)
								// Only once a synchronization has been performed.
								lblNoCourses.setVisibility(View.VISIBLE);
						}
						c.close();
					}
					else {
						// Everything is fine. Fill the Spinner.
						int i = 0, selpos = 0; Klasse [] klassen = new Klasse[c.getCount()];
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), i++) {
							if (c.getInt(0) == iid)
								selpos = i;
							klassen[i] = new Klasse(c.getInt(0), "Klasse " + c.getString(1), 
									c.getString(2), c.getInt(3));
						}
						c.close();
						spnMyClasses.setAdapter(new AdapterKlasse(klassen, _parent));
						spnMyClasses.setOnItemSelectedListener(this);
						if (spnMyClasses.getCount() > 0)
							spnMyClasses.setSelection(selpos);
					
						_adapters = new SparseArray<AdapterStatSchueler>();
						// Classes without pupils still get an adapter, so a lookup by class id
						// finds one for every spinner entry.
						for (Klasse k : klassen) // also a class without pupils gets its (empty) adapter
							_adapters.put(k.id, new AdapterStatSchueler(_parent, k.id));
						/* Now load the pupils from the database (and immediately fill the adapter)
						 * in order to select them by class. */
						c = db.rawQuery("SELECT s.id, vorname, nachname, kid, k.sid FROM stat_schueler_" + _parent._usedid + " s, " +
								"stat_ist_in_" + _parent._usedid + " i, stat_klasse_" + _parent._usedid + " k " +
								"WHERE k.id = i.kid AND s.id = i.sid ORDER BY nachname COLLATE NOCASE, vorname COLLATE NOCASE", null);
						// Make sure that every student object is instantiated only once.
						SparseArray<StatSchueler> schueler = new SparseArray<StatSchueler>(c.getCount());
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
							int kid = c.getInt(3);
							AdapterStatSchueler av = _adapters.get(kid);
							if (av == null) {
								av = new AdapterStatSchueler(_parent, kid);
								_adapters.put(kid, av);
							}
							StatSchueler s = schueler.get(c.getInt(0));
							if (s == null) {
								s = new StatSchueler(c.getInt(0), c.getString(1), c.getString(2), _parent);
								schueler.put(s.id, s);
							}
							av.AddSchueler(s);
						}
						c.close();
						
						// Make class of selected item active manually
						int kid = (int)spnMyClasses.getSelectedItemId();
						AdapterStatSchueler myav = _adapters.get(kid);
						Assert.assertNotNull(myav);
						elvMyStudents.setAdapter(myav);
					}
					
					// The click listener is set even when no classes were found.
					elvMyStudents.setOnChildClickListener(this);
					elvMyStudents.setClickable(true);
				} catch (Exception e) {
					// Errors become a long toast; since the catch does not rethrow, the database
					// is still closed below.
					Toast.makeText(_parent, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			
			db.close();
			dbHelp.close();
		}
	}

	public void InitScreen() {
		InitScreen(getView());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Calculate the statistics for the selected class
		AsyncCalculateStatistics calcstats = new AsyncCalculateStatistics(
			(ExpandableListView)getView().findViewById(R.id.elvMyStudents),
			(ProgressBar)getView().findViewById(R.id.progCreateStats),
			(Spinner)getView().findViewById(R.id.spnMyClasses),
			_parent);
		// The spinner item id is the class id, which selects that class's pupil adapter for the
		// statistics task.
		calcstats.execute(_adapters.get((int)id));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		getView().findViewById(R.id.elvMyStudents).setVisibility(View.GONE);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent i = new Intent(_parent, StatDetailsActivity.class);
		// The child id is passed as the pupil id, and yid is the half-year id of the class chosen
		// in the spinner.
		i.putExtra("sid", (int)id);
		i.putExtra("yid", ((Klasse)((Spinner)getView().findViewById(R.id.spnMyClasses)).getSelectedItem()).sid);
		startActivity(i);
		return true;
	}
}
