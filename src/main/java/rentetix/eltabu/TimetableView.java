/*
 * Draws the shared timetable frame and then hands the cell contents to the subclass through
 * drawContent. The layout is a lesson-number column half a column wide, followed by
 * getNumberOfColumns equal columns, and the height follows the lesson count. onDraw draws the
 * border, the day separators, the header line with weekday abbreviations, the row lines and the
 * lesson numbers. All text goes through one shared Paint whose size is cached per height and line
 * count.
 */
package rentetix.eltabu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.HashMap;

public abstract class TimetableView extends View
{
	static final int HEADER_HEIGHT = 37;
	static final int BORDER = 5;

	protected abstract int getLessonHeight();
	protected abstract int getNumberOfLessons();
	protected abstract int getTextSize(int height, int lines);
	protected abstract int getColumnsOfDay(int day);
	protected abstract int getNumberOfColumns();
	protected abstract int getXCoord(int i);
	protected abstract int getNumberOfDays();
	protected abstract void drawContent(Canvas canvas);
	
	protected int getColWidth()
	{
		return getColWidth(getWidth(), getNumberOfColumns());
	}

	protected static int getColWidth(int w, int nColumns)
	{
		// n full columns plus a half-width number column share the inner width. For example,
		// w=1000 and n=10 gives 2*990/21 = 94.
		return 2 * (w - 2 * BORDER) / (2 * nColumns + 1);
	}

	Paint outLine = new Paint();
	Paint fatOutLine = new Paint();
	/**
	 * getPenForHeight changes and returns this one instance, so each result must be used before
	 * the next call.
	 */
	Paint pPen = new Paint();
	Paint pAnwesend = new Paint();
	Paint pNichtEingetragen = new Paint();
	Paint pVerspaetet = new Paint();
	Paint pUnentschuldigt = new Paint();
	Paint pEntschuldigt = new Paint();
	Paint pBeurlaubt = new Paint();
	Paint pVorEntschuldigt = new Paint();
	Paint pVorBeurlaubt = new Paint();
	Paint pFehlend = new Paint();
	
	String _strLongest = null;

	/**
	 * Indexed like Calendar days, where 1 is Sunday through 7 is Saturday.
	 */
	private String[] _weekdays = new DateFormatSymbols().getShortWeekdays();
	
	public TimetableView(Context context) {
		super(context);
		
		outLine.setColor(Color.GRAY);
		outLine.setStrokeWidth(3);

		fatOutLine.setColor(Color.DKGRAY);
		fatOutLine.setStrokeWidth(6);
		
		pPen.setTextAlign(Paint.Align.CENTER);
		pAnwesend.setColor(Color.parseColor("#99CC66"));
		pNichtEingetragen.setColor(Color.parseColor("#D3D3D3"));
		pVerspaetet.setColor(Color.parseColor("#006400"));
		pUnentschuldigt.setColor(Color.RED);
		pEntschuldigt.setColor(Color.YELLOW);
		pBeurlaubt.setColor(Color.CYAN);
		pFehlend.setColor(Color.parseColor("#FFA500"));
		
		pVorEntschuldigt.setColor(Color.parseColor("#FFFF99"));
		pVorBeurlaubt.setColor(Color.parseColor("#99FFFF"));

		_mapHeightToFont = new HashMap<String, Integer>();
	}
	
	/**
	 * Takes the full offered width. The height is both borders plus the header plus one row per
	 * lesson, so 8 lessons give 5+37+5+360 = 407.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, 
				BORDER + HEADER_HEIGHT + BORDER + getNumberOfLessons() * getLessonHeight());
	}

	// diese Map dient, weil die textsize länger braucht, um eingestellt zu werden
	protected HashMap<String, Integer> _mapHeightToFont;
	/**
	 * Text sizing is computed only once per "height/lines" key. The color is set again on every
	 * call.
	 */
	protected Paint getPenForHeight(int color, int height, int lines) {
		String key = height + "/" + lines;
		Integer i = _mapHeightToFont.get(key);
		if (i == null) {
			i = getTextSize(height, lines);
			_mapHeightToFont.put(key, i);
		}
		pPen.setTextSize(i);
		pPen.setColor(color);
		return pPen;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int x1, y1, x2, day, col;

		int colwidth = getColWidth();

		// Rand zeichnen
		canvas.drawLine(getXCoord(0), BORDER,
						getXCoord(getNumberOfColumns() + 1), BORDER,
						outLine);
		canvas.drawLine(getXCoord(0), BORDER,
						getXCoord(0), getHeight() - BORDER,
						outLine);
		canvas.drawLine(getXCoord(getNumberOfColumns() + 1), BORDER,
						getXCoord(getNumberOfColumns() + 1), getHeight() - BORDER,
						outLine);
		canvas.drawLine(getXCoord(0), getHeight() - BORDER,
						getXCoord(getNumberOfColumns() + 1), getHeight() - BORDER,
						outLine);
		// innere Linien
		col = 1;
		for (day = 0; day < getNumberOfDays(); ++day)
		{
			// Each separator sits at the left edge of a day's first column.
			int x = getXCoord(col);
			col += getColumnsOfDay(day);
			
			canvas.drawLine(x, BORDER,
					x, getHeight() - BORDER,
					outLine);
		}

		// Linie unter Header
		int y = HEADER_HEIGHT + BORDER;
		canvas.drawLine(getXCoord(0), y,
						getXCoord(getNumberOfColumns() + 1), y, outLine);

		x1 = getXCoord(0);
		x2 = getXCoord(1);
		// Breite der Table berechnen
		int width = x2 - x1;
		int leftoffset = width / 2;
		
		// Tagesabkürzungen setzen
		Paint selectPen = getPenForHeight(Color.WHITE, HEADER_HEIGHT, 1);
		
		// Puts the text baseline so that the glyphs are vertically centered in the header.
		int starty = BORDER + (int)(HEADER_HEIGHT / 2 - (selectPen.descent() + selectPen.ascent()) / 2);
		x1 = getXCoord(0) + leftoffset;
		canvas.drawText(getContext().getResources().getString(R.string.stunden_abk),
						x1, starty,
						selectPen);

		col = 1;
		
		for (day = 0; day < getNumberOfDays(); ++day)
		{
			int nColsThis = getColumnsOfDay(day);
			// Centers the day's name across all of its sub-columns.
			x1 = getXCoord(col) + colwidth * nColsThis /  2;
			col += nColsThis;
				
			// Maps day 0 to index 2 (Monday), day 5 to 7 (Saturday) and day 6 to 1 (Sunday).
			canvas.drawText(_weekdays[((day + 1) % 7) + 1], x1, starty, selectPen);

		}

		selectPen = getPenForHeight(Color.WHITE, getLessonHeight(), 1);

			// Nummern schreiben
		int lessons = getNumberOfLessons();
		x1 = getXCoord(0) + leftoffset;
		y = starty;
		
		// Label i sits i lesson heights below the header baseline. Row lines are drawn only
		// between lessons, because the bottom border closes the last row.
		for (int i = 1; i <= lessons; ++i)
		{
			// Linie
			if (i < lessons)
			{
				y1 = HEADER_HEIGHT + BORDER + i * getLessonHeight();
		
				canvas.drawLine(getXCoord(0), y1,
						getXCoord(getNumberOfColumns() + 1), y1, outLine);
			}
		
			y += getLessonHeight();
			canvas.drawText(i + ".", x1, y, selectPen);
		}

		// Drawn last, so the lesson blocks cover the grid lines beneath them.
		drawContent(canvas);
	}
}
