/*
 * Lists classes, one row per Klasse showing its name and school year; each item id is the Klasse's
 * own id.
 */
package rentetix.eltabu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdapterKlasse extends BaseAdapter {
	Klasse[]	_data;
	Context		_ctx;
	
	public AdapterKlasse( Klasse[] data, Context ctx )
	{
		_data = data;
		_ctx = ctx;
	}
	
	public int getCount() {
		return _data.length;
	}

	public Object getItem( int position ) {
		return _data[position];
	}

	public long getItemId( int position ) {
		return _data[position].id;
	}

	/**
	 * Inflates a fresh klassenitem row on every call and ignores convertView, so no row state
	 * carries over between positions.
	 */
	public View getView( int position, View convertView, ViewGroup parent ) {
		LayoutInflater inflater = ( LayoutInflater )_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.klassenitem, null);
		TextView lblKlasse = (TextView) rowView.findViewById(R.id.lblKlassenname);
		TextView lblJahr = (TextView) rowView.findViewById(R.id.lblSchuljahr);
		
		lblKlasse.setText(_data[position].name);
		lblJahr.setText(_data[position].jahr);

		return rowView;
	}

}
