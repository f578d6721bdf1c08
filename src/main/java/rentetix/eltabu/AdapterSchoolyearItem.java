/*
 * Drives an expandable list of school years, with each group a Schoolyear and each child one of
 * its kurse. A year without courses still shows one child, the keinkurs placeholder. For that
 * reason getChildrenCount, getChild, getChildId and getChildView all test for an empty list before
 * indexing. Group and child views are inflated fresh on every call.
 */
package rentetix.eltabu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterSchoolyearItem extends BaseExpandableListAdapter { 
	 private ArrayList<Schoolyear> _data;
	 Context _ctx;
	 public AdapterSchoolyearItem( ArrayList<Schoolyear> data, Context ctx )
	 {  
        _data = data;
        _ctx = ctx;
	 }

	 @Override
	 public int getGroupCount() {
		  return _data.size();
	 }

	 @Override
	 public int getChildrenCount( int groupPosition ) {
		  // Math.max keeps at least one row: zero courses give 1 for the placeholder, while three
		  // courses give 3.
		  return Math.max( 1, _data.get(groupPosition).kurse.size() );
	 }

	 @Override
	 public Object getGroup(int groupPosition) {
		  return _data.get(groupPosition);
	 }

	 @Override
	 public Object getChild(int groupPosition, int childPosition) 
	 {
		 // The placeholder row has no Course object, so null is returned here and its id is 0.
		 if( _data.get(groupPosition).kurse.size() == 0 )
			 return null;
		 return _data.get(groupPosition).kurse.get(childPosition);
	 }

	 @Override
	 public long getGroupId(int groupPosition) {
		  return _data.get(groupPosition)._id;
	 }

	 @Override
	 public long getChildId(int groupPosition, int childPosition)
	 {
		 if( _data.get(groupPosition).kurse.size() == 0 )
			 return 0;
		 return _data.get(groupPosition).kurse.get(childPosition)._id;
	 }

	 @Override
	 public boolean hasStableIds() {
		  return true;
	 }

	 @Override
	 public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent )
	 {
		 LayoutInflater inflater = ( LayoutInflater )_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.schuljahr, null);
         Schoolyear sy= _data.get(groupPosition);
		
		  TextView tv = (TextView) convertView.findViewById(R.id.txtName);
		  // The null checks allow the layout to lack a view; the matching setText is then skipped.
		  if (tv != null)
		  {
		   tv.setText(sy._name);
		   tv.setTextColor( sy.GetColor() );
		  }
		  
		  return convertView;
	 }

	 @Override
	 public View getChildView( int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent ) 
	 {		
		 LayoutInflater inflater = ( LayoutInflater )_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		 if( _data.get(groupPosition).kurse.size() == 0 )
			 return inflater.inflate(R.layout.keinkurs, null);
		 
	     View view = inflater.inflate(R.layout.courselistitem, null);
	     Course c = _data.get(groupPosition).kurse.get(childPosition);
		
		  TextView tv1 = (TextView) view.findViewById(R.id.coursename);
		  TextView tv2 = (TextView) view.findViewById(R.id.coursestatus);
		  if( tv1 != null )
			  tv1.setText(c._name);

		  if( tv2 != null )
			  tv2.setText(_ctx.getResources().getString(R.string.opendates, c._open, c._notentered));
		  
		  tv1 = (TextView) view.findViewById(R.id.courserhythm);
		  if( tv1 != null )
		  {
			  String str = c.getRhythm();
			  // An empty rhythm string hides the line with GONE so it takes no space; a non-empty
			  // one makes it visible.
			  tv1.setVisibility( str.length() == 0 ? View.GONE : View.VISIBLE );
			  tv1.setText(str);
		  }
		
		  return view;
	 }

	 @Override
	 public boolean isChildSelectable(int groupPosition, int childPosition) {
	  return true;
	 }
}
