/*
 * Shows absence statistics for the students of one course. Each group is a StatSchueler with its
 * name and overall status, and each has six fixed child rows: missed blocks, missed days, missed
 * lessons, lateness, missed tests and a selectable details row. Callers fill the list with
 * AddSchueler and must call setBerechnet before any child row is drawn, because getChildView
 * asserts that flag. Every figure is read with GetStatisticsValue for the course id _kid.
 * Percentages are coloured against three thresholds loaded per user id from SharedPreferences.
 */
package rentetix.eltabu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

public class AdapterStatSchueler extends BaseExpandableListAdapter {
	
	private ArrayList<StatSchueler> _data;
	private Context _ctx;
	/**
	 * User id read from preferences, -1 when unset; it only selects which threshold keys are read.
	 */
	private int _usedid;
	private int _kid;
	private boolean _bBerechnet;
	/**
	 * Percentage thresholds for the three colour steps, defaulting to 10, 20 and 50; used by
	 * getColor and passed to StatSchueler.getStatus.
	 */
	private int[] levels;
	
	public AdapterStatSchueler( Context ctx, int kid )
	{
		_ctx = ctx;
		_data = new ArrayList<StatSchueler>();
		
        SharedPreferences prefs = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
        
        levels = new int[3];
        
        _usedid = prefs.getInt("usedid", -1);
        
        // Keys combine the level number and the user id, so usedid 4 reads level1_4; a missing key
        // falls back to its default.
        levels[0] = prefs.getInt("level1_" + _usedid , 10 );
        levels[1] = prefs.getInt("level2_" + _usedid, 20);
        levels[2] = prefs.getInt("level3_" + _usedid, 50);	
        _kid = kid;
        _bBerechnet = false;
	}
	
	public int getKid() {
		return _kid;
	}

	public void AddSchueler( StatSchueler schueler )
	{
		_data.add( schueler );
	}
	
	/**
	 * All six children share their group's id.
	 */
	public long getChildId(int groupPosition, int childPosition) 
	{
		return getGroupId(groupPosition);
	}
	
	private static String getPercentage( int value, int total )
	{
		// Formats as " (N %)", with N taken from StatSchueler.getPercInt.
		return " (" + StatSchueler.getPercInt( value, total ) + " %)";
	}
	
	public void getSchuelerList( SparseArray<StatSchueler> schueler )
	{
		// Appends every student, keyed by id, into the caller's array; the array is added to, not
		// replaced.
		for( StatSchueler st : _data )
			schueler.append( st.id, st );
	}
	
	private int getColor( int value, int total )
	{	
		// The first threshold the percentage stays below picks the colour. With the defaults, 5
		// gives the ANWESEND colour, 15 ENTSCHULDIGT, 30 FEHLEND, and 50 or more UNENTSCHULDIGT.
		int perc = StatSchueler.getPercInt( value, total);
		
		if( perc < levels[0] )
			return Helpers.SCHUELER_STATUS_COLOR_ANWESEND;
		if( perc < levels[1] )
			return Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT;
		if( perc < levels[2] )
			return Helpers.SCHUELER_STATUS_COLOR_FEHLEND;
		return Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT;
	}
	
