/*
 * Runs one synchronisation of the local per-identity tables with a server as an AsyncTask. Before
 * the work starts, the constructor sets the BGLST preference flag and onPreExecute swaps the
 * screen to a progress layout. The background step first checks whether the server certificate
 * must be accepted and whether the app is online. It then uploads local changes and local ids, and
 * applies the binary answer in one transaction: deletions first, then eleven object lists, then
 * identity details. onPostExecute picks an update dialog, a certificate dialog or a screen refresh
 * with a toast, clears the flag and runs the optional callback.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.TrustManagerFactory;

import junit.framework.Assert;

import net.iharder.Base64;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AsyncSynchronizeDB extends AsyncTask<Integer, Integer, String>
{
	/**
	 * Selector codes passed to execute(); GetLocalObjectIDs maps each one to a table name. The
	 * kurs table has no code and is only listed when the selection array is null.
	 */
	public static final Integer SCHULHALBJAHR = 1;
	public static final Integer BEURLAUBUNG = 2;
	public static final Integer GFS = 3;
	public static final Integer GFSFORM = 4;
	public static final Integer GFSANMELDUNG = 5;
	public static final Integer BESUCHT = 6;

	ContextWrapper _ctx;
	View _vMain;
	FragmentMainScreen _frgMain;
	FragmentMyClasses _frgMyClasses;
	boolean _bCheckVersion;
	/**
	 * Set in the background step from Helpers.checkOnline and read in onPostExecute, where it
	 * takes precedence over the certificate dialog and the screen refresh.
	 */
	boolean _bMustUpdate;
	/**
	 * A non-null value after the background step makes onPostExecute show the accept dialog
	 * instead of refreshing the screens.
	 */
	private EltabuCertificateException _cert;
	private PostExecCallback _pec;
	/**
	 * Identity id read from the usedid preference at the start of the background step, or -1 if
	 * none is stored; it is the suffix of every per-identity table name.
	 */
	int _id;

	public AsyncSynchronizeDB(ContextWrapper ctx, FragmentMainScreen frgMain, View vMain, FragmentMyClasses frgMyClasses)
	{
		this(ctx, frgMain, vMain, false, frgMyClasses);
	}

	/**
	 * The BGLST flag is set here, on construction, and cleared only in onPostExecute, so it spans
	 * the whole task lifetime.
	 */
	public AsyncSynchronizeDB(ContextWrapper ctx, FragmentMainScreen frgMain, View vMain, boolean bCheckVersion, FragmentMyClasses frgMyClasses)
	{
		_ctx = ctx;
		_bCheckVersion = bCheckVersion;
		_bMustUpdate = false;
		_frgMain = frgMain;
		_vMain = vMain;
		_frgMyClasses = frgMyClasses;
		_pec = null;

		SharedPreferences sp = ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("BGLST", true);
		e.commit();
		Log.w("SyncTask", "an");
	}

	/**
	 * With no fragments and no view, progress and screen refreshes are skipped, while toasts,
	 * dialogs and the preference flag still go through the context.
	 */
	public AsyncSynchronizeDB(ContextWrapper ctx)
	{
		this(ctx, null, null, null);
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		View v = _vMain;
		if ((v == null) && (_frgMain != null))
			v = _frgMain.getView();

		if (v == null)
			return;

		TextView txtProg = (TextView) v.findViewById(R.id.lblSyncProg);
		txtProg.setText(_ctx.getResources().getString(R.string.syncprogress, progress[0]));
		ProgressBar pb = (ProgressBar)v.findViewById(R.id.prgSync);
		pb.setProgress(progress[0]);
	}

	@Override
	protected void onPreExecute()
	{
		View v = _vMain;
		if ((v == null) && (_frgMain != null))
			v = _frgMain.getView();

		if (_frgMain != null)
			_frgMain._parent._syncing = true;

		if (v == null)
			return;

		v.findViewById(R.id.layMain).setVisibility(View.GONE);
		v.findViewById(R.id.laySync).setVisibility(View.VISIBLE);
		v.findViewById(R.id.lblNeedUpdate).setVisibility(View.GONE);
	}

	@Override
	protected String doInBackground(Integer... refresh)
	{
		publishProgress(0);

		SharedPreferences sp = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		_id = sp.getInt("usedid", -1);

		DbHelper dbh = new DbHelper(_ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// The id is concatenated into the selection; with -1 no row matches and the certificate
		// check is skipped.
		Cursor c = db.query("identities", new String[] { "url", "certificate" }, "_id = " + _id, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0)
		{
			String cert = c.getString(1);
			String url = c.getString(0);
			c.close();
			db.close();

			// A non-null list means the server's certificates need the user's approval, so the
			// sync stops here. The second constructor argument records whether a certificate was
			// already stored.
			X509Certificate[] xcert = Helpers.getListOfCertificates(cert, url, null);
			if (xcert != null)
			{
				_cert = new EltabuCertificateException(xcert, (!cert.isEmpty()), url);

				return "";
			}
		}
		else
		{
			c.close();
			db.close();
		}

		AtomicBoolean bMustUpdate = new AtomicBoolean();
		// A non-empty return is an error text that ends the task; the update flag is copied out
		// even then so onPostExecute can show the update dialog.
		String cerr = Helpers.checkOnline(_ctx, 2, bMustUpdate);
		_bMustUpdate = bMustUpdate.get();
		if (!cerr.equals(""))
			return cerr;

		Date dLastSync = dbh.GetLastSyncTime(_id, true);
		String strLastSync = Helpers.SDF_DATETIME.format(dLastSync);

		SQLiteDatabase myDB = null;
		try
		{
			// Creates the per-identity tables on first use so the reads below never hit a missing
			// table.
			CheckForSchema(dbh, _id);

			String strDbEntries = GetObjectsSinceLastSync(strLastSync, dbh, _id);

			myDB = dbh.getWritableDatabase();
			// Read before any server data is written in this run and later stored as lastsync.
			String strServerTime = dbh.getServerTime(_id, myDB);

			ArrayList<NameValuePair> postList = new ArrayList<NameValuePair>();
			postList.add(new BasicNameValuePair("lastsync", strLastSync));
			postList.add(new BasicNameValuePair("data", strDbEntries));
			// The execute() arguments choose which tables' ids are sent; see GetLocalObjectIDs.
			String strLocalIds = GetLocalObjectIDs(refresh, _id);
			postList.add(new BasicNameValuePair("localids", strLocalIds));
			
			byte[] pl;
			try
			{
				// A certificate problem during the request ends the sync the same way as the early
				// check.
				pl = Helpers.getData(postList, _ctx, false);
			}
			catch (EltabuCertificateException e)
			{
				_cert = e;

				return "";
			}

			publishProgress(33);
			Date dEndFetching = Calendar.getInstance().getTime();
			// All deletions and writes from the answer share one transaction, which is committed
			// only when setTransactionSuccessful is reached.
			myDB.beginTransaction();

			// Shared read position in the answer bytes; each read helper advances it, so the order
			// of the reads below must match the order of the answer's fields.
			AtomicInteger toProcess = new AtomicInteger(0);

			DeleteDBObjects(pl, toProcess, myDB);
			publishProgress(50);
			
			// Eleven lists follow the deletion block, one per index; progress moves from 50 to 70
			// in steps of 2.
			DbObject[][] pObjects = new DbObject[11][];

			for (int p = 0; p < pObjects.length; p++)
			{
				pObjects[p] = DbObject.ParseLists(pl, p, toProcess);
				publishProgress(50+p*2);
			}
			
			publishProgress(75);
			// The value 1 must follow the lists; otherwise an assertion error is thrown.
			Assert.assertTrue(DbObject.readNextInt(pl, toProcess) == 1);
			
			Date dServerTime = DbObject.readNextTime(pl, toProcess);
			String strKuerzel = DbObject.readNextString(pl, toProcess);
			String strVorname = DbObject.readNextString(pl, toProcess);
			String strNachname = DbObject.readNextString(pl, toProcess);
			boolean bConflicts = (DbObject.readNextInt(pl, toProcess) != 0);
			// Stored per identity under reopentime_<id>, outside the database transaction, so it
			// persists even if the writes below fail.
			int reopentime = DbObject.readNextInt(pl, toProcess);

			SharedPreferences.Editor e = sp.edit();
			e.putInt("reopentime_" + _id, reopentime);
			e.commit();

			// Abweichung der Serverzeit von der lokalen Zeit in Sekunden
			int timeDiff = (int) (dServerTime.getTime() - dEndFetching.getTime()) / 1000;

			try
			{
				// Writing in list order gives progress 75, 77 and so on up to 95.
				for (int p = 0; p < pObjects.length; p++)
				{
					for (int o = 0; o < pObjects[p].length; o++)
						pObjects[p][o].WriteToDB(myDB, _id);
					
					publishProgress(75+p*2);
				}

				// Befuellen der Tabelle identities mit Kuerzel etc
				ContentValues cv = new ContentValues();
				cv.put("lastsync", strServerTime);
				cv.put("timediff", timeDiff);
				cv.put("kuerzel", strKuerzel);
				cv.put("name", strVorname + " " + strNachname);
				// DeleteDBObjects may have reset usedyear to -1 earlier in this transaction when a
				// half-year was deleted, so this also picks a replacement year.
				if (dbh.getUsedYearId(_id, myDB) == -1)
				{ // Setze DefaultJahr, wenn es noch keines gibt
					cv.put("usedyear", dbh.getMostCurrentYear(_id, myDB));
				}
				
				publishProgress(100);
				myDB.update("identities", cv, "_id = " + _id, null);

				myDB.setTransactionSuccessful();
			}
			catch (Exception e2)
			{
				// Returning here skips setTransactionSuccessful, so the finally block's
				// endTransaction rolls back every delete and write.
				return e2.getMessage();
			}
			finally
			{
				myDB.endTransaction();
				myDB.close();
				dbh.close();
			}
			// bConflicts comes from the answer; the notice is shown as a toast by onPostExecute.
			return ((bConflicts) ? "\n" + _ctx.getResources().getString(R.string.sync_conflicts) : "");
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		finally
		{
			// also when the fetch or the reading of its answer failed
			if (myDB != null && myDB.isOpen())
			{
				// Only closes what the inner block left open, so a failure before or during
				// parsing still ends the transaction and closes the database.
				if (myDB.inTransaction())
					myDB.endTransaction();
				myDB.close();
			}
			dbh.close();
		}
	}

	private String GetObjectsSinceLastSync(String strLastSync, DbHelper dbh, int id) throws Exception
	{
		SQLiteDatabase db = dbh.getReadableDatabase();
		ArrayList<String> allObjs = new ArrayList<String>();
		ArrayList<String> tableNames = new ArrayList<String>();

		for (int table = 0; table < 6; table++)
		{
			DbObject[] objs = DbObject.GetObjectsSinceLastSync(strLastSync, db, id, table);
			if (objs.length > 0)
			{
				allObjs.add(DbObject.Serialize(objs));
				tableNames.add(DbObject.GetTableName(table));
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("a:").append(allObjs.size()).append(":{");
		for (int i = 0; i < allObjs.size(); i++)
		{
			DbObject.Serialize(tableNames.get(i), sb);
			DbObject.Serialize(allObjs.get(i), sb);
		}
		sb.append("}");

		db.close();

		return sb.toString();
	}

	/**
	 * Prüft, ob eine Datenbankstruktur bereits existiert oder angelegt werden
	 * muss
	 * 
	 * @param dbh
	 *            DBHelper-Objekt
	 * @param id
	 *            ID der Identität
	 */
	public static void CheckForSchema(DbHelper dbh, int id)
	{
		SQLiteDatabase db = dbh.getWritableDatabase();
		// Only gfsform_<id> is checked, and its absence is taken to mean that every table must be
		// created.
		Cursor cc = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", "gfsform_" + id });
		cc.moveToFirst();
		int count = cc.getInt(0);
		cc.close();

		if (count == 0)
		{
			db.execSQL("CREATE TABLE gfsform_" + id + " (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, lastmod TEXT NOT NULL);");
			db.execSQL("CREATE TABLE anwesenheit_" + id + " (tid INTEGER NOT NULL, sid INTEGER NOT NULL, status INTEGER NOT NULL, lastmod TEXT NOT NULL, PRIMARY KEY (tid,sid));");
			db.execSQL("CREATE TABLE termin_" + id + " (_id INTEGER PRIMARY KEY, datum TEXT NOT NULL, kid INTEGER NOT NULL, stattgefunden TEXT NOT NULL, stunden INTEGER NOT NULL, thema TEXT NOT NULL, erstestunde INTEGER NOT NULL, klausur INTEGER NOT NULL, lastmod TEXT NOT NULL, zusatztermin INT NOT NULL);");
			db.execSQL("CREATE TABLE gfs_" + id + " (_id INTEGER PRIMARY KEY, datum TEXT NOT NULL, kid INTEGER NOT NULL, sid INTEGER NOT NULL, thema TEXT NOT NULL, form INTEGER NOT NULL, lastmod TEXT NOT NULL);");
			db.execSQL("CREATE TABLE gfsanmeldung_" + id + " (gid INTEGER NOT NULL, kid INTEGER NOT NULL, status TEXT NOT NULL, lastmod TEXT NOT NULL, PRIMARY KEY (gid, kid));");
			db.execSQL("CREATE TABLE kurs_" + id + " (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, sid INTEGER NOT NULL, lastmod TEXT NOT NULL);");
			db.execSQL("CREATE TABLE besucht_" + id + " (kid INTEGER, sid INTEGER, von TEXT NOT NULL, bis TEXT NOT NULL, lastmod TEXT NOT NULL, PRIMARY KEY(kid, sid, von));");
			db.execSQL("CREATE TABLE bemerkung_" + id + " (_id INTEGER PRIMARY KEY, datum TEXT NOT NULL, sid INTEGER NOT NULL, text TEXT NOT NULL, lastmod TEXT NOT NULL);");
			db.execSQL("CREATE TABLE schueler_" + id + " (_id INTEGER PRIMARY KEY, nachname TEXT NOT NULL, vorname TEXT NOT NULL, geburtsdatum TEXT NOT NULL, att_von TEXT NOT NULL, att_bis TEXT NOT NULL, lastmod TEXT NOT NULL);");
			db.execSQL("CREATE TABLE beurlaubung_" + id + " (_id INTEGER PRIMARY KEY, beginn TEXT NOT NULL, ende TEXT NOT NULL, grund TEXT NOT NULL, lehrer TEXT NOT NULL, sid INTEGER NOT NULL, stdbeginn INTEGER NOT NULL, stdende INTEGER NOT NULL, hid INTEGER NOT NULL, lastmod TEXT NOT NULL, tid INTEGER NOT NULL);");
			db.execSQL("CREATE TABLE schulhalbjahr_" + id + " (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, beginn TEXT NOT NULL, ende TEXT NOT NULL, lastmod TEXT NOT NULL);");
			// Statistics tables are created in the same step so DeleteDBObjects can clear them.
			DbHelper.AddStatisticsTables(db, id);
		}

		db.close();
	}

	/**
	 * Builds a:<n>:{ name, ids ... } for the selected tables. A null array selects seven tables;
	 * an empty array selects none and yields a:0:{}.
	 */
	private String GetLocalObjectIDs(Integer[] toGet, int id)
	{
		DbHelper dbh = new DbHelper(_ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		ArrayList<String> validTables = new ArrayList<String>();

		if (toGet == null)
		{ // Keine Auswahl angegeben --> alle Tabellen
			validTables.add("schulhalbjahr");
			validTables.add("beurlaubung");
			validTables.add("gfs");
			validTables.add("gfsform");
			validTables.add("gfsanmeldung");
			validTables.add("kurs");
			validTables.add("besucht");
		}
		else
		{
			for (int i = 0; i < toGet.length; i++)
			{
				if (toGet[i].intValue() == SCHULHALBJAHR.intValue())
					validTables.add("schulhalbjahr");
				if (toGet[i].intValue() == BEURLAUBUNG.intValue())
					validTables.add("beurlaubung");
				if (toGet[i].intValue() == GFS.intValue())
					validTables.add("gfs");
				if (toGet[i].intValue() == GFSFORM.intValue())
					validTables.add("gfsform");
				if (toGet[i].intValue() == GFSANMELDUNG.intValue())
					validTables.add("gfsanmeldung");
				if (toGet[i].intValue() == BESUCHT.intValue())
					validTables.add("besucht");
			}
		}

		ArrayList<String> tableIds = new ArrayList<String>();

		for (String curTable : validTables)
		{
			StringBuilder sb = new StringBuilder();
			Cursor c = null;
			// Composite keys are sent as gid_kid, for example rows (3,7) and (3,9) give 3_7,3_9;
			// DeleteDBObjects splits the same shape.
			if (curTable.equals("gfsanmeldung"))
			{
				c = db.query(curTable + "_" + id, new String[] { "gid", "kid" }, null, null, null, null, "gid, kid");
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					if (sb.length() != 0)
						sb.append(",");
					sb.append(c.getInt(0)+"_"+c.getInt(1));
					c.moveToNext();
				}
			}
			else if (curTable.equals("besucht"))
			{
				// Ordered as sid_kid, which is the order DeleteDBObjects uses when it binds the
				// two parts.
				c = db.query(curTable + "_" + id, new String[] { "sid", "kid" }, null, null, null, null, "sid, kid");
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					if (sb.length() != 0)
						sb.append(",");
					sb.append(c.getInt(0)+"_"+c.getInt(1));
					c.moveToNext();
				}
			}
			else
			{
				// Negative beurlaubung ids are left out; DeleteDBObjects removes such rows after
				// every deletion block.
				c = db.query(curTable + "_" + id, new String[] { "_id" }, (curTable.equals("beurlaubung")) ? "_id >= 0" : null, null, null, null, "_id");
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					if (sb.length() != 0)
						sb.append(",");
					sb.append(c.getInt(0));
					c.moveToNext();
				}
			}

			// An empty table still adds an entry, an empty id string, so names and id lists stay
			// index-aligned.
			tableIds.add(sb.toString());


			c.close();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("a:").append(tableIds.size()).append(":{");
		for (int i = 0; i < tableIds.size(); i++)
		{
			DbObject.Serialize(validTables.get(i), sb);
			DbObject.Serialize(tableIds.get(i), sb);
		}
		sb.append("}");

		db.close();
		dbh.close();
		return sb.toString();
	}

	/**
	 * Shows the certificate's thumbprint and URL and asks twice before storing it. Declining
	 * refreshes the main screen without accepting the certificate.
	 */
	public static void ShowAcceptCertificateDialog(final EltabuCertificateException cert, final Context parent, final FragmentMainScreen frgMain, final int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(cert.HadOtherCertificate() ?
			parent.getResources().getString(R.string.warning)
			: parent.getResources().getString(R.string.important_hint));

		// The error text stays as the thumbprint if the hash or the encoding fails.
		String strThumbPrint = parent.getResources().getString(R.string.error);
		try
		{
			strThumbPrint = getThumbPrint(cert.getCerts()[0]) + "\n";
		}
		catch (Exception e)
		{
		}

		builder.setMessage(parent.getResources().getString(
				cert.HadOtherCertificate() ? R.string.certificate_alert
						: R.string.ask_certificate, strThumbPrint, cert.getURL()));
		builder.setPositiveButton(parent.getResources().getString(android.R.string.ok),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A second yes/no dialog must confirm before anything is saved.
				AlertDialog.Builder builder2 = new AlertDialog.Builder(parent);
				builder2.setTitle(parent.getResources().getString(R.string.question));
				builder2.setMessage(parent.getResources().getString(R.string.are_you_sure));
				builder2.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which)
						{
							// From the main screen the screen is re-initialised with true; from
							// the settings screen the saved keystore string is handed over and the
							// settings test runs again.
							String sCert = SaveCertificates(cert, parent, id);
							if (frgMain != null)
								frgMain.InitScreen(true);
							else if(parent instanceof ViewSettings)
							{
								ViewSettings vs = (ViewSettings)parent;
								vs._strNewCert = sCert;
								vs.DoTestSettings();
							}
						}
					});

				builder2.setNegativeButton(
					android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (frgMain != null)
								frgMain.InitScreen(false);
						}
					});

				builder2.show();
			}
		}
		);
		builder.setNegativeButton(parent.getResources().getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The cast runs only when a main fragment was passed, which assumes the
					// context is then a ViewMainScreen.
					if (frgMain != null)
						((ViewMainScreen)parent).InitScreen(false);
				}
			});

		Dialog dlg = builder.create();
		dlg.show();
		// The width is changed after show() so the dialog fills the screen width.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dlg.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dlg.getWindow().setAttributes(lp);
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (_frgMain != null)
			_frgMain._parent._syncing = false;

		if (_bMustUpdate)
		{
			AsyncTestSettings.ShowUpdateAlertDialog(_ctx, result);
		}
		else if (_cert != null)
			ShowAcceptCertificateDialog(_cert, _ctx, _frgMain, _id);
		else
		{
			if (_frgMain != null)
				_frgMain.InitScreen(false);

			if (_frgMyClasses != null)
				_frgMyClasses.InitScreen();

			if ((result != null) && (!result.equals("")))
				Toast.makeText(_ctx, result, Toast.LENGTH_LONG).show();
		}

		SharedPreferences sp = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("BGLST", false);
		e.commit();
		Log.w("SyncTask", "aus");
		if (_pec != null)
			_pec.doIt();
	}

	/**
	 * The callback runs last in onPostExecute, after BGLST is cleared.
	 */
	public void setPostExecCallback(PostExecCallback pec)
	{
		_pec = pec;
	}

	/**
	 * SHA-1 over the DER bytes as uppercase hex pairs joined by colons; 20 digest bytes give 59
	 * characters, for example a byte of 10 becomes 0A.
	 */
	private static String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] der = cert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();

		StringBuffer s = new StringBuffer(digest.length * 3 - 1);
		for (int j = 0; j < digest.length; ++j)
		{
			if (j != 0)
				s.append(":");
			s.append(String.format("%02X", digest[j]));
		}
		return s.toString();
	}

	/**
	 * Puts every certificate into a new keystore of the default type under its subject DN as
	 * alias, so certificates with the same DN replace each other. The keystore is serialised,
	 * Base64 encoded, returned, and stored for ids of zero or more; any exception yields an empty
	 * string.
	 */
	private static String SaveCertificates(EltabuCertificateException cert, Context parent, int id)
	{
		try
		{
			try {
				TrustManagerFactory tmf =  TrustManagerFactory.getInstance("X509");

				KeyStore ks =  KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(null, null);

				for (X509Certificate c : cert.getCerts())
					ks.setCertificateEntry(c.getSubjectDN().toString(), c);

				tmf.init(ks);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ks.store(baos, "".toCharArray());
				byte[] binaryWriteOut = baos.toByteArray();
				baos.close();

				String ret = Base64.encodeBytes(binaryWriteOut);

				if (id >= 0)
				{
					DbHelper dbh = new DbHelper(parent);
					SQLiteDatabase writableDB = dbh.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("certificate", ret);
					writableDB.update("identities", cv, "_id = ?", new String[] { String.valueOf(id) });
					writableDB.close();
					dbh.close();
				}

				return ret;

			} catch (CertificateException e) {
				throw new CertificateException("Unable to write KeyStore: "
						+ e.getMessage());
			} catch (NoSuchAlgorithmException e) {
			}
			return "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Applies the deletion block at the start of the answer: a short count, then a table name and
	 * a comma-separated id string for each entry.
	 */
	private void DeleteDBObjects(byte[] bytes, AtomicInteger iPos, SQLiteDatabase myDB)
	{
		short count = DbObject.readNextShort(bytes, iPos);

		for (int j = 0; j < count; j++)
		{
			String tablename = DbObject.readNextString(bytes, iPos);
			String idstodelete = DbObject.readNextString(bytes, iPos);

			if (tablename.equals("gfsanmeldung") || tablename.equals("besucht"))
			{
				String[] parts = idstodelete.split(",");
				for (int k = 0; k < parts.length; k++)
				{
					// Each part is a pair such as 3_7 and is bound as the two key columns.
					String[] gfspart = parts[k].split("_");
					if (tablename.equals("gfsanmeldung"))
						myDB.delete("gfsanmeldung_" + _id, "gid = ? AND kid = ?", gfspart);
					else
						myDB.delete("besucht_" + _id, "sid = ? AND kid = ?", gfspart);
				}
			}
			else
			{
				String[] ids = idstodelete.split(",");
				// An empty id string splits into one empty element, so the IN list still gets one
				// placeholder; the final delete on the table itself is skipped in that case.
				String inIds = "(" + makePlaceholders(ids.length) + ")";

				// Deleting half-years cascades through the courses whose sid is in the list. Child
				// rows go first because their subqueries read termin and kurs, which are deleted
				// later.
				if (tablename.equals("schulhalbjahr"))
				{
					String inOverKursSid = "kid IN (SELECT _id FROM kurs_" + _id + " WHERE sid IN " + inIds + ")";

					ContentValues cv = new ContentValues();
					cv.put("usedyear", -1);
					// Clears the selected year if it is among the deleted ids, which lets
					// doInBackground choose a new default.
					myDB.update("identities", cv, "_id = " + _id + " AND usedyear IN " + inIds, ids);

					myDB.delete("anwesenheit_" + _id, "tid IN (SELECT _id FROM termin_" + _id + " WHERE " + inOverKursSid + ")",
							ids);
					myDB.delete("termin_" + _id, inOverKursSid, ids);
					myDB.delete("besucht_" + _id, inOverKursSid, ids);
					myDB.delete("gfsanmeldung_" + _id, inOverKursSid, ids);
					myDB.delete("gfs_" + _id, inOverKursSid, ids);
					myDB.delete("kurs_" + _id, "sid IN " + inIds, ids);
					// Pupils left without any besucht row are removed, then remarks for pupils
					// that no longer exist.
					myDB.delete("schueler_" + _id, "_id NOT IN (SELECT sid FROM besucht_" + _id + ")", null);
					myDB.delete("beurlaubung_" + _id, "hid IN " + inIds, ids);
					myDB.delete("bemerkung_" + _id, "sid NOT IN (SELECT _id FROM schueler_" + _id + ")", null);

					// Statistiken
					myDB.delete("stat_klasse_" + _id, "sid IN " + inIds, ids);
					// Statistics are pruned in dependency order, each step removing rows whose
					// parent was removed by an earlier step.
					myDB.delete("stat_ist_in_" + _id, "kid NOT IN (SELECT id FROM stat_klasse_" + _id + ")", null);
					myDB.delete("stat_kurs_" + _id, "kid NOT IN (SELECT id FROM stat_klasse_" + _id + ")", null);
					myDB.delete("stat_lehrer_" + _id, "id NOT IN (SELECT lid FROM stat_kurs_" + _id + ")", null);
					myDB.delete("stat_termin_" + _id, "kid NOT IN (SELECT id FROM stat_kurs_" + _id + ")", null);
					myDB.delete("stat_schueler_" + _id, "id NOT IN (SELECT sid FROM stat_ist_in_" + _id + ")", null);
					myDB.delete("stat_besucht_" + _id, "kid NOT IN (SELECT id FROM stat_kurs_" + _id
							+ ") OR sid NOT IN (SELECT id FROM stat_schueler_" + _id + ")", null);
					myDB.delete("stat_anwesenheit_" + _id, "tid NOT IN (SELECT id FROM stat_termin_" + _id
							+ ") OR sid NOT IN (SELECT id FROM stat_schueler_" + _id + ")", null);
				}
				else if (tablename.equals("kurs"))
				{
					// Course deletion removes dependent rows and then any pupils, remarks and
					// leaves that no longer refer to an existing pupil.
					myDB.delete("gfs_" + _id, "kid IN " + inIds, ids);
					myDB.delete("gfsanmeldung_" + _id, "kid IN " + inIds, ids);
					myDB.delete("besucht_" + _id, "kid IN " + inIds, ids);
					myDB.delete("anwesenheit_" + _id, "tid IN (SELECT _id FROM termin_" + _id + " WHERE kid IN "
									+ inIds + ")", ids);
					myDB.delete("termin_" + _id, "kid IN " + inIds, ids);
					myDB.delete("schueler_" + _id, "_id NOT IN (SELECT sid FROM besucht_" + _id + ")", null);

					myDB.delete("bemerkung_" + _id, "sid NOT IN (SELECT _id FROM schueler_" + _id + ")", null);
					myDB.delete("beurlaubung_" + _id, "sid NOT IN (SELECT _id FROM schueler_" + _id + ")", null);
				}

				// The table name comes from the answer, so it is quoted as an identifier before
				// being used in the SQL.
				if ((!tablename.isEmpty()) && (!idstodelete.isEmpty()))
					myDB.delete(quoteIdentifier(tablename + "_" + _id), "_id IN " + inIds, ids);
			}
		}

		// Negative-id leaves and remarks are cleared on every sync, even when the block has no
		// entries.
		myDB.delete("beurlaubung_" + _id, "_id < 0", null);
		myDB.delete("bemerkung_" + _id, "_id < 0", null);
	}

	/**
	 * Produces count question marks joined by commas, for example 3 gives ?,?,? and 0 gives an
	 * empty string.
	 */
	private static String makePlaceholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < count; k++)
		{
			if (k > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, so ab"c becomes "ab""c".
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
