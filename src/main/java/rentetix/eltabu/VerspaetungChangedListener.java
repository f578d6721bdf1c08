/*
 * Copies each typed integer into the student's _verspaetung and updates the status label with the
 * formatted late text and the late color. When parsing fails, including on empty text, the
 * exception is swallowed and neither the field nor the label changes. Parsing comes first, so the
 * field and the label change together.
 */
package rentetix.eltabu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import junit.framework.Assert;

public class VerspaetungChangedListener implements TextWatcher {

	Schueler _s;
	TextView _tvStatus;
	Context _ctx;

	public VerspaetungChangedListener(Schueler s, TextView tvStatus, Context ctx)
	{
		_s = s;
		// A missing status label fails here at construction rather than on the first edit.
		Assert.assertNotNull(tvStatus);
		_tvStatus = tvStatus;
		_ctx = ctx;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		String s = editable.toString();
		// verspaetung einstellen
		try
		{
			_s._verspaetung = Integer.parseInt(s);
	
			_tvStatus.setText(_ctx.getResources().
					getString(R.string.sch_zuspaet_1, _s._verspaetung));
			_tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_VERSPAETET);
		}catch (Exception e) {}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
