/*
 * Builds the list row for a Termin. It reuses or inflates the terminlistitem layout, then fills in
 * a date line, a status label coloured by the Termin's status, and the topic in that same colour.
 * The static getView does all the work, so a row can be filled without an adapter instance; the
 * adapter's own getView only picks the item by position and delegates to it.
 */
package rentetix.eltabu;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AdapterTerminItem extends ArrayAdapter<Termin> {
	/**
	 * This is the same array handed to the superclass, and getView(int, ...) indexes it directly
	 * by position.
	 */
	private Termin[] _termine;

	public AdapterTerminItem(Context context, int textViewResourceId,
			Termin[] objects) {
		super(context, textViewResourceId, objects);
		_termine = objects;
	}
	
	/**
	 * A null convertView is replaced by a freshly inflated row. A null item returns the view
	 * untouched, so a recycled row keeps its previous contents. Each child view is null-checked,
	 * so a layout lacking one of them is still filled.
	 */
	public static View getView(View convertView, Termin item, Context ctx) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.terminlistitem, null);
        }
        
        if(item != null) {
            TextView tvDate = (TextView)v.findViewById(R.id.datum);
            TextView tvStatus = (TextView)v.findViewById(R.id.status);
            TextView tvThema = (TextView)v.findViewById(R.id.thema);

            if(tvDate != null) {
            	// Gives the abbreviated weekday and dd.MM.yy date, then the hour count and the
            	// hours abbreviation in parentheses.
            	tvDate.setText (
            	      DateFormat.format("E, dd.MM.yy", item._date) 
            	      + " (" + item._stunden + " "
            	      + ctx.getResources().getString(R.string.stunden_abk) + ")");
            }
            
            // Stays white when the status matches no case, and is reused below for the topic, so
            // both share one colour.
            int textcolor = Color.WHITE;
            
            if(tvStatus != null) {
            	switch(item._status) {
            	case stNew: 
            		tvStatus.setText(R.string.termin_notentered);
            		textcolor = Helpers.TERMIN_STATUS_NEW_OR_REOPENED;
            		break;
            	
            	case stReopened:
            	case stReopenedDidNotTakePlace: 
            		tvStatus.setText(R.string.termin_reopen);
            		textcolor = Helpers.TERMIN_STATUS_NEW_OR_REOPENED;
            		break;

            	case stFuture: 
            		tvStatus.setText(R.string.termin_future);
            		textcolor = Helpers.TERMIN_STATUS_ZUKUNFT;
            		break;

            	case stFinished: 
            		tvStatus.setText(R.string.termin_finished);
            		textcolor = Helpers.TERMIN_STATUS_FINISHED_OR_DID_NOT_TAKE_PLACE;
            		break;

            	case stDidNotTakePlace: 
            		tvStatus.setText(R.string.termin_nottakenplace);
            		textcolor = Helpers.TERMIN_STATUS_FINISHED_OR_DID_NOT_TAKE_PLACE;
            		break;

            	case stUnfinished: 
            		tvStatus.setText(R.string.termin_unfinished);
            		textcolor = Helpers.TERMIN_STATUS_UNFINISHED;
            		break;
            	}

            	tvStatus.setTextColor(textcolor);
            }

            if(tvThema != null) {
            	tvThema.setText(item._thema);
            	// An empty topic removes the line from the layout. Visibility is set in both
            	// branches because a recycled row may have been hidden before.
            	if("".equals(item._thema))
            		tvThema.setVisibility(View.GONE);
            	else
            		tvThema.setVisibility(View.VISIBLE);
            	
            	tvThema.setTextColor(textcolor);
            }
        }

        return v;
	} 

	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(convertView, _termine[position], getContext());
	}
}
