/*
 * Reads and writes rows of the FlexExercise table through a DBHelper, using column constants that
 * DBHelper also uses to create the table. setData inserts one row and returns its new id.
 * getListData returns an open cursor over every row for an exercise id. getIdData copies the
 * single row with a given entry id into a new FlexExercise object.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FlexExercise {
	/**
	 * Each constant names a column in DBHelper's CREATE statement, so renaming one changes the
	 * schema and every query here; an existing database keeps the old column until DBHelper's
	 * version is raised.
	 */
	public static final String KEY_elapsed_time 	= "elapsed_time";
	public static final String KEY_exercise_id 		= "exercise_id";
	public static final String KEY_ID 				= "entryid";
	public static final String KEY_type 			= "flex_type";
	public static final String KEY_left_a_angle 	= "left_average_angle";
	public static final String KEY_left_m_angle 	= "left_max_angle";
	public static final String KEY_left_reps 		= "left_reps";
	public static final String KEY_right_a_angle 	= "right_average_angle";
	public static final String KEY_right_m_angle 	= "right_max_angle";
	public static final String KEY_right_reps 		= "right_reps";
	public static final String KEY_timestamp 		= "time_stamp";

	public static final String TABLE 				= "FlexExercise";
	
	/**
	 * Filled from the column default, as local time in SQLite's YYYY-MM-DD HH:MM:SS text form.
	 */
	public String time_stamp;
	public int FlexExercise_ID;
	public int elapsed_time;
	public int flex_type;
	public int exercise_id;
	public double left_average_angle;
	public double left_max_angle;
	public int left_reps;
	public double right_average_angle;
	public double right_max_angle;
	public int right_reps;
	
	//Get entries with a specified exercise id
	public static Cursor getListData(DBHelper dbHelper, int exercise_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		// The parameter has no % or _, so LIKE compares the column's text with the number's text:
		// 12 matches 12 but not 112.
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_type, KEY_ID, KEY_left_a_angle, 
						KEY_left_m_angle, KEY_left_reps, KEY_right_a_angle, KEY_right_m_angle, KEY_right_reps, KEY_timestamp}, 
				KEY_exercise_id + " LIKE ?" , new String[] {String.valueOf(exercise_id)}, null, null, null);
		// The cursor is returned open and positioned before the first row; the caller owns it and
		// must close it.
		return mCursor;
	}

	//Get entries with a specified entry id
	public static FlexExercise getIdData(DBHelper dbHelper, int entryId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_type, KEY_ID, KEY_left_a_angle, 
						KEY_left_m_angle, KEY_left_reps, KEY_right_a_angle, KEY_right_m_angle, KEY_right_reps, KEY_timestamp}, 
				KEY_ID + " LIKE ?" , new String[] {String.valueOf(entryId)}, null, null, null);
 		
	    // If no row matches, moveToFirst returns false and the reads below throw, so entryId must
	    // exist. Because entryid is the primary key, at most one row can match.
	    mCursor.moveToFirst();
	    
	    FlexExercise recording = new FlexExercise();
	    
	    // getColumnIndex finds each column by name in the projection above, so any column read
	    // here must also be listed there.
	    recording.FlexExercise_ID 		= mCursor.getInt(mCursor.getColumnIndex(KEY_ID));
	    recording.exercise_id 			= mCursor.getInt(mCursor.getColumnIndex(KEY_exercise_id));
	    recording.elapsed_time 			= mCursor.getInt(mCursor.getColumnIndex(KEY_elapsed_time));
	    recording.flex_type 			= mCursor.getInt(mCursor.getColumnIndex(KEY_type));
	    recording.time_stamp	 		= mCursor.getString(mCursor.getColumnIndex(KEY_timestamp));
	    // The angle columns are REAL, but setData stores only ints, so for its rows getInt returns
	    // the stored whole number, which then widens to double.
	    recording.left_average_angle 	= mCursor.getInt(mCursor.getColumnIndex(KEY_left_a_angle));
	    recording.left_max_angle 		= mCursor.getInt(mCursor.getColumnIndex(KEY_left_m_angle));
	    recording.left_reps 			= mCursor.getInt(mCursor.getColumnIndex(KEY_left_reps));
	    recording.right_average_angle 	= mCursor.getInt(mCursor.getColumnIndex(KEY_right_a_angle));
	    recording.right_max_angle 		= mCursor.getInt(mCursor.getColumnIndex(KEY_right_m_angle));
	    recording.right_reps 			= mCursor.getInt(mCursor.getColumnIndex(KEY_right_reps));
	    // Only the cursor is closed; the SQLiteDatabase stays open and is held by the helper for
	    // later calls.
	    mCursor.close();
		
	    return recording;
	}

	//Add a new entry to the table
	public static long setData(DBHelper dbHelper, int elapsed_time, int exercise_id, int flexType,
		int left_average_angle, int left_max_angle, int left_reps,
		int right_average_angle, int right_max_angle, int right_reps) {
		// On first use this can trigger DBHelper.onCreate or onUpgrade before the insert runs.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// entryid and time_stamp are left out, so AUTOINCREMENT assigns the id and the column
		// default records the local time.
		ContentValues data = new ContentValues();
		data.put(KEY_elapsed_time, elapsed_time);
		data.put(KEY_exercise_id, exercise_id);
		data.put(KEY_type, flexType);
		
		data.put(KEY_left_a_angle, 	left_average_angle);
		data.put(KEY_left_m_angle, 	left_max_angle);
		data.put(KEY_left_reps, 	left_reps);
		data.put(KEY_right_a_angle, right_average_angle);
		data.put(KEY_right_m_angle, right_max_angle);
		data.put(KEY_right_reps, 	right_reps);
		// insert returns the new rowid, or -1 if the row could not be written, and reports the
		// failure instead of throwing.
		long mId = db.insert(TABLE, null, data);
		Log.i("Captain's log ", "CyclingExercise: row with ID: " + mId + " created");
		return mId; 
	}
	
}
