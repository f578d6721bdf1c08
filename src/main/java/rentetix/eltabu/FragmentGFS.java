/*
 * Shows the GFS rows of the activity's current course in three sections, picked with a spinner.
 * The first holds registrations with status 'l' or 'm', the second those with status 'a', and the
 * third gfs rows with no registration other than status 'd'. LoadContent rebinds the spinner, runs
 * one query per section, shows either each list or its empty label, and gives the first two lists
 * the course's term bounds. onItemSelected then shows only the section that matches the spinner
 * position. The overloads that take no view use getView, so they work only after onCreateView has
 * returned.
 */
package rentetix.eltabu;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

public class FragmentGFS extends Fragment implements AdapterView.OnItemSelectedListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kurs_gfs, container, false);
        // getView is still null during onCreateView, so the newly inflated view is passed in
        // explicitly.
        LoadContent(v, 0);
        return v;
    }

    /**
     * Reloads everything with the spinner reset to the first section.
     */
    void LoadContent() {
        LoadContent(0);
    }

    void LoadContent(int intItemSelected) {
        LoadContent(getView(), intItemSelected);
    }

    /**
     * Each call creates a new spinner adapter and rebuilds all three lists, opening and closing
     * its own database connection.
     */
    void LoadContent(View view, int intItemSelected) {
        Spinner spn = (Spinner) view.findViewById(R.id.spnGFSView);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.gfsviewmode, R.layout.largedropdown);
        spn.setAdapter(adapter);
        spn.setOnItemSelectedListener(this);
        // Selecting the requested position lets onItemSelected show the matching section, so a
        // reload can keep the section that was chosen before it.
        spn.setSelection(intItemSelected);

        KursActivity activity = (KursActivity) getActivity();
        DbHelper dbh = new DbHelper(activity);
        SQLiteDatabase db = dbh.getReadableDatabase();
        //Angemeldet
        int uid = activity._uid;
        // The besucht condition limits results to entries whose Schueler row is linked to this
        // course.
        Cursor cur = db.rawQuery("SELECT g._id, datum, thema, vorname, nachname, status, f.name FROM gfsform_"+uid+" f, gfs_"+uid+" g, gfsanmeldung_"+uid+" a, schueler_"+uid+" s, besucht_"+uid+" b WHERE b.sid = s._id AND b.kid = a.kid AND f._id = g.form AND a.kid = ? AND a.gid = g._id AND g.sid = s._id AND a.status IN ('l','m') ORDER BY datum, nachname COLLATE NOCASE, vorname COLLATE NOCASE", new String[]{String.valueOf(activity._kursid)});
        TextView txtKeineAngemeldeten = (TextView) view.findViewById(R.id.lblKeineAngemeldeten);
        // Exactly one of the empty label and the list is visible, decided by the row count.
        txtKeineAngemeldeten.setVisibility( cur.getCount() == 0 ? View.VISIBLE : View.GONE);
        ExpandableListView l1 = (ExpandableListView) view.findViewById(R.id.elvAngemeldet);
        l1.setVisibility( cur.getCount() != 0 ? View.VISIBLE : View.GONE);
        GFSAnmeldung[] g = new GFSAnmeldung[cur.getCount()];
        cur.moveToFirst();
        int i = 0;
        while (!cur.isAfterLast()) {
            try {
                // The display name is nachname, a comma and vorname; a row whose datum fails to
                // parse with SDF_DATE is skipped.
                g[i++] = new GFSAnmeldung(cur.getString(4) + ", "+cur.getString(3), cur.getString(2), cur.getString(6), Helpers.SDF_DATE.parse(cur.getString(1)), cur.getString(5).charAt(0), cur.getInt(0));
            } catch (Exception e) {}
            cur.moveToNext();
        }
        cur.close();
        //Begin and end of the course's school half-year
        Cursor kursbounds = db.query("schulhalbjahr_"+uid, new String[]{"beginn, ende"}, "_id = (SELECT sid FROM kurs_"+uid+" WHERE _id = "+activity._kursid+")", null, null, null, null);
        kursbounds.moveToFirst();
        long tkursbegin = 0L, tkursend = Long.MAX_VALUE;
        try {
            String strBegin = kursbounds.getString(0);
            String strEnd = kursbounds.getString(1);
            Date dBegin = Helpers.SDF_DATE.parse(strBegin);
            Date dEnd = Helpers.SDF_DATE.parse(strEnd);
            tkursbegin = dBegin.getTime();
            tkursend = dEnd.getTime();
        } catch (Exception e) {}
        kursbounds.close();

        l1.setAdapter(new AdapterGFSItem(activity, true, g, this, tkursbegin, tkursend));

        //Angenommen
        cur = db.rawQuery("SELECT g._id, datum, thema, vorname, nachname, f.name FROM gfsform_"+uid+" f, gfs_"+uid+" g, gfsanmeldung_"+uid+" a, schueler_"+uid+" s, besucht_"+uid+" b WHERE b.sid = s._id AND b.kid = a.kid AND f._id = g.form AND a.kid = ? AND a.gid = g._id AND g.sid = s._id AND a.status = 'a' ORDER BY datum, nachname COLLATE NOCASE, vorname COLLATE NOCASE", new String[]{String.valueOf(activity._kursid)});
        TextView txtKeineAngenommenen = (TextView) view.findViewById(R.id.lblKeineAngenommenen);
        txtKeineAngenommenen.setVisibility( cur.getCount() == 0 ? View.VISIBLE : View.GONE);
        ExpandableListView l2 = (ExpandableListView) view.findViewById(R.id.elvAngenommen);
        l2.setVisibility( cur.getCount() != 0 ? View.VISIBLE : View.GONE);
        g = new GFSAnmeldung[cur.getCount()];
        cur.moveToFirst();
        i = 0;
        while (!cur.isAfterLast()) {
            try {
                // Every row in this query has status 'a', so the status is fixed here rather than
                // read from a column.
                g[i++] = new GFSAnmeldung(cur.getString(4) + ", "+cur.getString(3), cur.getString(2), cur.getString(5), Helpers.SDF_DATE.parse(cur.getString(1)), 'a', cur.getInt(0));
            } catch (Exception e) {}
            cur.moveToNext();
        }
        cur.close();
        l2.setAdapter(new AdapterGFSItem(activity, false, g, this, tkursbegin, tkursend));

        //Gehalten
        cur = db.rawQuery("SELECT datum, thema, vorname, nachname, f.name FROM gfsform_"+uid+" f, gfs_"+uid+" g, schueler_"+uid+" s, besucht_"+uid+" b WHERE b.kid = g.kid AND b.sid = s._id AND f._id = g.form AND g.sid = s._id AND g._id NOT IN (SELECT gid FROM gfsanmeldung_"+uid+" WHERE status != 'd') AND g.kid = ? ORDER BY datum, nachname COLLATE NOCASE, vorname COLLATE NOCASE", new String[]{String.valueOf(activity._kursid)});
        TextView txtKeineGehaltenen = (TextView) view.findViewById(R.id.lblKeineGehaltenen);
        txtKeineGehaltenen.setVisibility( cur.getCount() == 0 ? View.VISIBLE : View.GONE);
        ListView l3 = (ListView) view.findViewById(R.id.lvGehalten);
        l3.setVisibility( cur.getCount() != 0 ? View.VISIBLE : View.GONE);
        g = new GFSAnmeldung[cur.getCount()];
        cur.moveToFirst();
        i = 0;
        while (!cur.isAfterLast()) {
            try {
                // This query selects no status or id column, so status 'x' and id 0 are passed
                // instead.
                g[i++] = new GFSAnmeldung(cur.getString(3) + ", "+cur.getString(2), cur.getString(1), cur.getString(4), Helpers.SDF_DATE.parse(cur.getString(0)), 'x', 0);
            } catch (Exception e) {}
            cur.moveToNext();
        }
        cur.close();
        l3.setAdapter(new AdapterGehalteneGFSItem(activity, android.R.layout.simple_list_item_1, g));

        db.close();
        dbh.close();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Positions 0 to 2 map to the three section layouts, and only the matching layout stays
        // visible.
        final int[] intViews = new int[] {R.id.llgfs1, R.id.llgfs2, R.id.llgfs3};
        for (int i=0; i<intViews.length; i++) {
            getView().findViewById(intViews[i]).setVisibility(pos == i ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
