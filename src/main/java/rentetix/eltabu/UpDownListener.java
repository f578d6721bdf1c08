/*
 * Drives a step button for a numeric EditText. A short tap adds the small increment once. Holding
 * longer than DELAY lets UpDownTask add the large increment repeatedly until release or cancel.
 * Both paths clamp at the limit, and they share the task's _bLongClickOccured flag so that a
 * release after repeating adds nothing more.
 */
package rentetix.eltabu;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class UpDownListener implements  View.OnTouchListener{

	public static final int DELAY = 200; // Verweildauer in ms, dann tritt langes Klicken in Kraft.
	Handler _h = new Handler();
	UpDownTask _task;
	int _smIncr;

	public UpDownListener(EditText txt, int incr, int smincr, int limit)
	{
		_task = new UpDownTask(txt, incr, limit, _h);
		_smIncr = smincr;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			// Clears any pending run first, so repeated presses never stack several repeating
			// tasks.
			_h.removeCallbacks(_task);
			_h.postAtTime(_task, SystemClock.uptimeMillis() + DELAY);
			_task._bLongClickOccured = false;
		} else if (action == MotionEvent.ACTION_UP) {
			_h.removeCallbacks(_task);
			
			// The small step applies only if the task never fired. Text that is not a number
			// counts as 0.
			if (!_task._bLongClickOccured) {
				int i = 0;
				try {
					i = Integer.parseInt(_task._target.getText().toString());
				} catch (Exception e) {
				}
				
				i += _smIncr;
				
				// limit is a ceiling when stepping up and a floor when stepping down. For example,
				// with limit 60, text 58 and smincr 5: 63 is clamped to 60.
				if (_smIncr > 0 && i > _task._limit
						|| _smIncr < 0 && i < _task._limit)
					i = _task._limit;
				
				_task._target.setText(String.valueOf(i));
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			_h.removeCallbacks(_task);
		}
		// Returning false leaves the view's own touch handling in effect.
		return false;
	}

}
