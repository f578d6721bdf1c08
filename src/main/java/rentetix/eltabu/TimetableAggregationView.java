/*
 * Draws a weekly grid in which each aggregated lesson slot is a rectangle coloured by the
 * percentage of its total that falls into the count chosen by the mode. Init must supply the
 * aggregated data and the widest label, obtained from getWidestText, before drawing; getTextSize
 * sizes fonts from that label. The per-day column counts in the aggregated data drive
 * getNumberOfColumns, getIndexForWeekday, getXCoord and the touch handler alike, so drawing and
 * hit-testing share one layout. A tap is mapped from x to day and column and from y to lesson, and
 * the matching slot's details are shown in a toast.
 */
package rentetix.eltabu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.widget.Toast;

import rentetix.eltabu.AggregatedPresence.AggregatedLesson;
import rentetix.eltabu.AggregatedPresence.AggregatedTermin;

public class TimetableAggregationView extends TimetableView {

    /**
     * Set by Init; drawContent and onTouchEvent do nothing while it is null.
     */
    AggregatedPresence _ap;
    Paint pOrange = new Paint();
    /**
     * Selects the counted value: -1 uses getEntschuldigt, -2 getUnentschuldigt, -3 getBeurlaubt
     * and 1 getVerspaetet; any other value leaves the count at 0. Mode 1 also adds an
     * average-lateness line.
     */
    int _mode;

    public TimetableAggregationView(Context context) {
        super(context);
        // Colour for the third percentage band, between level2 and level3.
        pOrange.setColor(Color.parseColor("#FF8020"));
    }

    public void Init(AggregatedPresence ap, String strLongest, int iMode) {
        _ap = ap;
        _mode = iMode;
        _strLongest = strLongest;
    }

    @Override
    protected int getTextSize(int iHeight, int iLines) {
        // Grows the size from 7 one step at a time until iLines stacked copies of the widest label
        // no longer fit inside 90 % of the column width and the given height, then returns the
        // last size that fitted. For example, if size 12 is the first to overflow, 11 is returned;
        // if even 7 overflows, 6 is returned.
        Paint pPaint = new Paint();
        int iTextsize = 7;
        pPaint.setTextSize(iTextsize);
        Rect rTextSize = new Rect();
        float fTextBoxWidth = 0.9F * getColWidth();
        float fTextBoxHeight = 0.9F * iHeight;

        do {
            pPaint.getTextBounds(_strLongest, 0, _strLongest.length(), rTextSize);
            if (rTextSize.height() * iLines <= fTextBoxHeight && rTextSize.width() <= fTextBoxWidth) {
                iTextsize ++;
                pPaint.setTextSize(iTextsize);
            }
            else {
                return iTextsize-1;
            }
        } while(true);  // just return in the condition
    }

    @Override
    protected int getColumnsOfDay(int iDay) {
        int iColumnsOfDay = 1;

        // Days outside the map default to a single column.
        if (iDay >= 0 && iDay < _ap.mapDaysToCols.length)
            iColumnsOfDay = _ap.mapDaysToCols[iDay];

        return iColumnsOfDay;
    }

    @Override
    protected int getNumberOfDays() {
        return _ap._daysInWeek;
    }

    @Override
    protected int getXCoord(int iPosition) {
        int iResult;

        // Position 0 is the left border and position getNumberOfColumns()+1 is the right border.
        // Other positions are counted back from the right border in whole column widths, so the
        // space between positions 0 and 1 takes whatever width remains. With 5 columns, position 3
        // lies 3 column widths left of the right border.
        if (iPosition == 0) {
            iResult = BORDER;       // Small fixed border
        }
        else if (iPosition == getNumberOfColumns()+1) {
            iResult = getWidth() - BORDER; // same border on the right
        }
        else {
            int iColWidth = getColWidth();
            iResult = getWidth() - BORDER - ((getNumberOfColumns() + 1 - iPosition) * iColWidth);
        }
        return iResult;
    }

