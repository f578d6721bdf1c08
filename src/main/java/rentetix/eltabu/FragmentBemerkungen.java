/*
 * Shows a spinner of the Schueler rows linked to the activity's current course and, below it, the
 * remarks stored for those rows, newest first. onCreateView reads the user id from shared
 * preferences, fills the spinner and calls LoadRemarks on the same open database. onClick saves a
 * new remark for the selected entry, may start a background sync, and then reloads the list
 * through LoadRemarks. Every table name carries the _uid suffix, so onCreateView must run before
 * onClick.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentBemerkungen extends Fragment implements View.OnClickListener {

    /**
     * User id from the "Eltabu" preferences, or -1 when unset; it is appended to every table name,
     * so id 7 selects schueler_7, besucht_7 and bemerkung_7.
     */
    int _uid;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kurs_bemerkungen, container, false);

        KursActivity activity = (KursActivity) getActivity();
        SharedPreferences sp = activity.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
        _uid = sp.getInt("usedid", -1);

        DbHelper dbh = new DbHelper(activity);
        SQLiteDatabase db = dbh.getReadableDatabase();
        try {
            // Only rows whose _id appears in besucht for this course are listed, sorted
            // case-insensitively by nachname and then by vorname.
            Cursor c = db.query("schueler_"+_uid, new String[]{"_id", "vorname", "nachname"}, "_id IN (SELECT sid FROM besucht_"+_uid+" WHERE kid = ?)", new String[]{String.valueOf(activity._kursid)}, null, null, "nachname COLLATE NOCASE, vorname COLLATE NOCASE");
            Schueler[] s = new Schueler[c.getCount()];
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and
            // the spinner gets an empty array.
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                // The label is nachname, a comma and a space, then vorname; the id is kept so that
                // onClick can store the remark against it.
                s[i] = new Schueler(c.getInt(0), c.getString(2)+", "+c.getString(1), 0, false, false, false);
                c.moveToNext();
                ++i;
            }
            c.close();

            Spinner spn = (Spinner) v.findViewById(R.id.spnSchueler);
            ArrayAdapter<Schueler> spnadapter = new ArrayAdapter<Schueler>(activity, android.R.layout.simple_spinner_item, s);
            spn.setAdapter(spnadapter);
            spnadapter.setDropDownViewResource(R.layout.largedropdown);

            Button btnEnter = (Button) v.findViewById(R.id.btnEnter);
            btnEnter.setOnClickListener(this);

            LoadRemarks(db, v);
        } catch (Exception e) {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle(R.string.error);
            ad.setMessage(e.getMessage());
            ad.show();
        } finally {
            db.close();
            dbh.close();
        }
        return v;
    }

    /**
     * Rebuilds the remark list from scratch using the caller's open database, which the caller
     * closes afterwards.
     */
    private void LoadRemarks(SQLiteDatabase db, View v) {
        KursActivity activity = (KursActivity) getActivity();

        View txtNoRemarks = v.findViewById(R.id.txtKeineBemerkungen);
        Cursor c = db.rawQuery("SELECT nachname, vorname, datum, text, b._id FROM bemerkung_"+_uid+" b, schueler_"+_uid+" s WHERE b.sid = s._id AND b.sid IN (SELECT sid FROM besucht_"+_uid+" WHERE kid = ?) ORDER BY datum DESC", new String[] {String.valueOf(activity._kursid)});
        LinearLayout itemlist = (LinearLayout) v.findViewById(R.id.layBemerkungsItems);
        // Clearing first keeps a reload after onClick from appending duplicate items.
        itemlist.removeAllViews();

        LayoutInflater li = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        c.moveToFirst();
        boolean bFirstItem = true;
        while(!c.isAfterLast()) {
            Bemerkung b = new Bemerkung(c.getString(3), c.getString(0) + ", "+c.getString(1), c.getString(2));
            // Inflating without a parent drops the XML layout params, so full width and wrapped
            // height are set by hand.
            View item = li.inflate(R.layout.courselistitem, null);
            item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView t1 = (TextView) item.findViewById(R.id.coursename);
            TextView t2 = (TextView) item.findViewById(R.id.coursestatus);
            t1.setText(b._header);
            t2.setText(b._text);
            itemlist.addView(item);
            item.findViewById(R.id.separatorline).setVisibility(View.VISIBLE);
            // Every item shows its bottom separator but only the first shows the top one, so
            // adjacent items never draw two lines between them.
            if (bFirstItem) {
                item.findViewById(R.id.separatorlineTop).setVisibility(View.VISIBLE);
                bFirstItem = false;
            }
            c.moveToNext();
        }
        txtNoRemarks.setVisibility(c.getCount() == 0 ? View.VISIBLE : View.GONE);
        c.close();
    }

    @Override
    public void onClick(View view) {
        Toast toast;
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder ad;
        View v = getView();
        Spinner spn = (Spinner) v.findViewById(R.id.spnSchueler);
        Schueler s = (Schueler) spn.getSelectedItem();
        // With an empty spinner there is no selection, and nothing is saved.
        if (s == null)
            return;
        TextView txtRemark = (TextView) v.findViewById(R.id.txtBemerkung);
        String sRemark = txtRemark.getText().toString();

        // Only an exactly empty text is rejected; the dialog is shown and the database is not
        // touched.
        if (sRemark.equals("")) {
            ad = new AlertDialog.Builder(activity);
            ad.setTitle(R.string.error);
            ad.setMessage(R.string.error_empty_remark);
            ad.show();
            return;
        }

        DbHelper dbh = new DbHelper(activity);
        dbh.addRemark(s._id, sRemark, _uid);
        int msgid = R.string.saved;
        // The sync is started only when checkOnline returns an empty string; it runs
        // asynchronously, so the saved-and-synced toast can appear before the sync finishes.
        if (Helpers.checkOnline(activity, 0).equals("")) {
            new AsyncSynchronizeDB(activity).execute();
            msgid = R.string.saved_and_synced;
        }
        toast = Toast.makeText(activity, getResources().getString(msgid), Toast.LENGTH_SHORT);
        toast.show();
        txtRemark.setText("");

        // The list is reloaded from a fresh readable connection so that the remark just written by
        // addRemark appears at the top.
        SQLiteDatabase db = dbh.getReadableDatabase();
        LoadRemarks(db, v);
        db.close();
        dbh.close();
    }
}
