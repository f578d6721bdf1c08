/*
 * Represents a one-character status keyed by a gid/kid pair, with no id of its own. Records arrive
 * through ParseList and are stored in gfsanmeldung_<usedid>. set_status changes the status locally
 * and calls SetUpdated(). GetObjectsSinceLastSync collects rows whose lastmod is at or after the
 * given timestamp and rebuilds them for Serialize.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DbGFSAnmeldung extends DbObject
{
	private int _gid;
	private int _kid;
	private char _status;
	
	private DbGFSAnmeldung()
	{		
	}

	// Create from a row of the local database.
	private DbGFSAnmeldung(int gid, int kid, String status, String lastMod) throws Exception 
	{
		_gid = gid;
		_kid = kid;
		// Only the first character is kept; an empty status string throws
		// StringIndexOutOfBoundsException, and a null one throws NullPointerException.
		_status = status.charAt(0);
		SetUpdated(lastMod);
	}
	
	@Override
	public String Serialize()
	{
		StringBuilder result = new StringBuilder();
		// Four pairs: gid, kid, status as a one-character string, and key 3 from the inherited
		// Serialize.
		result.append("a:4:{");
		Serialize(0, result);
		Serialize(_gid, result);
		Serialize(1, result);
		Serialize(_kid, result);
		Serialize(2, result);
		Serialize(String.valueOf(_status), result);
		Serialize(3, result);
		Serialize(result);
		result.append("}");
		return result.toString();
	}
	
	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("gid", _gid);
		vals.put("kid", _kid);
		// Only gid, kid and status are written; there is no _id column.
		vals.put("status", String.valueOf(_status));
		WriteToDB(db, GetDbTable(usedid), vals);
	}
			
	public static DbGFSAnmeldung[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbGFSAnmeldung[] result = new DbGFSAnmeldung[atCount];

		DbGFSAnmeldung objAt;
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbGFSAnmeldung();
			// Read order must match the input layout: gid, kid, status char, lastmod.
			objAt._gid = readNextInt(atInput, atOffs);
			objAt._kid = readNextInt(atInput, atOffs);
			objAt._status = readNextChar(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_gid() { return _gid; };
	public int get_kid() { return _kid; };
	public char get_status() { return _status; };
	public void set_status(char val) { _status = val; SetUpdated(); };
	
	@Override
	public String GetDbTable(int usedid) {
		return "gfsanmeldung_" + usedid;
	}

	public static DbGFSAnmeldung[] GetObjectsSinceLastSync(String atLastSyncTS, SQLiteDatabase atDB, int usedid) throws Exception
	{
		Cursor crs = atDB.query("gfsanmeldung_" + usedid, new String[] { "gid", "kid", "status", "lastmod" },
				"lastmod >= ?", 
				new String[] { atLastSyncTS }, null, null, null);
		
		DbGFSAnmeldung[] result = new DbGFSAnmeldung[crs.getCount()];
		crs.moveToFirst();
		for( int row = 0; !crs.isAfterLast(); row++ )
		{
			// Indexes follow the projection: 0 gid, 1 kid, 2 status, 3 lastmod.
			result[row] = new DbGFSAnmeldung(crs.getInt(0), crs.getInt(1), crs.getString(2), crs.getString(3));
			
			crs.moveToNext();
		}
		
		crs.close();
		
		return result;
	}
}
