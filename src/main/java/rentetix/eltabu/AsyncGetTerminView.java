/*
 * Loads one lesson with its students, attendance and leave notes on a background thread and then
 * builds the lesson screen of a FragmentTermin from it. Results are cached on the fragment: unless
 * a forced reload was asked for, the TerminInfo held by the fragment is reused and the database is
 * not read. From the lesson row it derives a status from a state letter and the date, decides
 * whether a closed lesson may still be reopened, and builds one Schueler per enrolled student. It
 * can also collect earlier absences of this lesson's students into a message for a dialog. Any
 * read error ends with a null result, and onPostExecute then shows only an error toast.
 */
package rentetix.eltabu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AsyncGetTerminView extends AsyncTask<FragmentTermin, Object, TerminInfo> {
	/**
	 * Id of the lesson to show; it is bound into the queries and passed to the student adapter.
	 */
	private int _terminid;
	/**
	 * _forceReload discards the fragment's cached info; _checkForOldMissing enables the
	 * earlier-absence query.
	 */
	boolean _forceReload, _checkForOldMissing;
	FragmentTermin _parent;
	/**
	 * Stays null unless the absence check ran; one header line per student followed by one line
	 * per date.
	 */
	String _strMsgMissing;
	String _strError; // why the lesson could not be read

	public AsyncGetTerminView(boolean forceReload, int terminid, boolean checkForOldMissing) {
		this._forceReload = forceReload;
        this._terminid = terminid;
        this._checkForOldMissing = checkForOldMissing;
        this._strMsgMissing = null;
	}

	protected TerminInfo doInBackground(FragmentTermin... fragTermin) {
		_parent = fragTermin[0];

		TerminInfo info;

		// Clearing the cached info forces the database read below.
		if (_forceReload)
			_parent.setInfo(null);

		if (_parent.getInfo() != null) {
			info = _parent.getInfo();
		} else {
			info = new TerminInfo();
			SharedPreferences sharedPref = _parent.getActivity().getSharedPreferences("Eltabu", Context.MODE_PRIVATE);
		    int uid = sharedPref.getInt("usedid", -1);

			DbHelper dbHelper = new DbHelper(_parent.getActivity());
			SQLiteDatabase DB = dbHelper.getReadableDatabase();

			try {
				// Fetch students
				String strSql = "SELECT t._id, stattgefunden, s._id, vorname, nachname, status, geburtsdatum, thema, datum <= ?, klausur, datum >= att_von AND datum <= att_bis, datum, stunden, t.lastmod FROM termin_" + uid + " t " +
									"LEFT JOIN besucht_" + uid + " b ON t.kid = b.kid AND t.datum >= b.von AND t.datum <= b.bis LEFT JOIN schueler_" + uid + " s ON b.sid = s._id " +
									"LEFT JOIN anwesenheit_" + uid + " a ON t._id = a.tid AND s._id = a.sid " +
									"WHERE t._id = ? ORDER BY s.nachname COLLATE NOCASE, s.vorname COLLATE NOCASE";
				// Today's date is bound to the first placeholder, so column 8 is 1 when the lesson
				// date is today or earlier. Other columns used: 1 state letter, 3 first name, 6
				// birth date, 7 topic, 9 exam flag, 10 whether the date lies inside the
				// att_von/att_bis range, 11 date, 12 hours, 13 last change.
				Date today = Calendar.getInstance().getTime();
				String strToday = Helpers.SDF_DATE.format(today);
				Cursor c = DB.rawQuery(strSql, new String[] { strToday, String.valueOf(_terminid) });
				c.moveToFirst();

				// The LEFT JOINs still give one row when no student matches, with a null first
				// name; that case yields an empty student list.
				int num_views = c.getCount();
				// Is this really a course, or just a dummy? ==> there is no course-name
				if (c.isNull(3))
					num_views = 0;

				info.setTopic(c.getString(7));
				info.setKlausur(c.getInt(9) != 0);
				Date datum;
				Date datumLastMod;
				try {
					datum = Helpers.SDF_DATE.parse(c.getString(11));
					datumLastMod = Helpers.SDF_DATETIME.parse(c.getString(13));
				} catch (Exception e) {
					// Will not happen
					datum = new Date();
					datumLastMod = new Date();
				}

				// The date exactly 18 years before the lesson, formatted like birth dates, is the
				// cut-off for the over18 test.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(datum);
				cal.add(Calendar.YEAR, -18);
				Date d18AgoInput = cal.getTime();
				String strDate18Ago = Helpers.SDF_DATE.format(d18AgoInput);

				info.setDatum(datum);
				info._stunden = c.getInt(12);

				String stattgefunden = c.getString(1);
				char letter = stattgefunden.charAt(0);

				// 'n' marks a lesson that did not take place; otherwise a lesson after today is
				// future, and for today or earlier the letters y, z, f, r and e select unfinished,
				// new, finished, reopened and reopened-did-not-take-place; z also leaves the radio
				// group unchecked with -1.
				if (letter == 'n') {
					info._status = Termin.Status.stDidNotTakePlace;
					info.setRBValue(R.id.rbnDidNotTakePlace);
				} else {
					if (c.getInt(8) == 0)
						info._status = Termin.Status.stFuture;
					else {
						info.setRBValue(R.id.rbnTookplace);
						if (letter == 'y') {
							info._status = Termin.Status.stUnfinished;
						} else if (letter == 'z') {
							info._status = Termin.Status.stNew;
							info.setRBValue(-1);
						} else if (letter == 'f') {
							info._status = Termin.Status.stFinished;
						} else if (letter == 'r') {
							info._status = Termin.Status.stReopened;
							info.setRBValue(R.id.rbnTookplace);
						} else if (letter == 'e') {
							info._status = Termin.Status.stReopenedDidNotTakePlace;
							info.setRBValue(R.id.rbnDidNotTakePlace);
						}
					}
				}
				// Check if it can be reopened
				if (info._status == Termin.Status.stDidNotTakePlace || info._status == Termin.Status.stFinished) {
					// The reopen window counts _reopenTime days from the later of the lesson date
					// and its last change; with 7 days and a change 3 days ago it ends in 4 days,
					// so the lesson is still reopenable.
					Date changedate = datumLastMod.after(datum) ? datumLastMod : datum;
					Calendar calOld = Calendar.getInstance(); // Get current date
					Date now = calOld.getTime();
					calOld.setTime(changedate);
					calOld.add(Calendar.DAY_OF_MONTH, ((ViewTermin) _parent.getActivity())._reopenTime);
					changedate = calOld.getTime();
					info._reopenable = changedate.after(now);
				} else {
					info._reopenable = true;
				}

				// A lesson that did not take place gets no student list, so _sList stays as
				// TerminInfo leaves it.
				if (info._status != Termin.Status.stDidNotTakePlace) {
					info._sList = new Schueler[num_views];
					boolean over18;
					int num = 0;
					while (num_views > 0 && !c.isAfterLast()) {
						String strDate = c.getString(6);
						// Birth dates are compared as strings, so a student counts as over 18 when
						// the birth date string is not after the cut-off string.
						over18 = strDate.compareTo(strDate18Ago) <= 0;
						Schueler s = new Schueler(c.getInt(2), c.getString(4) + ", " + c.getString(3), c.getInt(5), over18,
								c.getInt(10) != 0, info._status == Termin.Status.stReopened || info._status == Termin.Status.stReopenedDidNotTakePlace);

						// Get beurlaubung-comment
						if(s.getAnwesenheit() == Schueler.Anwesenheit.awBeurlaubt) {
							// Reads the date and first hour of the lesson, which bound the leave
							// periods searched next.
							int nTerminId = c.getInt(0);
							Cursor ct = DB.query("termin_" + uid, new String[] {"datum", "erstestunde"}, "_id = ?", 
									new String[] {String.valueOf(nTerminId)}, null, null, null);
							ct.moveToFirst();
							String sDatum = ct.getString(0);
							int nStunde = ct.getInt(1);
							ct.close();
							
							// A leave covers the lesson if it starts before that day or on it at
							// or before the first hour, and ends after that day or on it at or
							// after that hour; each match becomes "(teacher): reason", sorted by
							// teacher and then reason.
							ct = DB.query("beurlaubung_" + uid, new String[] {"grund", "lehrer"}, "sid = ? AND (beginn = ? AND stdbeginn <= ? OR beginn < ?) AND (ende = ? AND stdende >= ? OR ende > ?)", 
									new String[] {String.valueOf(s._id), sDatum, String.valueOf(nStunde), sDatum, sDatum, String.valueOf(nStunde), sDatum}, null, null, "lehrer, grund");
							s._beurlaubungen = new String[ct.getCount()];
							ct.moveToFirst();
							int nIndex = 0;
							while(!ct.isAfterLast()) {
								s._beurlaubungen[nIndex]= "(" + ct.getString(1) + "): " + ct.getString(0);
								ct.moveToNext();
								++nIndex;
							}
							ct.close();
						}

						info._sList[num] = s;
						c.moveToNext();
						num++;
					}
				}
				c.close();
				
				if(_checkForOldMissing) {
					// Check all old lost days
					strSql = "SELECT sid FROM besucht_" + uid + " b JOIN termin_" + uid + " t ON t.kid = b.kid AND t.datum >= b.von AND t.datum <= b.bis " +
							"WHERE t._id = " + _terminid + " AND sid NOT IN (SELECT sid FROM anwesenheit_" + uid + " WHERE status < 0 AND tid = "+_terminid+")";
					// The first query is nested as a subquery: students enrolled in this lesson's
					// course on its date who have no negative status for this lesson; the outer
					// query lists their status -4 entries on earlier lessons of the same course,
					// sorted by student and date.
					strSql = "SELECT s.vorname, s.nachname, t.datum, s._id FROM anwesenheit_" + uid + " a JOIN schueler_" + uid + " s ON s._id = a.sid JOIN termin_" + uid + " t ON t._id = a.tid " +
							"WHERE status = -4 AND tid IN (SELECT _id FROM termin_" + uid + " WHERE kid = (SELECT kid FROM termin_" + uid + " WHERE _id = " + _terminid + ") AND " +
							" datum < (SELECT datum FROM termin_" + uid + " WHERE _id = " + _terminid + ")" +
							" AND sid IN (" + strSql + ")) ORDER BY s.nachname, s.vorname, s._id, t.datum";
					Cursor cM = DB.rawQuery(strSql, null);
					_strMsgMissing = "";
					cM.moveToFirst();
					int nId = -1;
					// Rows arrive grouped by student id, so a header line is written only when the
					// id changes; a student with two such dates gives "* Last, First" and then two
					// tab-indented date lines.
					while(!cM.isAfterLast()) {
						if(nId != cM.getInt(3)) {
							_strMsgMissing += "* " + cM.getString(1) + ", " + cM.getString(0) + "\n";
							nId = cM.getInt(3);
						}
						Date dA = Helpers.SDF_DATE.parse(cM.getString(2));
						_strMsgMissing += "\t- " + DateFormat.getDateInstance().format(dA) + "\n";
						cM.moveToNext();
					}
					cM.close();
				}
			}
			catch(Exception e) {
				// String.valueOf keeps the error non-null even when the exception has no message,
				// since null here means success.
				_strError = String.valueOf(e.getMessage());
			}
			finally {
				DB.close();
				dbHelper.close();
			}
			info.setClean(); // Reset changed status
		}

		// On any read error the whole result is dropped, and onPostExecute shows only the error
		// text.
		return _strError == null ? info : null; // no half-read lesson
	}

	protected void onPostExecute(TerminInfo info) {
		// Hides the progress bar in both cases; the main layout is shown only when info was
		// loaded.
		_parent.getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
		if (info == null) {
			Toast.makeText(_parent.getActivity(), _parent.getString(R.string.error) + ": " + _strError, Toast.LENGTH_LONG).show();
			return;
		}
		_parent.getView().findViewById(R.id.layMain).setVisibility(View.VISIBLE);
		_parent.setInfo(info);
		((TextView) _parent.getView().findViewById(R.id.lblTermin)).setText(info.getDatum() + " (" + info._stunden + " " + _parent.getResources().getString(R.string.stunden_abk) + ")");
		EditText tTopic = ((EditText) _parent.getView().findViewById(R.id.txtTopic));
		TextView lReason = ((TextView) _parent.getView().findViewById(R.id.lblReason));
		TextView lTopic = ((TextView) _parent.getView().findViewById(R.id.lblTopic));
		tTopic.setText(info.getTopic());
		lTopic.setText(info.getTopic());
		tTopic.setVisibility(View.VISIBLE);
		lTopic.setVisibility(View.VISIBLE);
		tTopic.addTextChangedListener(_parent);

		RadioGroup rbgTookPlace = ((RadioGroup) _parent.getView().findViewById(R.id.rbgTookPlace));
		rbgTookPlace.check(info.getRBValue());
		lReason.setText(info.getRBValue() == R.id.rbnDidNotTakePlace ? R.string.reason : R.string.topic);
		rbgTookPlace.setVisibility(View.VISIBLE);
		final ExpandableListView lvS = ((ExpandableListView) _parent.getView().findViewById(R.id.lvSchueler));
		lvS.setVisibility(View.VISIBLE);
		// When a drag is more vertical than horizontal, the list asks its parent not to intercept,
		// so the list scrolls inside the outer ScrollView instead of the page.
		lvS.setOnTouchListener(new View.OnTouchListener() {
			float oldX, oldY;
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					oldX = event.getX();
					oldY = event.getY();
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					float newX = event.getX();
					float newY = event.getY();

					// Disallow the touch request for parent scroll on touch of child view
					if(Math.abs(newX-oldX) < Math.abs(newY-oldY))
						v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		ScrollView sView = (ScrollView)_parent.getView().findViewById(R.id.scrollView1);
		// Each touch on the ScrollView hands interception back to it, undoing the request made by
		// the list.
		sView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Enable the ScrollView to take the event again
				_parent.getView().findViewById(R.id.lvSchueler).getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		_parent.UpdateNumberDisplay(info);

		Button btnEnter = ((Button) _parent.getView().findViewById(R.id.btnEnter));

		CheckBox chkKlausur = ((CheckBox) _parent.getView().findViewById(R.id.chkKlausur));
		chkKlausur.setVisibility(View.VISIBLE);
		chkKlausur.setEnabled(true);
		chkKlausur.setChecked(info.getKlausur());
		chkKlausur.setOnCheckedChangeListener(_parent);

		// A lesson that did not take place shows only the reason text and a reopen button, hiding
		// the topic editor, radio group, student list and exam box.
		if (info._status == Termin.Status.stDidNotTakePlace) {
			lReason.setText(R.string.didnottakeplace_reason);
			tTopic.setVisibility(View.GONE);
			btnEnter.setText(R.string.reopen);

			rbgTookPlace.setVisibility(View.GONE);
			lvS.setVisibility(View.GONE);
			chkKlausur.setVisibility(View.GONE);
			lTopic.setText(info.getTopic());
		} else {
			if (info._status == Termin.Status.stFuture) {
				btnEnter.setText(R.string.savecomment);
				rbgTookPlace.setVisibility(View.GONE);
				lTopic.setVisibility(View.GONE);
			} else if (info._status == Termin.Status.stFinished) {
				btnEnter.setText(R.string.reopen);
			} else if (info._status == Termin.Status.stUnfinished) {
				btnEnter.setText(R.string.termin_abschliessen);
			} else if (info._status == Termin.Status.stNew || info._status == Termin.Status.stReopened || info._status == Termin.Status.stReopenedDidNotTakePlace) {
				btnEnter.setText(R.string.enter);
				lTopic.setVisibility(View.GONE);
			}

			// Unfinished and finished lessons are read-only here: the topic shows as a clickable
			// label and the exam box is disabled.
			if (info._status == Termin.Status.stUnfinished || info._status == Termin.Status.stFinished) {
				tTopic.setVisibility(View.GONE);
				rbgTookPlace.setVisibility(View.GONE);
				chkKlausur.setEnabled(false);
				lTopic.setOnClickListener(_parent);
			}

			AdapterExpandableSchuelerItem aesi = new AdapterExpandableSchuelerItem((ViewTermin) _parent.getActivity(), info._sList, info._status,
					_terminid, _parent);
			lvS.setAdapter(aesi);

			if (_forceReload)
				_parent.getInfo().setClean();
		}

		// A closed lesson past its reopen window shows a final label, and a touch listener that
		// consumes every event replaces clicks with an explanation toast; otherwise any such
		// listener from an earlier load is removed.
		if (!info._reopenable && (info._status == Termin.Status.stDidNotTakePlace || info._status == Termin.Status.stFinished)) {
			btnEnter.setText(R.string.definitively);
			btnEnter.setOnClickListener(null);
			btnEnter.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Toast.makeText(_parent.getActivity(), _parent.getResources().getString(R.string.definitively_explain, ((ViewTermin) _parent.getActivity())._reopenTime), Toast.LENGTH_LONG).show();
					}
					return true;
				}
			});
		} else
			btnEnter.setOnTouchListener(null);
		
		// The dialog appears only when the absence check found at least one row.
		if(_strMsgMissing != null && !_strMsgMissing.isEmpty()) {
			AlertDialog.Builder msgCheck = new AlertDialog.Builder(_parent.getActivity());
			msgCheck.setTitle(R.string.hint);
			msgCheck.setMessage(_parent.getResources().getString(R.string.msg_oldmissing) + _strMsgMissing);
			msgCheck.setPositiveButton(android.R.string.ok, null);
			msgCheck.show();
		}
	}

};
