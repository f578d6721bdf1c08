/*
 * Shows a student's attendance for one half-year inside StatDetailsActivity, taking the student,
 * half-year and user ids from that activity. onCreateView looks up the student's name and the
 * half-year name and puts them into the header. It then lets the overridable getAnwesenheit build
 * the attendance view. Subclasses change only that view and the header string.
 */
package rentetix.eltabu;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragmentAnwesenheiten extends Fragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, 
      ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.schueler_anwesenheit, container, false);
    
    StatDetailsActivity act = (StatDetailsActivity)getActivity();
    
    DbHelper dbHelper = new DbHelper(act);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    
    Cursor cur = db.query("stat_schueler_" + act._usedid,
        new String[] { "vorname", "nachname" },
        "id = ?", new String[] { String.valueOf(act._sid) }, null, null, null);
    // Expects a matching row; only the first one is read.
    cur.moveToFirst();
    String strVor = cur.getString(0);
    String strNach = cur.getString(1);
    cur.close();

    cur = db.query("schulhalbjahr_" + act._usedid,
        new String[] { "name" }, "_id = ?",
        new String[] { String.valueOf(act._yid) }, null, null, null);
    cur.moveToFirst();
    String strYear = cur.getString(0);
    cur.close();
    
    TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
    // The label string takes two format arguments: the full name, then the half-year name.
    tvTitle.setText(getResources().getString(getHeaderLabel(), strVor + " " + strNach, strYear));

    LinearLayout llContent = (LinearLayout)view.findViewById(R.id.llMain);
    
    // The view gets the open database, so it must be built before db.close below.
    Anwesenheit attAnw = getAnwesenheit(act, db);
    attAnw.appendToView(llContent);
    
    db.close();
    dbHelper.close();
    return view;
  }

  protected Anwesenheit getAnwesenheit(StatDetailsActivity act, SQLiteDatabase db) {
    return new AnwesenheitsKalender(getActivity(), act._sid, act._yid, act._usedid, db);
  }
  
  protected int getHeaderLabel() {
    return R.string.presence_of;
  }
  
}
