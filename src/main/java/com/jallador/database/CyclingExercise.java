/*
 * Maps a table of cycling exercises, where each row stores an elapsed time, an exercise id, a
 * recording count and a formatted timestamp. Static helpers take a DBHelper and open the database.
 * They either return a Cursor over rows for one exercise id, load a single row by primary key into
 * a new instance, or insert a row and return its new id. Instances are plain holders that only
 * getIdData fills.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The Exercise and Recording are connected one:many , since each exercise is composed of many recordings.
 * In principle every exercise contains more than one recordings to extract average metrics.
Table Exercise: id, number of recordings(average), timestamp
 *
 */
public class CyclingExercise {

	public static final String TABLE = "CyclingExercise";
	
	// Label columns
	public static final String KEY_ID = "id";
	public static final String KEY_exercise_id = "exercise_id";
	public static final String KEY_num_recordings = "num_recordings";
	public static final String KEY_timestamp = "time_stamp";
	public static final String KEY_elapsed_time = "elapsed_time";

	// Each cyclingExercise has a cycling exercise_id
	public int exercise_id;
	public int num_recordings;
	public String time_stamp;
	public int elapsed_time;
	
	//database ID
	public int CyclingExercise_ID;

	public static Cursor getListData(DBHelper db, int exercise_id) {
		SQLiteDatabase mydb = db.getReadableDatabase();
		// The cursor is returned unread and open, and the caller must close it. The pattern has no
		// wildcards, so it matches the id's text exactly.
		return mydb.query(TABLE, new String[] { KEY_elapsed_time, KEY_exercise_id,
				KEY_ID, KEY_num_recordings, KEY_timestamp }, KEY_exercise_id
				+ " LIKE ?", new String[] { String.valueOf(exercise_id)},
				null, null, null);
	}

	public static CyclingExercise getIdData(DBHelper db, int id) {
		SQLiteDatabase mydb = db.getReadableDatabase();
		Cursor cursor = mydb.query(TABLE, new String[] { KEY_elapsed_time, KEY_exercise_id,
				KEY_ID, KEY_num_recordings, KEY_timestamp }, KEY_ID + " LIKE ?",
				new String[] { String.valueOf(id) }, null, null, null);
		// With no matching row, moveToFirst returns false and the reads below throw.
		cursor.moveToFirst();

		CyclingExercise exercise = new CyclingExercise();
		exercise.exercise_id = cursor.getInt(cursor.getColumnIndex(KEY_exercise_id));
		exercise.num_recordings = cursor.getInt(cursor.getColumnIndex(KEY_num_recordings));
		exercise.CyclingExercise_ID = cursor.getInt(cursor.getColumnIndex(KEY_ID));
		exercise.time_stamp = cursor.getString(cursor.getColumnIndex(KEY_timestamp));
		exercise.elapsed_time = cursor.getInt(cursor.getColumnIndex(KEY_elapsed_time));
		cursor.close();

		return exercise;
	}

	public static long setData(DBHelper db, int elapsedTime, int exercise_id, int num_recordings,
			Long time_Stamp) {
		SQLiteDatabase mydb = db.getWritableDatabase();
		// A null time_Stamp throws when it is unboxed.
		Date d = new Date(time_Stamp);
		// Formatting uses the device's default time zone, so the same millisecond value yields
		// different text in different zones.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStamp = dateFormat.format(d);
		
		ContentValues args = new ContentValues();

		args.put(KEY_elapsed_time, elapsedTime);
		args.put(KEY_exercise_id, exercise_id);
		args.put(KEY_num_recordings, num_recordings);
		args.put(KEY_timestamp, timeStamp);

		// insert returns -1 when the row could not be written, and that value is passed back
		// unchanged.
		long id = mydb.insert(TABLE, null, args);
		Log.i("Captain's log ", "CyclingExercise: row with ID: " + id + " created");

		return id;
	}
}