    /**
     * Measures every course label "name (kuerzel)", a sample ratio line and the average-lateness
     * text for 100 minutes at one fixed size, and returns the widest. getTextSize then fits fonts
     * against this string, so every label drawn in drawContent should fit as well.
     */
    public static String getWidestText(AggregatedPresence ap, Context ctx) {
        String strLongest = "";
        float fMax = 0;

        Paint p = new Paint();
        p.setTextSize(20); // egal, wir wollen ja nur Dimensionen messen.

        for (AggregatedTermin at: ap._termine) {
            for (AggregatedLesson al: at.kurse) {
                String strTest = al.name + " (" + al.kuerzel + ")";
                float fLength = p.measureText(strTest);
                if (fLength > fMax) {
                    strLongest = strTest;
                    fMax = fLength;
                }
            }
        }

        String strTest = "100 % (99 / 99)"; // Hier die Maximal moegliche Breite belegen

        float fLength = p.measureText(strTest);
        if (fLength > fMax) {
            strLongest = strTest;
            fMax = fLength;
        }

        strTest = ctx.getResources().getString(R.string.durchschnitt_x_min, 100);

        fLength = p.measureText(strTest);
        if (fLength > fMax) {
            strLongest = strTest;
        }

        return strLongest;
    }

    /**
     * Returns the 1-based column position where a day starts by adding the column counts of all
     * earlier days. For example, with columns {1, 2, 1}, day 2 starts at 1+1+2 = 4. Passing the
     * day after the last one gives the right edge of the final day.
     */
    int getIndexForWeekday(int iWeekday) {
        int iIndex = 1;
        for (int iDay=0; iDay<iWeekday; iDay++) {
            iIndex += _ap.mapDaysToCols[iDay];
        }
        return iIndex;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (_ap == null)
            return;

        // The three percentage thresholds are stored per "usedid" and default to 10, 20 and 50.
        SharedPreferences sp = getContext().getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
        int iId = sp.getInt("usedid", -1);

        int[] iLevels = new int[3];
        iLevels[0] = sp.getInt("level1_" + iId, 10);
        iLevels[1] = sp.getInt("level2_" + iId, 20);
        iLevels[2] = sp.getInt("level3_" +iId, 50);

        int iColWidth = getColWidth();

        for (AggregatedTermin at: _ap._termine) {
            int iTotal = at.getTotal();
            int iValue = 0;
            if (_mode == -1) {
                iValue = at.getEntschuldigt();
            }
            else if (_mode == -2) {
                iValue = at.getUnentschuldigt();
            }
            else if (_mode == -3) {
                iValue = at.getBeurlaubt();
            }
            else if (_mode == 1) {
                iValue = at.getVerspaetet();
            }
            // Integer division truncates: 7 of 30 gives 23, not 23.3. A zero total gives 0.
            int iPercentage = 0;
            if (iTotal != 0) {
                iPercentage = (iValue*100) / iTotal;
            }

            Paint pColor = null;
            int iLabelColor = Color.BLACK;
            // Below level1 the slot is painted with pNichtEingetragen, below level2 with
            // pEntschuldigt, below level3 orange, and otherwise with pUnentschuldigt and white
            // text. With the default levels, 23 % falls in the orange band.
            if (iPercentage < iLevels[0]) {
                pColor = pNichtEingetragen;
            }
            else if (iPercentage < iLevels[1]) {
                pColor = pEntschuldigt;
            }
            else if (iPercentage < iLevels[2]) {
                pColor = pOrange;
            }
            else {
                pColor = pUnentschuldigt;
                iLabelColor = Color.WHITE;
            }


            // Sizes the pen so that two text lines, or three in mode 1, fit in the slot's pixel
            // height.
            Paint pLabel = getPenForHeight(iLabelColor, at.getDauer() * getLessonHeight(), _mode == 1 ? 3 : 2);

            // Slots that merge several courses get this fixed label instead of a single course
            // name.
            String strKurs = "Mehrere Kurse";
            if (at.kurse.size() == 1) {
                strKurs = at.kurse.get(0).name + " (" + at.kurse.get(0).kuerzel + ")";
            }
            String strVerh = iPercentage + " % ("+iValue+" / "+iTotal +")";

            String strVsp = null;
            if (_mode == 1) {
                strVsp = getContext().getResources().getString(
                        R.string.durchschnitt_x_min, at.getAvgVerspaetung()
                );
            }

            int iLeading = 0;
            // Paint.ascent() is negative and normally larger in magnitude than descent(), so this
            // sum is usually negative. Adding it therefore moves a line upward, which places the
            // course name above the centre and the ratio below it.
            float fHeight = pLabel.ascent() + pLabel.descent() + iLeading;

            if (pColor != null) {
                // Lessons are 1-based, so lesson 1 starts directly below the border and the
                // header.
                int iY1 = (at.getAnfang() - 1) * getLessonHeight() + BORDER + HEADER_HEIGHT;
                int iY2 = iY1 + at.getDauer() * getLessonHeight();
                // x runs from the day's first column plus the slot's column offset, across colspan
                // columns.
                int iX1 = getXCoord(getIndexForWeekday(at.weekday) + at.getColumn());
                int iX2 = getXCoord(getIndexForWeekday(at.weekday) + at.getColumn() + at.getColspan());

                canvas.drawRect(iX1, iY1, iX2, iY2, pColor);

                // Shifts the baseline by half the text's ascent-plus-descent so that the text is
                // centred vertically on the rectangle's midpoint.
                int iVCenter = ((iY1 + iY2) / 2) - (int) ((pLabel.descent() + pLabel.ascent()) / 2);
                int iHCenter = (iX1 + iX2) / 2;
                if (strVsp == null) {
                    canvas.drawText(strKurs, iHCenter, iVCenter + fHeight, pLabel);
                    canvas.drawText(strVerh, iHCenter, iVCenter - fHeight, pLabel);
                }
                else {
                    canvas.drawText(strKurs, iHCenter, iVCenter + 1.5F* fHeight, pLabel);
                    canvas.drawText(strVerh, iHCenter, iVCenter, pLabel);
                    canvas.drawText(strVsp, iHCenter, iVCenter- 1.5F*fHeight, pLabel);
                }

                // Four edges, each given as a start and end point pair, drawn with the outline
                // pen.
                float pts[] = new float[] { iX1, iY1, iX2, iY1,
                                            iX2, iY1, iX2, iY2,
                                            iX2, iY2, iX1, iY2,
                                            iX1, iY2, iX1, iY1
                                          };
                canvas.drawLines(pts, outLine);
            }
        }
    }

