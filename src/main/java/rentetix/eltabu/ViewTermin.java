/*
 * Shows one course's appointments as swipeable pages, one FragmentTermin for each row of the
 * identity's "termin_<id>" table whose kid matches the intent's "id" extra. Rows are ordered by
 * datum and erstestunde, and the pager opens at the "idx" extra. finish checks _data for dirty
 * entries and asks before leaving with unsaved changes; the result intent carries the "dirty" flag
 * on each path that finishes.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class ViewTermin extends FragmentActivity {

	/**
	 * One slot per appointment, sized to the query's row count; null slots are skipped when
	 * checking for unsaved changes.
	 */
	TerminInfo [] _data;
	boolean _bDirty;
	int _kursid, _uid;
	int _reopenTime;
	
	@Override
	protected void onStart() {
		super.onStart();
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagerlayout);
		SharedPreferences sp = getSharedPreferences("Eltabu", MODE_PRIVATE);
		_uid = sp.getInt("usedid", -1);
		_bDirty = false;
		// Read per identity from "reopentime_<id>", with 365 as the default.
		_reopenTime = sp.getInt("reopentime_" + _uid, 365);
		initialisePaging();
	}
	
	private void initialisePaging() {
		Intent it = getIntent();
		this._kursid = it.getExtras().getInt("id");
		final int idx = it.getExtras().getInt("idx"); 
		final PagerAdapter pageAdapter = new PagerAdapter(getSupportFragmentManager());
	    DbHelper dbHelper = new DbHelper(this);
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    // Jedes Fragment wird ermittelt und unserem Pager übergeben		
		Cursor tclist = db.query("termin_" + _uid, new String[]{"_id"}, "kid = ?", new String[]{String.valueOf(this._kursid)}, null, null, "datum, erstestunde");
		this._data = new TerminInfo[tclist.getCount()];
		int i = 0;
        for (tclist.moveToFirst(); tclist.isAfterLast() == false; tclist.moveToNext(), i++) {
            FragmentTermin fragment = new FragmentTermin();
            Bundle data = new Bundle();
            // Each fragment gets its appointment row id and its page position.
            data.putInt("id", tclist.getInt(0));
            data.putInt("idx", i);
            fragment.setArguments(data);
            pageAdapter.addFragment(fragment);
        }
        tclist.close();
        db.close();
        dbHelper.close();
	    final ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
	    pager.setAdapter(pageAdapter);
	    // Keeps two pages on each side of the current one alive.
	    pager.setOffscreenPageLimit(2);
	    pager.setCurrentItem(idx);
	}
	
	private void doFinish(boolean checkDirty) {
		// With checkDirty false the check is skipped and the activity finishes at once; the
		// dialog's OK button uses that path.
		if (checkDirty && this._data != null) {
			// Hier erfolgt die Abfrage ob ungespeicherte Werte vorliegen und ob der Nutzer
			// darauf hingewiesen werden muss
			ArrayList<String> al = new ArrayList<String>();
			int firstIdx = -1;
			for (int i = 0; i < this._data.length; i++) {
				if (this._data[i] != null) {
					if (this._data[i].getDirty()) {
						al.add(this._data[i].getDatum());
						// Collects the dates of all dirty entries; e.g. dirty slots 1 and 3 give
						// two dates and firstIdx 1.
						if (firstIdx == -1) firstIdx = i;
					}
				}
			}
			if (al.size() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.warning);
				String events = "";
				for (int i = 0; i < al.size(); i++) {
					// Each date becomes one line starting with "- " in the warning message.
					events += "- " + al.get(i) + "\n";
				}
				builder.setMessage(getResources().getString(R.string.ungespeichert, events, getResources().getString(android.R.string.ok), getResources().getString(android.R.string.cancel)));
				final ViewTermin oThis = this;
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.putExtra("dirty", _bDirty);
						setResult(RESULT_OK, intent);
				        // doFinish(false) finishes without asking again.
				        oThis.doFinish(false);
					}
				});
				final int firstIndex = firstIdx;
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
						// Cancel keeps the activity open and jumps to the first page with unsaved
						// changes.
						pager.setCurrentItem(firstIndex);
					}
				});
				builder.show();
			}
			else {
				Intent intent = new Intent();
				intent.putExtra("dirty", _bDirty);
				setResult(RESULT_OK, intent);
				// super.finish is called directly because this class's own finish would run the
				// check again.
				super.finish();
			}
		}
		else {
			Intent intent = new Intent();
			intent.putExtra("dirty", _bDirty);
			setResult(RESULT_OK, intent);
			super.finish();
		}
	}
	
	public void finish() {
		// Every normal close, such as the back button, goes through the unsaved-changes check.
		doFinish(true);
	}

}
