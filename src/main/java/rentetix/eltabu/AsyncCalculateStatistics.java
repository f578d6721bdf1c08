/*
 * Computes per-student attendance statistics for one course in the background and fills them into
 * the adapter's StatSchueler objects. onPreExecute hides the list, shows the progress bar and
 * disables the spinner. doInBackground then runs a chain of SQL queries against the stat_ tables
 * whose names end in the parent's _usedid, and each query writes values keyed by the adapter's
 * kid. onPostExecute sets the adapter on the list and restores the widgets. The whole calculation
 * is skipped once the adapter is marked as computed, but the identities row is still updated on
 * every run.
 */
package rentetix.eltabu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

/**
 * One adapter goes in, Integer progress percentages are reported, and the same adapter comes back
 * to onPostExecute.
 */
public class AsyncCalculateStatistics extends AsyncTask<AdapterStatSchueler, Integer, AdapterStatSchueler> {
  /**
   * Supplies the database context and the _usedid suffix that every table name in the queries is
   * built from.
   */
  ViewMainScreen _parent;

  /**
   * The list, progress bar and spinner are switched as a group: hidden or disabled before the work
   * starts and restored after it ends.
   */
  ExpandableListView _elv;
  ProgressBar _prg;
  Spinner _spn;

  // Constructor
  public AsyncCalculateStatistics(ExpandableListView elv, ProgressBar prb, Spinner spn, ViewMainScreen parent) {
    this._elv = elv;
    this._prg = prb;
    this._spn = spn;
    this._parent = parent;
  }

  // Update the progress bar with the status
  @Override
  protected void onProgressUpdate(Integer... progress) {
    // Only the first value is read; doInBackground always publishes a single value per call.
    _prg.setProgress(progress[0]);
  }

