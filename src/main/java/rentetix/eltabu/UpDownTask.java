/*
 * Runs repeatedly while the button is held. Each run reads the number, adds incr, clamps it,
 * writes it back, marks that a long press happened and schedules itself again DELAY ms later. It
 * stops only when the listener removes it from the handler.
 */
package rentetix.eltabu;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.EditText;

public class UpDownTask implements Runnable {

	EditText _target;
	int _incr;
	Handler _h;
	int _limit;
	boolean _bLongClickOccured;
	
	public UpDownTask(EditText eTarget, int incr, int limit, Handler h)
	{
		this._target = eTarget;
		this._incr = incr;
		this._h = h;
		this._limit = limit;
		this._bLongClickOccured = false;
	}
	
	public void run()
	{
		// auslesen
		int i = 0;
		try {
			i = Integer.parseInt(_target.getText().toString());
		} catch (Exception e) {}
		i += _incr;

		// For example, with limit 0, text 3 and incr -5: -2 is clamped to 0.
		if (_incr > 0 && i > _limit
				|| _incr < 0 && i < _limit)
			i = _limit;
		
		_target.setText(String.valueOf(i));
		
		_bLongClickOccured = true;
		
		_h.postAtTime(this, SystemClock.uptimeMillis() + UpDownListener.DELAY);
	}
}
