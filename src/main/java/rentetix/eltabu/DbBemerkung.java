/*
 * Holds one record that moves between a binary download, a per-usedid SQLite table and an outgoing
 * serialized string. ParseList builds records from the byte stream and WriteToDB stores them.
 * GetObjectsSinceLastSync reads back the rows that have a negative _id, and Serialize turns each
 * of those into upload text. The date is kept as a Date and converted with Helpers.SDF_DATETIME
 * wherever it crosses the database.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbBemerkung extends DbObject
{
	private int _id;
	private int _sid;
	private String _text;
	private Date _datum;
	
	private DbBemerkung()
	{		
	}

	// Create from a row of the local database.
	private DbBemerkung(int sid, String text, String atDatum, String lastMod) throws Exception
	{
		// Rows built here keep _id at 0 because the query does not fetch it; parse throws if
		// atDatum does not match SDF_DATETIME.
		_sid = sid;
		_text = text;
		_datum = Helpers.SDF_DATETIME.parse(atDatum);
		SetUpdated(lastMod);
	}

	@Override
	public String Serialize()
	{
		StringBuilder result = new StringBuilder();
		// The count 4 must equal the number of key/value pairs that follow; the value for key 3
		// comes from the inherited one-argument Serialize, and _id is never sent.
		result.append("a:4:{");
		Serialize(0, result);
		Serialize(_sid, result);
		Serialize(1, result);
		Serialize(_text, result);
		Serialize(2, result);
		Serialize(_datum, result, true);
		Serialize(3, result);
		Serialize(result);
		result.append("}");
		return result.toString();
	}
	
	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("_id", _id);
		vals.put("datum", Helpers.SDF_DATETIME.format(_datum));
		vals.put("sid", _sid );
		vals.put("text", _text);
		WriteToDB(db, GetDbTable(usedid), vals);
	}
	
	public static DbBemerkung[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbBemerkung[] result = new DbBemerkung[atCount];
		
		DbBemerkung objAt;
		// Fields are taken in this fixed order from the shared offset, so the order must match the
		// input layout; atOffs ends past the last record, ready for the next list.
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbBemerkung();
			objAt._id = readNextInt(atInput, atOffs);
			objAt._datum = readNextTime(atInput, atOffs);
			objAt._sid = readNextInt(atInput, atOffs);
			objAt._text = readNextString(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_id() { return _id; };
	public Date get_datum() { return _datum; };
	public int get_sid() { return _sid; };
	public String get_text() { return _text; };

	@Override
	public String GetDbTable(int usedid) {
		// One table per usedid, e.g. usedid 7 gives bemerkung_7.
		return "bemerkung_" + usedid;
	}
	public static DbBemerkung[] GetObjectsSinceLastSync(String atLastSyncTS, SQLiteDatabase atDB, int usedid) throws Exception
	{
		// Selects rows with a negative _id rather than filtering by the atLastSyncTS timestamp.
		Cursor crs = atDB.query("bemerkung_" + usedid, new String[] { "datum", "sid", "text", "lastmod" },
				"_id < 0", 
				null, null, null, null);
		
		DbBemerkung[] result = new DbBemerkung[crs.getCount()];
		crs.moveToFirst();
		for( int row = 0; !crs.isAfterLast(); row++ )
		{
			// Column indexes follow the projection: 0 datum, 1 sid, 2 text, 3 lastmod. On an empty
			// cursor isAfterLast is already true, so an empty array is returned.
			result[row] = new DbBemerkung(crs.getInt(1), crs.getString(2), crs.getString(0), crs.getString(3));
			
			crs.moveToNext();
		}
		
		crs.close();
		
		return result;
	}
}
