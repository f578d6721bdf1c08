/*
 * Adapts an array of Schueler to an ExpandableListView: each group row shows a student's name,
 * attendance status and an icon, and the child rows under it depend on the lesson's Termin.Status.
 * getChildrenCount decides how many children each student gets, and getChildView must agree with
 * it on what each child position means, so change both together. Status buttons, the excuse dialog
 * and the lateness form write back into the shared Schueler objects, sometimes into the database
 * through DbHelper, then refresh this adapter and call FragmentTermin to update counts and sync.
 * Group rows carry the student id as their view id, which lets child listeners find and repaint
 * the matching status label.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rentetix.eltabu.Schueler.Anwesenheit;
import rentetix.eltabu.Termin.Status;

import junit.framework.Assert;

public class AdapterExpandableSchuelerItem extends BaseExpandableListAdapter {

	/**
	 * Keeps references to the caller's array and objects, so edits made by the child listeners
	 * change the same Schueler instances the fragment holds.
	 */
	public AdapterExpandableSchuelerItem(ViewTermin ctx, Schueler[] schueler,
											Termin.Status terminStatus,
											int tid,
											FragmentTermin frg) {
		_schueler = schueler;
		_ctx = ctx;
		_terminStatus = terminStatus;
		_tid = tid;
		_frg = frg;
	}
	/**
	 * Activity used for inflating, resources, dialogs, toasts and the "Eltabu" SharedPreferences.
	 */
	ViewTermin _ctx;
	Schueler[] _schueler;
	/**
	 * Chosen once at construction; every branch in getChildrenCount and getChildView switches on
	 * it, so a status change needs a new adapter.
	 */
	Termin.Status _terminStatus;
	/**
	 * Lesson id passed to DbHelper and ExcuseButtonListener when leave or lateness is stored.
	 */
	int _tid;
	/**
	 * Supplies the lesson info (today flag, hours, dirty flag) and the TrySync, LoadContent and
	 * UpdateNumberDisplay callbacks.
	 */
	FragmentTermin _frg;
	
	@Override
	public int getGroupCount() {
		return _schueler.length;
	}

	/**
	 * Child layout per status. New or reopened: one detail row, plus one row per stored leave
	 * entry when the student has preset leave, or none for a preset excuse in a new lesson.
	 * Future: one row per leave entry for preset leave, none for a preset excuse, otherwise one
	 * row holding the leave button. Unfinished absent student: two rows when the lesson is today,
	 * otherwise one, so the lateness row (position 1) is only offered on the same day. Example:
	 * preset leave with 2 entries in a reopened lesson gives 1+2 = 3 children.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		if (_terminStatus == Status.stNew || _terminStatus == Status.stReopened ||
			_terminStatus == Status.stReopenedDidNotTakePlace) {
			final Schueler schueler = _schueler[groupPosition];
			if (schueler.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt &&
				schueler._vorgegeben) {
				return 1+schueler._beurlaubungen.length;
			} else if (	_terminStatus == Status.stNew &&
						schueler.getAnwesenheit() == Schueler.Anwesenheit.awEntschuldigt &&
						schueler._vorgegeben) {
				return 0;
			} else {
				return 1;
			}
		} else if (_terminStatus == Status.stFuture) {
			final Schueler schueler = _schueler[groupPosition];
			if (schueler.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt &&
				schueler._vorgegeben) {
				return schueler._beurlaubungen.length;
			} else if (schueler.getAnwesenheit() == Schueler.Anwesenheit.awEntschuldigt &&
					   schueler._vorgegeben) {
				return 0;
			}
			return 1;
		} else if (_terminStatus == Status.stUnfinished || _terminStatus == Status.stFinished) {
			final Schueler schueler = _schueler[groupPosition];
			if (_terminStatus == Status.stUnfinished && schueler.getAnwesenheit() == Schueler.Anwesenheit.awFehlend) {
				if (_frg.getInfo().isToday())
					return 2;
				else
					return 1;
			} else if (schueler.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt) {
				return _schueler[groupPosition]._beurlaubungen.length;
			} else {
				return 0;
			}
		} else {
			return 0; // a lesson that did not take place: getChildView draws no child
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _schueler[groupPosition];
	}

	/**
	 * Child rows are built straight from the Schueler in getChildView, so no child object or id is
	 * needed.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return _schueler[groupPosition]._id;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Stable because group ids come from each student's _id rather than from the position.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Reuses convertView when given and rewrites every field, because a recycled row may still
	 * hold another student's text, colour and icon.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.schueler_top, parent, false);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.schuelername);		
		final Schueler schueler = _schueler[groupPosition];
		tvName.setText(schueler._name);
		TextView tvStatus = (TextView) convertView.findViewById(R.id.schuelerstatus);		
		
		switch (schueler.getAnwesenheit()) {
		case awAnwesend:
			// A present student in a future lesson gets the future-lesson text instead of
			// "present", but keeps the present colour.
			if (_terminStatus == Status.stFuture)
				tvStatus.setText(R.string.termin_future);
			else
				tvStatus.setText(R.string.sch_anwesend);
			tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_ANWESEND);
			break;
		case awBeurlaubt:
			// Preset leave shows the plain text; leave entered in this session formats the reason
			// typed so far into the label.
			if (schueler._vorgegeben) { 
				tvStatus.setText(R.string.sch_beurlaubt);
			} else { 
				tvStatus.setText(_ctx.getResources().getString(R.string.sch_beurlaubt_1, schueler._neueBeurlaubung));
			}
			tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_BEURLAUBT);
			break;
		case awEntschuldigt:
			tvStatus.setText(R.string.sch_entschuldigt);
			tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT);
			break;
		case awFehlend:
			tvStatus.setText(R.string.sch_fehlend);
			tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_FEHLEND);
			break;
		case awUnentschuldigt:
			tvStatus.setText(R.string.sch_unentschuldigt);
			tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT);
			break;
		case awVerspaetet:
			tvStatus.setText(_ctx.getResources().getString(R.string.sch_zuspaet_1, schueler._verspaetung));
			tvStatus.setTextColor(Helpers.SCHUELER_STATUS_COLOR_VERSPAETET);
			break;
		default:
			break;
		}
		
		// Status button listeners in getChildView locate this row among the list's children by
		// comparing view ids with the student id, so this id must match schueler._id.
		convertView.setId(schueler._id);
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.imgAV);
		int image = 0;
		int contentDescription = 0;
		// Icon choice: attestpflichtig and volljaehrig gives va, attestpflichtig alone gives a,
		// volljaehrig alone gives v, neither gives no icon.
		if (schueler._attestpflichtig) {
			if (schueler._volljaehrig) {
				image = R.drawable.va;
				contentDescription = R.string.icon_va;
			} else {
				image = R.drawable.a;
				contentDescription = R.string.icon_a;
			}
		} else if (schueler._volljaehrig) {
			image = R.drawable.v;
			contentDescription = R.string.icon_v;
		}
		// INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or not
		// a row has an icon.
		iv.setVisibility((image==0)?ImageView.INVISIBLE:ImageView.VISIBLE);
		if (image!=0) {
			iv.setImageDrawable(_ctx.getResources().getDrawable(image));
			iv.setContentDescription(_ctx.getResources().getString(contentDescription));
			// Tapping the icon shows its content description as a toast.
			iv.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Toast.makeText(_ctx, v.getContentDescription(), Toast.LENGTH_LONG).show();					
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Builds child rows by inflating a fresh layout each time, ignoring convertView, so listeners
	 * and captured finals always belong to the current student.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
	
		// getChildrenCount gives such lessons no children, so this return is not expected to be
		// reached.
		if (_terminStatus == Status.stDidNotTakePlace)
			return convertView;
		
		LayoutInflater li = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Schueler schueler = _schueler[groupPosition];
		
		// Future lesson: leave rows list stored entries; any other child is a button that opens a
		// dialog to record leave in advance.
		if (_terminStatus == Status.stFuture) {
			if (schueler.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt) {
				convertView = li.inflate(R.layout.schueler_beurlaubungen, null);
				final TextView tv = (TextView) convertView.findViewById(R.id.beurlaubung);
				tv.setText(schueler._beurlaubungen[childPosition]);
			} else {
				convertView = li.inflate(R.layout.schueler_beurlauben, null);
				final Button btnBeurlauben = (Button) convertView.findViewById(R.id.btnBeurlauben);
				final AdapterExpandableSchuelerItem adapterExpandableSchuelerItem = this;
				btnBeurlauben.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The dialog asks for a reason; an empty reason opens an error dialog and
						// stores nothing.
						AlertDialog.Builder alert = new AlertDialog.Builder(_ctx);
						alert.setTitle(_ctx.getResources().getString(R.string.reason_excuse, schueler._name));

						final EditText edtGrund = new EditText(_ctx);
						edtGrund.setLines(1);
						alert.setView(edtGrund);
						alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  {
						    public void onClick(DialogInterface dialog, int whichButton)  {
						    	String strGrund = edtGrund.getText().toString();
						    	if (strGrund.isEmpty()) {
						    		AlertDialog.Builder alert = new AlertDialog.Builder(_ctx);
						    		alert.setTitle(R.string.error);
						    		alert.setMessage(_ctx.getResources().getString(R.string.missing_excuse, schueler._name));
						    		alert.setPositiveButton(android.R.string.ok, null);
						    		alert.show();
						    		return;
						    	}
						    	// Stores the leave under the user id from preferences (-1 when
						    	// none is stored), then reads the current user's data into a
						    	// two-element array whose second entry labels the new entry.
						    	DbHelper helper = new DbHelper(_ctx);
						    	SharedPreferences prefs = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
								int usedid = prefs.getInt("usedid", -1);
						    	helper.addBeurlaubung(usedid, schueler._id, _tid, strGrund);
						    	String[] aUserdata = new String[2];
						    	helper.getCurrentUserData(usedid, aUserdata);
						    	helper.close();
						    	_frg.TrySync(null);
						    	// Marking the student preset leave makes getChildrenCount return
						    	// the entry count, so after notifyDataSetChanged the button row
						    	// becomes a single leave row, e.g. "(AB): reason" with AB from
						    	// aUserdata[1].
						    	schueler.setAnwesenheit(Schueler.Anwesenheit.awBeurlaubt);
						    	schueler._vorgegeben = true;
						    	schueler._beurlaubungen = new String[] { "("+aUserdata[1]+"): "+strGrund };
						    	adapterExpandableSchuelerItem.notifyDataSetChanged();
						    	_frg.UpdateNumberDisplay(null);
						    }
						});
	
						alert.setNegativeButton(android.R.string.cancel, null);
	
						// The width is changed after show(), when the dialog window exists, by
						// copying its attributes and setting MATCH_PARENT.
						final Dialog dialog = alert.create();
						dialog.show();
						LayoutParams params = new LayoutParams();
						params.copyFrom(dialog.getWindow().getAttributes());
						params.width = LayoutParams.MATCH_PARENT;
						dialog.getWindow().setAttributes(params);					
					}
				});
			}
			return convertView;
		}
		
		if (_terminStatus == Status.stNew || _terminStatus == Status.stReopened ||
				_terminStatus == Status.stReopenedDidNotTakePlace) {
			// Position 0 is the detail row with status buttons; later positions show leave entries
			// shifted by one, matching the 1+n count.
			if (childPosition==0) {
				convertView = li.inflate(R.layout.schueler_details, null);
				
				LinearLayout llStatusButtons = (LinearLayout) convertView.findViewById(R.id.llStatusButtons);
				// Buttons are active in a new lesson only without a preset status, and in a
				// reopened one unless the student is on leave.
				boolean bEnable = false;
				if (_terminStatus == Status.stNew)
					bEnable = !schueler._vorgegeben;
				else
					bEnable = (schueler.getAnwesenheit() != Schueler.Anwesenheit.awBeurlaubt);
				// Reason fields appear only for leave entered in this session, and the lateness
				// group only for a late student; both start hidden in the layout.
				if (schueler.getAnwesenheit() == Anwesenheit.awBeurlaubt &&
					!schueler._vorgegeben) {
					View lblReason = convertView.findViewById(R.id.lblReason);
					View txtReason = convertView.findViewById(R.id.txtReason);
					if (lblReason != null) lblReason.setVisibility(View.VISIBLE);
					if (txtReason != null) txtReason.setVisibility(View.VISIBLE);
				}
				if (schueler.getAnwesenheit() == Anwesenheit.awVerspaetet) {
					View grpLate = convertView.findViewById(R.id.grpLate);
					if (grpLate != null) grpLate.setVisibility(View.VISIBLE);
				}
				SchuelerStatus[] defaults = SchuelerStatus.getDefaultStatus(_ctx, bEnable, (_terminStatus == Status.stNew),
																			schueler.getDBAnwesenheit());
				final LinearLayout subView = (LinearLayout) convertView;
				final ExpandableListView elv = (ExpandableListView)parent;
				// Every button starts hidden with no highlight; only statuses from
				// getDefaultStatus are shown again below, and all share one click handler.
				for (int i=0; i<llStatusButtons.getChildCount(); i++)  {
					ImageButton btn = (ImageButton) llStatusButtons.getChildAt(i);
					btn.setVisibility(View.GONE);
					btn.setBackgroundResource(0);
					final LinearLayout statusButtons = llStatusButtons;
					btn.setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							// Acts like a radio group: only the pressed button keeps its coloured
							// background, all others are cleared.
							for (int i=0; i<statusButtons.getChildCount(); i++)  {
								ImageButton button = (ImageButton) statusButtons.getChildAt(i);
								if (button.getId() != v.getId()) {
									button.setBackgroundResource(0);
									continue;
								} else {
									button.setBackgroundResource(getBackgroundForRadioButton(button.getId()));
								}
							}
							final Anwesenheit awNew = SchuelerStatus.GetStatusForButtonId(v.getId());
							// The lesson is flagged dirty only when the status actually changes,
							// so pressing the current button again leaves it clean.
							if (schueler.getAnwesenheit() != awNew) {
								_frg.getInfo().setDirty();
							}
							schueler.setAnwesenheit(awNew);
							View grpLate = subView.findViewById(R.id.grpLate);
							RelativeLayout layout = null;
							// Searches the list's currently attached children for the group row
							// with this student's id; when it is not attached, the handler returns
							// after updating the model only.
							for (int index=0; index<elv.getChildCount(); index++) {
								View child = elv.getChildAt(index);
								if (child.getId() == schueler._id) {
									layout = (RelativeLayout) child;
									break;
								}
							}
							if (layout == null)
								return;
							TextView label = (TextView) layout.findViewById(R.id.schuelerstatus);
							TextView schuelerName = (TextView) layout.findViewById(R.id.schuelername);
							// Guards against repainting another student's row if the id lookup
							// found the wrong view.
							if (!schueler._name.equals(schuelerName.getText().toString())) {
								Assert.assertTrue(false);
								return;
							}
							int grpLateVisibility = View.GONE;
							if (awNew == Anwesenheit.awVerspaetet)
								grpLateVisibility = View.VISIBLE;
							grpLate.setVisibility(grpLateVisibility);
							View lblReason = subView.findViewById(R.id.lblReason);
							EditText txtReason = (EditText)subView.findViewById(R.id.txtReason);
							Assert.assertNotNull(lblReason);
							Assert.assertNotNull(txtReason);
							if (awNew == Anwesenheit.awBeurlaubt && !schueler._vorgegeben) {
								lblReason.setVisibility(View.VISIBLE);
								txtReason.setVisibility(View.VISIBLE);
							} else {
								lblReason.setVisibility(View.GONE);
								txtReason.setVisibility(View.GONE);
							}
							// Repaints the group label the way getGroupView would: late and new
							// leave format extra values into the string, other statuses get a
							// plain string and their own colour.
							int stringId = SchuelerStatus.GetIdForStatus(schueler.getAnwesenheit(), true);
							if (awNew == Anwesenheit.awVerspaetet) {
								label.setText(_ctx.getResources().getString(stringId, schueler._verspaetung));
								label.setTextColor(Helpers.SCHUELER_STATUS_COLOR_VERSPAETET);
							} else if (awNew == Anwesenheit.awBeurlaubt) {
								if (schueler._vorgegeben)
									label.setText(R.string.sch_beurlaubt);
								else
									label.setText(_ctx.getResources().getString(stringId, schueler._neueBeurlaubung));
								label.setTextColor(Helpers.SCHUELER_STATUS_COLOR_BEURLAUBT);
							} else {
								label.setText(stringId);
								if (awNew == Anwesenheit.awAnwesend) {
									label.setTextColor(Helpers.SCHUELER_STATUS_COLOR_ANWESEND);
								} else if (awNew == Anwesenheit.awEntschuldigt) {
									label.setTextColor(Helpers.SCHUELER_STATUS_COLOR_ENTSCHULDIGT);
								} else if (awNew == Anwesenheit.awFehlend) {
									label.setTextColor(Helpers.SCHUELER_STATUS_COLOR_FEHLEND);
								} else if (awNew == Anwesenheit.awUnentschuldigt) {
									label.setTextColor(Helpers.SCHUELER_STATUS_COLOR_UNENTSCHULDIGT);
								}
							}
							_frg.UpdateNumberDisplay(null);
						}
					});
				}
				// Shows only the buttons for the allowed statuses, then highlights the button of
				// the current status.
				for (SchuelerStatus status : defaults) {
					View btn = llStatusButtons.findViewById(SchuelerStatus.GetButtonIdForStatus(status._anwesend));
					btn.setVisibility(View.VISIBLE);
				}
				int buttonId = SchuelerStatus.GetButtonIdForStatus(schueler.getAnwesenheit());
				View btn = llStatusButtons.findViewById(buttonId);
				btn.setBackgroundResource(getBackgroundForRadioButton(buttonId));				
				RelativeLayout layout = null;
				// Finds the group row the same way as the click handler, here through the parent
				// passed in, to get the status label for the text watchers.
				for (int index=0; index<parent.getChildCount(); index++) {
					View child = parent.getChildAt(index);
					if (child.getId() == schueler._id) {
						layout = (RelativeLayout) child;
						break;
					}
				}

				// TYPE_NULL suppresses the soft keyboard, so the delay field is changed only
				// through the plus and minus touch listeners.
				final EditText edtLate = (EditText) convertView.findViewById(R.id.txtLate);
				edtLate.setInputType(InputType.TYPE_NULL);
				edtLate.setText(String.valueOf(schueler._verspaetung));
				final Button btnPlus = (Button) convertView.findViewById(R.id.btnPlus);
				// Plus steps by 5 and 1 with _frg.getInfo()._stunden * 45 as its last argument,
				// minus by -5 and -1 with 0.
				btnPlus.setOnTouchListener(new UpDownListener(edtLate, 5, 1, (_frg.getInfo()._stunden * 45)));
				final Button btnMinus = (Button) convertView.findViewById(R.id.btnMinus);
				btnMinus.setOnTouchListener(new UpDownListener(edtLate, -5, -1, 0));
				TextView tvStatus = null;
				if (layout != null) {
					tvStatus = (TextView) layout.findViewById(R.id.schuelerstatus);
				}
				// The lateness watcher is attached only when the group row was found; otherwise
				// the label is not updated as the delay changes.
				if (tvStatus != null) {
					edtLate.addTextChangedListener(new VerspaetungChangedListener(schueler, tvStatus, _ctx));
				}
				final EditText edtGrund = (EditText) convertView.findViewById(R.id.txtReason);
				edtGrund.setText(schueler._neueBeurlaubung);
				// The reason field also takes no keyboard; lifting the finger opens
				// BeurlaubungsPopupDialog, which edits the field.
				edtGrund.setInputType(InputType.TYPE_NULL);
				edtGrund.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
		    		    switch(event.getAction()) {
		    		    case MotionEvent.ACTION_UP:
							BeurlaubungsPopupDialog dlg = new BeurlaubungsPopupDialog(_ctx, edtGrund);
							dlg.ShowDialog(_ctx.getResources().getString(R.string.reason));
		    		        return true;
		    		    case MotionEvent.ACTION_DOWN:
		    		    case MotionEvent.ACTION_CANCEL:
		            		return false;
		    		    }
		    		    return false;
					}
				});
				// Final copy so the anonymous watcher can capture the possibly null label.
				final TextView tvStatus2 = tvStatus;
				edtGrund.addTextChangedListener(new TextWatcher() {					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Each change of the reason text is copied into _neueBeurlaubung and
						// reformatted into the group label.
						schueler._neueBeurlaubung = s.toString();
						if (tvStatus2 != null) {
							tvStatus2.setText(_ctx.getResources().getString(R.string.sch_beurlaubt_1, schueler._neueBeurlaubung));
							tvStatus2.setTextColor(Helpers.SCHUELER_STATUS_COLOR_BEURLAUBT);
						}
					}
				});
			} else {
				// Leave rows after the detail row, so child 1 shows entry 0.
				convertView = li.inflate(R.layout.schueler_beurlaubungen, null);
				final TextView tv = (TextView) convertView.findViewById(R.id.beurlaubung);
				tv.setText(schueler._beurlaubungen[childPosition-1]);
			}
			
		} else if (_terminStatus == Status.stUnfinished || _terminStatus == Status.stFinished) {
			// An absent student in an unfinished lesson gets excuse buttons at position 0 and, on
			// the day of the lesson only, a lateness form at position 1.
			if (_terminStatus == Status.stUnfinished && schueler.getAnwesenheit() == Schueler.Anwesenheit.awFehlend) {
				if (childPosition == 0) {
					convertView = li.inflate(R.layout.schueler_entschuldigung, null);
					Button btnEntschuldigung = (Button) convertView.findViewById(R.id.btnEntschuldigt);
					// Two listeners share the student, lesson, fragment and this adapter; the
					// boolean chooses excused or unexcused.
					btnEntschuldigung.setOnClickListener(new ExcuseButtonListener(schueler, _tid, true, _ctx, _frg, this));
					btnEntschuldigung = (Button) convertView.findViewById(R.id.btnUnentschuldigt);
					btnEntschuldigung.setOnClickListener(new ExcuseButtonListener(schueler, _tid, false, _ctx, _frg, this));
				} else if (childPosition == 1) {
					convertView = li.inflate(R.layout.schueler_verspaetet, null);
					final EditText edtLate = (EditText) convertView.findViewById(R.id.txtLate);
					edtLate.setInputType(InputType.TYPE_NULL);
					edtLate.setText(String.valueOf(schueler._verspaetung));
					final Button btnPlus = (Button) convertView.findViewById(R.id.btnPlus);
					btnPlus.setOnTouchListener(new UpDownListener(edtLate, 5, 1, (_frg.getInfo()._stunden * 45)));
					final Button btnMinus = (Button) convertView.findViewById(R.id.btnMinus);
					btnMinus.setOnTouchListener(new UpDownListener(edtLate, -5, -1, 0));
					Button btnLate = (Button) convertView.findViewById(R.id.btnLate);
					btnLate.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
					    	DbHelper helper = new DbHelper(_ctx);
					    	SharedPreferences prefs = _ctx.getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
							int usedid = prefs.getInt("usedid", -1);
							// The field holds only numbers set through the step buttons; a delay
							// of zero or less is rejected with a toast.
							int verspaetung = Integer.parseInt(edtLate.getText().toString());
							if (verspaetung <= 0) {
								Toast.makeText(_ctx, _ctx.getResources().getString(R.string.missing_delay, schueler._name), Toast.LENGTH_LONG).show();
								return;
							}
							// When setSchuelerLate reports no matches left, the whole fragment
							// content is reloaded; otherwise only this student becomes late with
							// the new delay and the list is refreshed.
							int matchesLeft = helper.setSchuelerLate(schueler._id, _tid, verspaetung, usedid);
					    	helper.close();
					    	_frg.TrySync(null);
					    	if (matchesLeft == 0) {
					    		// nothing left to update here, reload the whole content
					    		_frg.LoadContent(true);
					    	} else {
						    	schueler.setAnwesenheit(Schueler.Anwesenheit.awVerspaetet);
						    	schueler._verspaetung = verspaetung;
						    	notifyDataSetChanged();
						    	_frg.UpdateNumberDisplay(null);
								Toast.makeText(_ctx, _ctx.getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();								
					    	}
						}
					});
				}
			} else if (schueler.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt) {
				// Finished or unfinished leave shows one row per stored entry, as counted by
				// getChildrenCount.
				convertView = li.inflate(R.layout.schueler_beurlaubungen, null);
				final TextView tv = (TextView) convertView.findViewById(R.id.beurlaubung);
				tv.setText(schueler._beurlaubungen[childPosition]);				
			}
		}
		return convertView;
	}

	/**
	 * Child rows hold their own buttons and fields, so the rows themselves take no selection.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Maps a status button id to its highlight drawable; late and present share one drawable, and
	 * an unknown id returns 0, which clears the background.
	 */
	private int getBackgroundForRadioButton(int id) {
		int background = 0;
		switch (id) {
		case R.id.rbAbsent:
			background = R.drawable.shadow_f93;
			break;
		case R.id.rbBeurlaubt:
			background = R.drawable.shadow_6ff;
			break;
		case R.id.rbExcused:
			background = R.drawable.shadow_fc0;
			break;
		case R.id.rbLate:
			background = R.drawable.shadow_6f6;
			break;
		case R.id.rbPresent:
			background = R.drawable.shadow_6f6;
			break;
		case R.id.rbUnexcused:
			background = R.drawable.shadow_f66;
			break;
		}
		return background;	
	}
}
