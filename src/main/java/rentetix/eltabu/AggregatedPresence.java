/*
 * Loads a student's timetable slots, grouped by weekday and lesson range, and counts per slot how
 * many lessons took place and how often the student was late, excused, unexcused or on leave.
 * init() runs three queries in order: the first creates the slots and their courses, and the next
 * two only update slots found through Find, so their rows without a matching slot are dropped. The
 * constructor then computes a column count per weekday, and appendToView renders four
 * TimetableAggregationView grids, one per kind of absence.
 */
package rentetix.eltabu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.Assert;

public class AggregatedPresence extends Anwesenheit {
	/**
	 * Filled by init(), which the superclass constructor calls before this class's field
	 * initializers run. This field and _letzteStunde therefore have no initializers, which would
	 * otherwise wipe the loaded values.
	 */
	ArrayList<AggregatedTermin> _termine;
	/**
	 * This initializer runs after init(). The constructor loop then raises it when slots fall on
	 * weekday 5 (Saturday) or 6 (Sunday).
	 */
	int _daysInWeek = 5;
	int _letzteStunde;
	/**
	 * Indexed by weekday, starting at 0 for Monday; each entry holds what
	 * ColumnArrangeable.calculateColumns returns for that day's slots.
	 */
	int[] mapDaysToCols;
	
	public AggregatedPresence(Context ctx, int sid, int yid, int usedid, SQLiteDatabase db) {
		super(ctx, sid, yid, usedid, db);
		
		for(AggregatedTermin t : _termine) {
			if(t.weekday >= 5)
				_daysInWeek = 6;
			if(t.weekday == 6)
				_daysInWeek = 7;
		}
		
		// Now that we know how many days in the week we have,
		// we can map the columns
		mapDaysToCols = new int[_daysInWeek];
		for(int i = 0; i < _daysInWeek; i++) {
			// Collect all termins from all lessons of that day
			ArrayList<ColumnArrangeable> termins = new ArrayList<ColumnArrangeable>();
			for(AggregatedTermin t : _termine) {
				if(t.weekday == i) {
					termins.add(t);
				}
			}
			mapDaysToCols[i] = ColumnArrangeable.calculateColumns(termins);
		}
		
	}
	
	/**
	 * Linear search for the slot with the same weekday, first lesson and last lesson; returns null
	 * when there is none.
	 */
	private AggregatedTermin Find(int wday, int anfang, int ende) {
		for(AggregatedTermin t : _termine) {
			if(t.getAnfang() == anfang
			   && t.weekday == wday
			   && t.getEnde() == ende)
				return t;
		}
		return null;
	}

	@Override
	protected void init() {
		_termine = new ArrayList<AggregatedTermin>();
		_letzteStunde = -1;
		// The class subquery's sid is bound to _yid, while stat_besucht is filtered by _sid; the
		// _usedid suffix picks the set of tables. Ordering by date, first lesson and enrolment
		// start fixes the order in which slots and courses are added.
		Cursor c = _db.rawQuery("SELECT t.datum, t.erstestunde, t.stunden, k.name, k.id, l.kuerzel, b.von, b.bis " +
				"FROM stat_termin_" + _usedid + " t, " +
				"     stat_kurs_" +  _usedid + " k, " +
				"     stat_lehrer_" + _usedid + " l, " +
				"     stat_besucht_" + _usedid + " b " +
				"WHERE k.kid IN (SELECT id FROM stat_klasse_" + _usedid + " WHERE sid = ?) " +
				"      AND k.id = b.kid " +
			    "      AND b.sid = ? " +
				"      AND l.id = k.lid " + 
				"      AND t.kid = k.id " +
				"ORDER BY datum, erstestunde, von" , new String[]{String.valueOf(_yid), String.valueOf(_sid)});
		Calendar cal = new GregorianCalendar();
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			try {
				cal.setTime(Helpers.SDF_DATE.parse(c.getString(0)));
			} catch (Exception e) { continue; }
			
			// Calendar numbers Sunday 1 and Monday 2, so subtracting 2 gives Monday 0 through
			// Saturday 5 and Sunday -1, which the wrap turns into 6.
			int weekday = cal.get(Calendar.DAY_OF_WEEK) - 2;
			if(weekday < 0)
				weekday += 7;
			
			int erste = c.getInt(1);
			// A lesson starting in period 3 that lasts 2 periods gives letzte = 4.
			int letzte = erste + c.getInt(2) - 1;
			
			// Find the aggregated termin by weekday and lesson range
			AggregatedTermin at = null;
			for(AggregatedTermin t : _termine) {
				if(t.getAnfang() == erste
				   && t.weekday == weekday
				   && t.getEnde() == letzte) {
					at = t;
					break;
				}
			}

			// Slots are keyed only by weekday and lesson range, so the same range on different
			// dates or with different courses shares one slot.
			if(at == null) {
				// First time we add a lesson.  Create the aggregated lesson
				at = new AggregatedTermin(weekday, erste, c.getInt(2));
				_termine.add(at);
			}
			
			// Calculate the largest lesson number
			if(letzte > _letzteStunde)
				_letzteStunde = letzte;

			// Column 4 is the course id, column 3 its name and column 5 the kuerzel from
			// stat_lehrer; Add ignores a course already in the slot.
			at.Add(c.getInt(4), c.getString(3), c.getString(5), c.getString(6), c.getString(7));
		};		
		c.close();

