/*
 * A PopupDialog for ViewTermin that uses that view as its context and limits the text box to one
 * line.
 */
package rentetix.eltabu;

import android.content.Context;
import android.widget.EditText;

public class BeurlaubungsPopupDialog extends PopupDialog {

	ViewTermin _parent;
	
	public BeurlaubungsPopupDialog(ViewTermin parent, EditText tv) {
		super(tv);
		_parent = parent;
	}

	@Override
	public Context GetContext() {
		return _parent;
	}

	@Override
	public void SetupTextBox(EditText tv) {
		tv.setLines(1);
	}
}
