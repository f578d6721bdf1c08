/*
 * An attendance record linking tid, sid and status, with a last-modified time kept in the DbObject
 * fields. It serializes as a PHP-style array string, is written to the per-user table
 * "anwesenheit_<usedid>", is parsed from a received byte stream, and is loaded back when it has
 * changed since the last sync.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DbAnwesenheit extends DbObject {

	private int		_tid;
	private	int		_sid;
	private	int		_status;

	/**
	 * Used only by ParseList, which fills the fields directly.
	 */
	private DbAnwesenheit() {
	}

	public DbAnwesenheit(int tid, int sid, int status) {
		_tid = tid;
		_sid = sid;
		_status = status;
		SetUpdated();
	}

	private DbAnwesenheit(int tid, int sid, int status, String lastmod) throws Exception {
		this(tid, sid, status);
		// Then passes the lastmod value stored in the database to SetUpdated, after the public
		// constructor has called it without one.
		SetUpdated(lastmod);
	}

	@Override
	public String Serialize() {
		StringBuilder sb = new StringBuilder();
		// The count 4 must match the key/value pairs written: keys 0 to 3, where the value for key
		// 3 comes from the base-class Serialize(sb).
		sb.append("a:4:{");
		Serialize(0, sb);
		Serialize(_tid, sb);
		Serialize(1, sb);
		Serialize(_sid, sb);
		Serialize(2, sb);
		Serialize(_status, sb);
		Serialize(3, sb);
		Serialize(sb);
		sb.append("}");
		return sb.toString();
	}

	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid) {
		ContentValues v = new ContentValues();
		v.put("tid", _tid);
		v.put("sid", _sid);
		// Status is stored as text while tid and sid are stored as integers.
		v.put("status", String.valueOf(_status));
		WriteToDB(db, GetDbTable(usedid), v);
	}

	public static DbAnwesenheit[] ParseList(byte[] bytes, int elems, AtomicInteger offset) {
		DbAnwesenheit[] anwesenheiten = new DbAnwesenheit[elems];
		for(int i = 0; i < elems; i++) {
			DbAnwesenheit anw = new DbAnwesenheit();
			anwesenheiten[i] = anw;
			// The field order tid, sid, status, time must match the received data; offset is
			// shared, so reading continues where the last record ended.
			anw._tid = readNextInt(bytes, offset);
			anw._sid = readNextInt(bytes, offset);
			anw.set_status(readNextInt(bytes, offset));
			// Overwrites the time that set_status has just set with the received one.
			anw._lastMod = readNextTime(bytes, offset);
		}
		return(anwesenheiten);
	}

	public int get_tid() {
		return _tid;
	}

	public int get_sid() {
		return _sid;
	}

	public int get_status() {
		return _status;
	}

	public void set_status(int status) {
		_status = status;
		SetUpdated();
	}

	@Override
	public String GetDbTable(int usedid) {
		return("anwesenheit_" + String.valueOf(usedid));
	}

	public static DbAnwesenheit[] GetObjectsSinceLastSync(String strLastSync, SQLiteDatabase db, int usedid) throws Exception {
		String strTable = "anwesenheit_" + String.valueOf(usedid);
		// Inclusive comparison, so records changed exactly at the last sync time are sent again.
		Cursor c = db.query(strTable, new String[] {"tid", "sid", "status", "lastmod"}, "lastmod >= ?", new String[] {strLastSync}, null, null, null);
		// An empty result gives an empty array, because moveToFirst leaves the cursor after the
		// last row and the loop never runs.
		DbAnwesenheit[] objects = new DbAnwesenheit[c.getCount()];
		c.moveToFirst();
		int row = 0;
		while(!c.isAfterLast()) {
			objects[row] = new DbAnwesenheit(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3));
			row++;
			c.moveToNext();
		}
		c.close();
		return objects;
	}
}
