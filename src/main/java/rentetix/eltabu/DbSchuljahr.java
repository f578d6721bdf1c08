/*
 * Holds one half-year record downloaded from the server and kept in schulhalbjahr_<usedid>, the
 * table from which FragmentAnwesenheiten reads the half-year name. It is never sent back, so
 * Serialize gives null.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbSchuljahr extends DbObject {
  private int _id;
  private String _name;
  private Date _beginn;
  private Date _ende;

  public int get_id() {
    return _id;
  }

  public Date get_beginn() {
    return _beginn;
  }

  public Date get_ende() {
    return _ende;
  }

  public String get_name() {
    return _name;
  }

  @Override
  public void WriteToDB(SQLiteDatabase dbIn, int usedid) {
    ContentValues vals = new ContentValues();
    vals.put("_id", _id);
    vals.put("name", _name);
    vals.put("beginn", Helpers.SDF_DATE.format(_beginn));
    vals.put("ende", Helpers.SDF_DATE.format(_ende));
    WriteToDB(dbIn, GetDbTable(usedid), vals);
  }

  private DbSchuljahr() { }

  /**
   * Each record is an int id, a length-prefixed name and three 4-byte times (beginn, ende,
   * lastmod), so a 6-byte name takes 4+8+12 = 24 bytes.
   */
  public static DbSchuljahr[] ParseList(byte[] bytes, int elems, AtomicInteger iPos) {
    DbSchuljahr[] ret = new DbSchuljahr[elems];
    for (int i = 0; i < elems; ++i) {
      ret[i] = new DbSchuljahr();
      ret[i]._id = readNextInt(bytes, iPos);
      ret[i]._name = readNextString(bytes, iPos);
      ret[i]._beginn = readNextTime(bytes, iPos);
      ret[i]._ende = readNextTime(bytes, iPos);
      ret[i]._lastMod = readNextTime(bytes, iPos);
    }

    return ret;
  }

  @Override
  public String GetDbTable(int iUsedID) {
    return "schulhalbjahr_" + iUsedID;
  }

  @Override
  public String Serialize() {
    return null;
  }

}
