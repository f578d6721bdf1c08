/*
 * A student's attendance record that can be parceled between Android components. The public
 * constructor maps a numeric code to an Anwesenheit and also keeps that first value as the
 * database value. setAnwesenheit changes only the current value until setSavedToDB copies it over,
 * so comparing the two shows a change not yet saved.
 */
package rentetix.eltabu;

import android.os.Parcel;
import android.os.Parcelable;

public class Schueler implements Parcelable
{
	public static final Parcelable.Creator<Schueler> CREATOR = new Parcelable.Creator<Schueler>()
	{
		public Schueler createFromParcel(Parcel in)
		{
			return new Schueler(in);
		}

		public Schueler[] newArray(int size)
		{
			return new Schueler[size];
		}
	};

	/**
	 * writeToParcel stores these explicit int values, not the ordinals, so fromValue must find
	 * each stored number.
	 */
	enum Anwesenheit
	{
	     awAnwesend       ( 0 ), // Anwesend
	     awFehlend        ( 1 ), // Fehlend
	     awEntschuldigt   ( 2 ), // Entschuldigt
	     awUnentschuldigt ( 3 ), // Unentschuldigt
	     awBeurlaubt      ( 4 ), // Beurlaubt
	     awVerspaetet     ( 5 ); 
	
	     private final int value;
	
	     private Anwesenheit( int value ) 
	     {
	         this.value = value;
	     }
	
	     public static Anwesenheit fromValue( int value ) 
	     {
	         for ( final Anwesenheit anwesenheit : values() ) 
	         {
	             if ( anwesenheit.value == value ) {
	                 return anwesenheit;
	             }
	         }
	         // Any number without a constant, such as 6, throws rather than yielding null.
	         throw new IllegalArgumentException( "Invalid status: " + value );
	     }
	
	     public int toValue() 
	     {
	         return value;
	     }
	 }
	
	int _id, _verspaetung;
	String _name, _neueBeurlaubung;
	boolean _volljaehrig, _attestpflichtig;
	/**
	 * Set to true only for the input codes -1, -5 and -3.
	 */
	boolean _vorgegeben;
	private Anwesenheit _anwesenheit, _dbAnwesenheit;
	String[] _beurlaubungen;
	
	public void setAnwesenheit(Anwesenheit a)
	{
		_anwesenheit = a;
	}
	
	public Anwesenheit getAnwesenheit()
	{
		return _anwesenheit;
	}
	
	public Anwesenheit getDBAnwesenheit()
	{
		return _dbAnwesenheit;
	}
	
	public void setSavedToDB()
	{
		_dbAnwesenheit = _anwesenheit;
	}
	
	public String toString()
	{
		return _name;
	}
	
	private Schueler(int id, String name, boolean volljaehrig, boolean attestpflichtig)
	{
		_id = id;
		_volljaehrig = volljaehrig;
		_neueBeurlaubung = "";
		_attestpflichtig = attestpflichtig;
		_name = name;
		_vorgegeben = false;
		_verspaetung = 0;
	}
	
	public Schueler(int id, String name, int a, boolean volljaehrig, boolean attestpflichtig, boolean flgErzwingeUnentschuldigt)
	{
		this(id, name, volljaehrig, attestpflichtig);

	    // Codes -1 to -5 and 0 pick fixed states. Every other value counts as late and is kept as
	    // _verspaetung: a = 10 gives awVerspaetet with _verspaetung 10, and a = -6 is also read as
	    // late.
	    switch (a)
	    {
	        case -2: // unentschuldigt
	        	_anwesenheit = Anwesenheit.awUnentschuldigt;
			break;
	     
	        case -5:
	        case -1: // entschuldigt
	        	_anwesenheit = Anwesenheit.awEntschuldigt;
	        	_vorgegeben = true;
	        break;
	
	        case -3: // beurlaubt
	        	_anwesenheit = Anwesenheit.awBeurlaubt;
	        	_vorgegeben = true;
	        break;
	
	        case -4: //fehlend;
	        	// With the flag set, code -4 is recorded as unexcused instead of absent.
	        	if (flgErzwingeUnentschuldigt)
		        	_anwesenheit = Anwesenheit.awUnentschuldigt;
	        	else
		        	_anwesenheit = Anwesenheit.awFehlend;
	        break;
	     
	        case 0:
	        	_anwesenheit = Anwesenheit.awAnwesend;
			break;
	     	
	        default: // verspaetung
	        	_anwesenheit = Anwesenheit.awVerspaetet;
	        	_verspaetung = a;
	    }
	    
	    // Both values start equal, so a freshly loaded student has no pending change.
	    _dbAnwesenheit = _anwesenheit;
	}
	
	public Schueler(Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them; any mismatch shifts
		// every later read.
		_id = in.readInt();
		_verspaetung = in.readInt();
		_name = in.readString();
		_neueBeurlaubung = in.readString();
		_volljaehrig = in.readByte() != 0;
		_attestpflichtig = in.readByte() != 0;
		_vorgegeben = in.readByte() != 0;
		_anwesenheit = Anwesenheit.fromValue(in.readInt());
		_beurlaubungen = in.createStringArray();
		_dbAnwesenheit = Anwesenheit.fromValue(in.readInt());
	}
	
	@Override
	public int describeContents() 
	{
		return 0; // no file descriptors
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(_id);
		out.writeInt(_verspaetung);
		out.writeString(_name);
		out.writeString(_neueBeurlaubung);
		out.writeByte((byte) (_volljaehrig ? 1 : 0));
		out.writeByte((byte) (_attestpflichtig ? 1 : 0));
		out.writeByte((byte) (_vorgegeben ? 1 : 0));
		// Throws if either status is null; both constructors always set them.
		out.writeInt(_anwesenheit.toValue());
		out.writeStringArray(_beurlaubungen);
		out.writeInt(_dbAnwesenheit.toValue());
	}
	
}
