/*
 * Holds an id, a name and _schuljahrId. ParseList reads them from the byte stream and WriteToDB
 * stores them in kurs_<usedid>. Like DbGFSForm, it has no local query and Serialize returns null.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DbKurs extends DbObject
{
	private int _id;
	private int _schuljahrId;
	private String _name;
	
	private DbKurs()
	{		
	}

	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("_id", _id);
		vals.put("name", _name);
		// _schuljahrId is stored under the sid column name.
		vals.put("sid", _schuljahrId);
		WriteToDB(db, GetDbTable(usedid), vals);
	}
	
	public static DbKurs[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbKurs[] result = new DbKurs[atCount];

		DbKurs objAt;
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbKurs();
			// Name is read before _schuljahrId; this order must match the input layout, not the
			// order of the columns.
			objAt._id = readNextInt(atInput, atOffs);
			objAt._name = readNextString(atInput, atOffs);
			objAt._schuljahrId = readNextInt(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_id() { return _id; };
	public int get_schuljahrId() { return _schuljahrId; };
	public String get_name() { return _name; };

	@Override
	public String GetDbTable(int usedid) {
		return "kurs_" + usedid;
	}

	@Override
	public String Serialize() {		
		return null;	// DbKurs can never be serialized
	}
}
