/*
 * Records an attendance status picked in a spinner for one Schueler and updates that student's row
 * to match. It stores the status, marks the parent fragment's info dirty when the status changed,
 * and finds the row among the list's children whose view id equals the student id. It then sets
 * the row's status text and color, shows or hides the late group and reason fields in the sub
 * view, and asks the parent fragment to refresh its number display.
 */
package rentetix.eltabu;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import junit.framework.Assert;

public class StatusChangeListener implements AdapterView.OnItemSelectedListener
{
    Schueler _s;
    LinearLayout _subView;
    Context _ctx;
    ExpandableListView _elv;
    FragmentTermin _parFrg;

    public StatusChangeListener (Schueler s, LinearLayout subView, Context ctx, ExpandableListView elv, FragmentTermin parFrg)
    {
        _s = s; _subView = subView; _ctx = ctx; _elv = elv; _parFrg = parFrg;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        SchuelerStatus ss = (SchuelerStatus) parent.getSelectedItem();
        if (_s.getAnwesenheit() != ss._anwesend)
            _parFrg.getInfo().setDirty();
        _s.setAnwesenheit(ss._anwesend);
        View vGroup = _subView.findViewById (R.id.grpLate);  // shown only when the student is late
        // Let's find the display for this Schueler.
        RelativeLayout subl = null;
        // getChildCount covers only views currently laid out, so a row scrolled out of view is not
        // found. The status and dirty flag are already updated by then, but the early return skips
        // every display update.
        int sch_subs = _elv.getChildCount();
        for (int i=0; i < sch_subs; i++)
        {
            View child = _elv.getChildAt(i);
            if (child.getId() == _s._id)
            {
                subl = (RelativeLayout) child;
                break;
            }
        }
        if (null == subl)
            return;
        TextView tvStatus = (TextView) subl.findViewById(R.id.schuelerstatus);
        TextView tvName = (TextView) subl.findViewById(R.id.schuelername);
        // Confirms the id match against the shown name. On a mismatch the junit assertion throws,
        // so the return after it is normally not reached.
        if (!_s._name.equals(tvName.getText().toString())) {Assert.assertTrue(false); return;}
        if (ss._anwesend == Schueler.Anwesenheit.awVerspaetet)
            vGroup.setVisibility(View.VISIBLE);
        else
            vGroup.setVisibility(View.GONE);
        View lblReason = _subView.findViewById (R.id.lblReason);
        EditText txtReason = (EditText) _subView.findViewById(R.id.txtReason);
        Assert.assertNotNull(lblReason);
        Assert.assertNotNull(txtReason);
        // Reason fields appear only for a leave that is not _vorgegeben.
        if ((ss._anwesend == Schueler.Anwesenheit.awBeurlaubt) && !_s._vorgegeben) {
            lblReason.setVisibility(View.VISIBLE);
            txtReason.setVisibility(View.VISIBLE);
        }
        else {
            lblReason.setVisibility(View.GONE);
            txtReason.setVisibility(View.GONE);
        }
        int stringId = SchuelerStatus.GetIdForStatus(_s.getAnwesenheit(), true);
        if (ss._anwesend == Schueler.Anwesenheit.awVerspaetet) {
            tvStatus.setText(_ctx.getResources().getString(stringId, _s._verspaetung));
            tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_VERSPAETET);
        }
        else if (ss._anwesend == Schueler.Anwesenheit.awBeurlaubt) {
            if (_s._vorgegeben)
                tvStatus.setText(R.string.sch_beurlaubt);
            else {
                tvStatus.setText(_ctx.getResources().getString(stringId, _s._neueBeurlaubung));
            }
            tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_BEURLAUBT);
        }
        else {
            // A status with no branch below keeps its previous text color.
            tvStatus.setText(stringId);
            if (ss._anwesend == Schueler.Anwesenheit.awAnwesend)
                tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_ANWESEND);
            else if (ss._anwesend == Schueler.Anwesenheit.awEntschuldigt)
                tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT);
            else if (ss._anwesend == Schueler.Anwesenheit.awFehlend)
                tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_FEHLEND);
            else if (ss._anwesend == Schueler.Anwesenheit.awUnentschuldigt)
                tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT);
        }
        // Indicate the change.
        _parFrg.UpdateNumberDisplay(null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
