/*
 * Main screen activity that, on creation, installs a crash handler and then either builds a
 * two-page pager or asks for an activation key. The crash handler resets some stored flags,
 * appends the stack trace to a log file in the public Downloads folder, and then passes the crash
 * on to the handler it replaced. A stored key is checked against a device string from
 * Helpers.GetMACAddress; only an accepted or demo key leads to initialisePaging. The static
 * mTheMainScreen is set in onStart and cleared in onStop, so scheduleReload either rebuilds the
 * pages at once or defers the rebuild to the next onStart. The options menu and onActivityResult
 * start syncs, settings and dialogs, and refresh the pages when those return.
 */
package rentetix.eltabu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;

public class ViewMainScreen extends FragmentActivity // Activity Summary: Gives an overview of the user's course IDs, his last sync datetime, and all courses of the active course ID.
{
	/**
	 * Built only by initialisePaging, so it stays null until a key has been accepted; getFirstPage
	 * creates it on demand.
	 */
	PagerAdapter _mPagerAdapter;
	
	/**
	 * Set to false while the start-up activation dialog is open, which disables menu items 0 to 2
	 * in onPrepareOptionsMenu.
	 */
	boolean bMenuAvailable = true;
	/**
	 * A _usedid of -1 means no user id is set; onActivityResult reads it from the "usedid"
	 * preference.
	 */
	int _tmpSelected, _yid, _usedid;
	boolean _syncing = false;

	@Override
	protected void onStop()
	{
		super.onStop();
		// With the reference cleared, a scheduleReload while stopped only raises
		// mUpdateGUINextTime.
		mTheMainScreen = null;
	}

	static ViewMainScreen mTheMainScreen;
	static boolean mUpdateGUINextTime;
	static UncaughtExceptionHandler mCrashHandler, mHandlerBefore; // the app's crash handler, and the one it hands on to

	/**
	 * The first suppressDbSync call acts on page 0 of the current adapter; the second acts on page
	 * 0 of the new adapter that initialisePaging has just built.
	 */
	public static void scheduleReload() {
		if (mTheMainScreen == null)
			mUpdateGUINextTime = true;
		else {
			((FragmentMainScreen)mTheMainScreen._mPagerAdapter.getItem(0)).suppressDbSync(true);
			mTheMainScreen.initialisePaging();
			((FragmentMainScreen)mTheMainScreen._mPagerAdapter.getItem(0)).suppressDbSync(false);
			mUpdateGUINextTime = false;
		}
	}
	
	@SuppressLint("SdCardPath")
	@Override
	protected void onStart()
	{
		super.onStart();
		Helpers.setActive(this, true);
		mTheMainScreen = this;
		
		// Creates the crash log in advance and has the media scanner index it; any failure is
		// ignored so start-up goes on.
		try {
			File fOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eltabu_crashlog.txt");
			if(!fOut.exists()) {
				fOut.createNewFile();
				fOut.setReadable(true);
				fOut.setWritable(true);
			}
			
			MediaScannerConnection.scanFile(this, new String[]{fOut.getAbsolutePath()}, null, new OnScanCompletedListener() {public void onScanCompleted(String path, Uri uri) {}});
			
			// Broadcasts ACTION_MEDIA_MOUNTED for the Downloads folder to ask for a rescan.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)))); //   /sdcard/Download
		}
		catch(Exception e) {}

		// Carries out a reload that was requested while no instance was started.
		if (mUpdateGUINextTime)
			scheduleReload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // a recreated activity replaces its own crash handler instead of wrapping it once more
        final UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler() == mCrashHandler
        		? mHandlerBefore : Thread.getDefaultUncaughtExceptionHandler();
        // Kept in a static field so that the next onCreate can recognise its own handler and reuse
        // the one it wrapped.
        mHandlerBefore = defaultHandler;
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler = new UncaughtExceptionHandler() {
            @Override
			public void uncaughtException(Thread thread, Throwable ex) {
            	// Clears the stored flags and "PausedActivity" before writing the log; commit
            	// writes synchronously, so the values are saved before the crash goes on.
            	SharedPreferences pref = getSharedPreferences("Eltabu", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("BGLS", false);
				editor.putBoolean("BGLT", false);
				editor.putBoolean("BGLST", false);
				editor.remove("PausedActivity");
				editor.commit();

            	try {
            		// Each entry is a timestamp line, the message and one line per stack frame,
            		// all ending in CRLF, followed by a blank line; only the top throwable's
            		// frames are written, not its cause.
            		String strStackTrace = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + ":\r\n";
            		strStackTrace += ex.getMessage() + "\r\n";
                    for (StackTraceElement st : ex.getStackTrace())
                		strStackTrace += st.toString() + "\r\n";
                    strStackTrace += "\r\n";
                    
                    File fOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eltabu_crashlog.txt");
                    // The second argument is true, so each crash is appended to the file.
                    FileWriter fstream = new FileWriter(fOut.getAbsoluteFile(), true);
                    BufferedWriter out = new BufferedWriter(fstream);
        			out.write(strStackTrace);
        			out.close();
        			fstream.close();
				} catch (Exception e) {}

               // Forwards to the earlier handler so the platform's normal crash handling still
               // runs.
               defaultHandler.uncaughtException(thread, ex);
            }
        });
		
        setContentView(R.layout.pagerlayout);
        
        {
	        SharedPreferences pref = getSharedPreferences("Eltabu", MODE_PRIVATE);
	        
	        String strMAC = Helpers.GetMACAddress(this, true), strAKey = pref.getString("activation", "");
	        // Without a device string no key can be checked, so the user gets an error and the
	        // activity finishes when OK is pressed; the return skips paging.
	        if (strMAC.equals("")) {
	        	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	            ad.setTitle(R.string.error);
	            ad.setMessage(R.string.wlan_not_found);
	            ad.setPositiveButton(getResources().getString(android.R.string.ok), new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}});
	            ad.show();
	            return;
	        }
	        else if (!strAKey.equals("") && !strAKey.equals("DEMOVERSION") && Helpers.RSAVerify(strAKey, strMAC) == false)
	        	strAKey = "";
	        
