/*
 * Click handler that marks one student as excused or unexcused for one appointment id in the local
 * database, then asks the fragment to sync the BEURLAUBUNG data.
 */
package rentetix.eltabu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class ExcuseButtonListener implements View.OnClickListener {
  
    Schueler _s;
    int _tid;
    boolean _bExcused;
    Context _ctx;
    FragmentTermin _frg;
    AdapterExpandableSchuelerItem _adapter;
  
    public ExcuseButtonListener(Schueler s, int tid, boolean bExcused, Context ctx,
        FragmentTermin frg, AdapterExpandableSchuelerItem schuelerItemAdapter) {
      _s = s;
      _tid = tid;
      _bExcused = bExcused;
      _ctx = ctx;
      _frg = frg;
      _adapter = schuelerItemAdapter;
    }
    
    @Override
    public void onClick(View v) {
      DbHelper dbHelper = new DbHelper(_ctx);
      SharedPreferences sp = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
      // -1 is used when no usedid has been stored.
      int usedid = sp.getInt("usedid", -1);
      int iErg = dbHelper.setSchuelerExcused(_s._id, _tid, _bExcused, usedid);
      dbHelper.close();
      _frg.TrySync(new Integer[] { AsyncSynchronizeDB.BEURLAUBUNG });
      // A result of 0 reloads the whole fragment; any other result updates only this student's
      // attendance in memory, then refreshes the list and the counts.
      if (iErg == 0) {
        _frg.LoadContent(true);
      } else {
        _s.setAnwesenheit(_bExcused ? Schueler.Anwesenheit.awEntschuldigt : Schueler.Anwesenheit.awUnentschuldigt);
        _adapter.notifyDataSetChanged();
        _frg.UpdateNumberDisplay(null);
      }
    }
  }
