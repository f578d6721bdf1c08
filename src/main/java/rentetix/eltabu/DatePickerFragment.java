/*
 * A date-picker dialog fragment that starts at today and writes the chosen date into a target
 * EditText in the default date format, rejecting days after today. SetTargetView and setDateRange
 * must be called before the dialog is created, because the limits are read when the picker is set
 * up and on every change. The dialog's inner DatePicker is reached by reflection on its
 * "mDatePicker" field, then re-initialised with a listener that resets invalid dates to today and
 * given a widened widget range.
 */
package rentetix.eltabu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.Assert;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	EditText _txtDatum;
	long _minDate;
	long _maxDate;

	void SetTargetView(EditText txt) {
		_txtDatum = txt;
	}

	void setDateRange(long minDate, long maxDate) {
		// Fails with a junit AssertionFailedError when the range is reversed.
		Assert.assertTrue(minDate <= maxDate);
		_minDate = minDate;
		_maxDate = maxDate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		final int year = c.get (Calendar.YEAR);
		final int month = c.get (Calendar.MONTH);
		final int day = c.get (Calendar.DAY_OF_MONTH);
		 
		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dpd = new DatePickerDialog (getActivity(), this, year, month, day);
		// If the field is missing or not accessible, the exception is swallowed and the plain
		// dialog is returned without any limits.
		try {
			Field f[] = dpd.getClass().getDeclaredFields();
			for (Field field : f) {
				if (field.getName().equals("mDatePicker")) {
					field.setAccessible(true);
					DatePicker picker = (DatePicker) field.get(dpd);
					picker.init(year, month, day, new DatePicker.OnDateChangedListener() {
						@SuppressLint("NewApi")
						@Override
						public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							if (!isDateValid(view)) {
								Calendar calendar = Calendar.getInstance();
								// Passing this keeps the same listener attached after the reset to
								// today.
								view.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
							}
						}
						@SuppressLint("NewApi")
						private boolean isDateValid(DatePicker picker){
							Calendar c = Calendar.getInstance();
							c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
							long inputDate = c.getTimeInMillis();
							if(inputDate < _minDate)
								return false;
							if(inputDate > _maxDate)
								return false;
							long currentDate = Calendar.getInstance().getTimeInMillis();
							// The picked day at midnight must also not lie after the current time,
							// so today passes and tomorrow fails.
							return (inputDate <= currentDate);
						}
					});
					setDatePickerDialogRange(picker);
				}
			}
		} catch(Exception e) {

		}
		return dpd;
	}

	@SuppressLint("NewApi")
	private void setDatePickerDialogRange(DatePicker picker) {
		// setMinDate and setMaxDate exist only from Honeycomb, so older devices get no widget
		// range.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			long max = Calendar.getInstance().getTimeInMillis();
			long min = _minDate;
			// Widens the range by one day on each side until it spans at least 42 days. Example:
			// _minDate ten days ago runs 16 times, giving 26 days back and 16 days ahead; dates
			// outside the real range are still caught by the listener.
			while(max - min < 42L*24*3600*1000) {
				max += 24*3600*1000;
				min -= 24*3600*1000;
			}
			picker.setMinDate(min);
			picker.setMaxDate(max);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if(_txtDatum != null) {
			Date d = new GregorianCalendar(year, month, day).getTime();
			Date today = Calendar.getInstance().getTime();
			// The GregorianCalendar date is midnight of the picked day, so only later days trigger
			// the error and the text box is left unchanged.
			if(today.before(d)) {
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				ad.setTitle(R.string.error);
				ad.setMessage(R.string.gfszukunft);
				ad.show();
				return;
			} 
			_txtDatum.setText(DateFormat.getDateInstance().format(d));
		}
	}
}
