/*
 * Static helpers shared by the app's screens and background tasks: thread-safe date formats,
 * status colours, the preferences file, licence and demo checks, AES protection of stored
 * passwords, identity cleanup in SQLite, and HTTP calls to the school server and the app server.
 * Most server calls start from getUsedIdentity, which reads the "usedid" preference, loads that
 * identity's row and decrypts its "pass_<id>" preference. checkOnline and getData then POST those
 * credentials through post and getNewHttpClient, which can trust a certificate stored with the
 * identity. When getData hits an SSLException, getListOfCertificates repeats the handshake only to
 * capture the rejected chain, and that chain is raised inside an EltabuCertificateException.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.iharder.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Helpers
{
	/**
	 * Both formats use Locale.US, so the digits and separators do not depend on the device
	 * language; SDF_DATE gives values such as those the test compares for the "datum" column.
	 */
	public static final SimpleDateFormat SDF_DATE = new SyncDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat SDF_DATETIME = new SyncDateFormat("yyyy-MM-dd HH:mm:ss");

	// one SimpleDateFormat is not thread-safe: the main thread and the AsyncTasks take turns on it
	private static class SyncDateFormat extends SimpleDateFormat
	{
		/**
		 * The pattern is interpreted with Locale.US no matter which locale is the default.
		 */
		SyncDateFormat(String pattern)
		{
			super(pattern, Locale.US);
		}

		/**
		 * DateFormat.format(Date) routes through this three-argument overload, so locking here
		 * also covers the usual one-argument calls.
		 */
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
		{
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos)
		{
			return super.parse(text, pos);
		}
	}

	// the palette of the attendance views (TimetableView)
	public static final int SCHUELER_STATUS_COLOR_ANWESEND = 0xFF99CC66;
	/**
	 * Each colour is an opaque ARGB value (alpha 0xFF); views compare against these exact ints, as
	 * the tests do with getCurrentTextColor.
	 */
	public static final int SCHUELER_STATUS_COLOR_VERSPAETET = 0xFF006400;
	public static final int SCHUELER_STATUS_COLOR_ENTSCHULDIGT = 0xFFFFFF00;
	public static final int SCHUELER_STATUS_COLOR_UNENTSCHULDIGT = 0xFFFF0000;
	public static final int SCHUELER_STATUS_COLOR_BEURLAUBT = 0xFF00FFFF;
	public static final int SCHUELER_STATUS_COLOR_FEHLEND = 0xFFFFA500;

	/**
	 * Lesson status colours; two of them repeat values from above: NEW_OR_REOPENED equals FEHLEND
	 * and FINISHED_OR_DID_NOT_TAKE_PLACE equals ANWESEND.
	 */
	public static final int TERMIN_STATUS_NEW_OR_REOPENED = 0xFFFFA500;
	public static final int TERMIN_STATUS_ZUKUNFT = 0xFFD3D3D3;
	public static final int TERMIN_STATUS_FINISHED_OR_DID_NOT_TAKE_PLACE = 0xFF99CC66;
	public static final int TERMIN_STATUS_UNFINISHED = 0xFFFF0000;

	/**
	 * askAppServer appends a script name directly, so the trailing slash is required.
	 */
	static final String APP_SERVER = "http://www.appserver.example/app/";
	/**
	 * Multiplied by 1000 for the socket and connection timeouts, and also sent as the message code
	 * to a progress handler in checkOnline.
	 */
	static final int TIMEOUT = 10; // seconds

	// public part of the key that signs the activation keys
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+KeyKAHS/5OX9oApZKSQ0kB2PvgTvn4yBFIULfHGPs2o2Hxlmol071nVxtkboOsvVEt7S5oXqQdGkosa/l1Hoc8Ccn6OJRuOnlf+mGhj3lqSYzJTCn2MHIQYCbr4vpuxbZnKh5D4PMCU4Q0Lk1ZmORrXqSvU3hn20wfr0r+O3RwIDAQAB";
	/**
	 * Sixteen ASCII characters give a 16-byte key, which makes encrypt and decrypt use AES with a
	 * 128-bit key.
	 */
	private static final byte[] PASS_KEY = "rentetix.eltabu!".getBytes();

	/**
	 * The single preferences file holds "activation", "usedid", the per-identity "pass_<id>" and
	 * "reopentime_<id>", and the activity markers.
	 */
	static SharedPreferences getPrefs(Context ctx)
	{
		return ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
	}

	/**
	 * If the Wi-Fi service, its connection info or the address is missing, the result is "" rather
	 * than null; upper-casing uses Locale.US so it does not vary by locale.
	 */
	public static String GetMACAddress(Context ctx, boolean bUpperCase)
	{
		WifiManager wm = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = (wm == null) ? null : wm.getConnectionInfo();
		String mac = (wi == null) ? null : wi.getMacAddress();
		if (mac == null)
			return "";
		return bUpperCase ? mac.toUpperCase(Locale.US) : mac;
	}

	/**
	 * Returns true only if key is a Base64 SHA1withRSA signature over the UTF-8 bytes of mac under
	 * the embedded public key; bad Base64, a null argument or a wrong signature all end in false
	 * instead of an exception.
	 */
	public static boolean RSAVerify(String key, String mac)
	{
		try {
			PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(pk);
			sig.update(mac.getBytes("UTF-8"));
			return sig.verify(Base64.decode(key));
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing preference reads as "", so a fresh install is not in demo mode.
	 */
	public static boolean isDemoMode(Context ctx)
	{
		return getPrefs(ctx).getString("activation", "").equals("DEMOVERSION");
	}

	/**
	 * The ciphertext is Base64 text so it can be stored as a preference string; any cipher or
	 * encoding failure returns "" instead of throwing.
	 */
	public static String encrypt(String str)
	{
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASS_KEY, "AES"));
			return Base64.encodeBytes(c.doFinal(str.getBytes("UTF-8")));
		}
		catch (Exception e) {
			return "";
		}
	}

	public static String decrypt(String str)
	{
		// An empty stored value, such as a missing "pass_<id>" read with default "",
		// short-circuits to "" without running the cipher.
		if (str.equals(""))
			return "";
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASS_KEY, "AES"));
			return new String(c.doFinal(Base64.decode(str)), "UTF-8");
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * Deletes the identity row, then drops every table whose name ends in "_" + id; for example,
	 * id 7 drops "gfs_7" but not "gfs_17".
	 */
	public static void deleteIdentity(Context ctx, int id)
	{
		DbHelper dbh = new DbHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.delete("identities", "_id = " + id, null);
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		ArrayList<String> tables = new ArrayList<String>();
		// Names are collected first and dropped only after the cursor is closed, so the schema is
		// not changed while sqlite_master is being read.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			if (c.getString(0).endsWith("_" + id))
				tables.add(c.getString(0));
		c.close();
		for (String t : tables)
			db.execSQL("DROP TABLE " + t);
		db.close();
		dbh.close();
		// Also clears that identity's encrypted password and reopen time so they cannot apply to a
		// later identity with the same id.
		getPrefs(ctx).edit().remove("pass_" + id).remove("reopentime_" + id).commit();
	}

	/**
	 * Stores today plus days as yyyy-MM-dd in the used identity's nextupdatecheck; for example,
	 * days = 7 puts the date one week ahead.
	 */
	public static void SetNextUpdateCheck(Context ctx, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		ContentValues cv = new ContentValues();
		cv.put("nextupdatecheck", SDF_DATE.format(cal.getTime()));
		DbHelper dbh = new DbHelper(ctx);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.update("identities", cv, "_id = " + getPrefs(ctx).getInt("usedid", -1), null);
		db.close();
		dbh.close();
	}

	// remembers which activity is in the foreground
	public static void setActive(Context ctx, boolean bActive)
	{
		SharedPreferences.Editor e = getPrefs(ctx).edit();
		if (bActive)
			e.putString("ActiveActivity", ctx.getClass().getName());
		else
			e.remove("ActiveActivity");
		// PausedActivity is cleared in both cases, so a resume or a stop always supersedes an
		// earlier pause mark.
		e.remove("PausedActivity");
		e.commit();
	}

	public static void pauseActivity(Context ctx)
	{
		// Unlike setActive, this leaves ActiveActivity in place.
		getPrefs(ctx).edit().putString("PausedActivity", ctx.getClass().getName()).commit();
	}

	public static String checkOnline(Context ctx, int mode)
	{
		// Callers that do not care about the update flag get a fresh AtomicBoolean that is then
		// discarded.
		return checkOnline(ctx, mode, new AtomicBoolean());
	}

	// mode 0: is the device online; mode 2: also log in to the school server of the used identity
	public static String checkOnline(Context ctx, int mode, AtomicBoolean bMustUpdate)
	{
		if (mode != 2)
			return checkOnline(ctx, mode, null, null, null, bMustUpdate, null, null);
		String[] id = getUsedIdentity(ctx);
		// A null here means no identity row matches "usedid".
		if (id == null)
			return "Invalid user data";
		return checkOnline(ctx, mode, id[0], id[1], id[2], bMustUpdate, id[3], null);
	}

	/**
	 * Returns "" on success and otherwise a message to show. The connectivity check runs for every
	 * mode, so offline always wins; for mode 2 the login reply "@<version>" is compared with the
	 * installed versionName.
	 */
	public static String checkOnline(Context ctx, int mode, String user, String pass, String url, AtomicBoolean bMustUpdate, String certificate, Handler handler)
	{
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
			return ctx.getResources().getString(R.string.device_is_offline);
		if (mode != 2)
			return "";

		if (handler != null)
			handler.sendEmptyMessage(TIMEOUT);
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user", user));
			params.add(new BasicNameValuePair("pass", pass));
			HttpResponse response = post(url + "app/app_login.php", params, certificate);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// A non-200 status, or a body without the leading "@", is returned as is, so the
			// server's own error text reaches the user.
			if (response.getStatusLine().getStatusCode() != 200 || !body.startsWith("@"))
				return body;
			String serverVersion = body.substring(1);
			String appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// For example, reply "@2.1" with installed "2.0" sets the flag and returns "2.1",
			// while a matching version returns "".
			bMustUpdate.set(!serverVersion.equals(appVersion));
			return bMustUpdate.get() ? serverVersion : "";
		}
		catch (Exception e) {
			// Network, SSL and parsing failures all become the url_is_invalid text followed by the
			// exception message.
			return ctx.getResources().getString(R.string.url_is_invalid, url) + ":\n" + e.getMessage();
		}
	}

	// url, user name, password and certificate of the used identity
	private static String[] getUsedIdentity(Context ctx)
	{
		int usedid = getPrefs(ctx).getInt("usedid", -1);
		DbHelper dbh = new DbHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query("identities", new String[] { "username", "url", "certificate" }, "_id = " + usedid, null, null, null, null);
		String[] ret = null;
		if (c.moveToFirst())
			ret = new String[] { c.getString(0), decrypt(getPrefs(ctx).getString("pass_" + usedid, "")), c.getString(1), c.getString(2) == null ? "" : c.getString(2) };
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	private static KeyStore loadKeyStore(String certificate) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// The stored certificate is a Base64 keystore in the platform's default type.
		ks.load(new ByteArrayInputStream(Base64.decode(certificate)), "".toCharArray());
		return ks;
	}

	// the chain of an https server that neither the system nor the stored certificate trusts, else null
	public static X509Certificate[] getListOfCertificates(String certificate, String url, Handler handler)
	{
		// Plain http has no chain to report, so the method returns null without connecting.
		if (!url.toLowerCase(Locale.US).startsWith("https:"))
			return null;
		// A one-element holder lets the anonymous trust manager publish the chain it saw.
		final X509Certificate[][] chain = new X509Certificate[1][];
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// With no stored certificate, a null keystore makes the factory use the system trust
			// anchors; otherwise only the stored keystore is trusted.
			tmf.init((certificate == null || certificate.isEmpty()) ? null : loadKeyStore(certificate));
			final X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
			X509TrustManager recorder = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					tm.checkClientTrusted(certs, authType);
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					try {
						tm.checkServerTrusted(certs, authType);
					}
					catch (CertificateException e) {
						// The chain is recorded and the exception rethrown, so the handshake still
						// fails, but the caller learns which certificates were rejected.
						chain[0] = certs;
						throw e;
					}
				}

				public X509Certificate[] getAcceptedIssuers() {
					return tm.getAcceptedIssuers();
				}
			};
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { recorder }, null);
			URL u = new URL(url);
			SSLSocket s = (SSLSocket)sc.getSocketFactory().createSocket();
			try {
				// A URL without a port defaults to 443, and the connect waits at most TIMEOUT
				// seconds.
				s.connect(new InetSocketAddress(u.getHost(), u.getPort() == -1 ? 443 : u.getPort()), TIMEOUT * 1000);
				s.startHandshake();
			}
			finally {
				s.close();
			}
		}
		catch (Exception e) {
		}
		// Non-null only if the recorder rejected a chain; connection errors before the handshake
		// leave it null.
		return chain[0];
	}

	/**
	 * Connect and read timeouts are both TIMEOUT seconds. https on 443 uses the stored keystore
	 * when one is given, otherwise the default factory; if building the factory throws, the client
	 * keeps its default scheme registry.
	 */
	public static DefaultHttpClient getNewHttpClient(String certificate)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		try {
			SSLSocketFactory sf = (certificate == null || certificate.isEmpty()) ? SSLSocketFactory.getSocketFactory()
					: new SSLSocketFactory(loadKeyStore(certificate));
			sf.setHostnameVerifier(new MyHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER));
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
		}
		catch (Exception e) {
		}
		return client;
	}

	private static HttpResponse post(String url, List<NameValuePair> params, String certificate) throws Exception
	{
		// Each call builds a new client and sends the parameters form-encoded as UTF-8.
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return getNewHttpClient(certificate).execute(httppost);
	}

	// sync (or statistics) data from the school server of the used identity
	public static byte[] getData(List<NameValuePair> params, Context ctx, boolean statistics) throws Exception
	{
		String[] id = getUsedIdentity(ctx);
		if (id == null)
			throw new Exception("Invalid user data");
		ArrayList<NameValuePair> all = new ArrayList<NameValuePair>(params);
		all.add(new BasicNameValuePair("user", id[0]));
		all.add(new BasicNameValuePair("pass", id[1]));
		HttpResponse response;
		try {
			response = post(id[2] + (statistics ? "app/app_statistics.php" : "app/app_sync.php"), all, id[3]);
		}
		catch (SSLException e) {
			X509Certificate[] certs = getListOfCertificates(id[3], id[2], null);
			if (certs == null)
				throw e;
			// The flag tells the handler whether a certificate was already stored for this
			// identity.
			throw new EltabuCertificateException(certs, !id[3].isEmpty(), id[2]);
		}
		// A non-200 body is thrown as the message text; successful bodies are read by
		// ChunkedResponseHandler.
		if (response.getStatusLine().getStatusCode() != 200)
			throw new Exception(EntityUtils.toString(response.getEntity(), "UTF-8"));
		return new ChunkedResponseHandler().handleResponse(response);
	}

	private static String askAppServer(Context ctx, String script, List<NameValuePair> params)
	{
		try {
			// An empty certificate makes getNewHttpClient use the default SSL factory.
			return EntityUtils.toString(post(APP_SERVER + script, params, "").getEntity(), "UTF-8");
		}
		catch (Exception e) {
			// The message names APP_SERVER, so the error text contains that host, which
			// ActivationTest checks.
			return ctx.getResources().getString(R.string.url_is_invalid, APP_SERVER) + ":\n" + e.getMessage();
		}
	}

	// "@" + demo user name, or an error message
	public static String getDemoUser(Context ctx)
	{
		// The request is sent with no parameters.
		return askAppServer(ctx, "app_demouser.php", new ArrayList<NameValuePair>());
	}

	// "@" + activation key, or an error message
	public static String getActivationKey(Context ctx, String mac, String code)
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mac", mac));
		params.add(new BasicNameValuePair("code", code));
		return askAppServer(ctx, "app_activate.php", params);
	}
}
