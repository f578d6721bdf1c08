/*
 * Holds the editable details of one lesson date, namely status, topic, exam flag, RB value, date,
 * hours and reopenable flag, together with its student list, and carries them between Android
 * components as a Parcelable. The exam-flag, topic and RB setters raise a dirty flag only when the
 * value actually changes, and setClean lowers it, so callers can tell whether anything needs
 * saving. The parcel constructor must read fields in exactly the order writeToParcel writes them.
 * The attendance counters tally students by their Anwesenheit state.
 */
package rentetix.eltabu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class TerminInfo implements Parcelable {
    /**
     * Android looks up this static field to rebuild instances from a Parcel; the work is delegated
     * to TerminInfoCreator.
     */
    public static final Parcelable.Creator<TerminInfo> CREATOR = new TerminInfoCreator();
    Termin.Status _status;
    Schueler[]    _sList;
    private String _strDatum;  // formatted as "E, dd.MM.yy"
    private String _strTopic;
    int           _stunden;
    /**
     * Starts at -1, so setting any other value on a fresh object marks it dirty.
     */
    private int          _rbValue = -1;
    private boolean      _bKlausur;
    /**
     * Set by the change-detecting setters and by setDirty, and cleared only by setClean; it is
     * parcelled, so it survives being passed to another component.
     */
    private boolean      _bDirty;
    boolean _reopenable;

    /**
     * Kept alongside _strDatum; setDatum updates both together.
     */
    private Date        _dDatum;


    public TerminInfo() {
    }

    /**
     * Reads the same sequence writeToParcel writes, so a change to either must be mirrored in the
     * other. The student count is followed by that many Schueler records. A list written as null,
     * with count 0, comes back as an empty array, not null.
     */
    public TerminInfo(Parcel p) {
        _status = Termin.Status.fromValue(p.readInt());
        _strTopic = p.readString();
        _bKlausur = p.readByte() != 0;
        _rbValue = p.readInt();
        int iNumber = p.readInt();
        _sList = new Schueler[iNumber];
        for (int i=0; i<iNumber; i++) {
            _sList[i] = new Schueler(p);
        }
        _strDatum = p.readString();
        _stunden = p.readInt();
        _bDirty = p.readByte() != 0;
        _reopenable = p.readByte() != 0;
        _dDatum = new Date(p.readLong());
    }

    public boolean getKlausur() {
        return _bKlausur;
    }

    public void setKlausur(boolean bKlausur) {
        // The flag is raised only on a real change; setting the same value leaves a clean object
        // clean.
        if (bKlausur != _bKlausur) {
            _bDirty = true;
        }
        _bKlausur = bKlausur;
    }

    public int getRBValue() {
        return _rbValue;
    }

    public void setRBValue(int iValue) {
        if (iValue != _rbValue) {
            _bDirty = true;
        }
        _rbValue = iValue;
    }

    @Override
    public int describeContents() {
        return 0; // no file descriptors
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Assert.assertTrue(dest != null);
        dest.writeInt(_status.toValue());
        dest.writeString(_strTopic);
        dest.writeByte((byte)(_bKlausur ? 1 : 0));
        dest.writeInt(_rbValue);
        // A missing list is encoded as a count of 0, which the parcel constructor reads back as an
        // empty array.
        if (_sList != null) {
            dest.writeInt(_sList.length);
            for (int i=0; i<_sList.length; i++) {
                _sList[i].writeToParcel(dest, flags);
            }
        }
        else {
            dest.writeInt(0);
        }
        dest.writeString(_strDatum);
        dest.writeInt(_stunden);
        dest.writeByte((byte) (_bDirty ? 1 : 0));
        dest.writeByte((byte) (_reopenable ? 1 : 0));
        // The date travels as epoch milliseconds and is rebuilt with new Date(long).
        dest.writeLong(_dDatum.getTime());
    }

    public void setClean() {
        _bDirty = false;
    }

    public void setTopic(String strTopic) {
        // A null current topic always counts as a change, even when the new topic is also null.
        if (_strTopic == null || !_strTopic.equals(strTopic)) {
            _bDirty = true;
        }
        _strTopic = strTopic;
    }

    public String getTopic() {
        return _strTopic;
    }

    public void setDirty() {
        _bDirty = true;
    }

    public boolean getDirty() {
        return _bDirty;
    }

    public boolean isToday() {
        Calendar heute = Calendar.getInstance();

        Calendar thatDay = Calendar.getInstance();
        thatDay.setTime(_dDatum);

        // Compares era, year and day-of-year in the default time zone, so the same calendar day in
        // another year is not today.
        return (heute.get(Calendar.ERA) == thatDay.get(Calendar.ERA) &&
                heute.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR) &&
                heute.get(Calendar.DAY_OF_YEAR) == thatDay.get(Calendar.DAY_OF_YEAR));
    }

    public void setDatum(Date dDatum) {
        // Updates the display string and the Date together so getDatum and getDate agree; this is
        // the only setter for either.
        _strDatum = DateFormat.format("E, dd.MM.yy", dDatum).toString();
        this._dDatum = dDatum;
    }

    public String getDatum() {
        return _strDatum;
    }

    public Date getDate() {
        return _dDatum;
    }

    public int getTotalStudents() {
        if (_sList == null)
            return 0;
        return _sList.length;
    }

    /**
     * Linear scan over the student list; a null list yields 0.
     */
    private int getNumberOfStudents(Schueler.Anwesenheit a) {
        if (_sList == null)
            return 0;
        int iCount = 0;
        for (int i=0; i<_sList.length; i++) {
            if (_sList[i].getAnwesenheit() == a) {
                iCount++;
            }
        }
        return iCount;
    }

    public int getPresentStudents() {
        // Late students count as present, so present is the number of awAnwesend students plus the
        // number of awVerspaetet students.
        return getNumberOfStudents(Schueler.Anwesenheit.awAnwesend) + getNumberOfStudents(Schueler.Anwesenheit.awVerspaetet);
    }

    public int getMissingStudents() {
        return getNumberOfStudents(Schueler.Anwesenheit.awFehlend);
    }

    public int getExcusedStudents() {
        return getNumberOfStudents(Schueler.Anwesenheit.awEntschuldigt);
    }

    public int getUnexcusedStudents() {
        return getNumberOfStudents(Schueler.Anwesenheit.awUnentschuldigt);
    }

    public int getAbsentStudents() {
        return getNumberOfStudents(Schueler.Anwesenheit.awBeurlaubt);
    }
}
