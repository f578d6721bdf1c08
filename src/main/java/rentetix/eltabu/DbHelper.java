/*
 * Keeps the app's local SQLite data: a shared identities table plus per-identity tables whose
 * names end in the identity id, such as termin_<id>, anwesenheit_<id> and stat_*_<id>. onCreate
 * builds only identities, and onUpgrade walks old versions forward step by step. Write methods
 * stamp rows with a lastmod text built from the device clock shifted by the identity's stored
 * timediff in seconds, so the identity row must exist before any update. Most public methods open
 * their own connection, group related updates in a transaction and close it, while overloads
 * taking a SQLiteDatabase reuse the caller's connection and leave it open. Attendance is one
 * integer status per student and termin: negative codes for kinds of absence, and otherwise a
 * delay value or 0.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored older number, so every
	 * schema change must appear both in onCreate and as a new step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 4; // database version
	/**
	 * Used for string resources in error messages and for reading the shared preferences in the
	 * GFS methods.
	 */
	Context _ctx; // saves the context for translations
	
	public DbHelper(Context context)
	{
		// Opens the database file named "eltabu"; null selects the default cursor factory.
		super(context, "eltabu", null, DATABASE_VERSION); // calls constructor of base class with parameters
		_ctx = context;
	}
	
	/**
	 * Runs only when no database file exists yet; the identities columns here must match what the
	 * upgrade steps produce on older installs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// basic identity table
		db.execSQL("CREATE TABLE identities (_id INTEGER PRIMARY KEY, "
				+ "username TEXT NOT NULL, "
				+ "url TEXT NOT NULL, "
				+ "lastsync TEXT NOT NULL, "
				+ "timediff INT NOT NULL, "
				+ "kuerzel TEXT NOT NULL, "
				+ "name TEXT NOT NULL, "
				+ "usedyear INT NOT NULL, "
				+ "nextupdatecheck TEXT, "
				+ "certificate TEXT, "
				+ "lastgetstats TEXT, "
				+ "usedclass INTEGER)");
		// the per-identity tables (e.g. termin_<id>, anwesenheit_<id>) are added dynamically
	}

	/**
	 * Steps are cumulative and run in order: a version 1 database passes all three blocks, a
	 * version 3 one only the last. The first two steps read identities to reach each identity's
	 * own tables, so termin_<id> must exist for every identity row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 2) {
			// nextupdatecheck was added, pretend that last check was now - so do the update after 2 weeks
			db.execSQL("ALTER TABLE identities ADD COLUMN nextupdatecheck TEXT");
			// Fourteen days in milliseconds (1,209,600,000) added to now; the L suffix keeps the
			// arithmetic in long.
			long nextCheck = Calendar.getInstance().getTimeInMillis() + 14L*24*60*60*1000; // plus 2 weeks
			Date nextDate = new Date(nextCheck);
			String strNextDate = Helpers.SDF_DATE.format(nextDate);
			
			ContentValues cv = new ContentValues();
			cv.put("nextupdatecheck", strNextDate);
			// A null where clause updates every identity row, so all existing users get the same
			// next check date.
			db.update("identities", cv, null, null); // update all entries at once
			// add zusatztermin column to the termin table of each identity
			Cursor cur = db.query("identities", new String[] {"_id"}, null, null, null, null, null);
			// On an empty identities table moveToFirst fails and isAfterLast is already true, so
			// the loop body never runs.
			for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()) {
				int userId = cur.getInt(0);
				// Existing termin rows receive 0 through the DEFAULT clause, since ALTER TABLE
				// cannot add a NOT NULL column without one.
				db.execSQL("ALTER TABLE termin_" + userId + " ADD COLUMN zusatztermin INT DEFAULT 0");
			}
			cur.close();
			// also add certificate field
			db.execSQL("ALTER TABLE identities ADD COLUMN certificate TEXT");
		}
		if(oldVersion < 3) {
			// now add statistics tables for each user and the lastgetstats entry in identities
			Cursor cur = db.query("identities", new String[] {"_id"}, null, null, null, null, null);
			for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()) {
				int userId = cur.getInt(0);
				// Creates all eight statistics tables for this identity.
				AddStatisticsTables(db, userId);
			}
			cur.close();
			db.execSQL("ALTER TABLE identities ADD COLUMN lastgetstats TEXT");
			ContentValues cv = new ContentValues();
			// Gives rows created before this step a non-null lastgetstats, which GetLastSyncTime
			// reads when statisticsSync is true.
			cv.put("lastgetstats", "0000-00-00");
			db.update("identities", cv, null, null);
		}
		if(oldVersion < 4) {
			// add usedclass
			db.execSQL("ALTER TABLE identities ADD COLUMN usedclass INTEGER");
			ContentValues cv = new ContentValues();
			// Passed as text, but the INTEGER column affinity makes SQLite store it as the integer
			// -1.
			cv.put("usedclass", "-1");
			db.update("identities", cv, null, null);
		}
	}

	/**
	 * Each table is named prefix_<identityId>. In the type string 'i' gives INTEGER and any other
	 * letter gives TEXT, so "idisiii" makes datum TEXT. klasse, ist_in and schueler use the
	 * overload without a key, while kurs, termin and lehrer key on column 0.
	 */
	public static void AddStatisticsTables(SQLiteDatabase db, int identityId) {
		// add table klasse
		AddTable(db, "stat_klasse", identityId, new String[]{"id", "name", "sid"}, "isi");
		// add table ist_in
		AddTable(db, "stat_ist_in", identityId, new String[]{"sid", "kid", "tid"}, "iii");
		// add table schueler
		AddTable(db, "stat_schueler", identityId, new String[]{"id", "vorname", "nachname"}, "iss");
		// add table kurs
		AddTable(db, "stat_kurs", identityId, new String[]{"id", "lid", "name", "kid"}, "iisi", 0);
		// add table termin
		AddTable(db, "stat_termin", identityId, new String[]{"id", "datum", "kid", "stattgefunden", "stunden", "erstestunde", "klausur"}, "idisiii", 0);
		// add table lehrer
		AddTable(db, "stat_lehrer", identityId, new String[]{"id", "vorname", "nachname", "kuerzel"}, "isss", 0);
		// The last two tables need composite primary keys, which AddTable cannot express because
		// it puts PRIMARY KEY on single columns.
		db.execSQL("CREATE TABLE stat_anwesenheit_" + identityId + " (tid INTEGER NOT NULL, sid INTEGER NOT NULL, status INTEGER NOT NULL, PRIMARY KEY (tid,sid))");
		db.execSQL("CREATE TABLE stat_besucht_" + identityId + " (kid INTEGER NOT NULL, sid INTEGER NOT NULL, von TEXT NOT NULL, bis TEXT NOT NULL, PRIMARY KEY (kid,sid))");
	}
	
	/**
	 * The index -1 matches no column, so the table gets no PRIMARY KEY at all.
	 */
	private static void AddTable(SQLiteDatabase db, String prefix, int identityId, String[] columnNames, String typeList) {
		AddTable(db, prefix, identityId, columnNames, typeList, -1);
	}

	/**
	 * typeList needs at least as many characters as columnNames, or charAt throws
	 * StringIndexOutOfBoundsException. Example: prefix stat_kurs, id 5, columns id,lid,name,kid,
	 * types "iisi", key 0 gives "CREATE TABLE stat_kurs_5 (id INTEGER PRIMARY KEY NOT NULL, lid
	 * INTEGER NOT NULL, name TEXT NOT NULL, kid INTEGER NOT NULL)".
	 */
	private static void AddTable(SQLiteDatabase db, String prefix, int identityId, String[] columnNames, String typeList, int... primaryKeys) {
		String sql = "CREATE TABLE " + prefix + "_" + identityId + " (";
		for(int i=0;i<columnNames.length;i++) {
			if(i!=0)
				sql += ", ";
			sql += columnNames[i];
			if(typeList.charAt(i) == 'i')
				sql += " INTEGER";
			else
				sql += " TEXT";
			// break stops after the first match, so a repeated index adds the clause once. Callers
			// pass at most one distinct index, since SQLite rejects PRIMARY KEY on several
			// columns.
			for(int a : primaryKeys)
				if(i==a) {
					sql += " PRIMARY KEY";
					break;
				}
			// Every generated column is NOT NULL, key or not.
			sql += " NOT NULL";
		}
		sql += ")";
		db.execSQL(sql);
	}

	/**
	 * Reads lastgetstats when statisticsSync is true, otherwise lastsync. With a null db it opens
	 * and closes its own connection; a passed db is left open for the caller.
	 */
	public Date GetLastSyncTime(int identityId, boolean asClientTime, SQLiteDatabase db, boolean statisticsSync) {
		boolean open = db==null;
		if(open)
			db = getReadableDatabase();
		// read the stored sync time and convert it to a java date
		Cursor cur = db.query("identities", new String[] {statisticsSync?"lastgetstats":"lastsync","timediff"}, "_id = " + identityId, null, null, null, null);
		cur.moveToFirst();
		// A missing identity row fails this assertion with an AssertionFailedError instead of
		// returning a date.
		Assert.assertTrue(!cur.isAfterLast());
		String lastTime = cur.getString(0);
		int timeDiff = cur.getInt(1);
		cur.close();
		if(open)
			db.close();
		try
		{
			// The stored text is parsed with the same SDF_DATETIME format that getServerTime uses
			// to write times.
			Date res = Helpers.SDF_DATETIME.parse(lastTime);
			if(!asClientTime) // compensate time difference of server (so interval is in server time)
				res.setTime(res.getTime() - (timeDiff * 1000));
			return res;
		} catch (Exception e)
		{
			// so any Exception gets caught and leads to returning unix time 0, so a new sync then
			return new Date(0); // default if no sync so far: 01.01.1970 0:00
		}
	}

	/**
	 * ret must hold at least two slots; it receives name at index 0 and kuerzel at index 1.
	 */
	public void getCurrentUserData(int userId, String[] ret) {
		SQLiteDatabase db2 = getReadableDatabase();
		getCurrentUserData(userId, ret, db2);
		db2.close();
	}

	/**
	 * Uses the caller's connection without closing it. With no matching row the cursor is after
	 * the last row, and getString throws CursorIndexOutOfBoundsException.
	 */
	public void getCurrentUserData(int userId, String[] ret, SQLiteDatabase db2) {
		// get current user data
		Cursor cur = db2.query("identities", new String[] {"name", "kuerzel"}, "_id = " + userId, null, null, null, null);
		cur.moveToFirst();
		ret[0] = cur.getString(0);
		ret[1] = cur.getString(1);
		cur.close();
	}

	/**
	 * Returns the device's current time shifted by the identity's timediff seconds and formatted
	 * as SDF_DATETIME. Example: timediff -120 gives a time two minutes earlier than the device
	 * clock. Every lastmod written by this class comes from here.
	 */
	public String getServerTime(int userId, SQLiteDatabase db) {
		// get time difference to the server
		Cursor cur = db.query("identities", new String[] {"timediff"}, "_id = " + userId, null, null, null, null);
		cur.moveToFirst();
		int timeDiff = cur.getInt(0);
		cur.close();
		// get local time
		Date today = Calendar.getInstance().getTime();
		// calculate time in server time
		Date serverToday = new Date(today.getTime() + timeDiff*1000);
		return Helpers.SDF_DATETIME.format(serverToday);
	}
	
	/**
	 * Opens and closes its own readable connection. The set methods call it before
	 * getWritableDatabase, so this connection is already closed when writing starts.
	 */
	private String getServerTime(int userId) {
		SQLiteDatabase db2 = getReadableDatabase();
		String serverToday = getServerTime(userId, db2);
		db2.close();
		return serverToday;
	}

	/**
	 * Marks the termin as not held and clears klausur. Attendance is reset in the same
	 * transaction, so both tables change together or not at all.
	 */
	public void setTerminAusgefallen(int terminId, String topic, int userId) {
		// get current server time
		String serverToday = getServerTime(userId);
		// update termin
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("stattgefunden", "n");
		cv.put("thema", topic);
		cv.put("klausur", 0);
		cv.put("lastmod", serverToday);
		db.update("termin_" + userId, cv, "_id = " + terminId, null);
		// reset status of all entries except -1, -3 and -5
		cv = new ContentValues();
		cv.put("status", 0);
		cv.put("lastmod", serverToday);
		// Entries with -1, -3 or -5 keep their status; every other entry for this termin goes back
		// to 0.
		db.update("anwesenheit_" + userId, cv, "tid = " + terminId + " AND status NOT IN (-1,-3,-5)", null);					
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Changes only topic, klausur and lastmod; attendance rows stay as they are.
	 */
	public void setZukunftsTermin(int terminId, String topic, boolean klausur, int userId) {
		// get current server time
		String serverToday = getServerTime(userId);
		// update termin
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("thema", topic);
		cv.put("klausur", klausur?1:0);
		cv.put("lastmod", serverToday);
		db.update("termin_" + userId, cv, "_id = " + terminId, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Reopens a termin. The status letter depends on the flags: canChangeStatus false gives "z",
	 * otherwise canAttendStudents gives "r" when true and "e" when false. Course members whose
	 * leave overlaps the termin are then set to -3.
	 */
	public void setTerminReopen(int terminId, int userId, boolean canAttendStudents, boolean canChangeStatus) {
		// get current server time
		String serverToday = getServerTime(userId);
		// update termin
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("stattgefunden", !canChangeStatus?"z":canAttendStudents?"r":"e");
		cv.put("lastmod", serverToday);
		db.update("termin_" + userId, cv, "_id = " + terminId, null);
		// find the course members with a leave of absence covering this termin
		Cursor cur = db.rawQuery("SELECT DISTINCT b.sid FROM besucht_" + userId + " b "
				+ "JOIN termin_" + userId + " t ON t.kid = b.kid AND b.von <= t.datum AND b.bis >= t.datum "
				+ "JOIN beurlaubung_" + userId + " u ON b.sid = u.sid "
					+ "AND (u.beginn < t.datum OR u.beginn = t.datum AND u.stdbeginn < t.erstestunde + t.stunden) "
					+ "AND (u.ende > t.datum OR u.ende = t.datum AND u.stdende >= t.erstestunde) "
				+ "WHERE t._id = " + terminId, new String[]{});
		// The ids are collected and the cursor is closed before any insert runs.
		ArrayList<Integer> alStudenten = new ArrayList<Integer>();
		for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
			alStudenten.add(cur.getInt(0));
		cur.close();
		for(int sid : alStudenten) {
			// mark these students as on leave
			cv.clear();
			cv.put("sid", sid);
			cv.put("tid", terminId);
			cv.put("status", -3); // status -3 = sul
			cv.put("lastmod", serverToday);										
			// With CONFLICT_REPLACE, a row that clashes with a unique constraint of anwesenheit is
			// deleted and this row inserted instead, so repeated reopens do not add duplicates.
			db.insertWithOnConflict("anwesenheit_" + userId, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
		// touch lastmod of all entries of this termin
		cv.clear();
		cv.put("lastmod", serverToday);
		// Touches lastmod on every entry of this termin, including the -3 rows just written.
		db.update("anwesenheit_" + userId, cv, "tid = ?", new String[]{String.valueOf(terminId)});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Sets the termin to "f" and turns every remaining -4 (unexcused) entry of it into -2.
	 */
	public void setTerminFinalized(int terminId, int userId) {
		// get current server time
		String serverToday = getServerTime(userId);
		// update termin
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("stattgefunden", "f");
		cv.put("lastmod", serverToday);
		db.update("termin_" + userId, cv, "_id = " + terminId, null);
		cv = new ContentValues();
		cv.put("status", -2); // status -2 = abs
		cv.put("lastmod", serverToday);										
		db.update("anwesenheit_" + userId, cv, "status = -4 AND tid = " + terminId, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Saves a held termin and its attendance list in one transaction. Returns "" on success,
	 * otherwise a message. Each early return and each caught exception skips
	 * setTransactionSuccessful, so endTransaction in finally rolls back everything, including the
	 * termin update.
	 */
	public String setTerminStattgefunden(
			TerminInfo info, int terminId, int userId)
	{
		// One argument array serves every query below whose only placeholder is the termin id.
		String[] selectionArgs = new String[]{String.valueOf(terminId)};
		// get current server time
		String serverToday = getServerTime(userId);
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			// first reset all entries except -1 and -3
			cv.put("status", 0);
			cv.put("lastmod", serverToday);										
			// Keeps excused (-1) and -3 entries and resets the rest, so statuses left from an
			// earlier save don't remain.
			db.update("anwesenheit_" + userId, cv, "tid = ? AND status NOT IN (-1,-3)", selectionArgs);
			cv = new ContentValues();
			cv.put("stattgefunden", "y");
			cv.put("thema", info.getTopic());
			cv.put("klausur", info.getKlausur());
			cv.put("lastmod", serverToday);
			db.update("termin_" + userId, cv, "_id = ?", selectionArgs);
			// get the kept entries
			Cursor cur = db.query("anwesenheit_" + userId, new String[]{"sid", "status"},"tid = ? AND status IN (-1,-3)", selectionArgs, null, null, null);
			// remember their status by student id
			SparseIntArray si = new SparseIntArray();
			for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
				si.put(cur.getInt(0), cur.getInt(1));
			cur.close();
			// Maps student id to the submitted Schueler, for looking up each course member's new
			// attendance.
			SparseArray<Schueler> sa = new SparseArray<Schueler>();
			for(int i=0;i<info._sList.length;i++)
				sa.put(info._sList[i]._id, info._sList[i]);
			// reset kept entries of course members whose new attendance no longer matches them
			Cursor bcur = db.rawQuery(
				"SELECT b.sid FROM besucht_" + userId + " b, termin_" + userId + " t WHERE b.kid = t.kid AND t._id = ? AND b.von <= t.datum AND b.bis >= t.datum", selectionArgs);
			bcur.moveToFirst();
			while(!bcur.isAfterLast())
			{
				int sid = bcur.getInt(0);
				Schueler sch = sa.get(sid);
				
				cv = new ContentValues();
				cv.put("status", 0);
				cv.put("lastmod", serverToday);
				if(si.get(sid, 0) != 0)
				{
					int status = si.get(sid);
					// A kept -3 is cleared when the student is now present or late. A kept -1 is
					// cleared when the student is no longer marked excused.
					if((status == -3 && (sch.getAnwesenheit() == Schueler.Anwesenheit.awVerspaetet || sch.getAnwesenheit() == Schueler.Anwesenheit.awAnwesend))
							|| (status == -1 && sch.getAnwesenheit() != Schueler.Anwesenheit.awEntschuldigt))
					{
						db.update("anwesenheit_" + userId, cv, "tid = ? AND sid = ?", new String[]{String.valueOf(terminId), String.valueOf(sid)});
					}
				}
				
				bcur.moveToNext();
			}
			bcur.close();
			// Stays false unless some student is unexcused or missing; it decides below whether
			// the termin can be finalized at once.
			boolean anyAbs = false;
			for(int i=0;i<info._sList.length;i++)
			{
				Schueler sch = info._sList[i];
				cv = new ContentValues();
				cv.put("lastmod", serverToday);
				cv.put("sid", sch._id);
				cv.put("tid", terminId);
				// The continue skips the insert, so a present student keeps the reset status 0, or
				// has no row at all.
				if(sch.getAnwesenheit() == Schueler.Anwesenheit.awAnwesend)
					continue; // present students keep the reset entry
				else if(sch.getAnwesenheit() == Schueler.Anwesenheit.awEntschuldigt)
					cv.put("status", -1); // -1 means excused
				else if(sch.getAnwesenheit() == Schueler.Anwesenheit.awUnentschuldigt || sch.getAnwesenheit() == Schueler.Anwesenheit.awFehlend)
				{
					cv.put("status", -4); // -4 means unexcused
					anyAbs = true;
				}
				else if(sch.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt)
				{
					// Only a leave not already given (_vorgegeben false) needs the reason text; an
					// empty reason aborts with a localized message naming the student.
					cv.put("status", -3); // -3 means sul
					// a newly entered leave of absence needs a reason and is saved to the database
					if(!sch._vorgegeben)
					{
						if(sch._neueBeurlaubung.equals(""))
							return _ctx.getResources().getString(R.string.missing_excuse, sch._name);
						AddBeurlaubungInt(db, userId, terminId, sch._id, sch._neueBeurlaubung, serverToday);
					}
				}
				else if(sch.getAnwesenheit() == Schueler.Anwesenheit.awVerspaetet)
				{
					// a late student needs a delay
					if(sch._verspaetung != 0)
						cv.put("status", sch._verspaetung);
					else
						return _ctx.getResources().getString(R.string.missing_delay, sch._name);
				}
				else
					Assert.assertTrue(false);
				// Upserts each non-present student's row, replacing any row for the same key.
				db.insertWithOnConflict("anwesenheit_" + userId, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// With no unexcused student the termin is finalized at once. Otherwise it stays "y"
			// until setSchuelerStatus or setTerminFinalized clears the -4 entries.
			if(!anyAbs) {
				cv = new ContentValues();
				cv.put("stattgefunden", "f"); // finalized status
				db.update("termin_" + userId, cv, "_id = ?", selectionArgs);
			}
			// Reached only after every student passed without an early return, so the saved flags
			// match a complete save.
			for(int i=0;i<info._sList.length;i++)
				info._sList[i].setSavedToDB(); // mark students as saved to DB, once all of them are
			db.setTransactionSuccessful();
		} catch(Exception e)
		{
			// The caller receives the exception's message, and the transaction is rolled back.
			return e.getMessage();
		} finally
		{
			db.endTransaction();
			db.close();
		}
		return "";
	}

	/**
	 * Writes a leave record covering exactly this termin's hours, on the caller's connection and
	 * inside its transaction. Local records take negative ids: min(0, MIN(_id)) - 1. Example:
	 * existing ids 5 and -2 give -3, and only positive ids give -1.
	 */
	private void AddBeurlaubungInt(SQLiteDatabase db, int userId, int terminId, int sid, String grund, String serverToday)
	{
		Cursor cur = db.query("beurlaubung_" + userId, new String[] {"MIN(_id)"}, null, null, null, null, null);
		cur.moveToFirst();
		int newId = Math.min(0, cur.getInt(0))-1;
		cur.close();
		// read beginn and ende and stdbeginn and stdende from termin
		String[] selectionArgs = new String[]{String.valueOf(terminId)};
		cur = db.query("termin_" + userId, new String[]{"datum", "stunden", "erstestunde"}, "_id = ?", selectionArgs, null, null, null);
		cur.moveToFirst();
		String datum = cur.getString(0);
		int stunden = cur.getInt(1);
		int erstestunde = cur.getInt(2);
		cur.close();
		cur = db.query("kurs_" + userId, new String[]{"sid"}, "_id = (SELECT kid FROM termin_" + userId + " WHERE _id = ?)", selectionArgs, null, null, null);
		cur.moveToFirst();
		// hid is taken from the sid column of the termin's course in kurs_<id>.
		int hid = cur.getInt(0);
		cur.close();
		String[] data = new String[2];
		// get the teacher abbreviation from the identities table
		getCurrentUserData(userId, data, db);
		ContentValues cv = new ContentValues();
		cv.put("_id", newId);
		cv.put("beginn", datum);
		cv.put("ende", datum);
		cv.put("grund", grund);
		cv.put("lehrer", data[1]);
		cv.put("sid", sid);
		cv.put("stdbeginn", erstestunde);
		// The range is inclusive. Example: erstestunde 3 and stunden 2 give stdbeginn 3 and
		// stdende 4.
		cv.put("stdende", erstestunde + stunden - 1);
		cv.put("lastmod", serverToday);
		cv.put("hid", hid);
		cv.put("tid", terminId);
		db.insert("beurlaubung_" + userId, null, cv);
	}

	/**
	 * Returns the stored usedyear id, or -1 when schulhalbjahr_<id> no longer has that id. The
	 * identity row must exist, or reading the first cursor throws.
	 */
	public int getUsedYearId(int userId, SQLiteDatabase db) {
		// read the year that the database is using
		Cursor cur = db.query("identities", new String[] {"usedyear"}, "_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
		cur.moveToFirst();
		int usedYearid = cur.getInt(0);
		cur.close();
		// verify that this year still exists
		cur = db.query("schulhalbjahr_" + userId, new String[]{"_id"}, "_id = ?", new String[]{String.valueOf(usedYearid)}, null, null, null);
		cur.moveToFirst();
		if(cur.isAfterLast()) { // has no year here
			cur.close();
			return -1;
		}
		cur.close();
		return usedYearid;
	}

	/**
	 * Writes usedyear on its own connection. An update exception is caught and followed by a
	 * one-second pause with no retry, so the caller gets no signal; finally closes the connection
	 * either way.
	 */
	public void setUsedYear(int userId, int currHalf) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("usedyear", currHalf);
		try
		{
			db.update("identities", cv, "_id = ?", new String[]{String.valueOf(userId)});
		} catch (Exception e)
		{
			// on failure wait a second before giving up
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e1)
			{
				// ignored
			}
		} finally
		{
			db.close();
		}
	}

	/**
	 * Picks a half year in three tiers: one running today with the earliest beginn, else the
	 * latest one already begun, else the earliest overall, and -1 for an empty table. Dates are
	 * compared as SDF_DATE text, which follows date order only if that format sorts like dates.
	 */
	public int getMostCurrentYear(int userId, SQLiteDatabase db) {
			// read the time from the system
			Date today = Calendar.getInstance().getTime();
			String strToday = Helpers.SDF_DATE.format(today);
			// read out all current half years from db
			Cursor cur = db.query("schulhalbjahr_" + userId, new String[]{"_id"}, "beginn <= ? AND ende >= ?", new String[]{strToday, strToday}, null, null, "beginn");
			cur.moveToFirst();
			// take the one which starts first
			if(!cur.isAfterLast())
			{
				int halfId = cur.getInt(0);
				cur.close();
				return halfId;
			}
			cur.close();
			// if no half year is current, take the one that started last
			cur = db.query("schulhalbjahr_" + userId, new String[]{"_id"}, "beginn <= ?", new String[]{strToday}, null, null, "beginn DESC");
			cur.moveToFirst();
			if(!cur.isAfterLast())
			{
				int halfId = cur.getInt(0);
				cur.close();
				return halfId;
			}
			cur.close();
			// if no year has startdates in the past, take the next upcoming
			cur = db.query("schulhalbjahr_" + userId, new String[]{"_id"}, null, null, null, null, "beginn ASC");
			cur.moveToFirst();
			if(!cur.isAfterLast())
			{
				int halfId = cur.getInt(0);
				cur.close();
				return halfId;
			}
			else
			{
				cur.close();
				return -1; // -1 means that no year was found
			}
	}
	
	/**
	 * Reads lastsync, not the statistics time, on a connection it opens and closes itself.
	 */
	public Date GetLastSyncTime(int identityId, boolean asClientTime) {
		SQLiteDatabase db2 = getReadableDatabase();
		Date res = GetLastSyncTime(identityId, asClientTime, db2, false);
		db2.close();
		return res;
	}

	/**
	 * New remarks get the same negative id scheme as leave records, and both datum and lastmod get
	 * the server time.
	 */
	public void addRemark(int schuelerid, String remark, int userId) {
		SQLiteDatabase db = getWritableDatabase();
		// read up minimal id
		Cursor cur = db.query("bemerkung_" + userId, new String[] {"MIN(_id)"}, null, null, null, null, null);
		cur.moveToFirst();
		int newId = Math.min(0, cur.getInt(0))-1;
		cur.close();
		ContentValues cv = new ContentValues();
		cv.put("_id", newId);
		String serverToday = getServerTime(userId, db);
		cv.put("datum", serverToday);
		cv.put("sid", schuelerid);
		cv.put("text", remark);
		cv.put("lastmod", serverToday);
		db.insert("bemerkung_" + userId, null, cv);
		db.close();
	}

	/**
	 * The identity comes from the "usedid" preference. With none stored, the default -1 gives the
	 * table name gfsanmeldung_-1.
	 */
	public void acceptOrDeclineGFS(int gid, boolean accept) {
		SQLiteDatabase db = getWritableDatabase();
		int userId = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE)
				.getInt("usedid", -1);
		ContentValues cv = new ContentValues();
		// Sets status to "a" when accepting and "l" when declining, for every registration row
		// with this gid.
		cv.put("status", accept?"a":"l");
		cv.put("lastmod", getServerTime(userId, db));
		db.update("gfsanmeldung_" + userId, cv, "gid = ?", new String[]{String.valueOf(gid)});
		db.close();
	}

	/**
	 * Updates the gfs row and sets all registrations for it to "d" in one transaction. The server
	 * time is read before the transaction starts.
	 */
	public void setGFSGehalten(int gid, Date datum, String thema, int kid) {
		SQLiteDatabase db = getWritableDatabase();
		int userId = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE)
				.getInt("usedid", -1);
		ContentValues cv = new ContentValues();
		String serverToday = getServerTime(userId, db);
		cv.put("lastmod", serverToday);
		cv.put("datum", Helpers.SDF_DATE.format(datum));
		cv.put("thema", thema);
		cv.put("kid", kid);
		db.beginTransaction();
		db.update("gfs_" + userId, cv, "_id = ?", new String[]{String.valueOf(gid)});
		cv.clear();
		cv.put("status", "d");
		cv.put("lastmod", serverToday);
		db.update("gfsanmeldung_" + userId, cv, "gid = ?", new String[]{String.valueOf(gid)});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Adds a leave record, then sets this student's attendance for the termin to -3. The row count
	 * decides between update and insert, so a student gets a new row only when none exists.
	 */
	public void addBeurlaubung(int userId, int sid, int terminId, String beurlaubungsgrund) {
		String serverToday = getServerTime(userId);
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		AddBeurlaubungInt(db, userId, terminId, sid, beurlaubungsgrund, serverToday);
		Cursor cur = db.query("anwesenheit_" + userId, new String[]{"status"}, "tid = ? AND sid = ?", new String[]{String.valueOf(terminId), String.valueOf(sid)}, null , null, null);
		boolean entryExists = cur.getCount() != 0;
		cur.close();
		ContentValues cv = new ContentValues();
		cv.put("status", -3); // -3 corresponds with sul
		cv.put("lastmod", serverToday);
		if(entryExists) // entry already exists in database
		{
			db.update("anwesenheit_" + userId, cv, "tid = ? AND sid = ?",
				new String[]{String.valueOf(terminId), String.valueOf(sid)});
		}
		else
		{
			cv.put("sid", sid);
			cv.put("tid", terminId);
			db.insert("anwesenheit_" + userId, null, cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Excusing stores -1; not excusing stores -2.
	 */
	public int setSchuelerExcused(int schuelerid, int terminId, boolean excuse, int userId) {
		return setSchuelerStatus(schuelerid, terminId, excuse?-1:-2, userId);
	}
	
	/**
	 * Writes the status, then counts the remaining -4 entries of the termin and returns that
	 * count. At zero the termin becomes "f". Example: with two -4 entries, excusing one returns 1
	 * and leaves the termin unchanged, and excusing the other returns 0 and finalizes it.
	 */
	private int setSchuelerStatus(int sid, int terminId, int status, int userId)
	{
		String serverToday = getServerTime(userId);
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		cv.put("lastmod", serverToday);
		db.update("anwesenheit_" + userId, cv, "sid = ? AND tid = ?", new String[]{String.valueOf(sid), String.valueOf(terminId)});
		// read the number of missing to be returned
		Cursor cur = db.query("anwesenheit_" + userId, new String[]{"COUNT(*)"}, "status = -4 AND tid = ?", new String[]{String.valueOf(terminId)}, null, null, null);
		cur.moveToFirst();
		int res = cur.getInt(0);
		cur.close();
		if(res == 0) // no unexcused students left
		{
			// finalize termin
			cv = new ContentValues();
			cv.put("stattgefunden", "f");
			cv.put("lastmod", serverToday);
			db.update("termin_" + userId, cv, "_id = ?", new String[]{String.valueOf(terminId)});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		return res;
	}

	/**
	 * The delay goes straight into status through setSchuelerStatus, with the same count and
	 * finalization.
	 */
	public int setSchuelerLate(int schuelerid, int terminId, int late_delay,
			int userId) {
		return setSchuelerStatus(schuelerid, terminId, late_delay, userId);
	}
}
