/*
 * Pages through two attendance fragments, keeping the "yid" and "sid" intent extras and the
 * "usedid" preference (-1 when unset) in fields.
 */
package rentetix.eltabu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

public class StatDetailsActivity extends FragmentActivity
{
	int _yid, _sid, _usedid;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pagerlayout);
        
        initialisePaging();
    }
	
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	// Runs on every start, including a return from the background.
    	Helpers.setActive(this, true);
    }

    private void initialisePaging() 
    {
    	Intent i = getIntent();
    	// The intent must carry extras; without them getExtras() returns null and this line
    	// throws.
    	_yid = i.getExtras().getInt("yid");
    	_sid = i.getExtras().getInt("sid");
    	
    	SharedPreferences prefs = getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		
		_usedid = prefs.getInt("usedid", -1);

        PagerAdapter pageAdapter = new PagerAdapter(getSupportFragmentManager());
        pageAdapter.addFragment(new FragmentAnwesenheiten());
        pageAdapter.addFragment(new FragmentAggregatedAnwesenheit());
        ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
        pager.setAdapter(pageAdapter);
        
        // With two pages, a limit of one keeps both fragments alive.
        pager.setOffscreenPageLimit(1);
        
        pager.setCurrentItem(0);
    }
    
}
