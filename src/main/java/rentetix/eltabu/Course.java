/*
 * A course with id, name and two counters, which collects its distinct weekly slots from lesson
 * dates and prints them. AddTermin parses a date with Helpers.SDF_DATE and adds a Rhythm unless
 * one with the same weekday and first lesson already exists. getRhythm sorts the slots and joins
 * them with "; ".
 */
package rentetix.eltabu;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class Course {

	int		_id;
	int 	_open;
	int 	_notentered;
	String 	_name;
	ArrayList<Rhythm> _rhythm;
	Context _ctx;
	
	public Course(int id, String name, int open, int notentered, Context ctx) {
		_id = id;
		_name = name;
		_open = open;
		_notentered = notentered;
		_rhythm = new ArrayList<Rhythm>();
		_ctx = ctx;
	}

	@Override
	public String toString() {
		// For example "Math 3/1", with the open count before the slash.
		return( _name + " " + _open + "/" + _notentered);
	}

	public void AddTermin(String date, int h1, int dauer) {
		try {
			Date d = Helpers.SDF_DATE.parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			int wd = c.get(Calendar.DAY_OF_WEEK);
			if(wd < 0)
				return;
			boolean bFound = false;
			for(int i = 0; i < _rhythm.size(); i++) {
				Rhythm r = _rhythm.get(i);
				if(r.wochentag != wd)
					continue;
				// Duplicates are matched only on weekday and first lesson, so the duration and
				// example date of the first entry are kept.
				if(r.erstestunde != h1)
					continue;
				bFound = true;
				break;
			}
			if(!bFound)
				_rhythm.add(new Rhythm(wd, h1, dauer, d, _ctx));
		} catch(Exception e) {
			// An unparseable date is ignored without any message.
			return;
		}
	}
	
	public String getRhythm() {
		String ret = "";
		// Sorts _rhythm itself, so the stored order changes on each call.
		Collections.sort(_rhythm);
		for(int i = 0; i < _rhythm.size(); i++) {
			ret += _rhythm.get(i).toString();
			if(i < _rhythm.size() - 1)
				ret += "; ";
		}
		return ret;
	}
	
	private class Rhythm implements Comparable<Rhythm> {
		int wochentag;
		int erstestunde;
		int dauer;
		/**
		 * Any date on this weekday; it is used only to print the weekday name.
		 */
		Date _example;
		Context _ctx;
		public Rhythm(int wd, int n, int dauer, Date ex, Context ctx) {
			wochentag = wd;
			erstestunde = n;
			this.dauer = dauer;
			_example = ex;
			_ctx = ctx;
		}
		@Override
		public int compareTo(Rhythm another) {
			// Uses Calendar.DAY_OF_WEEK values, so Sunday (1) sorts before Monday (2).
			if(wochentag < another.wochentag)
				return -1;
			else if(wochentag > another.wochentag)
				return 1;
			else {
				if(erstestunde < another.erstestunde)
					return -1;
				else if(erstestunde> another.erstestunde)
					return 1;
				else
					return 0;
			}
		}
		@Override
		public String toString() {
			String ret = DateFormat.format("E", _example) + ", ";
			ret += erstestunde + ".";
			// Example: first lesson 3 with duration 2 prints "<weekday>, 3.-4. " followed by the
			// lesson abbreviation, while duration 1 prints only "3.".
			if(dauer > 1)
				ret += "-" + (erstestunde + dauer - 1) + ".";
			ret += " " + _ctx.getResources().getString(R.string.stunden_abk);
			return ret;
		}
	}
}
