/*
 * Holds a remark's text and a header of the form "name (dd.MM.yyyy HH:mm):", built by parsing the
 * timestamp with Helpers.SDF_DATETIME.
 */
package rentetix.eltabu;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Bemerkung {
	
	String _text;
	String _header;

	@SuppressLint("SimpleDateFormat")
	public Bemerkung(String text, String name, String dt) {
		_text = text;
		// If the timestamp does not parse, _header stays null while _text is still set.
		try {
			Date d = Helpers.SDF_DATETIME.parse(dt);
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			_header = name + " (" + sdf.format(d) + "):";
		} catch(Exception e) {
			
		}
	}
}
