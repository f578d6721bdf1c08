/*
 * Draws one attendance week as a grid in which each day can span several sub-columns, fills each
 * lesson block with a color for its attendance status, and shows a toast for the lesson under a
 * tap. Init must run before the view is measured or drawn, since column counting reads _aw.
 * Drawing and hit testing both walk the days in order with a running global column index that
 * starts at 1, because index 0 is the lesson-number column. getXCoord turns that index into
 * pixels. getTextSize picks a font size from _strLongest, and the base class caches that size per
 * height.
 */
package rentetix.eltabu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;

class TimetableDetailView extends TimetableView {

	AnwesenheitsKalender.AnwesenheitsWoche _aw;

	@SuppressWarnings("deprecation")
	public TimetableDetailView(Context context) {
		super(context);

	}

	/**
	 * Stores the week and prepares column data on every non-null day. strLongest is the label used
	 * to size fonts, such as the result of getLongestText.
	 */
	public void Init(AnwesenheitsKalender.AnwesenheitsWoche aw, String strLongest)
	{
		_aw = aw;

		for (AnwesenheitsKalender.AnwesenheitsTag at : aw.woche)
			if (at != null)
				at.calculateColumns();
		_strLongest = strLongest;
	}

	/**
	 * Never returns less than 1. An index of 7 or more, a missing day or a non-positive count each
	 * yield one column, so every shown day keeps a slot.
	 */
	protected int getColumnsOfDay(int i)
	{
		if (i >= 7 || _aw.woche[i] == null || _aw.woche[i]._nColumns <= 0)
			return 1;
		return _aw.woche[i]._nColumns;
	}

