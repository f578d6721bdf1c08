/*
 * Plain data holder whose constructor copies its six arguments into package-visible fields;
 * `GFSPopupDialog` writes `_strThema` directly.
 */
package rentetix.eltabu;

import java.util.Date;

public class GFSAnmeldung {
	String _strSchueler;
	String _strThema;
	Date _datum;
	String _strForm;
	char _cStatus;
	int _gid;
	
	public GFSAnmeldung(String strSchueler, String strThema, String strForm, Date datum, char status, int gid)
	{
		_strSchueler=strSchueler;
		_strThema=strThema;
		_strForm=strForm;
		_datum=datum;
		_cStatus=status;
		_gid=gid;
	}
}
