/*
 * Loads a student's lessons up to today, with their attendance status, and groups them into
 * calendar weeks, each holding one day object per weekday. init() builds the week list from
 * date-ordered query rows. appendToView renders each week as a heading with its week number and
 * date range, followed by a TimetableDetailView.
 */
package rentetix.eltabu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AnwesenheitsKalender extends Anwesenheit {

	/**
	 * Assigned in init(), which runs from the superclass constructor; it has no initializer, so
	 * that value is not overwritten afterwards.
	 */
	ArrayList<AnwesenheitsWoche> _aAnwesenheit;

	public AnwesenheitsKalender(Context ctx, int sid, int yid, int usedid, SQLiteDatabase db) {
		super(ctx, sid, yid, usedid, db);
	}

	class AnwesenheitsStunde extends ColumnArrangeable {
		String kName;
		String lName;
		int status;
		boolean klausur;
		boolean eingetragen;
		
		/**
		 * Covers lessons anfang through anfang + stunden - 1, both inclusive.
		 */
		public AnwesenheitsStunde(int anfang, int stunden) {
			super(anfang, anfang + stunden - 1);
		}
	}

	class AnwesenheitsTag {
		ArrayList<AnwesenheitsStunde> _stunden;
		/**
		 * A value of -1 means not yet computed. addLesson does not reset the cache, so the count
		 * reflects only the lessons present at the first computation.
		 */
		int _nColumns;
		
		public AnwesenheitsTag() {
			_stunden = new ArrayList<AnwesenheitsStunde>();
			_nColumns = -1;
		}
		
		public void addLesson(String kurs, String lehrer, int erste, int stunden, int status, boolean klausur, boolean eingetragen) {
			AnwesenheitsStunde s = new AnwesenheitsStunde(erste, stunden);
			s.klausur = klausur;
			s.kName = kurs;
			s.lName = lehrer;
			s.status = status;
			s.eingetragen = eingetragen;
			_stunden.add(s);				
		}
		
		public void calculateColumns() {
			_nColumns = getNumberOfColumns();
		}
	
		public int getNumberOfColumns() {
			if(_nColumns < 0) 
				_nColumns = ColumnArrangeable.calculateColumns(_stunden);
			
			return _nColumns;
		}
	};
	
	class AnwesenheitsWoche {
		int yWeek;
		Date monday;
		private int nDaysInWeek = 5;
		/**
		 * Seven slots, Monday at 0 through Sunday at 6. Monday to Friday are always created;
		 * Saturday and Sunday are created only by addLesson.
		 */
		AnwesenheitsTag woche[];
		
		public AnwesenheitsWoche(int wocheImJahr, Date day) {
			yWeek = wocheImJahr;
			Calendar c = new GregorianCalendar(Locale.GERMANY);
			c.setTime(day);
			// With the German locale the week starts on Monday, so this moves to that week's
			// Monday, even from a Sunday.
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			monday = c.getTime();
			woche = new AnwesenheitsTag[7];
			
			for(int i = 0; i < 5; i++)
				woche[i] = new AnwesenheitsTag();
		}			

		Date getLastDay() {
			Calendar c = new GregorianCalendar(Locale.GERMANY);
			c.setTime(monday);
			// Friday unless the week holds a Sunday or Saturday slot; for example, a week whose
			// only weekend lesson is on Saturday ends on that Saturday.
			c.set(Calendar.DAY_OF_WEEK, 
					woche[6] != null ? Calendar.SUNDAY
					: (woche[5] != null ? Calendar.SATURDAY : Calendar.FRIDAY));			
			return c.getTime();
		}

		/**
		 * Highest last lesson over the week's days, or 0 for an empty week.
		 */
		public int getNumberOfLessons() {
			int letzte = 0;
			for(int i = 0; i < nDaysInWeek; i++) {
				if(woche[i] != null)
				for(int j = 0; j < woche[i]._stunden.size(); j++) {
					AnwesenheitsStunde s = woche[i]._stunden.get(j);
					if(s.getEnde() > letzte)
						letzte = s.getEnde();
				}				
			}
			return letzte;
		}

		public void addLesson(int wochentag, String kurs, String lehrer, int erste, int stunden, int status, boolean klausur, boolean eingetragen) {
			int idx;
			// Any value other than the Calendar constants for Monday to Sunday is ignored.
			switch(wochentag) {
			case Calendar.MONDAY: idx = 0; break;
			case Calendar.TUESDAY: idx = 1; break;
			case Calendar.WEDNESDAY: idx = 2; break;
			case Calendar.THURSDAY: idx = 3; break;
			case Calendar.FRIDAY: idx = 4; break;
			case Calendar.SATURDAY: idx = 5; break;
			case Calendar.SUNDAY: idx = 6; break;
			default: return;
			}
			
			// A Sunday lesson also creates Saturday, so indices up to nDaysInWeek - 1 stay
			// non-null. A Saturday arriving after a Sunday leaves nDaysInWeek at 7 because
			// woche[5] already exists.
			if(idx == 6) { 
				if(woche[5] == null)
					woche[5] = new AnwesenheitsTag();

				if(woche[6] == null)
					woche[6] = new AnwesenheitsTag();

				nDaysInWeek = 7;
			} else if(idx == 5 && woche[5] == null) {
				woche[5] = new AnwesenheitsTag();
				nDaysInWeek = 6;
			}
			
			AnwesenheitsTag t = woche[idx];
			t.addLesson(kurs, lehrer, erste, stunden, status, klausur, eingetragen);
		}
	}
	
	@Override
	protected void init() {
		// Binds _sid for the attendance subquery, _yid for the class subquery and _sid for
		// stat_besucht. The LEFT JOIN keeps lessons without an attendance row, and the last column
		// yields 1 unless stattgefunden is 'z'. Only lessons up to today, not marked 'n' or 'e'
		// and within the enrolment period are returned.
		Cursor c = _db.rawQuery("SELECT t.datum, t.stunden, t.erstestunde, k.name, l.kuerzel, a.status, t.klausur, t.stattgefunden != 'z' FROM stat_termin_" + _usedid + " t " +
				"INNER JOIN stat_kurs_" + _usedid + " k ON k.id = t.kid " +
				"INNER JOIN stat_lehrer_" + _usedid + " l ON k.lid = l.id " +
				"INNER JOIN stat_besucht_" + _usedid + " b ON b.kid = t.kid " +
				"LEFT JOIN (SELECT * FROM stat_anwesenheit_" + _usedid + " WHERE sid = ?) AS a ON t.id = a.tid " +
				"WHERE k.kid IN (SELECT id FROM stat_klasse_" + _usedid + " WHERE sid = ?) AND b.sid = ? AND datum <= date('now') AND t.stattgefunden NOT IN ('n','e') AND b.von <= t.datum AND b.bis >= t.datum ORDER BY t.datum", new String[]{String.valueOf(_sid), String.valueOf(_yid), String.valueOf(_sid)});
		
		_aAnwesenheit = new ArrayList<AnwesenheitsWoche>();

		Calendar cDate = new GregorianCalendar(Locale.GERMANY);
		Date date = null;
		AnwesenheitsWoche aktuelleWoche = null;
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String sDate = c.getString(0);
			try {
				date = Helpers.SDF_DATE.parse(sDate);
			} catch(Exception e) { continue; }
			
			cDate.setTime(date);
			int week = cDate.get(Calendar.WEEK_OF_YEAR);
			int day = cDate.get(Calendar.DAY_OF_WEEK);

			int stunden = c.getInt(1);
			int erste = c.getInt(2);
			String kName = c.getString(3);
			String lName = c.getString(4);
			int status = c.getInt(5);
			int klausur = c.getInt(6);
			int eingetragen = c.getInt(7);
			
			// Rows arrive ordered by date, so a new week object starts whenever the week number
			// differs from the previous row's.
			if(aktuelleWoche == null
			   || aktuelleWoche.yWeek != week) {

				aktuelleWoche = new AnwesenheitsWoche(week, date);
				_aAnwesenheit.add(aktuelleWoche);
			}

			aktuelleWoche.addLesson(day, kName, lName, erste, stunden, status, (klausur != 0), (eingetragen != 0));
		}
		c.close();		
	}

	@Override
	public void appendToView(LinearLayout view) {

		// Computed once over all weeks and shared by every detail view.
		String txt = TimetableDetailView.getLongestText(_aAnwesenheit);

		for(int i = 0; i < _aAnwesenheit.size(); i ++) {
			AnwesenheitsWoche aw = _aAnwesenheit.get(i);
			TextView tv = new TextView(_ctx, null, android.R.attr.textAppearanceLarge);
			String dateLabel = DateFormat.format("dd.MM.yy", aw.monday).toString();
			String dateLabel_last = DateFormat.format("dd.MM.yy", aw.getLastDay()).toString();
			tv.setText(_ctx.getResources().getString(R.string.calendar_week, aw.yWeek, dateLabel, dateLabel_last));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams. WRAP_CONTENT);
			llp.topMargin = 10;
			tv.setLayoutParams(llp);
			view.addView(tv);

			TimetableDetailView tav = new TimetableDetailView(_ctx);
			tav.Init(aw, txt);
			view.addView(tav);			
		}
	}

}
