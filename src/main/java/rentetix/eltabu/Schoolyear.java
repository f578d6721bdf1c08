/*
 * Holds a school year with its courses and derives a status color from their open and not-entered
 * counts.
 */
package rentetix.eltabu;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;

public class Schoolyear
{
	int _id;
	String _name;
	public ArrayList<Course> kurse;
	Date _beginn, _ende;
	
	public Schoolyear(int id, String name, String beginn, String ende)
	{
		_id = id;
		_name = name;
		
		kurse = new ArrayList<Course>();
		
		// An unparsable date stays null; if beginn fails, ende is not parsed either.
		try
		{
			_beginn = Helpers.SDF_DATE.parse(beginn);
			_ende = Helpers.SDF_DATE.parse(ende);
		}
		catch (Exception eError) { } 
	}
	
	public String toString()
	{
		return _name;	
	}
	
	public int GetColor()
	{
		Date now = new Date();
		boolean jahrVorbei = _ende != null && now.after(_ende); // null: the end date could not be read
		int erg = Color.WHITE;
		
		for (int i=0; i<kurse.size(); i++)
		{
			Course kurs = kurse.get(i);
			// Three or more pending entries in one course return at once. For example, courses
			// with 1 and 2 pending give NEW_OR_REOPENED before the year ends and UNFINISHED after
			// it.
			if (kurs._open + kurs._notentered >= 3)
				return Helpers.TERMIN_STATUS_UNFINISHED;
			else if (kurs._open + kurs._notentered > 0)
			{
				if (jahrVorbei)
					return Helpers.TERMIN_STATUS_UNFINISHED;
				else
					erg = Helpers.TERMIN_STATUS_NEW_OR_REOPENED;
			}
		}
		
		return erg;
	}
}
