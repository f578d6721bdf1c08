/*
 * Lists the termin rows of the activity's current course in date order and opens ViewTermin when a
 * row is tapped. LoadData runs when the view is created. It runs again when ViewTermin returns
 * with its dirty flag set, and in that case the activity is also marked dirty.
 */
package rentetix.eltabu;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import junit.framework.Assert;

public class FragmentDatesOfCourse extends Fragment implements AdapterView.OnItemClickListener {

    void LoadData(KursActivity activity, ListView lv) {
        DbHelper dbh = new DbHelper(activity);
        SQLiteDatabase db = dbh.getReadableDatabase();
        // Rows are sorted by datum and then by erstestunde, so entries on the same day keep their
        // period order.
        Cursor c = db.query("termin_"+activity._uid, new String[]{"_id", "datum", "stattgefunden", "stunden", "thema"}, "kid = ?", new String[]{String.valueOf(activity._kursid)}, null, null, "datum, erstestunde");
        Termin[] t = new Termin[c.getCount()];
        c.moveToFirst();
        int i=0;
        int idxToShow = -1;
        while (!c.isAfterLast()) {
            try {
                // The status comes from the first character of the stattgefunden column; a row
                // whose construction throws is skipped without advancing i.
                Termin tt = new Termin(c.getInt(0), c.getString(1), c.getString(2).charAt(0), c.getInt(3), c.getString(4));
                // Remembers the index of the first entry that is neither finished nor marked as
                // not having taken place.
                if (idxToShow == -1 && tt._status != Termin.Status.stFinished && tt._status != Termin.Status.stDidNotTakePlace)
                    idxToShow = i;
                t[i++] = tt;
            } catch (Exception e) {}
            c.moveToNext();
        }
        lv.setAdapter(new AdapterTerminItem(activity, android.R.layout.simple_list_item_1, t));
        // Scrolls to the entry just before that one, so one earlier date stays visible: index 5
        // selects position 4, while -1 (no open entry) and 0 both select 0.
        lv.setSelection(Math.max(1, idxToShow)-1);
        c.close();
        db.close();
        dbh.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KursActivity activity = (KursActivity) getActivity();
        Assert.assertTrue(activity._kursid != 0);

        View v = inflater.inflate(R.layout.courseview, container, false);
        TextView lbl = (TextView) v.findViewById(R.id.lblCourse);
        lbl.setText(getResources().getString(R.string.terminevonkurs, activity._strName));

        ListView lv = (ListView) v.findViewById(R.id.lstTermine);
        // The list stays hidden while its adapter is filled and is shown once LoadData returns.
        lv.setVisibility(View.GONE);
        lv.setOnItemClickListener(this);

        LoadData(activity, lv);
        lv.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        KursActivity activity = (KursActivity) getActivity();

        Intent myIntent = new Intent(activity, ViewTermin.class);
        myIntent.putExtra("id", activity._kursid);
        // The tapped list position is passed as idx together with the course id; request code 0 is
        // the code onActivityResult checks for.
        myIntent.putExtra("idx", i);
        startActivityForResult(myIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            Bundle b = data.getExtras();
            boolean bDirty = b.getBoolean("dirty");
            if (bDirty) {
                KursActivity activity = (KursActivity) getActivity();
                activity._bDirty = true;
                ListView lv = (ListView) getView().findViewById(R.id.lstTermine);
                LoadData(activity, lv);
            }
        }
    }
}
