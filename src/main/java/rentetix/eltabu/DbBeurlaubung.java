/*
 * Represents a record with a beginn/ende date range, stdBeginn/stdEnde numbers, a grund text and
 * several ids. ParseList fills every field except _tid from the byte stream, and WriteToDB writes
 * all of them to beurlaubung_<usedid>, with _kuerzel in the lehrer column. The reverse path is
 * narrower: GetObjectsSinceLastSync rebuilds only sid, grund and tid from rows with a negative
 * _id, and Serialize sends just those three.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbBeurlaubung extends DbObject
{
	private int _id;
	private Date _beginn;
	private Date _ende;
	private String _grund;
	private int _sid;
	private int _stdBeginn;
	private int _stdEnde;
	private int _hid;
	private int _tid;
	
	private String _kuerzel;	// Stored in the lehrer column
	
	private DbBeurlaubung()
	{		
	}

	// Create from a row of the local database.
	private DbBeurlaubung(int sid, String grund, int tid) throws Exception
	{
		// Only sid, grund and tid are set here; both dates stay null, the std numbers and _id stay
		// 0, and lastMod is not set.
		_sid = sid;
		_grund = grund;
		_tid = tid;
	}
	
	@Override
	public String Serialize()
	{
		StringBuilder result = new StringBuilder();
		// Three pairs with no trailing inherited value, unlike the other serializable records.
		result.append("a:3:{");
		Serialize(0, result);
		Serialize(_sid, result);
		Serialize(1, result);
		Serialize(_grund, result);
		Serialize(2, result);
		Serialize(_tid, result);
		result.append("}");
		return result.toString();
	}
	
	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("_id", _id);
		vals.put("beginn", Helpers.SDF_DATE.format(_beginn));
		vals.put("ende", Helpers.SDF_DATE.format(_ende));
		vals.put("grund", _grund);
		vals.put("lehrer", _kuerzel);
		vals.put("sid", _sid);
		vals.put("stdbeginn", _stdBeginn);
		vals.put("stdende", _stdEnde);
		vals.put("hid", _hid);
		// _tid is not read in ParseList, so records coming from the byte stream store tid 0.
		vals.put("tid", _tid);
		WriteToDB(db, GetDbTable(usedid), vals);
	}
	
	public static DbBeurlaubung[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbBeurlaubung[] result = new DbBeurlaubung[atCount];

		DbBeurlaubung objAt;
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbBeurlaubung();
			// Read order must match the input layout: id, beginn, ende, grund, kuerzel, sid,
			// stdBeginn, stdEnde, hid, lastmod.
			objAt._id = readNextInt(atInput, atOffs);
			objAt._beginn = readNextTime(atInput, atOffs);
			objAt._ende = readNextTime(atInput, atOffs);
			objAt._grund = readNextString(atInput, atOffs);
			objAt._kuerzel = readNextString(atInput, atOffs);
			objAt._sid = readNextInt(atInput, atOffs);
			objAt._stdBeginn = readNextInt(atInput, atOffs);
			objAt._stdEnde = readNextInt(atInput, atOffs);
			objAt._hid = readNextInt(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_id() { return _id; };
	public String get_grund() { return _grund; };
	public String get_kuerzel() { return _kuerzel; };
	public int get_sid() { return _sid; };
	public int get_stdBeginn() { return _stdBeginn; };
	public int get_stdEnde() { return _stdEnde; };

	@Override
	public String GetDbTable(int usedid) {
		return "beurlaubung_" + usedid;
	}
	public static DbBeurlaubung[] GetObjectsSinceLastSync(String atLastSyncTS, SQLiteDatabase atDB, int usedid) throws Exception
	{
		Cursor crs = atDB.query("beurlaubung_" + usedid, new String[] { "grund", "sid", "tid" },
				"_id < 0", 
				null, null, null, null);
		
		DbBeurlaubung[] result = new DbBeurlaubung[crs.getCount()];
		crs.moveToFirst();
		for( int row = 0; !crs.isAfterLast(); row++ )
		{
			// Projection indexes: 0 grund, 1 sid, 2 tid, so the argument order differs from the
			// column order.
			result[row] = new DbBeurlaubung(crs.getInt(1), crs.getString(0), crs.getInt(2));
			
			crs.moveToNext();
		}
		
		crs.close();
		
		return result;
	}
}
