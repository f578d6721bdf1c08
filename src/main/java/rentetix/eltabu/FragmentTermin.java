/*
 * Shows one appointment in a fragment and lets the user finalize it, reopen it, or mark it as not
 * held. The fragment keeps no appointment data itself. `_idx` picks its `TerminInfo` out of the
 * hosting `ViewTermin` activity's `_data` array, so `_idx` must be set before `getInfo` or
 * `setInfo` runs. It is set from `setArguments`, from the recreated arguments or from saved state.
 * `onCreateView` inflates the layout and starts `AsyncGetTerminView` to fill it. A click writes
 * the status change through `DbHelper`, then `TrySync` starts a background sync when online and
 * marks the activity dirty, while the listener callbacks copy the radio choice, topic text and
 * exam checkbox into the shared `TerminInfo`.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class FragmentTermin extends Fragment implements RadioGroup.OnCheckedChangeListener,  View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Slot in the activity's `_data` array; -1 means not yet known, and `getInfo`/`setInfo` assert
	 * it is non-negative.
	 */
	private int _idx = -1;
	/**
	 * Appointment id handed to the loader task and every `DbHelper` call; `onClick` asserts it is
	 * nonzero.
	 */
	private int _terminid;
	
	public String GetTerminDate()
	{
		return getInfo().getDatum();
	}
	
	/**
	 * Reads the activity's entry directly, so changes made through it are seen by every other
	 * holder of `_data`; the entry itself can be null, which callers below test.
	 */
	public TerminInfo getInfo()
	{
		ViewTermin parent = (ViewTermin)this.getActivity();
		
		Assert.assertTrue(_idx>=0);
		return parent._data[_idx];
	}
	
	/**
	 * Replaces the object in the activity's slot, so later `getInfo` calls return this new
	 * instance.
	 */
	public void setInfo(TerminInfo ti)
	{
		Assert.assertTrue(_idx>=0);
		((ViewTermin)this.getActivity())._data[_idx]=ti;	
	}
	
	@Override
	public void setArguments(Bundle args) 
	{
		super.setArguments(args); // kept by the system for a recreated fragment
		// `Bundle.getInt` returns 0 for a missing key, so arguments without "idx" select slot 0.
		_terminid = args.getInt("id");
		_idx = args.getInt("idx");
	}

	/**
	 * Shows the progress bar in place of the main layout, then runs the loader with this fragment
	 * as its parameter; reload and fireSchuelerEnter go to the task unchanged.
	 */
	void LoadContent(boolean reload, View view, boolean fireSchuelerEnter)
	{
		view.findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
		view.findViewById(R.id.layMain).setVisibility(View.GONE);
			
		AsyncGetTerminView ai= new AsyncGetTerminView(reload, _terminid, fireSchuelerEnter);
		ai.execute(this);
	}
	
	/**
	 * Fills separate `TextView`s that read as one comma-joined summary, hiding each count of zero;
	 * a comma is added only when a later shown count follows. Example: total 10, present 8,
	 * excused 2, others 0 shows total, present and excused, with commas after the first two only.
	 */
	public void UpdateNumberDisplay(TerminInfo data)
	{
		if (data == null)
			data = getInfo();
		if (data == null) // a reload is under way: its onPostExecute shows the numbers
			return;
		
		View main=this.getView();
		
		TextView tv = (TextView)main.findViewById(R.id.tvTotalStudents);
		int tot = data.getTotalStudents();
		
		if (tv != null)
		{
			// The total is hidden for an appointment that did not take place.
			if (data._status != Termin.Status.stDidNotTakePlace)
			{
				tv.setText(getString(R.string.x_total, tot) + ", ");
				tv.setVisibility(View.VISIBLE);
			}
			else
				tv.setVisibility(View.GONE);
		}
		
		int entsch=data.getExcusedStudents();
		int unentsch=data.getUnexcusedStudents();
		int beurlaubt=data.getAbsentStudents();
		int fehlend=data.getMissingStudents();
		int anw=data.getPresentStudents();
		
		tv = (TextView)main.findViewById(R.id.tvPresentStudents);
		if (tv!=null)
		{
			if (anw>0)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.x_present, anw));
				
				// The present count ends the summary when everyone is present, so no comma is
				// added then.
				if (anw != tot)
					tv.setText(tv.getText() + ", ");
			}
			else
				tv.setVisibility(View.GONE);
		}
		tv = (TextView)main.findViewById(R.id.tvMissingStudents);
		if (tv!=null)
		{
			if (fehlend>0)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.x_fehlend,fehlend));
				
				if (entsch + unentsch + beurlaubt>0)
					tv.setText(tv.getText() + ", ");
			}
			else
				tv.setVisibility(View.GONE);
		}
		tv = (TextView)main.findViewById(R.id.tvExcusedStudents);
		if (tv!=null)
		{
			if (entsch>0)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.x_entschuldigt, entsch));
	
				if (unentsch + beurlaubt>0)
					tv.setText(tv.getText() + ", ");
			}
			else
				tv.setVisibility(View.GONE);
		}
		tv = (TextView)main.findViewById(R.id.tvUnexcusedStudents);
		if (tv!=null)
		{
			if (unentsch>0)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.x_unentschuldigt, unentsch));
				
				if (beurlaubt>0)
					tv.setText(tv.getText() + ", ");
			}
			else
				tv.setVisibility(View.GONE);
		}
		tv = (TextView)main.findViewById(R.id.tvAbsentStudents);
		if (tv!=null)
		{
			if (beurlaubt>0)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.x_beurlaubt, beurlaubt));
			}
			else
				tv.setVisibility(View.GONE);
		}

	}
	
  /**
   * The info, id and idx are saved together or not at all, which the asserts in `onCreateView`
   * rely on.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) 
  {
      super.onSaveInstanceState(savedInstanceState);
      // Save the appointment data in case the fragment is recreated
      
      if ((savedInstanceState != null) && (getInfo()!=null))
      {
    	  savedInstanceState.putParcelable("data", getInfo());
    	  savedInstanceState.putInt("id", _terminid);
    	  savedInstanceState.putInt("idx", _idx);
      }
  }
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		super.onCreate(savedInstanceState);
		if (_idx < 0 && getArguments() != null) // recreated: the system hands the arguments on without setArguments
		{
			_terminid = getArguments().getInt("id");
			_idx = getArguments().getInt("idx");
		}
	
		if (savedInstanceState != null)
		{
	    	// A saved state holding only some of the three keys fails here.
	    	Assert.assertTrue(savedInstanceState.containsKey("data") == savedInstanceState.containsKey("id"));
	    	Assert.assertTrue(savedInstanceState.containsKey("data") == savedInstanceState.containsKey("idx"));
	    	
	    	// idx is restored before data because `setInfo` writes into the slot chosen by `_idx`.
	    	if (savedInstanceState.containsKey("idx"))
	    		_idx = savedInstanceState.getInt("idx");
	    	if (savedInstanceState.containsKey("data"))
	    		setInfo((TerminInfo)savedInstanceState.getParcelable("data"));
	    	if (savedInstanceState.containsKey("id"))
	    		_terminid = savedInstanceState.getInt("id");
		}
		View view = inflater.inflate(R.layout.terminview, container, false);
		((RadioGroup)view.findViewById(R.id.rbgTookPlace)).setOnCheckedChangeListener(this);
		view.findViewById(R.id.btnEnter).setOnClickListener(this);
		// The fresh view is passed in because `getView()` still returns null until this method has
		// returned.
		LoadContent(false, view, false);
		return view;
	}
	
	/**
	 * For use after creation, when `getView()` returns the inflated layout.
	 */
	public void LoadContent(boolean reload)
	{
		LoadContent(reload, getView(), false);
	}

	/**
	 * Switches the label between reason and topic and records the checked id, which `onClick`
	 * later validates.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		TextView lblReason = (TextView)getView().findViewById(R.id.lblReason);
		
		if (checkedId == R.id.rbnDidNotTakePlace)
			lblReason.setText(R.string.reason);
		else
			lblReason.setText(R.string.topic);
		
		if (getInfo() != null)
			getInfo().setRBValue(checkedId);
	}

	/**
	 * A click on `lblTopic` shows its full text as a long toast; any other click runs the action
	 * chosen by the appointment status.
	 */
	@Override
	public void onClick(View clicked) 
	{
		Assert.assertTrue(_terminid != 0);
		ViewTermin owner = (ViewTermin)getActivity();
		View view = this.getView();
		
		if (clicked.getId() == R.id.lblTopic)
		{
			Toast toast = Toast.makeText(owner, ((TextView)clicked).getText(), Toast.LENGTH_LONG);

			toast.show();
		}
		else
		{
			AlertDialog.Builder errorBox = new AlertDialog.Builder(owner);
			String strMessage="";		
			errorBox.setTitle(R.string.error);
			errorBox.setPositiveButton(this.getResources().getString(android.R.string.ok), null);
			DbHelper dbh = new DbHelper(owner);
			
	    	SharedPreferences settings = owner.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
	    	// -1 when no user id has been stored in the preferences.
	    	int usedid = settings.getInt("usedid", -1);
			//Possible modes:
	    	//- Enter Futur (future appointment --> terminfertig)
	    	//- finalize new, reopen de, reopen aueb termin
	    	//- reopen termin
			if ((getInfo()._status != Termin.Status.stNew) && 
				(getInfo()._status != Termin.Status.stReopened) &&
				(getInfo()._status != Termin.Status.stReopenedDidNotTakePlace))
			{
				// The three editable statuses skip this; among them only the not-held branch below
				// calls `setClean`, after its topic check passes.
				getInfo().setClean();
			}
			
			switch (getInfo()._status)
			{
			case stDidNotTakePlace:
			case stFinished:		
				//If the date of the appointment is in the future,
				//we don't enter the absent students as absent yet!
		    	Calendar cal=Calendar.getInstance();
		    	// today becomes the start of the current day to the second; an appointment date
		    	// after it counts as future, and the negated flag is passed to the reopen call.
		    	cal.set(Calendar.HOUR_OF_DAY, 0);
		    	cal.set(Calendar.SECOND, 0);
		    	cal.set(Calendar.MINUTE, 0);
		    	Date today=cal.getTime();
		    	boolean futuretermin=getInfo().getDate().after(today);
				
				// The third argument tells a finished appointment from one that did not take
				// place.
				dbh.setTerminReopen(_terminid, usedid, getInfo()._status==Termin.Status.stFinished, !futuretermin);
				TrySync(AsyncSynchronizeDB.BEURLAUBUNG);
				// Reloads the view from the database so it shows the reopened state.
				LoadContent(true, view, false);				
				break;
				
			case stFuture:
				
				// Stores only topic and exam flag for a future appointment; no reload follows.
				dbh.setZukunftsTermin(_terminid, getInfo().getTopic(), getInfo().getKlausur(), usedid);
				TrySync();
				break;
				
			// Finalizes in the database, then turns each student still `awFehlend` into
			// `awUnentschuldigt` in memory and patches any visible row in place instead of
			// reloading.
			case stUnfinished:
				dbh.setTerminFinalized(_terminid, usedid);

				ExpandableListView list = (ExpandableListView)view.findViewById(R.id.lvSchueler);
				for (int i=0;i<getInfo()._sList.length;i++)
				{
					Schueler s = getInfo()._sList[i];

					if (s.getAnwesenheit() == Schueler.Anwesenheit.awFehlend)
					{
						s.setAnwesenheit(Schueler.Anwesenheit.awUnentschuldigt);
						
						// Group position i is taken to match index i of `_sList`.
						list.collapseGroup(i);
						View child = list.findViewById(s._id); // the student's row, if on screen (getGroupView sets its id)
						// Rows not currently on screen return null here and are left as they are.
						if (child != null)
						{
							TextView viewStatus = (TextView)child.findViewById(R.id.schuelerstatus);
							viewStatus.setText(R.string.sch_unentschuldigt);
							viewStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT);
						}
					}
					
				}
				//reopen oder beenden			
				getInfo()._status = Termin.Status.stFinished;
				((Button)view.findViewById(R.id.btnEnter)).setText(R.string.reopen);
				TrySync();
				break;
				
			case stNew:
			case stReopened:
			case stReopenedDidNotTakePlace:{
				// -1 means no radio choice has been recorded yet.
				if (getInfo().getRBValue() == -1)
				{
					errorBox.setMessage(R.string.error_angeben_ob_stattfand);
					errorBox.show();
				}
				else if (getInfo().getRBValue() == R.id.rbnDidNotTakePlace)
				{
					if (getInfo().getTopic().equals(""))
					{
						errorBox.setMessage(R.string.error_muss_grund_fuer_ausfall_angeben);
						errorBox.show();
					}
					else
					{
						getInfo().setClean();
						dbh.setTerminAusgefallen(_terminid, getInfo().getTopic(), usedid);
						TrySync(AsyncSynchronizeDB.BEURLAUBUNG);
						LoadContent(true, view, false);
					}
				}
				else if (getInfo().getRBValue() == R.id.rbnTookplace)
				{
					// With the exam flag set, an empty topic is filled with the exam text in both
					// data and field, so the check below passes; otherwise an error is shown and
					// nothing is saved.
					if (getInfo().getTopic().equals(""))
					{
						if (getInfo().getKlausur())
						{
							getInfo().setTopic(getResources().getString(R.string.klausur));
							((TextView)view.findViewById(R.id.txtTopic)).setText(R.string.klausur);
						}
						else
						{
							errorBox.setMessage(R.string.error_muss_thema_angeben);
							errorBox.show();
						}
					}
					if (!getInfo().getTopic().equals(""))
					{
						strMessage=dbh.setTerminStattgefunden(getInfo(),  _terminid, usedid);
							
						// An empty returned message counts as success; any other text is shown as
						// the error.
						if (strMessage.equals(""))
						{
							TrySync(AsyncSynchronizeDB.BEURLAUBUNG);
							// Only this path reloads with fireSchuelerEnter set to true.
							LoadContent(true, view, true);
						}
						else
						{
							errorBox.setMessage(strMessage);
							errorBox.show();
						}
					}
				}
				}
				break;
				
			default:
				break;
			}
			// Reached after every status branch, so the helper is closed and the counts refreshed
			// even when validation failed.
			dbh.close();
			UpdateNumberDisplay(null);
		}
		
	}

	/**
	 * `checkOnline` returning an empty string means sync can go ahead, and `AsyncSynchronizeDB`
	 * then runs with the given reasons, possibly none. The toast says saved or saved-and-synced,
	 * and `_bDirty` is set in both cases.
	 */
	void TrySync(Integer ... reasons)
	{
		ViewTermin owner = (ViewTermin)getActivity();
		String strMessage=Helpers.checkOnline(owner, 0);
		int strid;
		
		if (strMessage.equals(""))
		{
			new AsyncSynchronizeDB(owner).execute(reasons);
			strid=R.string.saved_and_synced;
		}
		else
			strid=R.string.saved;

		Toast toast = Toast.makeText(owner, getResources().getString(strid), Toast.LENGTH_SHORT);
		toast.show();
		owner._bDirty=true;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		if (getInfo()!=null)
			getInfo().setTopic(s.toString());
		
	}

	/**
	 * The exam flag is used by the future save and as the fallback topic for an empty entry.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (getInfo()!=null)
			getInfo().setKlausur(isChecked);
	}
	
}
