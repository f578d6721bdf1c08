/*
 * A dated appointment with hours and a topic, whose status comes from a one-character code given
 * to the constructor. Date parsing errors propagate and an unknown code throws, so every
 * constructed Termin has a status.
 */
package rentetix.eltabu;

import java.util.Date;

public class Termin 
{
	enum Status
	{
	     stFuture               (0),
	     stUnfinished           (1),
	     stFinished             (2),
	     stReopened             (3),
	     stDidNotTakePlace      (4),
	     stNew            		(5),
	     stReopenedDidNotTakePlace (6); 
	
	     private final int value;
	
	     private Status( int value ) 
	     {
	         this.value = value;
	     }
	
	     /**
	      * Looks up by the explicit number, not the ordinal: 6 gives stReopenedDidNotTakePlace and
	      * 7 throws.
	      */
	     public static Status fromValue( int value ) 
	     {
	         for ( final Status status : values() ) 
	         {
	             if ( status.value == value ) {
	                 return status;
	             }
	         }
	         throw new IllegalArgumentException( "Invalid status: " + value );
	     }
	
	     public int toValue() 
	     {
	         return value;
	     }
	 }
	
	int _id, _stunden;
	String _thema;
	Date _date;
	Status _status;
	
	public Termin(int id, String strDate, char ch, int stunden, String thema) throws Exception 
	{
		_id = id;
		_stunden = stunden;
		_thema = thema;
		
		_date = Helpers.SDF_DATE.parse(strDate);
		
		switch (ch)
		{
			case 'z': {
				Date now = new Date();
				// Only dates after the moment of construction count as future; all others become
				// stNew.
				_status = _date.after(now) ? Status.stFuture : Status.stNew;
			}
			break;
			
			// 'n' === 'entfaellt'
			case 'n': _status = Status.stDidNotTakePlace; break;
			
			// 'r' (reopen)
			case 'r': _status = Status.stReopened; break;
			
			// 'e' (entfaellt, nachgeholt)
			case 'e': _status = Status.stReopenedDidNotTakePlace; break;
			
			case 'y': _status = Status.stUnfinished; break;
			case 'f': _status = Status.stFinished; break;
			default: throw new Exception("Fehler: Ungültiger Terminzustand '" + ch + "'");
		}
	}
}
