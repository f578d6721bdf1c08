/*
 * Keeps attendance counters for one student per kid key and turns them into a warning text and a
 * background color. Counters are created lazily in a SparseArray keyed by kid. Each is an int
 * array indexed by the StatisticsValue ordinal. getStatus reads five of them as percentages and
 * grades the largest against three thresholds.
 */
package rentetix.eltabu;

import android.content.Context;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

public class StatSchueler 
{
	int id;
	String vorname, nachname;
	Context _ctx;
	
	public enum StatisticsValue
	{
		EBlocks, UEBlocks, EDays, UEDays, ELessons, UELessons, NLate, AVGLate, MissedTests, NDays, NDates, NLessons
	}
	
	private class Statistics
	{
		/**
		 * Sized to the twelve StatisticsValue constants; adding a constant needs a larger array,
		 * or lookups run past its end.
		 */
		int[] data = new int[12];
	}
	
	private SparseArray<Statistics> _statistics;
	
	public StatSchueler(int _id, String _vorname, String _nachname, Context _ctx)
	{
		this.id = _id;
		this.vorname = _vorname;
		this.nachname = _nachname;
		this._ctx = _ctx;
		
		_statistics = new SparseArray<Statistics>();
	}
	
	public void SetStatisticsValue(int kid, StatisticsValue sv, int data)
	{
		SetStatisticsValue(kid, sv, data, false);
	}
	
	public void SetStatisticsValue(int kid, StatisticsValue sv, int data, boolean add)
	{
		Statistics s = _statistics.get(kid);
		if (s == null)
		{
			s = new Statistics();
			// append is tuned for keys larger than all present ones but still stores any key
			// correctly.
			_statistics.append(kid, s);
		}
		
		int idx = sv.ordinal();
		if (add)
			s.data[idx] += data;
		else
			s.data[idx] = data;
	}
	
	public int GetStatisticsValue(int kid, StatisticsValue sv)
	{
		Statistics s = _statistics.get(kid);
		// An unknown kid reads as 0 for every value rather than failing.
		if (s == null)
			return 0;
		
		int idx = sv.ordinal();
		return s.data[idx];
	}

	public String getStatus(int[] _warnings, AtomicInteger background, int kid)
	{
		// Starting at -1 means the first non-negative percentage always wins. Later ones need a
		// strictly larger value, so ties keep the earlier category.
		int worst_val = -1;
		int worst_index = -1;
		int tmp;

		tmp = getPercInt(StatisticsValue.EDays, StatisticsValue.NDays, kid);
		if (tmp > worst_val) {worst_val = tmp; worst_index = 0;}
		
		tmp = getPercInt(StatisticsValue.UEDays, StatisticsValue.NDays, kid);
		if (tmp > worst_val) {worst_val = tmp; worst_index = 1;}
		
		tmp = getPercInt(StatisticsValue.ELessons, StatisticsValue.NLessons, kid);
		if (tmp > worst_val) {worst_val = tmp; worst_index = 2;}
		
		tmp = getPercInt(StatisticsValue.UELessons, StatisticsValue.NLessons, kid);
		if (tmp > worst_val) {worst_val = tmp; worst_index = 3;}
		
		tmp = getPercInt(StatisticsValue.NLate, StatisticsValue.NDates, kid);
		if (tmp > worst_val) {worst_val = tmp; worst_index = 4;}

		// _warnings must hold three ascending thresholds. Example: EDays 3 of 20 gives 15 and
		// NLate 2 of 10 gives 20. With thresholds 10, 20, 30 the worst is lateness at 20, which
		// gets the FEHLEND color and the lateness text with 20.
		if (worst_val < _warnings[0] ) 
		{ 
			background.set(Helpers.SCHUELER_STATUS_COLOR_ANWESEND);
			return _ctx.getResources().getString(R.string.fehlzeiten_unauffaellig); 
		}
		else if (worst_val < _warnings[1] ) { background.set(Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT); }
		else if (worst_val < _warnings[2] ) { background.set(Helpers.SCHUELER_STATUS_COLOR_FEHLEND); }
		else { background.set(Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT); }
		
		int id;
		
		if (worst_index == 0) 		{ tmp = getPercInt(StatisticsValue.EDays, StatisticsValue.NDays, kid);    id = R.string.entschuldigte_fehltage; }
		else if (worst_index == 1)	{ tmp = getPercInt(StatisticsValue.UEDays, StatisticsValue.NDays, kid);   id = R.string.unentschuldigte_fehltage; }
		else if (worst_index == 2) 	{ tmp = getPercInt(StatisticsValue.ELessons, StatisticsValue.NLessons, kid); id = R.string.entschuldigte_fehlstunden; }
		else if (worst_index == 3) 	{ tmp = getPercInt(StatisticsValue.UELessons, StatisticsValue.NLessons, kid); id = R.string.unentschuldigte_fehlstunden; }
		else						{ tmp = getPercInt(StatisticsValue.NLate, StatisticsValue.NDates, kid);   id = R.string.perc_verspaetungen; }
		  
		return _ctx.getResources().getString(id, tmp);
	}
	
	private int getPercInt(StatisticsValue dividend, StatisticsValue divisor, int kid)
	{
		return getPercInt(GetStatisticsValue(kid, dividend), GetStatisticsValue(kid, divisor));
	}
	
	static int getPercInt(int dividend, int divisor)
	{
		// A zero divisor yields 0; otherwise the share is rounded, so 1 of 3 gives 33 and 2 of 3
		// gives 67.
		if (divisor == 0) 
			return 0;
		
		return Math.round(100f * dividend / divisor);
	}
}
