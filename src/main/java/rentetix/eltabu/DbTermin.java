/*
 * Holds one appointment record that flows both ways. ParseList reads it from the server's byte
 * stream and WriteToDB keeps it in termin_<usedid>. GetObjectsSinceLastSync reads changed rows
 * back out for upload through Serialize. Each setter also stamps _lastMod with the current time,
 * so a later WriteToDB stores a lastmod that the next sync query picks up. Only _id,
 * _stattgefunden, _thema, _bKlausur and lastmod are sent back.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbTermin extends DbObject {
  private int _id;
  private Date _datum;
  private int _kid;
  private char _stattgefunden;
  private int _stunden;
  private String _thema;
  private int _ersteStunde;
  private boolean _bKlausur;
  private boolean _bZusatztermin;
  
  @Override
  public String Serialize() {
    StringBuilder sb = new StringBuilder();
    // The count 5 must match the five pairs written below, keyed 0 to 4; the char is sent as a
    // one-character string and the flag as 0 or 1.
    sb.append("a:5:{");
    Serialize(0, sb);
    Serialize(_id, sb);
    Serialize(1, sb);
    Serialize(String.valueOf(_stattgefunden), sb);
    Serialize(2, sb);
    Serialize(_thema, sb);
    Serialize(3, sb);
    Serialize(_bKlausur ? 1 : 0, sb);
    Serialize(4, sb);
    // writes lastmod
    super.Serialize(sb);
    sb.append("}");
    return sb.toString();
  }

  @Override
  public void WriteToDB(SQLiteDatabase dbIn, int usedid) { 
    ContentValues vals = new ContentValues();
    vals.put("_id", _id);
    vals.put("datum", Helpers.SDF_DATE.format(_datum));
    vals.put("kid", _kid);
    vals.put("stattgefunden", String.valueOf(_stattgefunden));
    vals.put("stunden", _stunden);
    vals.put("thema", _thema);
    vals.put("erstestunde", _ersteStunde);
    // The booleans are stored as the strings 1 and 0; GetObjectsSinceLastSync reads klausur back
    // with getInt and treats any nonzero value as true.
    vals.put("klausur", _bKlausur ? "1" : "0");
    vals.put("zusatztermin", _bZusatztermin ? "1" : "0");
    WriteToDB(dbIn, GetDbTable(usedid), vals);
  }
  
  private DbTermin() { }
  
  public static DbTermin[] ParseList(byte[] bytes, int elems, AtomicInteger iPos) {
    DbTermin[] ret = new DbTermin[elems];
    // Fields follow the stream's byte order, with lastmod read before the zusatztermin flag; a
    // record with a 4-byte thema spans 35 + 4 = 39 bytes.
    for (int i = 0; i < elems; ++i) {
      ret[i] = new DbTermin();
      ret[i]._id = readNextInt(bytes, iPos);
      ret[i]._datum = readNextTime(bytes, iPos);
      ret[i]._kid = readNextInt(bytes, iPos);
      ret[i]._stattgefunden = readNextChar(bytes, iPos);
      ret[i]._stunden = readNextInt(bytes, iPos);
      ret[i]._thema = readNextString(bytes, iPos);
      ret[i]._ersteStunde = readNextInt(bytes, iPos);
      ret[i]._bKlausur = readNextInt(bytes, iPos) != 0;
      ret[i]._lastMod = readNextTime(bytes, iPos);
      ret[i]._bZusatztermin = readNextInt(bytes, iPos) != 0;
    }

    return ret;
  }

  public int get_id() {
    return _id;
  }

  public Date get_datum() {
    return _datum;
  }

  public int get_kid() {
    return _kid;
  }

  public char get_stattgefunden() {
    return _stattgefunden;
  }

  public void set_stattgefunden(char stattgefunden) {
    _stattgefunden = stattgefunden;
    SetUpdated();
  }

  public int get_stunden() {
    return _stunden;
  }

  public String get_thema() {
    return _thema;
  }

  public void set_thema(String thema) {
    _thema = thema;
    SetUpdated();
  }

  public int get_ersteStunde() {
    return _ersteStunde;
  }

  @Override
  public String GetDbTable(int iUsedID) {
    return "termin_" + iUsedID;
  }

  public boolean get_klausur() {
    return _bKlausur;
  }
  
  public void set_klausur(boolean bKlausur) {
    _bKlausur = bKlausur;
    SetUpdated();
  }
  
  /**
   * Filled from the five synced columns only, so the other fields keep their defaults. An empty
   * stattgefunden string makes charAt throw, and a lastmod that does not parse makes SetUpdated
   * throw.
   */
  private DbTermin(int id, String strStattGefunden, String thema, boolean bKlausur, String sLast) throws Exception {
    _id = id;
    _stattgefunden = strStattGefunden.charAt(0);
    _thema = thema;
    _bKlausur = bKlausur;
    SetUpdated(sLast);
  }
  
  public static DbTermin[] GetObjectsSinceLastSync(String strLastSync, SQLiteDatabase db, int usedid) throws Exception {
    String[] cols = new String[] { "_id", "stattgefunden", "thema", "klausur", "lastmod" };
    Cursor cur = db.query("termin_" + usedid, cols, "lastmod >= ?",
        new String[] { strLastSync }, null, null, null);
    // On an empty result moveToFirst leaves the cursor after the last row, so the loop is skipped
    // and an empty array is returned.
    DbTermin[] ret = new DbTermin[cur.getCount()];
    cur.moveToFirst();
    int i = 0;
    while (!cur.isAfterLast()) {
      ret[i++] = new DbTermin(cur.getInt(0), cur.getString(1), cur.getString(2), cur.getInt(3) != 0, cur.getString(4));
      cur.moveToNext();
    }
    cur.close();
    return ret;
  }
}
