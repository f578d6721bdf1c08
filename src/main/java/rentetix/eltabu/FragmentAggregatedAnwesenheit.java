/*
 * Same screen as FragmentAnwesenheiten, but it shows an AggregatedPresence view and the
 * aggregation_of header instead of the calendar.
 */
package rentetix.eltabu;

import android.database.sqlite.SQLiteDatabase;

public class FragmentAggregatedAnwesenheit extends FragmentAnwesenheiten {
  
  @Override
  protected Anwesenheit getAnwesenheit(StatDetailsActivity act, SQLiteDatabase db) {
    return new AggregatedPresence(getActivity(), act._sid, act._yid, act._usedid, db);
  }
  
  @Override
  protected int getHeaderLabel() {
    return R.string.aggregation_of;
  }
}
