/*
 * Carries a kid/sid pair with a von/bis date range. ParseList reads it from the byte stream and
 * WriteToDB stores it in besucht_<usedid>. It has no id and no local query, so it only travels
 * from the input into the database, and Serialize yields null.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DbBesucht extends DbObject
{
	private int _sid;
	private int _kid;
	private Date _von;
	private Date _bis;
	
	private DbBesucht()
	{		
	}

	@Override
	public void WriteToDB(SQLiteDatabase db, int usedid)
	{
		ContentValues vals = new ContentValues();
		vals.put("kid", _kid);
		vals.put("sid", _sid );
		// von and bis are stored as text formatted by Helpers.SDF_DATE, not as Date values.
		vals.put("von", Helpers.SDF_DATE.format(_von));
		vals.put("bis", Helpers.SDF_DATE.format(_bis));
		WriteToDB(db, GetDbTable(usedid), vals);
	}
	
	public static DbBesucht[] ParseList(byte[] atInput, int atCount, AtomicInteger atOffs)
	{
		DbBesucht[] result = new DbBesucht[atCount];

		DbBesucht objAt;
		for( int i=0; i<atCount; i++) {
			result[i] = objAt = new DbBesucht();
			// Read order is kid, sid, von, bis, lastmod; it must match the input because every
			// record advances the same atOffs.
			objAt._kid = readNextInt(atInput, atOffs);
			objAt._sid = readNextInt(atInput, atOffs);
			objAt._von = readNextTime(atInput, atOffs);
			objAt._bis = readNextTime(atInput, atOffs);
			objAt._lastMod = readNextTime(atInput, atOffs);
		}
		return result;
	}
	
	public int get_kid() { return _kid; };
	public int get_sid() { return _sid; };
	public Date get_von() { return _von; };
	public Date get_bis() { return _bis; };

	@Override
	public String GetDbTable(int usedid) {
		return "besucht_" + usedid;
	}

	@Override
	public String Serialize() {		
		return null;	// DbBesucht can never be serialized, as it has no id.
	}
}
