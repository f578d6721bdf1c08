/*
 * Screen for one course that pages through three fragments. It reads the course id and name from
 * the launching intent and the user id from the "Eltabu" preferences. A static reference to the
 * started instance lets scheduleReload rebuild the pager from anywhere. While no instance is
 * started, the request is remembered and carried out in the next onStart. On finish the activity
 * returns RESULT_OK with its dirty flag and the source "course".
 */
package rentetix.eltabu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

public class KursActivity extends FragmentActivity
{	
	/**
	 * Set in onStart and cleared in onStop, so it is non-null only while a screen is started.
	 */
	static KursActivity mTheKursScreen;
	static boolean mUpdateGUINextTime;

	String _strName;
	int _kursid, _uid;
	boolean _bDirty;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagerlayout);
        
        initialisePaging();
        
        SharedPreferences prefs = getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
			
		_uid = prefs.getInt("usedid", -1);
		_bDirty = false;
    }
    
    
    @Override
    protected void onStop() 
    {
    	super.onStop();

    	mTheKursScreen = null;
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	Helpers.setActive(this, true);
    	mTheKursScreen = this;
    	if (mUpdateGUINextTime)
    		scheduleReload(); // the reload asked for while the screen was stopped
    }

    private void initialisePaging() 
    {
    	Intent i = getIntent();
    	// The launching intent must carry extras; otherwise getExtras() returns null and this line
    	// throws.
    	_kursid = i.getExtras().getInt("id");
    	_strName = i.getExtras().getString("name");
        
        PagerAdapter pageAdapter = new PagerAdapter(getSupportFragmentManager());
        pageAdapter.addFragment(new FragmentDatesOfCourse());
        pageAdapter.addFragment(new FragmentGFS());
        pageAdapter.addFragment(new FragmentBemerkungen());
        ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
        pager.setAdapter(pageAdapter);
        
        // With three pages, a limit of two keeps every fragment alive whichever page is shown.
        pager.setOffscreenPageLimit(2);
        
        pager.setCurrentItem(0);
    }
    
	public static void scheduleReload() 
	{
		if (mTheKursScreen == null)
			mUpdateGUINextTime = true;
		else {
			mTheKursScreen.initialisePaging();
			mUpdateGUINextTime = false;
		}
	}
    
    @Override
    public void finish()
    {
		Intent erg = new Intent();
		erg.putExtra("dirty", _bDirty);
		erg.putExtra("source", "course");
		setResult(Activity.RESULT_OK, erg);

		super.finish();
    }
}
