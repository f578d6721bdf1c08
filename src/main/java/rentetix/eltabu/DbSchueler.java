/*
 * Holds one student record that is only downloaded: ParseList builds it from the server's byte
 * stream and WriteToDB keeps it in schueler_<usedid>. Serialize gives null and there are no
 * setters. WriteToDB formats its three dates date-only before the base class adds lastmod and
 * inserts the row.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbSchueler extends DbObject {
  private int _id;
  private String _nachname;
  private String _vorname;
  private Date _geburtsdatum;
  private Date _attVon;
  private Date _attBis;

  public int get_id() {
    return _id;
  }

  public String get_nachname() {
    return _nachname;
  }

  public String get_vorname() {
    return _vorname;
  }

  public Date get_geburtsdatum() {
    return _geburtsdatum;
  }

  public Date get_attVon() {
    return _attVon;
  }

  public Date get_attBis() {
    return _attBis;
  }
  
  @Override
  public void WriteToDB(SQLiteDatabase dbIn, int usedid) {
    ContentValues vals = new ContentValues();
    vals.put("_id", _id);
    vals.put("nachname", _nachname);
    vals.put("vorname", _vorname);
    vals.put("geburtsdatum", Helpers.SDF_DATE.format(_geburtsdatum));
    vals.put("att_von", Helpers.SDF_DATE.format(_attVon));
    vals.put("att_bis", Helpers.SDF_DATE.format(_attBis));
    WriteToDB(dbIn, GetDbTable(usedid), vals);
  }
  
  private DbSchueler() { }

  /**
   * Fields are read in the stream's exact order: int id, two length-prefixed strings, then four
   * 4-byte times. A record with names of 5 and 6 bytes therefore spans 4+7+8+16 = 35 bytes.
   */
  public static DbSchueler[] ParseList(byte[] bytes, int elems, AtomicInteger iPos) {
    DbSchueler[] ret = new DbSchueler[elems];
    for (int i = 0; i < elems; ++i) {
      ret[i] = new DbSchueler();
      ret[i]._id = readNextInt(bytes, iPos);
      ret[i]._nachname = readNextString(bytes, iPos);
      ret[i]._vorname = readNextString(bytes, iPos);
      ret[i]._geburtsdatum = readNextTime(bytes, iPos);
      ret[i]._attVon = readNextTime(bytes, iPos);
      ret[i]._attBis = readNextTime(bytes, iPos);
      ret[i]._lastMod = readNextTime(bytes, iPos);
    }
    return ret;
  }

  @Override
  public String GetDbTable(int iUsedID) {
    return "schueler_" + iUsedID;
  }

  @Override
  public String Serialize() {
    return null;
  }
}
