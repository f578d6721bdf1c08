/*
 * Base for records that move between a binary download from the server, local SQLite tables and a
 * PHP-style serialized upload. Subclasses fill their fields through the static big-endian read
 * helpers, which share one AtomicInteger cursor that each read moves past its value. They store
 * themselves through the protected WriteToDB, which adds lastmod. For upload,
 * GetObjectsSinceLastSync picks a subclass by object id, and Serialize(DbObject[]) wraps each
 * record's own serialized text in one array.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DbObject {

  /**
   * Last change time, written as lastmod by WriteToDB and Serialize; set by SetUpdated or directly
   * by the subclasses' parse methods.
   */
  protected Date _lastMod;
  
  public abstract String GetDbTable(int iUsedID);

  public abstract void WriteToDB(SQLiteDatabase dbIn, int usedid);

  protected void WriteToDB(SQLiteDatabase dbIn, String sTableName, ContentValues vals) {
    // CONFLICT_REPLACE means a row that clashes on a unique key such as _id is replaced rather
    // than added twice.
    vals.put("lastmod", Helpers.SDF_DATETIME.format(_lastMod));
    dbIn.insertWithOnConflict(sTableName, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
  }
  
  public abstract String Serialize();

  protected void Serialize(StringBuilder sb) {
    Serialize(_lastMod, sb, true);
  }

  static int readNextInt(byte[] in, AtomicInteger pos) {
    // Big-endian: bytes 00 00 01 02 give 258. The top byte is left unmasked so its sign fills the
    // result, while the lower three are masked so they do not sign-extend.
    int ret = (in[pos.get()] << 24) | ((in[pos.get() + 1] & 0xFF) << 16) | ((in[pos.get() + 2] & 0xFF) << 8) | (in[pos.get() + 3] & 0xFF);
    pos.addAndGet(4);
    return ret;
  }

  static short readNextShort(byte[] in, AtomicInteger pos) {
    short ret = (short)((in[pos.get()] << 8) | (in[pos.get() + 1] & 0xFF)); 
    pos.addAndGet(2);
    return ret;
  }
  
  /**
   * Reads a 2-byte length and then that many UTF-8 bytes, so a 3-byte string moves the cursor 5
   * bytes in all.
   */
  static String readNextString(byte[] in, AtomicInteger pos) {
    int slen = readNextShort(in, pos) & 0xFFFF; // the length is unsigned
    try {
      String ret = new String(in, pos.get(), slen, "UTF-8");
      pos.addAndGet(slen);
      return ret;
    } catch (UnsupportedEncodingException e) { // data cut short throws on, as the other reads do
      return "";
    }
  }
  
  static char readNextChar(byte[] in, AtomicInteger pos) {
    char ret = (char)in[pos.get()];
    pos.incrementAndGet();
    return ret;
  }
  
  static Date readNextTime(byte[] in, AtomicInteger pos) {
    // The stored value is seconds since the epoch; widening to long before multiplying by 1000
    // keeps the milliseconds from overflowing an int, e.g. 86400 gives one day after the epoch.
    long ret = readNextInt(in, pos);
    return new Date(ret * 1000);
  }
  
  protected void SetUpdated() {
    _lastMod = Calendar.getInstance().getTime();
  }
  
  protected void SetUpdated(String strDate) throws Exception {
    _lastMod = Helpers.SDF_DATETIME.parse(strDate);
  }
  
  /**
   * Ids here run from 0 to 5 and match GetTableName, not the 0 to 10 numbering of ParseLists; any
   * other id gives null.
   */
  public static DbObject[] GetObjectsSinceLastSync(String strLastSync, SQLiteDatabase db, int usedid, int objid) throws Exception {
    if (objid == 0)
      return DbBeurlaubung.GetObjectsSinceLastSync(strLastSync, db, usedid);
    if (objid == 1)
      return DbBemerkung.GetObjectsSinceLastSync(strLastSync, db, usedid);
    if (objid == 2)
      return DbGFS.GetObjectsSinceLastSync(strLastSync, db, usedid);
    if (objid == 3)
      return DbGFSAnmeldung.GetObjectsSinceLastSync(strLastSync, db, usedid);
    if (objid == 4)
      return DbTermin.GetObjectsSinceLastSync(strLastSync, db, usedid);
    if (objid == 5)
      return DbAnwesenheit.GetObjectsSinceLastSync(strLastSync, db, usedid);
    return null;
  }
  
  /**
   * For example, 7 becomes i:7;.
   */
  public static String Serialize(int l) {
    return "i:" + l + ";";
  }

  public static void Serialize(int l, StringBuilder sb) {
    sb.append("i:").append(l).append(";");
  }

  // the length of a serialized string counts its UTF-8 bytes, as the server (PHP) reads it
  static int byteLength(String s) {
    return s.getBytes(Charset.forName("UTF-8")).length;
  }

  public static String Serialize(String s) {
    return "s:" + byteLength(s) + ":\"" + s + "\";";
  }

  public static void Serialize(String s, StringBuilder sb) {
    sb.append("s:").append(byteLength(s)).append(":\"").append(s).append("\";");
  }

  public static String Serialize(DbObject[] objs) {
    StringBuilder sb = new StringBuilder();
    // The keys are the indexes 0 to n-1, and each value is an object's own serialized text written
    // as a string, e.g. a:2:{i:0;s:..;i:1;s:..;}.
    sb.append("a:").append(objs.length).append(":{");
    for (int i = 0; i < objs.length; ++i) {
      Serialize(i, sb);
      Serialize(objs[i].Serialize(), sb);
    }
    sb.append("}");
    return sb.toString();
  }

  public static void Serialize(Date d, StringBuilder sb, boolean bTime) {
    // bTime picks the date-and-time or the date-only format, and the formatted text is written as
    // a serialized string.
    Serialize((bTime ? Helpers.SDF_DATETIME : Helpers.SDF_DATE).format(d), sb);
  }

  public static DbObject[] ParseLists(byte[] bytes, int objid, AtomicInteger iPos) {
    // The element count comes first in the stream, before the records that the chosen subclass
    // then reads.
    int elems = readNextInt(bytes, iPos);
    if (objid == 0)
      return DbGFSForm.ParseList(bytes, elems, iPos);
    if (objid == 1)
      return DbKurs.ParseList(bytes, elems, iPos);
    if (objid == 2)
      return DbSchuljahr.ParseList(bytes, elems, iPos);
    if (objid == 3)
      return DbGFS.ParseList(bytes, elems, iPos);
    if (objid == 4)
      return DbGFSAnmeldung.ParseList(bytes, elems, iPos);
    if (objid == 5)
      return DbBeurlaubung.ParseList(bytes, elems, iPos);
    if (objid == 6)
      return DbSchueler.ParseList(bytes, elems, iPos);
    if (objid == 7)
      return DbBemerkung.ParseList(bytes, elems, iPos);
    if (objid == 8)
      return DbBesucht.ParseList(bytes, elems, iPos);
    if (objid == 9)
      return DbTermin.ParseList(bytes, elems, iPos);
    if (objid == 10)
      return DbAnwesenheit.ParseList(bytes, elems, iPos);
    return null;
  }
  
  public static String GetTableName(int objid) {
    if (objid == 0) return "beurlaubung";
    if (objid == 1) return "bemerkung";
    if (objid == 2) return "gfs";
    if (objid == 3) return "gfsanmeldung";
    if (objid == 4) return "termin";
    if (objid == 5) return "anwesenheit";
    return null;
  }
}