	/**
	 * Saturday (index 5) and Sunday (index 6) are shown only when present. A missing Saturday also
	 * hides Sunday, so woche[5]==null gives 5 days.
	 */
	protected int getNumberOfDays() {
		if (_aw.woche[5] == null) return 5;
		if (_aw.woche[6] == null) return 6;
		return 7;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Only the finger lift triggers a lookup. Returning true on the other actions keeps the
		// later events of the gesture coming to this view.
		if (e.getAction() != MotionEvent.ACTION_UP)
			return true;
	
		if (_aw == null) return true;

		int lessonheight = getLessonHeight();

		int col = 0, day = -1;
		int clickCol = -1, clickDay = -1;
		// fortlaufende Spaltennummer über alle Tage hinweg
		int x = 1;
		// Finds the day and sub-column whose pixel range holds the tap. A tap exactly on a shared
		// edge matches the left column, because it is tested first.
		for (day = 0; day < getNumberOfDays(); ++day)
		{
			for (col = 0; col < getColumnsOfDay(day); ++col, ++x) {
				int x1 = getXCoord(x);
				int x2 = getXCoord(x + 1);

				if (e.getX() >= x1 && e.getX() <= x2) {
					clickDay = day;
					clickCol = col;
					break;
				}
			}
			if (clickDay != -1)
				break;
		}
		
		AnwesenheitsKalender.AnwesenheitsStunde stCand = null;
		if (clickDay != -1 && clickCol != -1) {

			// Lesson numbers are 1-based. For example, y=150 gives (150-5-37)/45 = 2, plus 1, so
			// the third lesson.
			int lesson = ((int)e.getY() - BORDER /*außen*/ - HEADER_HEIGHT /* header */) /
					lessonheight + 1;

			// The first lesson on that day whose start..end range covers the row and whose column
			// is the tapped one is chosen.
			for (int i = 0; i < _aw.woche[clickDay]._stunden.size(); ++i)
			{
				AnwesenheitsKalender.AnwesenheitsStunde st = _aw.woche[clickDay]._stunden.get(i);
				if (lesson >= st.getAnfang() && lesson <= st.getEnde()
						&& st.getColumn() == clickCol)
				{
					stCand = st;

					break;
				}
			}
		}

		if (stCand == null)
			return true;
		
		int id;
		// For entered lessons: 0 is present, -3 on leave, -2 or -4 unexcused, -1 or -5 excused,
		// and a positive value is late. Any other negative gives -1, and no toast is shown.
		// Lessons not yet entered map only to excused, pre-approved leave or the not-entered text.
		if (stCand.eingetragen) {
			if (stCand.status == 0)
				id = R.string.sch_anwesend;
			else if (stCand.status == -3)
				id = R.string.sch_beurlaubt;
			else if (stCand.status == -2 || stCand.status == -4)
				id = R.string.sch_unentschuldigt;
			else if (stCand.status == -5 || stCand.status == -1)
				id = R.string.sch_entschuldigt;
			else if (stCand.status > 0)
				id = R.string.sch_zuspaet_1;
			else
				id = -1;
		} else {
			if (stCand.status == -1 || stCand.status == -5)
				id = R.string.sch_entschuldigt;
			else if (stCand.status == -3)
				id = R.string.sch_vorbeurlaubt;
			else
				id = R.string.termin_notentered;
		}

		// The late text takes the status value as its format argument and never gets the exam
		// suffix.
		if (id == R.string.sch_zuspaet_1)
		{
			Toast.makeText(getContext(), getContext().getResources().
					getString(id, stCand.status), Toast.LENGTH_LONG).show();
			return true;
			}

		if (id != -1)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getContext().getResources().getString(id));
			if (stCand.klausur)
				sb.append("\n(" + getContext().getResources().getString(R.string.klausur) + ")");
			Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_LONG).show();
			return true;
		}

		return true;
	}


	/**
	 * Raises the size from 10 one step at a time until _strLongest is wider than 80% of a column
	 * or lines times its height is taller than 80% of height, then returns the last size that fit.
	 * If size 14 is the first to fail, 13 is returned; if 10 already fails, 9 is returned.
	 */
	@Override
	protected int getTextSize(int height, int lines) {
		// Schriftgröße schrittweise erhöhen, bis der längste Text nicht mehr passt
				
		Paint pPen = new Paint();
		
		int textSize = 10;

		pPen.setTextSize(textSize);

		Rect bounds = new Rect();
		float maxWidth = getColWidth() * 0.8f;
		float maxHeight = height * 0.8f;

		while (true)
		{
			pPen.getTextBounds(_strLongest, 0, _strLongest.length(), bounds);
			if (bounds.height() * lines > maxHeight || bounds.width() > maxWidth)
				break;
			++textSize;
			pPen.setTextSize(textSize);
		}

		return textSize - 1;
	}
	
	/**
	 * Measures every "kName (lName)" label of all weeks at size 20 and returns the widest one. On
	 * a tie the first label wins, and with no lessons at all the result is "".
	 */
	public static String getLongestText(ArrayList<AnwesenheitsKalender.AnwesenheitsWoche> weeks)
	{
		float longest = -1;
		String sLongest = "";
		Paint p = new Paint();
		p.setTextSize(20);
		
		for (AnwesenheitsKalender.AnwesenheitsWoche week : weeks)
			for (AnwesenheitsKalender.AnwesenheitsTag tag : week.woche)
				if (tag != null)
					for (AnwesenheitsKalender.AnwesenheitsStunde stunde : tag._stunden)
					{
						String s = stunde.kName + " (" + stunde.lName + ")";
						float len = p.measureText(s);
						if (len > longest)
						{
							longest = len;
							sLongest = s;
						}
					}

		return sLongest;
	}

	/**
	 * Columns are laid out from the right edge. For example, width 1000 with 10 columns gives
	 * colwidth 94, so getXCoord(1) = 1000-5-10*94 = 55 and the number column spans 5..55.
	 */
	protected int getXCoord(int i)
	{
		// 0 ist der linke Rand, getNumberOfColumns() + 1 der rechte
		if (i == 0)
			return BORDER;
		if (i == getNumberOfColumns() + 1)
			return getWidth() - BORDER;
		
		int colwidth = getColWidth();
		return getWidth() - BORDER - (getNumberOfColumns() + 1 - i ) * colwidth;
	}

	@Override
	protected void drawContent(Canvas canvas) {
		int colwidth = getColWidth();
		
		// Stundenplan einzeichnen

		if (_aw == null) return;

		// Stunden

		int offset = 1;
		// An entered lesson with an unknown negative status gets no fill and is skipped, text and
		// outline included. A lesson that is not entered always gets a fill.
		Paint bg = null;
		for (int day = 0; day < getNumberOfDays(); ++day)
		{
			for (int i = 0; i < _aw.woche[day]._stunden.size(); i++)
			{
				AnwesenheitsKalender.AnwesenheitsStunde stunde = _aw.woche[day]._stunden.get(i);
				
				int status = stunde.status, fontcolor;
				if (stunde.eingetragen) {
					fontcolor = Color.BLACK;

					if (status == 0)
						bg = pAnwesend;
					else if (status > 0) {
						bg = pVerspaetet;
						fontcolor = Color.WHITE;
					} else if (status == -2) {
						bg = pUnentschuldigt;
						fontcolor = Color.WHITE;
					} else if (status == -5 || status == -1)
						bg = pEntschuldigt;
					else if (status == -4)
						bg = pFehlend;
					else if (status == -3)
						bg = pBeurlaubt;
					else {
						bg = null;
						fontcolor = Color.TRANSPARENT;
					}
				} else {
					// nun vorgetragene Stunden
					bg = null;
					fontcolor = Color.BLACK;

					if (stunde.status == -5 || stunde.status == -1)
						bg = pVorEntschuldigt;
					else if (stunde.status == -3)
						bg = pVorBeurlaubt;
					else
						bg = pNichtEingetragen;
				}

				// Optimiere Pen für die Höhe

				Paint selectPen = getPenForHeight(fontcolor, getLessonHeight() * stunde.getDauer(), 1);

				if (bg != null)
				{
					// For anfang=3 and dauer=2: y1 = 5+37+2*45 = 132 and y2 = 132+90 = 222.
					int y1 = BORDER + HEADER_HEIGHT + (stunde.getAnfang() - 1) * getLessonHeight();
					int y2 = y1 + stunde.getDauer() * getLessonHeight();

					// offset is this day's first global column. getColumn is the position within
					// the day, and the block covers getColspan sub-columns.
					int x1 = getXCoord(stunde.getColumn() + offset);
					int x2 = getXCoord(stunde.getColumn() + offset + stunde.getColspan());

					canvas.drawRect(x1, y1, x2, y2, bg);

					// With centered text alignment, the label is centered on the block's first
					// sub-column. Subtracting half of descent plus ascent centers the glyphs
					// vertically between y1 and y2.
					canvas.drawText(stunde.kName + " (" + stunde.lName + ")",
									x1 + colwidth / 2,
									(y1 + y2) / 2 - (int)((selectPen.descent() + selectPen.ascent()) / 2.0f),
									selectPen);

	
					// Exam lessons with a negative status other than -3 get the thick outline.
					canvas.drawLines(
							new float[] {
									x1, y1, x2, y1, // oben
									x2, y1, x2, y2, // rechts
									x2, y2, x1, y2, // unten
									x1, y2, x1, y1 // links
							}
							, (stunde.klausur && stunde.status < 0 && stunde.status != -3 ) ?fatOutLine: outLine);
				}
			}

			// Advances by the same per-day count that onDraw and onTouchEvent use, so blocks line
			// up with the separators and with the hit testing.
			offset += getColumnsOfDay(day);
		}
	}

	@Override
	protected int getNumberOfLessons() {
		return _aw != null ? _aw.getNumberOfLessons() : 0;
	}

	/**
	 * Sums the raw _nColumns of the non-null days, without the minimum of 1 that getColumnsOfDay
	 * applies.
	 */
	protected int getNumberOfColumns()
	{
		int nColumns = 0;
		
		for (AnwesenheitsKalender.AnwesenheitsTag at : _aw.woche)
			if (at != null) {
				nColumns += at._nColumns;
			}
		return nColumns;
	}


	@Override
	protected int getLessonHeight() {
		return 45;
	}
	
}
