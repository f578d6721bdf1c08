/*
 * Represents a dated record with a thema, a form number, kid and sid. It is filled from the byte
 * stream and stored in gfs_<usedid>. Local edits go through set_datum and set_thema, which also
 * call SetUpdated(). GetObjectsSinceLastSync picks rows by lastmod and rebuilds the fields that
 * Serialize sends back. The date is converted with Helpers.SDF_DATE in both directions.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbGFS extends DbObject
{
	private int _id;
	private int _kid;
	private int _sid;
	private Date _datum;
	private String _thema;
	private int _form;
	
	private DbGFS()
	{		
	}

	@Override
	public String Serialize()
	{
		StringBuilder result = new StringBuilder();
		// Five pairs: id, kid, datum, thema, plus key 4 from the inherited Serialize; sid and form
		// are not sent. The flag is false here but true in DbBemerkung, whose datum is parsed as a
		// date-time.
		result.append("a:5:{");
		Serialize(0, result);
		Serialize(_id, result);
		Serialize(1, result);
		Serialize(_kid, result);
		Serialize(2, result);
		Serialize(_datum, result, false);
		Serialize(3, result);
		Serialize(_thema, result);
		Serialize(4, result);
		Serialize(result);
		result.append("}");
		return result.toString();
	}

	// Create from a row of the local database.
	private DbGFS(int id, String datum, int kid, String thema, String lastMod) throws Exception
	{
		_id = id;
		// Throws if the stored text does not match SDF_DATE; sid and form stay 0 on objects built
		// here.
		_datum = Helpers.SDF_DATE.parse(datum);
		_kid = kid;
		_thema = thema;
		SetUpdated(lastMod);
	}
	
	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("_id", _id);
		vals.put("datum", Helpers.SDF_DATE.format(_datum));
		vals.put("kid", _kid);
		vals.put("sid", _sid);
		vals.put("thema", _thema);
		vals.put("form", _form);
		WriteToDB(db, GetDbTable(usedid), vals);
	}
	
	public static DbGFS[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbGFS[] result = new DbGFS[atCount];

		DbGFS objAt;
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbGFS();
			// Read order must match the input layout: id, datum, kid, sid, thema, form, lastmod.
			objAt._id = readNextInt(atInput, atOffs);
			objAt._datum = readNextTime(atInput, atOffs);
			objAt._kid = readNextInt(atInput, atOffs);
			objAt._sid = readNextInt(atInput, atOffs);
			objAt._thema = readNextString(atInput, atOffs);
			objAt._form = readNextInt(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_id() { return _id; };
	public Date get_datum() { return _datum; };
	public void set_datum(Date val) { _datum = val; SetUpdated(); };
	public int get_kid() { return _kid; };
	public int get_sid() { return _sid; };
	public String get_thema() { return _thema; };
	public void set_thema(String val) { _thema = val; SetUpdated(); };
	public int get_form() { return _form; };

	@Override
	public String GetDbTable(int usedid) {
		return "gfs_" + usedid;
	}
	public static DbGFS[] GetObjectsSinceLastSync(String atLastSyncTS, SQLiteDatabase atDB, int usedid) throws Exception
	{
		Cursor crs = atDB.query("gfs_" + usedid, new String[] { "_id", "datum", "kid", "thema", "lastmod" },
				"lastmod >= ?", 
				new String[] { atLastSyncTS }, null, null, null);
		
		DbGFS[] result = new DbGFS[crs.getCount()];
		crs.moveToFirst();
		for( int row = 0; !crs.isAfterLast(); row++ )
		{
			// Indexes follow the projection: 0 _id, 1 datum, 2 kid, 3 thema, 4 lastmod.
			result[row] = new DbGFS(crs.getInt(0), crs.getString(1), crs.getInt(2), crs.getString(3), crs.getString(4));
			
			crs.moveToNext();
		}
		
		crs.close();
		
		return result;
	}
}