    @Override
    protected int getNumberOfColumns() {
        int iNumberOfColumns = 0;

        // The total column count is the sum of every day's column count.
        for (int iColumns: _ap.mapDaysToCols) {
            iNumberOfColumns += iColumns;
        }
        return iNumberOfColumns;
    }

    @Override
    protected int getNumberOfLessons() {
        return _ap._letzteStunde;
    }

    @Override
    protected int getLessonHeight() {
        // The same fixed row height is used for drawing and for mapping taps to lessons.
        return 60; // bit hardcoding hier
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Acts only when the finger is lifted; a tap that finds no slot is still consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (_ap == null)
                return true;

            int iWeekday = -1; // no weekday found yet
            int iColumn = -1; // which column

            int iLeft, iRight;

            int iLessonHeight = getLessonHeight();
            for (int iDay = 0; iDay < _ap._daysInWeek; iDay++) {
                iLeft = getXCoord(getIndexForWeekday(iDay));
                iRight = getXCoord(getIndexForWeekday(iDay + 1));

                // The bounds are inclusive, so a tap exactly on a shared edge goes to the earlier
                // day or column.
                if (event.getX() >= iLeft && event.getX() <= iRight) {
                    iWeekday = iDay;

                    // A single-column day needs no further search.
                    if (_ap.mapDaysToCols[iWeekday] == 1) {
                        iColumn = 0;
                        break;
                    } else {
                        for (int iColumns = 0; iColumns < _ap.mapDaysToCols[iWeekday]; iColumns++) {
                            iLeft = getXCoord(getIndexForWeekday(iWeekday) + iColumns);
                            iRight = getXCoord(getIndexForWeekday(iWeekday) + iColumns + 1);
                            if (event.getX() >= iLeft && event.getX() <= iRight) {
                                iColumn = iColumns;
                                break;
                            }
                        }
                        break; // day found, stop searching
                    }
                }
            }
            // Strips the border and header, then divides by the row height; +1 gives the 1-based
            // lesson number. With a row height of 60, yPos 130 gives lesson 3.
            int yPos = ((int) event.getY() - BORDER - HEADER_HEIGHT);
            int iLesson = yPos / iLessonHeight + 1;

            AggregatedTermin tappedTermin = null;

            // Picks the first slot on the tapped day whose lessons include iLesson, inclusive of
            // both ends, and whose columns [column, column+colspan) include iColumn. If no day was
            // hit, iWeekday stays -1 and nothing matches.
            for (AggregatedTermin tTermin : _ap._termine) {
                if (tTermin.weekday == iWeekday) {
                    if (tTermin.getAnfang() <= iLesson && iLesson <= tTermin.getEnde()) {
                        if (iColumn >= tTermin.getColumn() && iColumn < tTermin.getColumn() + tTermin.getColspan()) {
                            tappedTermin = tTermin;
                            break;
                        }
                    }
                }
            }

            if (tappedTermin == null)
                return true;

            StringBuilder sbInfo = new StringBuilder();

            // A single course is named directly; for several, each is listed with its von–bis date
            // range.
            if (tappedTermin.kurse.size() == 1) {
                sbInfo.append(getContext().getResources().getString(R.string.kurs)+" "
                        +tappedTermin.kurse.get(0).name+" ("+tappedTermin.kurse.get(0).kuerzel+")\n");
            }
            else {
                sbInfo.append(getContext().getResources().getString(R.string.kurse)+":\n");
                for (AggregatedLesson aKurs: tappedTermin.kurse) {
                    sbInfo.append(aKurs.name+" ("+aKurs.kuerzel+"), ");
                    sbInfo.append(
                            DateFormat.format("E, dd.MM.yy", aKurs.von).toString()
                                    + " - " +
                            DateFormat.format("E, dd.MM.yy", aKurs.bis).toString()
                    );
                    sbInfo.append("\n");
                }
            }

            // Uses the same mode-to-count mapping as drawContent, so the toast matches the colour
            // of the tapped slot.
            int iValue = 0;
            if (_mode == -1) {
                iValue = tappedTermin.getEntschuldigt();
            }
            else if (_mode == -2) {
                iValue = tappedTermin.getUnentschuldigt();
            }
            else if (_mode == -3) {
                iValue = tappedTermin.getBeurlaubt();
            }
            else if (_mode == 1) {
                iValue = tappedTermin.getVerspaetet();
            }

            sbInfo.append(iValue+"/"+tappedTermin.getTotal() + " " +
                    getContext().getResources().getString(R.string.stunden)+" (");

            int iPercentage = 0;
            if (tappedTermin.getTotal() != 0) {
                iPercentage = (iValue*100)/tappedTermin.getTotal();
            }

            sbInfo.append(iPercentage+" %) ");

            // Appends the lower-cased name of the counted category for the current mode.
            if (_mode == -1) {
                sbInfo.append(getContext().getResources().getString(R.string.sch_entschuldigt).toLowerCase());
            }
            else if (_mode == -2) {
                sbInfo.append(getContext().getResources().getString(R.string.sch_unentschuldigt).toLowerCase());
            }
            else if (_mode == -3) {
                sbInfo.append(getContext().getResources().getString(R.string.sch_beurlaubt).toLowerCase());
            }
            else if (_mode == 1) {
                sbInfo.append(getContext().getResources().getString(R.string.sch_verspaetet).toLowerCase());
            }

            // Only late mode reports the slot's average lateness.
            if (_mode == 1) {
                sbInfo.append("\n"+getContext().getResources().getString(
                        R.string.durchschnittlich_verspaetung, tappedTermin.getAvgVerspaetung()
                ));
            }
            Toast.makeText(getContext(), sbInfo.toString(), Toast.LENGTH_LONG).show();

            return true;
        }

        // Returning true for other actions, including ACTION_DOWN, keeps Android delivering the
        // rest of the gesture, so ACTION_UP arrives.
        return true;
    }
}