		// Counts, per slot, the lessons marked 'y', 'f' or 'r' that fall inside the student's
		// enrolment period for the course.
		c = _db.rawQuery("SELECT t.datum, t.erstestunde, t.kid, t.stunden " + 
				"FROM stat_termin_" + _usedid + " t, " +
				     "stat_besucht_" +  _usedid + " b " +
				"WHERE t.stattgefunden IN ('y', 'f', 'r') " + 
				"AND t.kid IN (SELECT id FROM stat_kurs_" + _usedid + " WHERE kid IN (SELECT id FROM stat_klasse_" + _usedid + " WHERE sid = ?)) " +
				"AND t.kid = b.kid " + 
				"AND b.sid = ? " +
				"AND b.von <= t.datum AND b.bis >= t.datum", new String[]{String.valueOf(_yid), String.valueOf(_sid)});
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			try {
				cal.setTime(Helpers.SDF_DATE.parse(c.getString(0)));
			} catch (Exception e) { continue; }
			
			int weekday = cal.get(Calendar.DAY_OF_WEEK) - 2;
			if(weekday < 0)
				weekday += 7;

			int erste = c.getInt(1);
			int letzte = erste + c.getInt(3) - 1;
			
			AggregatedTermin at = Find(weekday, erste, letzte);
			if(at != null)
				at.incTotal();
		}
		c.close();

		// Reads the student's attendance rows for lessons marked 'y', 'f' or 'r'; this query has
		// no enrolment-period condition.
		c = _db.rawQuery("SELECT a.status, t.erstestunde, t.datum, t.kid, t.stunden " + 
				"FROM stat_termin_" + _usedid + " t, " +
				     "stat_anwesenheit_" +  _usedid + " a " +
				"WHERE t.stattgefunden IN ('y', 'f', 'r') " + 
				"AND t.kid IN (SELECT id FROM stat_kurs_" + _usedid + " WHERE kid IN (SELECT id FROM stat_klasse_" + _usedid + " WHERE sid = ?)) " +
				"AND a.sid = ? " +
				"AND a.tid = t.id", new String[]{String.valueOf(_yid), String.valueOf(_sid)});
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			try {
				cal.setTime(Helpers.SDF_DATE.parse(c.getString(2)));
			} catch (Exception e) { continue; }
			
			int weekday = cal.get(Calendar.DAY_OF_WEEK) - 2;
			if(weekday < 0)
				weekday += 7;

			int erste = c.getInt(1);
			int letzte = erste + c.getInt(4) - 1;
			int status = c.getInt(0);
			
			// STATUS-Code
			// Schüler ist anwesend	0
			// Schüler kommt zu spät	x > 0 (x = Anzahl der Minuten,Verspätung)
			// entschuldigt fehlen	-1
			// unentschuldigt fehlen	-2
			// beurlaubt		-3
			
			AggregatedTermin at = Find(weekday, erste, letzte);
			if(at != null) {
				// A positive status adds its minutes to the slot's total and counts one late
				// arrival. -5 is counted with -1 and -4 with -2. Any other value must be 0,
				// otherwise the junit assertion throws.
				if(status > 0) {					
					at.incTotalVerspaetung(status);
					at.incVerspaetet();
				} else if(status == -1 || status == -5)
					at.incEntschuldigt();
				else if(status == -2 || status == -4)
					at.incUnentschuldigt();
				else if(status == -3)
					at.incBeurlaubt();
				else
					Assert.assertTrue(status == 0);
			}
		}
		c.close();
	}

	/**
	 * Adds four sections in order: excused absences, unexcused absences, late arrivals and leave.
	 * Each is a large heading with a 10-pixel top margin followed by a grid.
	 */
	public void appendToView(LinearLayout lv) {
		//** Zuerst einmal kommen die entschuldigten Fehltage
		TextView tv = new TextView(_ctx, null, android.R.attr.textAppearanceLarge);
		tv.setText(R.string.entsch_fehlen);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams. WRAP_CONTENT);
		llp.topMargin = 10;
		tv.setLayoutParams(llp);
		lv.addView(tv);

		// Computed once and passed to all four grids. The third Init argument is -1, -2, 1 and -3,
		// the same values init() uses for excused, unexcused, late (positive) and leave.
		String txt = TimetableAggregationView.getWidestText(this, _ctx);
		TimetableAggregationView tav = new TimetableAggregationView(_ctx);
		tav.Init(this, txt, -1);
		lv.addView(tav);

		tv = new TextView(_ctx, null, android.R.attr.textAppearanceLarge);
		tv.setText(R.string.unentsch_fehlen);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams. WRAP_CONTENT);
		llp.topMargin = 10;
		tv.setLayoutParams(llp);
		lv.addView(tv);

		tav = new TimetableAggregationView(_ctx);
		tav.Init(this, txt, -2);
		lv.addView(tav);

		tv = new TextView(_ctx, null, android.R.attr.textAppearanceLarge);
		tv.setText(R.string.verspaetungen);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams. WRAP_CONTENT);
		llp.topMargin = 10;
		tv.setLayoutParams(llp);
		lv.addView(tv);

		tav = new TimetableAggregationView(_ctx);
		tav.Init(this, txt, 1);
		lv.addView(tav);

		tv = new TextView(_ctx, null, android.R.attr.textAppearanceLarge);
		tv.setText(R.string.beurlaubungen);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams. WRAP_CONTENT);
		llp.topMargin = 10;
		tv.setLayoutParams(llp);
		lv.addView(tv);

		tav = new TimetableAggregationView(_ctx);
		tav.Init(this, txt, -3);
		lv.addView(tav);
		
	}

	class AggregatedLesson {
		String name;
		String kuerzel;
		Date von;
		Date bis;

		int _id;
		public AggregatedLesson(int id, String n, String k, Date v, Date b) {
			name = n;
			kuerzel = k;
			von = v;
			bis = b;
			_id = id;
		}
	};
	
	/**
	 * A slot covering lessons anfang to ende on one weekday, holding its courses and the counters
	 * that init() fills.
	 */
	class AggregatedTermin extends ColumnArrangeable {
		private int _total;
		private int _verspaetet;
		private int _totalVerspaetung;
		private int _entschuldigt;
		private int _unentschuldigt;
		private int _beurlaubt;
		int weekday;

		public int getTotal() {
			return _total; 
		}
		public void incTotal() {
			_total ++;
		}

		public int getVerspaetet() {
			return _verspaetet; 
		}
		public void incVerspaetet() {
			_verspaetet ++;
		}

		public void incTotalVerspaetung(int mins) {
			_totalVerspaetung += mins;
		}
		/**
		 * Integer average of late minutes, or 0 when there were no late arrivals; for example, 25
		 * minutes over 2 late arrivals gives 12.
		 */
		public int getAvgVerspaetung() {
			if(_verspaetet == 0)
				return 0;
			return _totalVerspaetung / _verspaetet; 
		}

		public int getEntschuldigt() {
			return _entschuldigt; 
		}
		public void incEntschuldigt() {
			_entschuldigt++;
		}

		public int getUnentschuldigt() {
			return _unentschuldigt; 
		}
		public void incUnentschuldigt() {
			_unentschuldigt++;
		}

		public int getBeurlaubt() {
			return _beurlaubt; 
		}
		public void incBeurlaubt() {
			_beurlaubt++;
		}

		ArrayList<AggregatedLesson> kurse;
		public AggregatedTermin(int wd, int anfang, int stunden) {
			super(anfang, anfang + stunden - 1);
			weekday = wd;
			kurse = new ArrayList<AggregatedLesson>();
		}

		/**
		 * Returns without adding when either date fails to parse or the course id is already
		 * present, so each course appears at most once per slot.
		 */
		public void Add(int id, String name, String kuerzel, String von, String bis) {
			Date v, b;
			try {
				v = Helpers.SDF_DATE.parse(von);
				b = Helpers.SDF_DATE.parse(bis);
			} catch(Exception e) {
				return;
			}

			// Verify that this lesson hasn't been added yet
			for(AggregatedLesson it : kurse) {
				if(it._id == id)
					return;
			}

			kurse.add(new AggregatedLesson(id, name, kuerzel, v, b));
		}
	}
}
