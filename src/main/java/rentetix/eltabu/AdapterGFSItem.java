/*
 * Backs an expandable list of GFS registrations, with one group per GFSAnmeldung and at most one
 * child row under it. The constructor flag picks the child form: with _bAnmeldung set, the child
 * offers accept and decline buttons; otherwise it collects a date and topic to record the GFS as
 * carried out. Both paths write through a short-lived DbHelper and start AsyncSynchronizeDB for
 * the three GFS tables when Helpers.checkOnline returns an empty string. Both then show a toast
 * and ask the owning FragmentGFS to reload. Status 'l' marks a declined registration; in
 * registration mode it gets no child and its own group layout.
 */
package rentetix.eltabu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdapterGFSItem extends BaseExpandableListAdapter {
	/**
	 * Also hosts the date picker through its support fragment manager and supplies _kursid when a
	 * held GFS is saved.
	 */
	KursActivity _ctx;
	GFSAnmeldung[] _data;
	boolean _bAnmeldung; // show items as "to accept or decline"
	FragmentGFS _frg;
	/**
	 * Bounds for the date picker; this class only passes them on.
	 */
	long _minDate, _maxDate;
	
	public AdapterGFSItem( KursActivity ctx, boolean bAnmeldung, GFSAnmeldung[] data, FragmentGFS frg, long minDate, long maxDate )
	{
		_ctx = ctx;
		_bAnmeldung = bAnmeldung;
		_data = data;
		_frg = frg;
		_minDate = minDate;
		_maxDate = maxDate;
	}
	
	/**
	 * Shows an OK/Cancel confirmation naming the student, with the message resource chosen by
	 * bAccept. Only OK stores the accept or decline for gid, so cancelling leaves the data
	 * unchanged.
	 */
	private void AskAcceptGFS( final int gid, final boolean bAccept, String strSchueler )
	{
		AlertDialog.Builder alert =new AlertDialog.Builder(_ctx);
    	alert.setTitle(R.string.confirmaccept);
		alert.setMessage(_ctx.getResources().getString(bAccept ? R.string.sureaccept : R.string.suredecline, strSchueler));

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
			DbHelper dbhelper = new DbHelper(_ctx);
			dbhelper.acceptOrDeclineGFS(gid, bAccept);
			dbhelper.close(); 
			
			int resid = R.string.saved;
			// Sync starts only when checkOnline returns an empty string; otherwise the change
			// stays local and the toast just says it was saved.
			if( Helpers.checkOnline(_ctx, 0).equals("") )
			{
				// synchronization between handy and server is possible.
				AsyncSynchronizeDB asyncSync = new AsyncSynchronizeDB(_ctx);
				asyncSync.execute(AsyncSynchronizeDB.GFS, AsyncSynchronizeDB.GFSFORM, AsyncSynchronizeDB.GFSANMELDUNG);
				resid = R.string.saved_and_synced;
			}
			Toast toast = Toast.makeText(_ctx, _ctx.getResources().getString(resid), Toast.LENGTH_SHORT);
			toast.show();
			_frg.LoadContent(); // reload data, as something may have changed		
		  }
		});

		alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
	}
	

	/**
	 * Children carry no data object or id; getChildView builds the child row entirely from the
	 * group's GFSAnmeldung.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView( int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		final GFSAnmeldung anmeldung = _data[groupPosition];
		// A declined item builds no new child row; the recycled view passed in is returned as it
		// is.
		if( anmeldung._cStatus == 'l' )
			return convertView;
		
		if( _bAnmeldung ){
			// in this mode, the item can be accepted or declined, nothing else.
			view = inflater.inflate(R.layout.gfs_annehmen, null);
			view.findViewById(R.id.btnAnnehmen).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	AskAcceptGFS( anmeldung._gid, true, anmeldung._strSchueler );
			    }
			});
			
			view.findViewById(R.id.btnAblehnen).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	AskAcceptGFS( anmeldung._gid, false, anmeldung._strSchueler );	
			    }
			});
		}
		else
		{
			// in this mode, the GFS can be marked as carried out.
			view = inflater.inflate(R.layout.gfsitem_gehalten, null);
			// Prefilled with today's date in the default locale date format, the same format the
			// Enter handler parses back.
			final EditText txtDatum = (EditText)view.findViewById(R.id.txtDatum);
			txtDatum.setText(DateFormat.getDateInstance().format(new Date()));
			// TYPE_NULL keeps the soft keyboard away, so a touch opens the date picker instead of
			// editing the text.
			txtDatum.setInputType(InputType.TYPE_NULL);
			txtDatum.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { 
				// Only the touch release opens the picker and consumes the event; other actions
				// return false and pass on.
				if (event.getAction() == MotionEvent.ACTION_UP) { 
					DatePickerFragment datePicker = new DatePickerFragment();
					datePicker.SetTargetView(txtDatum);
					datePicker.setDateRange(_minDate, _maxDate);
					datePicker.show(_ctx.getSupportFragmentManager(), "datePicker");
					return true; 
				} else { 
					return false; 
				} 
				} 
			});
			
			final EditText txtTopic = (EditText)view.findViewById(R.id.txtTopic);
			txtTopic.setText(anmeldung._strThema);
			txtTopic.setInputType(InputType.TYPE_NULL);
			txtTopic.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { 
				if (event.getAction() == MotionEvent.ACTION_UP) { 
					// The topic is changed in a popup that receives the field and the
					// registration, not by typing into the field.
					GFSPopupDialog popup = new GFSPopupDialog(_frg, txtTopic, anmeldung);
					popup.ShowDialog(_ctx.getResources().getString(R.string.topic));
					return true; 
				} else { 
					return false; 
				} 
				} 
			});

			view.findViewById(R.id.btnEnter).setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {    	
			    	// Store and make sure, date can be parsed
			    	DbHelper dbhelper = new DbHelper(_ctx);
			    	Date datum;
			    	try
			    	{
			    		// If the text does not parse in the default date format, the exception
			    		// message is shown and the method returns before anything is stored. The
			    		// helper is closed before that return.
			    		datum = DateFormat.getDateInstance().parse(txtDatum.getText().toString());
			    	}
			    	catch( Exception e )
			    	{
			    		dbhelper.close();
			    		// show an error message:
						AlertDialog.Builder alert =new AlertDialog.Builder(_ctx);
				    	alert.setTitle(R.string.error);
				    	alert.setMessage(e.getMessage());
						alert.show();
				    	return;
			    	}
			    	
			    	// The record takes the parsed date, the current topic text and the activity's
			    	// course id.
			    	dbhelper.setGFSGehalten(anmeldung._gid, datum, txtTopic.getText().toString(), _ctx._kursid );
		  
					dbhelper.close(); 
					
					int resid = R.string.saved;
					if( Helpers.checkOnline(_ctx, 0).equals("") )
					{
						// synchronization between handy and server is possible.
						AsyncSynchronizeDB asyncSync = new AsyncSynchronizeDB(_ctx);
						asyncSync.execute(AsyncSynchronizeDB.GFS, AsyncSynchronizeDB.GFSFORM, AsyncSynchronizeDB.GFSANMELDUNG);
						resid = R.string.saved_and_synced;
					}
					Toast toast = Toast.makeText(_ctx, _ctx.getResources().getString(resid), Toast.LENGTH_SHORT);
					toast.show();
				   	
			    	_frg.LoadContent( 1 ); // reload data, as something may have changed			    	
			    }
			});
			
		}
	  return view;
	}

	@Override
	public int getChildrenCount( int groupPosition ) {
		// Only in registration mode does a declined item ('l') lose its child; in the other mode
		// every item reports one child.
		if( _bAnmeldung )
			if( _data[groupPosition]._cStatus == 'l' )
				return 0;
		return 1;
	}

	@Override
	public Object getGroup( int groupPosition ) {
		return _data[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return _data.length;
	}

	@Override
	public long getGroupId( int groupPosition ) {
		// Group ids come from _gid, though hasStableIds reports false.
		return _data[groupPosition]._gid;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getGroupView( int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) 
	{				
		// Get the data item for this position
		GFSAnmeldung anmeldung = _data[groupPosition];

	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) {
	    	// The layout is picked only when inflating; a recycled view keeps the layout it was
	    	// created with.
	    	int resid = R.layout.gfsitem;
	    	if( _bAnmeldung && anmeldung._cStatus == 'l' )
	    		resid = R.layout.gfsitem_declined;
	    	
	       	LayoutInflater li = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       	convertView = li.inflate(resid , parent, false);
	    }
	    
	    TextView tvName = (TextView) convertView.findViewById(R.id.schuelername);
	    tvName.setText(anmeldung._strSchueler);
	    
	    tvName = (TextView) convertView.findViewById(R.id.gfsthema);
	    tvName.setText(_frg.getResources().getString(R.string.topic_1 , anmeldung._strThema));
	    
	    tvName = (TextView) convertView.findViewById(R.id.gfsdetails);
	    // The planned date shows only the full month name and four-digit year.
	    SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
	    String str = _frg.getResources().getString(R.string.form_and_planned_date,
	    		anmeldung._strForm,
	    		sdf.format(anmeldung._datum));
	    // Declined items get the denied label appended in parentheses after the form and month.
	    if( _bAnmeldung && anmeldung._cStatus == 'l' )
	       str += " (" +  _frg.getResources().getString(R.string.denied) + ")";
		tvName.setText(str);
	    
	    return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable( int groupPosition, int childPosition ) {
		return false;
	}

}
