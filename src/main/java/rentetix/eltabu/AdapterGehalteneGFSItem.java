/*
 * Fills a flat list with GFS that have been held, one row per GFSAnmeldung showing the student,
 * the topic, and the form with the full date in the default locale date format. Rows reuse the
 * recycled view when one is given and inflate lvgfsitem_gehalten otherwise.
 */
package rentetix.eltabu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;

public class AdapterGehalteneGFSItem extends ArrayAdapter<GFSAnmeldung> {
	private GFSAnmeldung[] _data;

	public AdapterGehalteneGFSItem(Context context, int textViewResourceId,GFSAnmeldung[] data) {
		super(context, textViewResourceId, data);
		_data = data;
	}
	
	public View getView( int position, View convertView, ViewGroup parent) 
	{				
	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) {
	       LayoutInflater li = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	       convertView = li.inflate(R.layout.lvgfsitem_gehalten, null);
	    }
	    GFSAnmeldung anmeldung = _data[position];
	    
	    // A null entry leaves the row's texts unchanged, so a recycled row keeps its previous
	    // content.
	    if( anmeldung != null )
	    {
		    TextView tvName = (TextView) convertView.findViewById(R.id.schuelername);
		    tvName.setText(anmeldung._strSchueler);
		    
		    tvName = (TextView) convertView.findViewById(R.id.gfsthema);
		    tvName.setText(this.getContext().getResources().getString(R.string.topic_1, anmeldung._strThema));
		    
		    tvName = (TextView) convertView.findViewById(R.id.gfsdetails);
		    tvName.setText(this.getContext().getResources().getString(R.string.form_and_date, anmeldung._strForm,
		    		DateFormat.getDateInstance().format(anmeldung._datum)));
	    }
	    
	    return convertView;
	}
}
