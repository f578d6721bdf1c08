/*
 * Base for attendance views: stores the context, ids and database, then calls the subclass's
 * init() from the constructor, before subclass field initializers run.
 */
package rentetix.eltabu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

public abstract class Anwesenheit {
	SQLiteDatabase _db;
	int _usedid;
	int _sid;
	int _yid;
	Context _ctx;
	
	public Anwesenheit(Context ctx, int sid, int yid, int usedid, SQLiteDatabase db) {
		_sid = sid;
		_yid = yid;
		_usedid = usedid;
		_db = db;
		_ctx = ctx;
		
		init();
	}
	public abstract void appendToView(LinearLayout view);
	protected abstract void init();
}
