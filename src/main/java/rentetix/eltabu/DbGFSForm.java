/*
 * Holds an id/name pair that only flows one way: ParseList reads it from the byte stream and
 * WriteToDB stores it in gfsform_<usedid>. Serialize returns null, and there is no local query.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DbGFSForm extends DbObject
{
	private int _id;
	private String _name;
	
	private DbGFSForm()
	{		
	}
	
	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("_id", _id);
		vals.put("name", _name);
		WriteToDB(db, GetDbTable(usedid), vals);
	}
			
	public static DbGFSForm[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbGFSForm[] result = new DbGFSForm[atCount];

		DbGFSForm objAt;
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbGFSForm();
			// Read order is id, name, lastmod; it must match the input because all records share
			// atOffs.
			objAt._id = readNextInt(atInput, atOffs);
			objAt._name = readNextString(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_id() { return _id; };
	public String get_name() { return _name; };

	@Override
	public String GetDbTable(int usedid) {
		return "gfsform_" + usedid;
	}

	@Override
	public String Serialize() {		
		return null;	// DbGFSForm can never be serialized
	}
}
