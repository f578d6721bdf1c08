/*
 * Feeds a view pager from a list of fragments that only grows: addFragment appends a fragment and
 * signals the change, and getItem and getCount read that list by position.
 */
package rentetix.eltabu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PagerAdapter extends FragmentPagerAdapter
{
	private ArrayList<Fragment> _fragments = new ArrayList<Fragment>();

	public PagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	public void addFragment(Fragment fragment)
	{
		_fragments.add(fragment);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position)
	{
		return _fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return _fragments.size();
	}
}