	@Override
	public View getChildView( int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent )
	{
		// Get the data item for this position
	    if (convertView == null) {
	       LayoutInflater li = 
	    		(LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       convertView = li.inflate(R.layout.fehlzeiten_subitem, parent, false);
	    }
	    TextView tvHeadline = (TextView) convertView.findViewById(R.id.tvHeadline);    
	    TextView tvText1 = (TextView) convertView.findViewById(R.id.tvText1);  
	    TextView tvText2 = (TextView) convertView.findViewById(R.id.tvText2);    
	    StatSchueler schueler = _data.get(groupPosition);
	    
   		// Child rows need the statistics computed; if the flag is unset, this assertion throws.
   		Assert.assertTrue(_bBerechnet);	
   		// A recycled child view may come from any of the six cases, so the headline margin, the
   		// divider and both text lines are reset before the switch fills them.
   		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvHeadline.getLayoutParams();
   		lp.setMargins( 0, 0, 0, 0 );
   		tvHeadline.setLayoutParams(lp);
   		View lineView = convertView.findViewById(R.id.line2);
   		lineView.setVisibility(View.VISIBLE);
   		tvText1.setText("");
   		tvText2.setText("");
   		switch( childPosition )
   		{
   			case 0:
   				tvHeadline.setText( _ctx.getResources().getString(R.string.fehlbloecke) + ":" );
   				tvText1.setText( _ctx.getResources().getString(R.string.sch_entschuldigt) + ": " +
   						schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.EBlocks ) );
   				tvText2.setText( _ctx.getResources().getString(R.string.sch_unentschuldigt) + ": " +
   						schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.UEBlocks ) );
   				break;
   			case 1:
   				tvHeadline.setText( _ctx.getResources().getString(R.string.fehltage) + ":" );
   				int ne, nne, nDays;
   				ne = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.EDays );
   				nDays = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.NDays );
   				nne =  schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.UEDays );
   				// Excused and unexcused days are both shown against the same total day count, e.g.
   				// 2/40 and 1/40.
   				tvText1.setText( _ctx.getResources().getString(R.string.sch_entschuldigt) + ": " + ne + "/" + nDays
   						+ getPercentage( ne, nDays ));
   				tvText1.setTextColor( getColor( ne, nDays));
   				tvText2.setText( _ctx.getResources().getString(R.string.sch_unentschuldigt) + ": " 
   						+ nne + "/" + schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.NDays )
   						+ getPercentage( nne, nDays));
   				tvText2.setTextColor( getColor( nne, nDays));
   				break;
   			case 2:
   				tvHeadline.setText( _ctx.getResources().getString(R.string.fehlstunden) + ":" );
   				ne = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.ELessons );
   				nne = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.UELessons );
   				int nLessons = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.NLessons );
   				tvText1.setText( _ctx.getResources().getString(R.string.sch_entschuldigt) + ": " + ne + "/" + nLessons
   						+ getPercentage( ne, nLessons ));
   				tvText1.setTextColor( getColor( ne, nLessons));
   				tvText2.setText( _ctx.getResources().getString(R.string.sch_unentschuldigt) + ": " + nne + "/" + nLessons
   						+ getPercentage( nne, nLessons));
   				tvText2.setTextColor( getColor( nne, nLessons));
   				break;
   			case 3:
   				tvHeadline.setText( _ctx.getResources().getString(R.string.verspaetungen) + ":" );
   				int nLate = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.NLate);
   				int nDates = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.NDates);
   				int nAvgLate =  schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.AVGLate);
   				// The lateness count is set against the number of dates; the average-minutes line
   				// always uses the present colour, not a threshold colour.
   				tvText1.setText( _ctx.getResources().getString(R.string.anzahl) + ": " 
   						+ nLate + "/" + nDates + getPercentage( nLate, nDates ));
   				tvText1.setTextColor( getColor( nLate, nDates));
   				tvText2.setText( _ctx.getResources().getString(R.string.durchschnitt_minuten, nAvgLate ));
   				tvText2.setTextColor( Helpers.SCHUELER_STATUS_COLOR_ANWESEND );
   				break;
   				
   			case 4:
   				ne = schueler.GetStatisticsValue(_kid, StatSchueler.StatisticsValue.MissedTests);
   				tvHeadline.setText( _ctx.getResources().getString(R.string.verpasste_klausuren) + ": " + ne );
   				// Missed tests need only the headline, so its layout params get a vertical margin
   				// of 7 and the divider is hidden.
   				lp = (LinearLayout.LayoutParams) tvHeadline.getLayoutParams();
   		   		lp.setMargins( 0, 7, 0, 7 );
   				lineView = convertView.findViewById(R.id.line2);
   				lineView.setVisibility(View.GONE);
   				
   				break;
   				
   			case 5:
   				// The details row is headline only, with wider margins; it is the one child that
   				// isChildSelectable allows.
   				tvHeadline.setText(R.string.details_ellipsis);

   		   		lp = (LinearLayout.LayoutParams) tvHeadline.getLayoutParams();
   		   		lp.setMargins( 0, 17, 0, 17 );
   				tvHeadline.setLayoutParams(lp);
   				
   		   		lineView = convertView.findViewById(R.id.line2);
   		   		lineView.setVisibility(View.GONE);
   		   		
   		   		break;
   		}

		return convertView;
	}

	@Override
	public int getChildrenCount( int groupPosition ) {
		// Fixed at six, matching cases 0 to 5 of getChildView.
		return 6;
	}

	@Override
	public Object getGroup( int groupPosition ) {
		return _data.get( groupPosition );
	}

	public boolean isBerechnet() {
		return _bBerechnet;
	}

	public void setBerechnet() {
		_bBerechnet = true;
	}

	@Override
	public int getGroupCount() {
		return _data.size();
	}

	@Override
	public long getGroupId( int groupPosition ) {
		return _data.get(groupPosition).id;
	}

	@Override
	public View getGroupView( int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) 
	{
	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) {
	       LayoutInflater li = 
	    		(LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       convertView = li.inflate(R.layout.schueler_top, parent, false);
	    }
	    TextView tvName = (TextView) convertView.findViewById(R.id.schuelername);
	    StatSchueler schueler = _data.get( groupPosition );
	    tvName.setText( schueler.nachname + ", " + schueler.vorname );
	    
	    AtomicInteger color = new AtomicInteger();
	    TextView tvStatus = (TextView) convertView.findViewById( R.id.schuelerstatus );
	    // getStatus returns the status text and writes its colour into the AtomicInteger, which
	    // serves as an out parameter.
	    String str = schueler.getStatus(levels, color, _kid );
	    tvStatus.setText(str);
	    tvStatus.setTextColor(color.get());
	    
	    ImageView imgThumb = (ImageView)convertView.findViewById(R.id.imgAV);
	    // The thumbnail in schueler_top is always hidden here.
	    imgThumb.setVisibility( View.GONE ); 
	    
	    return convertView;
	}

	@Override
	public Object getChild( int groupPosition, int childPosition ) {
		return null;
	}

	@Override
	public boolean hasStableIds( ) {
		return true;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition ) {
		// Only the details row at position 5 can be selected.
		return childPosition == 5;
	}

}
