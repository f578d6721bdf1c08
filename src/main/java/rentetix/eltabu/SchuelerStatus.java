/*
 * Translates attendance states between radio-button ids, string resources and list entries.
 * getDefaultStatus builds the choices offered for a student. Each entry pairs a state with its
 * localized label, which toString returns.
 */
package rentetix.eltabu;

import android.content.Context;

import java.util.ArrayList;

import rentetix.eltabu.Schueler.Anwesenheit;
import junit.framework.Assert;

public class SchuelerStatus 
{
	Anwesenheit _anwesend;
	String _text;
	
	private SchuelerStatus(Anwesenheit a, Context ctx)
	{
		_anwesend = a;
		_text = ctx.getResources().getString(GetIdForStatus(a, false));
	}
	
	public static Anwesenheit GetStatusForButtonId(int viewID)
	{
		switch (viewID)
		{
			case R.id.rbPresent:	 return Anwesenheit.awAnwesend;
			case R.id.rbUnexcused: 	 return Anwesenheit.awUnentschuldigt;
			case R.id.rbLate: 		 return Anwesenheit.awVerspaetet;
			case R.id.rbExcused: 	 return Anwesenheit.awEntschuldigt;
			case R.id.rbAbsent: 	 return Anwesenheit.awFehlend;
			case R.id.rbBeurlaubt:   return Anwesenheit.awBeurlaubt;
		}
		
		// assertTrue(false) always throws, so any id not listed fails here and the return below
		// only satisfies the compiler.
		Assert.assertTrue(false);
		return Anwesenheit.awAnwesend;
	}
	
	public static int GetButtonIdForStatus(Anwesenheit status)
	{
		switch (status)
		{
			case awAnwesend:		return R.id.rbPresent;
			case awUnentschuldigt:	return R.id.rbUnexcused;
			case awVerspaetet: 		return R.id.rbLate;
			case awEntschuldigt: 	return R.id.rbExcused;
			case awFehlend: 		return R.id.rbAbsent;
			case awBeurlaubt:   	return R.id.rbBeurlaubt;
		}
		
		// Reached for no listed state; the compiler needs it because a switch over an enum is not
		// treated as exhaustive.
		return -1;
	}
	
	public static int GetIdForStatus(Anwesenheit status, boolean alternative)
	{
		switch (status)
		{
			case awAnwesend:		return R.string.sch_anwesend;
			case awUnentschuldigt:	return R.string.sch_unentschuldigt;
			// alternative changes the text only for the late and on-leave states.
			case awVerspaetet: 		return alternative ? R.string.sch_zuspaet_1 : R.string.sch_verspaetet;
			case awEntschuldigt: 	return R.string.sch_entschuldigt;
			case awFehlend: 		return R.string.sch_fehlend;
			case awBeurlaubt:   	return alternative ? R.string.sch_beurlaubt_1 : R.string.sch_beurlaubt;
		}
		
		return -1;
	}
	
	public String toString()
	{
		return _text;
	}
	
	public static SchuelerStatus[] getDefaultStatus(Context ctx, boolean digiSL, boolean readonly, Anwesenheit aktuellerStatus)
	{
		ArrayList<SchuelerStatus> status = new ArrayList<SchuelerStatus>();
		
		status.add(new SchuelerStatus(Anwesenheit.awAnwesend, ctx));
		status.add(new SchuelerStatus(Anwesenheit.awVerspaetet, ctx));

		// With digiSL, editable, and the current state unexcused, the list is present, late,
		// unexcused, excused, on leave. Read-only with the state excused gives present, late,
		// absent, excused, on leave. Without digiSL only present, late and on leave remain.
		if (digiSL)
		{
			// Unexcused replaces absent only when the list is editable and the current state is
			// unexcused or excused.
			if (readonly || (aktuellerStatus != Anwesenheit.awUnentschuldigt && aktuellerStatus != Anwesenheit.awEntschuldigt))
				status.add(new SchuelerStatus(Anwesenheit.awFehlend, ctx));
			else
				status.add(new SchuelerStatus(Anwesenheit.awUnentschuldigt, ctx));
			
			if ((!readonly && aktuellerStatus == Anwesenheit.awUnentschuldigt) || aktuellerStatus == Anwesenheit.awEntschuldigt)
				status.add(new SchuelerStatus(Anwesenheit.awEntschuldigt, ctx));
		}
		
		status.add(new SchuelerStatus(Anwesenheit.awBeurlaubt, ctx));
		
		return status.toArray(new SchuelerStatus[0]);
	}
}
