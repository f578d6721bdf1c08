/*
 * Edits the text of a given text field in a pop-up dialog: ShowDialog copies the field's current
 * text into a new input box, which the subclass configures through SetupTextBox. Only the OK
 * button writes the edited text back through SetText, and cancel leaves the field unchanged.
 * Subclasses supply the Context the dialog and the input box are built with.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class PopupDialog
{
	EditText _target;

	public PopupDialog(EditText target)
	{
		_target = target;
	}

	public abstract Context GetContext();

	public abstract void SetupTextBox(EditText txtInput);

	public void SetText(String str)
	{
		_target.setText(str);
	}

	public void ShowDialog(String title)
	{
		final EditText input = new EditText(GetContext());
		SetupTextBox(input);
		input.setText(_target.getText());
		AlertDialog.Builder ad = new AlertDialog.Builder(GetContext());
		ad.setTitle(title);
		ad.setView(input);
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SetText(input.getText().toString());
			}
		});
		ad.setNegativeButton(android.R.string.cancel, null);
		ad.show();
	}
}
