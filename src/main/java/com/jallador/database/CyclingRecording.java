/*
 * Maps a table of cycling recordings, each tied to a cycling exercise id and holding cadence, left
 * and right power, and elapsed time. Static helpers take a DBHelper and either return a Cursor
 * over all recordings of one exercise, or load one row by primary key into a new instance. They
 * can also insert a row through ContentValues or through a caller-prepared SQLiteStatement.
 * Inserts return the new row id.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * The Recording and Force are connected one:many , since each recording contains many values.
Table Recording: id, time, cadence, power per leg, exercise_id (related to the real Exercise)
 *
 */
public class CyclingRecording {

	public static final String TABLE = "CyclingRecording";

	// Label columns
	public static final String KEY_ID = "id";
	public static final String KEY_cycling_exercise_id = "cycling_exercise_id";
	public static final String KEY_cadence = "cadence";
	public static final String KEY_left_power = "left_power";
	public static final String KEY_right_power = "right_power";
	public static final String KEY_elapsedTime ="elapsed_time";

	// Each cyclingRecording belongs to a cycling exercise id
	public int cycling_exercise_id;
	public int cadence;
	public int left_power;
	public int right_power;
	public int elapsed_time;
	
	//database ID
	public int CyclingRecording_ID;

	public static Cursor getData(DBHelper db, int cycling_exercise_id) {
		SQLiteDatabase mydb = db.getReadableDatabase();
		// The cursor is returned open and unread, and the caller must close it; the text match
		// without wildcards selects exactly the given exercise id.
		return mydb.query(
				TABLE,
				new String[] { KEY_cadence, KEY_cycling_exercise_id, KEY_ID,
						KEY_left_power, KEY_right_power, KEY_elapsedTime},
				KEY_cycling_exercise_id + " LIKE ?",
				new String[] { String.valueOf(cycling_exercise_id) }, null, null, null);
	}

	public static CyclingRecording getIdData(DBHelper db, int id) {
		SQLiteDatabase mydb = db.getReadableDatabase();
		Cursor cursor = mydb.query(
				TABLE,
				new String[] { KEY_cadence, KEY_cycling_exercise_id, KEY_ID,
						KEY_left_power, KEY_right_power, KEY_elapsedTime},
				KEY_ID + " LIKE ?", new String[] { String.valueOf(id) }, null, null, null);
		// With no matching row, moveToFirst returns false and the reads below throw.
		cursor.moveToFirst();

		CyclingRecording recording = new CyclingRecording();
		recording.cadence = cursor.getInt(cursor.getColumnIndex(KEY_cadence));
		recording.cycling_exercise_id = cursor.getInt(cursor.getColumnIndex(KEY_cycling_exercise_id));
		recording.CyclingRecording_ID = cursor.getInt(cursor.getColumnIndex(KEY_ID));
		recording.left_power = cursor.getInt(cursor.getColumnIndex(KEY_left_power));
		recording.right_power = cursor.getInt(cursor.getColumnIndex(KEY_right_power));
		recording.elapsed_time = cursor.getInt(cursor.getColumnIndex(KEY_elapsedTime));
		cursor.close();

		return recording;
	}

	public static long setData(DBHelper db, int cadence, int cycling_exercise_id, int left_power, int right_power, int elapsedTime) {
		SQLiteDatabase mydb = db.getWritableDatabase();

		ContentValues args = new ContentValues();

		args.put(KEY_cadence, cadence);
		args.put(KEY_cycling_exercise_id, cycling_exercise_id);
		args.put(KEY_left_power, left_power);
		args.put(KEY_right_power, right_power);
		args.put(KEY_elapsedTime, elapsedTime);
		// Returns the new row id, or -1 if the insert failed.
		long id = mydb.insert(TABLE, null, args);
		Log.i("Captain's log ", " CyclingRecording: one row inserted");

		return (id);
	}

	/**
	 * The statement needs five placeholders in this order: cadence, cycling_exercise_id,
	 * left_power, right_power, elapsedTime. Any other order stores values in the wrong columns.
	 */
	public static long useStmt(SQLiteStatement stmt, int cadence, int cycling_exercise_id, int left_power, int right_power, int elapsedTime){
		stmt.bindLong(1, cadence);
		stmt.bindLong(2, cycling_exercise_id);
		stmt.bindLong(3, left_power);
		stmt.bindLong(4, right_power);
		stmt.bindLong(5, elapsedTime);
		long id = stmt.executeInsert();
		// Clearing the bindings lets the caller reuse the same statement for the next row; closing
		// it stays the caller's job.
		stmt.clearBindings();
		return id;
	}
	
}