  @Override
  protected AdapterStatSchueler doInBackground(AdapterStatSchueler... params) {
    // Only the first argument is used, so execute must be given at least one adapter.
    AdapterStatSchueler adapter = params[0];

    // Open writable database
    DbHelper dbh = new DbHelper(_parent);
    // Writable because the identities row is updated at the end, even when the statistics are
    // already computed.
    SQLiteDatabase inDB = dbh.getWritableDatabase();

    // reset progress bar
    publishProgress(0);

    // if we already did the calculations, not calculate again
    if (!adapter.isBerechnet()) {
      // Keyed by student id so that each query row can be matched with get(sid); rows whose id has
      // no entry are ignored by the null checks below.
      SparseArray<StatSchueler> alSchueler = new SparseArray<StatSchueler>();

      adapter.getSchuelerList(alSchueler);
      StatSchueler s;

      publishProgress(2);

      // These two subqueries are pasted into most of the later queries: one limits rows to the
      // stat_kurs ids for this kid, the other to the students listed in stat_ist_in for it.
      String inclKid = "SELECT id FROM stat_kurs_" + _parent._usedid + " WHERE kid = " + adapter.getKid();
      String inclSid = "SELECT sid FROM stat_ist_in_" + _parent._usedid + " WHERE kid = " + adapter.getKid();

      // Fetch lessons data
      StringBuilder builder = new StringBuilder();
      // For each student this gets distinct dates, the sum of hours and the row count. Only
      // appointments with stattgefunden y, f or r count, and only if their date falls inside the
      // student's von..bis window in stat_besucht.
      builder.append("SELECT COUNT(DISTINCT t.datum), s.id, SUM(t.stunden), COUNT(*) ");
      builder.append("FROM stat_termin_" + _parent._usedid + " t, ");
      builder.append("stat_besucht_" + _parent._usedid + " b, ");
      builder.append("stat_schueler_" + _parent._usedid + " s ");
      builder.append("WHERE t.kid = b.kid ");
      builder.append("AND b.sid = s.id ");
      builder.append("AND t.kid IN (").append(inclKid);
      builder.append(") AND b.von <= t.datum AND b.bis >= t.datum ");
      builder.append("AND t.stattgefunden IN ('y', 'f', 'r') ");
      builder.append("AND s.id IN ").append("(").append(inclSid).append(") ");
      builder.append("GROUP BY s.id");

      // moveToFirst on an empty result leaves the cursor after the last row, so the loop body
      // never runs.
      Cursor cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      while (cursor.isAfterLast() == false) {
        // Column 1 is the student id; column 0 goes to NDays, column 2 to NLessons and column 3 to
        // NDates.
        s = alSchueler.get(cursor.getInt(1));
        if (s != null) {
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.NDays, cursor.getInt(0));
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.NLessons, cursor.getInt(2));
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.NDates, cursor.getInt(3));
        }
        cursor.moveToNext();
      }
      cursor.close();

      publishProgress(20);

      builder.setLength(0);
      // Counts missed tests: appointments with nonzero klausur where the student's status is
      // negative but not -3. Unlike the other queries, a.sid is not limited by inclSid here, so
      // only the map lookup filters students.
      builder.append("SELECT COUNT(*), a.sid ");
      builder.append("FROM stat_termin_" + _parent._usedid + " t, ");
      builder.append("stat_anwesenheit_" + _parent._usedid + " a, ");
      builder.append("stat_besucht_" + _parent._usedid + " b ");
      builder.append("WHERE t.kid = b.kid ");
      builder.append("AND b.sid = a.sid ");
      builder.append("AND b.von <= t.datum AND b.bis >= t.datum ");
      builder.append("AND t.stattgefunden IN ('y', 'f', 'r') ");
      builder.append("AND t.id = a.tid ");
      builder.append("AND t.klausur != 0");
      builder.append(" AND t.kid IN (").append(inclKid).append(") ");
      builder.append("AND a.status < 0 ");
      builder.append("AND a.status != -3");
      builder.append(" GROUP BY a.sid");

      cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      while (cursor.isAfterLast() == false) {
        s = alSchueler.get(cursor.getInt(1));
        if (s != null) {
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.MissedTests, cursor.getInt(0));
        }
        cursor.moveToNext();
      }
      cursor.close();

      publishProgress(30);

      builder.setLength(0);
      // Takes rows with a positive status dated up to today; the count becomes NLate and the
      // average of the status becomes AVGLate.
      builder.append("SELECT COUNT(*), AVG(status), a.sid FROM stat_anwesenheit_");
      builder.append(_parent._usedid).append(" a, stat_termin_");
      builder.append(_parent._usedid).append(" t, stat_besucht_");
      builder.append(_parent._usedid).append(" b");
      builder.append(" WHERE status > 0");
      builder.append(" AND t.kid IN (").append(inclKid).append(")");
      builder.append(" AND t.datum <= date('now')");
      builder.append(" AND a.sid IN (").append(inclSid).append(")");
      builder.append(" AND a.sid = b.sid");
      builder.append(" AND a.tid = t.id");
      builder.append(" AND b.kid = t.kid");
      builder.append(" AND b.von <= t.datum AND b.bis >= t.datum");
      builder.append(" AND t.stattgefunden IN ('y','f','r')");
      builder.append(" GROUP BY a.sid");

      cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      while (cursor.isAfterLast() == false) {
        s = alSchueler.get(cursor.getInt(2));
        if (s != null) {
          // AVG is fractional and the cast truncates it: for example, statuses 5 and 10 average
          // 7.5, which is stored as 7.
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.AVGLate, (int) cursor.getFloat(1));
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.NLate, cursor.getInt(0));
        }
        cursor.moveToNext();
      }
      cursor.close();

      publishProgress(50);

      builder.setLength(0);
      // Grouping by both sid and status means one student can yield up to four rows, one per
      // absence status, each with its summed hours.
      builder.append("SELECT a.sid, SUM(stunden), a.status FROM stat_anwesenheit_");
      builder.append(_parent._usedid).append(" a, stat_termin_");
      builder.append(_parent._usedid).append(" t, stat_besucht_");
      builder.append(_parent._usedid).append(" b");
      builder.append(" WHERE a.status IN (-1,-2,-4,-5)");
      builder.append(" AND t.stattgefunden IN ('y','f','r')");
      builder.append(" AND a.tid = t.id");
      builder.append(" AND t.kid IN (").append(inclKid).append(")");
      builder.append(" AND a.sid IN (").append(inclSid).append(")");
      builder.append(" AND b.sid = a.sid");
      builder.append(" AND b.kid = t.kid");
      builder.append(" AND b.von <= t.datum AND b.bis >= t.datum");
      builder.append(" GROUP BY a.sid, a.status");

      cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      while (cursor.isAfterLast() == false) {
        s = alSchueler.get(cursor.getInt(0));
        if (s != null) {
          // Status -1 or -5 goes to ELessons, -2 or -4 to UELessons. For example, 2 hours at -1
          // and 3 at -5 produce two rows for the same ELessons field.
          final int status = cursor.getInt(2);
          final StatSchueler.StatisticsValue field = (
                  status == -1
                          || status == -5) ?
                  StatSchueler.StatisticsValue.ELessons
                  : StatSchueler.StatisticsValue.UELessons;
          // The four-argument form with true is used wherever several rows feed one field, as here
          // and in the block counting below.
          s.SetStatisticsValue(adapter.getKid(), field, cursor.getInt(1), true);
        }
        cursor.moveToNext();
      }
      cursor.close();

      publishProgress(60);

      builder.setLength(0);
      // UEDays counts the distinct dates on which the student has a -2 or -4 status.
      builder.append("SELECT COUNT(DISTINCT datum), a.sid FROM stat_anwesenheit_");
      builder.append(_parent._usedid).append(" a, stat_termin_");
      builder.append(_parent._usedid).append(" t, stat_besucht_");
      builder.append(_parent._usedid).append(" b ");
      builder.append(" WHERE status IN (-2, -4)");
      builder.append(" AND t.id = a.tid");
      builder.append(" AND t.stattgefunden IN ('y','f','r')");
      builder.append(" AND t.kid IN (").append(inclKid).append(")");
      builder.append(" AND a.sid IN (").append(inclSid).append(")");
      builder.append(" AND b.sid = a.sid");
      builder.append(" AND b.kid = t.kid");
      builder.append(" AND b.von <= t.datum AND b.bis >= t.datum");
      builder.append(" GROUP BY a.sid");
      cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      while (cursor.isAfterLast() == false) {
        s = alSchueler.get(cursor.getInt(1));
        if (s != null) {
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.UEDays, cursor.getInt(0));
        }
        cursor.moveToNext();
      }
      cursor.close();

      publishProgress(70);

      builder.setLength(0);
      // Counts the distinct dates with any of the four absence statuses. EDays is then derived by
      // subtraction, so this query must run after the UEDays one.
      builder.append("SELECT COUNT(DISTINCT datum), a.sid FROM stat_anwesenheit_");
      builder.append(_parent._usedid).append(" a, stat_termin_");
      builder.append(_parent._usedid).append(" t, stat_besucht_");
      builder.append(_parent._usedid).append(" b ");
      builder.append(" WHERE status IN (-2,-1,-4,-5)");
      builder.append(" AND t.id = a.tid");
      builder.append(" AND t.stattgefunden IN ('y','f','r')");
      builder.append(" AND t.kid IN (").append(inclKid).append(")");
      builder.append(" AND a.sid IN (").append(inclSid).append(")");
      builder.append(" AND b.sid = a.sid");
      builder.append(" AND b.kid = t.kid");
      builder.append(" AND b.von <= t.datum AND b.bis >= t.datum");
      builder.append(" GROUP BY a.sid");
      cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      while (cursor.isAfterLast() == false) {
        s = alSchueler.get(cursor.getInt(1));
        if (s != null) {
          // Example: 5 absence dates in total, of which 2 are UEDays, gives EDays 3. A date
          // holding both kinds of status counts only toward UEDays.
          int edays = cursor.getInt(0)
                  - s.GetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.UEDays);
          s.SetStatisticsValue(adapter.getKid(), StatSchueler.StatisticsValue.EDays, edays);
        }
        cursor.moveToNext();
      }
      cursor.close();

      publishProgress(80);

      builder.setLength(0);
      // Returns one row per appointment in each student's enrollment window. The LEFT JOIN yields
      // a null status where no attendance row exists, and the ordering by sid, date and first hour
      // keeps each student's appointments together and in time order.
      builder.append("SELECT b.sid, a.status");
      builder.append(" FROM stat_termin_").append(_parent._usedid).append(" t");
      builder.append(" INNER JOIN stat_besucht_");
      builder.append(_parent._usedid).append(" b ON b.kid = t.kid");
      builder.append(" LEFT JOIN stat_anwesenheit_").append(_parent._usedid).append(" a");
      builder.append(" ON a.sid = b.sid AND a.tid = t.id");
      builder.append(" WHERE b.kid IN (").append(inclKid).append(")");
      builder.append(" AND t.stattgefunden IN ('y','f','r')");
      builder.append(" AND b.von <= t.datum AND b.bis >= t.datum");
      builder.append(" AND b.sid IN (").append(inclSid).append(")");
      builder.append(" ORDER BY b.sid, datum, erstestunde");

      // Variables for constructing eblocks and ueblocks
      s = null;
      // bBlock marks an open run of consecutive absences; bE stays true only while every status in
      // the run is -1 or -5.
      boolean bBlock = false;
      boolean bE = true;
      cursor = inDB.rawQuery(builder.toString(), null);
      cursor.moveToFirst();
      // Progress rises by one from 80 every step rows, and the loop runs one extra pass at the
      // end. With 400 rows, step is 20, so it publishes on passes 21, 41 and so on up to 401,
      // reaching 100. With fewer than 20 rows, step is 0: one publish of 81 happens on the first
      // pass, after which countdown goes negative and never hits 0 again.
      int step = cursor.getCount() / 20;
      int countdown = step;
      int percentage = 80;
      while (true) {
        // update status bar every 5%
        if (countdown == 0) {
          publishProgress(++percentage);
          countdown = step;
        }
        countdown--;
        // This is also true on the first pass, because s starts as null. An open block belongs to
        // the previous student and is counted before s changes.
        if (cursor.isAfterLast() || (s == null) || (s.id != cursor.getInt(0))) {
          // Student id has changed or end reached; store last block if one has started
          if (bBlock) {
            // The block counts as an EBlock only if bE survived the whole run; a single -2 or -4
            // in it makes it a UEBlock.
            s.SetStatisticsValue(adapter.getKid(), bE ? StatSchueler.StatisticsValue.EBlocks : StatSchueler.StatisticsValue.UEBlocks, 1, true);
          }
          bBlock = false;
          bE = true;

          // This is the only way out of the loop. Marking the adapter as computed makes later runs
          // skip the whole calculation.
          if (cursor.isAfterLast()) {
            adapter.setBerechnet();
            break;
          }
          s = alSchueler.get(cursor.getInt(0));
          // s stays null, so the next row enters the boundary branch again. bBlock is already
          // false, so no block is flushed into a null student.
          if (s == null) {
            // student has been deleted in the meantime; skip this attendance
            cursor.moveToNext();
            continue;
          }
        }

        // check current status for absence reason
        int status = (!cursor.isNull(1) ? cursor.getInt(1) : 0);
        // Any non-negative status ends an open run. For example, the statuses -1, -1, 0, -2, -1
        // give one EBlock and then one UEBlock.
        if (status >= 0) {
          // Status is 0 or positive: either student was present, or no entry at all
          // this is the end of a block
          if (bBlock) {
            s.SetStatisticsValue(adapter.getKid(), bE ? StatSchueler.StatisticsValue.EBlocks : StatSchueler.StatisticsValue.UEBlocks, 1, true);
            bBlock = false;
          }
          bE = true;
        } else if ((status == -1)
                || (status == -2)
                || (status == -4)
                || (status == -5)) {
          // Other negative statuses such as -3 neither open nor close a run, so -1, -3, -2 forms a
          // single UEBlock.
          bBlock = true;
          if ((status == -2) || (status == -4))
            bE = false;
        }

        cursor.moveToNext();
      }
      cursor.close();
    }

    // progress complete
    publishProgress(100);

    // Update usedclass of identities table
    ContentValues identity = new ContentValues();
    // Stores this course's kid as usedclass on the current identity's row, whether or not the
    // statistics were recomputed.
    identity.put("usedclass", adapter.getKid());
    inDB.update("identities", identity, "_id = ?", new String[]{String.valueOf(_parent._usedid)});

    // Do cleanup
    inDB.close();
    // The helper is closed after the database, and the adapter is returned for onPostExecute to
    // attach.
    dbh.close();

    return adapter;
  }

  @Override
  protected void onPreExecute() {
    // Runs on the UI thread before doInBackground, so the stale list is hidden and the course
    // spinner is locked while values are being written.
    _elv.setVisibility(View.GONE);
    _prg.setVisibility(View.VISIBLE);
    _spn.setEnabled(false);
  }

  @Override
  protected void onPostExecute(AdapterStatSchueler adapter) {
    // initialize display
    _elv.setAdapter(adapter);

    // The spinner is enabled again only here, once the adapter holds its values, so another course
    // cannot be chosen mid-calculation.
    _elv.setVisibility(View.VISIBLE);
    _prg.setVisibility(View.GONE);
    _spn.setEnabled(true);
  }
}
