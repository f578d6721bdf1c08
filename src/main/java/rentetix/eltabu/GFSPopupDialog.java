/*
 * Adapts `PopupDialog` to edit a `GFSAnmeldung`'s topic: `SetText` stores the text in the entry
 * before passing it to the base class, the context comes from the parent fragment's activity, and
 * the input box is three lines, top-aligned.
 */
package rentetix.eltabu;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;

public class GFSPopupDialog extends PopupDialog {
	FragmentGFS _parent;
	GFSAnmeldung anmeldung;
	
	public GFSPopupDialog(FragmentGFS parent, EditText txtThema, GFSAnmeldung anmeldung) 
	{
		super(txtThema);
		_parent=parent;
		this.anmeldung=anmeldung;
	}

	public void SetText(String str)
	{
		anmeldung._strThema=str;
		super.SetText(str);
	}
	
	public Context GetContext()
	{
		return _parent.getActivity();
	}
	
	public void SetupTextBox(EditText txtInput)
	{
		txtInput.setGravity(Gravity.TOP);
		txtInput.setLines(3);
		
	}
	
}