	        // Any non-empty key left at this point, including the demo key, builds the pages;
	        // otherwise the menu is locked and the key dialog is shown.
	        if (!strAKey.equals(""))
	        	initialisePaging();
	        else {
	        	bMenuAvailable = false;
	        	showActivationDlg(strMAC, true);
	        }
        }
	}
	
	/**
	 * When bOnStart is true, the negative button offers demo mode and starts AsyncGetDemoUser;
	 * when the dialog is opened from the menu, it is a plain cancel that does nothing.
	 */
	private void showActivationDlg(final String strMAC, final boolean bOnStart) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	ad.setTitle(R.string.activation_title);
    	
    	LinearLayout lay = new LinearLayout(this);
    	lay.setOrientation(LinearLayout.VERTICAL);
    	TextView lbl = new TextView(this);
    	lbl.setText(R.string.activation_text);
    	lbl.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    	LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	lparams1.setMargins(10, 0, 10, 10);
    	lbl.setLayoutParams(lparams1);
    	lay.addView(lbl);
    	final EditText input = new EditText(this);
    	input.setLines(1);
    	input.setSingleLine();
		// Limits the entered key to 10 characters.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    	lay.addView(input);
    	ad.setView(lay);
    	
    	final ViewMainScreen _this = this;
    	ad.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Sends the device string and the typed text to AsyncGetActivationKey, with a flag
    			// that is true only when the dialog was opened from the menu.
    			new AsyncGetActivationKey(_this, !bOnStart).execute(strMAC, input.getText().toString());
    		}});
    	ad.setNegativeButton(bOnStart ? R.string.demo_mode : android.R.string.cancel, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (bOnStart)
				   	new AsyncGetDemoUser(_this).execute();
}});
    	AlertDialog ald = ad.create();
    	// The dialog cannot be cancelled, so the back key does not close it and the user must
    	// press one of its buttons.
    	ald.setCancelable(false);
    	ald.show();
    }

    /**
     * Creates a new adapter on each call; the order of addFragment fixes page 0 as
     * FragmentMainScreen and page 1 as FragmentMyClasses, which the casts elsewhere rely on.
     */
    private void initialisePaging()
    {
        _mPagerAdapter  = new PagerAdapter(getSupportFragmentManager());        
        
        FragmentMainScreen fragment1=new FragmentMainScreen();
        _mPagerAdapter.addFragment(fragment1);
        FragmentMyClasses fragment2=new FragmentMyClasses();
        _mPagerAdapter.addFragment(fragment2);
               
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(_mPagerAdapter);
        // A limit of 1 keeps the other page alive while the current one is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);
    }
	
	void InitScreen(boolean bInitName)
	{
		getFirstPage().InitScreen(bInitName);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Menu items are looked up by position, so the order in R.menu.menu matters: items 0 to 2
		// need an unlocked menu and a false "BGLST" flag, items 1 and 2 also need a user id, item
		// 3 is always enabled, and item 4 is shown only in demo mode.
		boolean bLE = bMenuAvailable && !getSharedPreferences("Eltabu", MODE_PRIVATE).getBoolean("BGLST", false);
		
		menu.getItem(0).setEnabled(bLE);
		menu.getItem(1).setEnabled(bLE && _usedid != -1);
		menu.getItem(2).setEnabled(bLE && _usedid != -1);
		menu.getItem(3).setEnabled(true);
		menu.getItem(4).setVisible(Helpers.isDemoMode(this));
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.mBtnSync:
			// Reload the data of the current page from the server.
			int iPage = ((ViewPager)findViewById(R.id.viewPager)).getCurrentItem();
			if (iPage == 0) {
				FragmentMainScreen fmain = getFirstPage();
				Assert.assertTrue(fmain != null);
				new AsyncSynchronizeDB(this, fmain, null, null).execute((Integer[])null);
			}
			else {
				FragmentMyClasses fcl = getSecondPage();
				Assert.assertTrue(fcl != null);
				new AsyncGetStatistics(fcl, null).execute();
			}
			return true;
		case R.id.mBtnUpdate:
			new AsyncCheckServerVersion().execute(this);
			return true;
		case R.id.mBtnSettings:
            Intent intentSettings = new Intent(ViewMainScreen.this, ViewSettings.class);
            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(intentSettings, 0);
			return true;
		case R.id.mBtnAbout:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.about_eltabu);
            String strText = getResources().getString(R.string.app_name) + "\n";
			try
			{
				PackageInfo pi = ViewMainScreen.this.getPackageManager().getPackageInfo(ViewMainScreen.this.getPackageName(), 0);
                strText += getResources().getString(R.string.version) + ": " + pi.versionName + "\n";
                Date compileTime = new Date(1570011252038L);
                strText += getResources().getString(R.string.datum) + ": " + DateFormat.getDateTimeInstance().format(compileTime) + "\n";
                strText += "© 2012-" + new SimpleDateFormat("yy").format(compileTime) + ", Jan Muster (info@dev.example)";
			}
			catch (Exception e) {}
			if (Helpers.isDemoMode(this))
				strText += "\nDemo-Version!";
            ad.setMessage(strText);
            ad.setPositiveButton(getResources().getString(android.R.string.ok), null);
            ad.show();
			return true;
		case R.id.mBtnActivate:
			showActivationDlg(Helpers.GetMACAddress(this, true), false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	FragmentMyClasses getSecondPage()
	{
		return (FragmentMyClasses)_mPagerAdapter.getItem(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The "source" extra tells results from settings apart from results from a course screen.
		if (resultCode == RESULT_OK && requestCode == 0)
		{
            String strSource = data.getStringExtra("source");

            if (strSource.equals("settings"))
            {
				SharedPreferences pref = getSharedPreferences("Eltabu", MODE_PRIVATE);
				// A result without "idchanged" is treated as a changed id, which forces a full
				// reload.
				boolean bIDChanged = data.getBooleanExtra("idchanged", true);
	            // if there is a valid user id, then (re)load his course data
                _usedid = pref.getInt("usedid", -1);
	            if (_usedid != -1)
	            {
	                DbHelper mDbHelper = new DbHelper(this);
	                // Check if schema must be updated!
	                AsyncSynchronizeDB.CheckForSchema(mDbHelper, _usedid);
			        mDbHelper.close();
	                
	                // For a new id, the second page is reset and the first page syncs again.
	                if (bIDChanged) {
	                	FragmentMainScreen fmain = getFirstPage();
                		Assert.assertTrue(fmain != null);
	                	getSecondPage().InitScreen();
	                	new AsyncSynchronizeDB(this, fmain, null, null).execute((Integer[])null);
	                }
	            }
	            else
	            {
	            	// Without a user id, only the "no settings" hint is shown and the welcome text
	            	// and course list are hidden.
	            	findViewById(R.id.lblNoSettings).setVisibility(View.VISIBLE);
	            	findViewById(R.id.layMain).setVisibility(View.VISIBLE);
	            	findViewById(R.id.lblWelcome).setVisibility(View.GONE);
	            	findViewById(R.id.lblMyCourses).setVisibility(View.GONE);
	            	findViewById(R.id.elvMyCourses).setVisibility(View.GONE);
	            }
            }
            else if (strSource.equals("course") && data.getExtras().getBoolean("dirty"))
            {
		        // A course screen that reports "dirty" changes triggers a reload of the course
		        // list and the last-sync label from the database, which is then closed.
		        DbHelper mDbHelper = new DbHelper(this);
		        SQLiteDatabase db = mDbHelper.getReadableDatabase();
		        // update course list
		        ExpandableListView elvMyCourses = (ExpandableListView)findViewById(R.id.elvMyCourses);
                ((FragmentMainScreen)_mPagerAdapter.getItem(0)).LoadCourses(elvMyCourses, db);
		        // update last sync date
		        Date lastSyncGroups = mDbHelper.GetLastSyncTime(_usedid, false, db, false);
				((TextView)findViewById(R.id.lblLastSync)).setText(getResources().getString(R.string.dateOfLastSync, DateFormat.getDateInstance().format(lastSyncGroups), DateFormat.getTimeInstance().format(lastSyncGroups)));
				
                db.close();
		        mDbHelper.close();
		    }
		}
	}
	
	public FragmentMainScreen getFirstPage()
	{
		// Builds the pager on demand, for calls that come before activation has built it.
		if (_mPagerAdapter == null)
			initialisePaging();

		return (FragmentMainScreen)_mPagerAdapter.getItem(0);
	}
}
