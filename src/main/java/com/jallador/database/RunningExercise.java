/*
 * Stores and loads RunningExercise rows through a DBHelper. setData writes its own timestamp
 * instead of using the column default. The two list queries split the rows of one exercise id by
 * run_type, 0 or 1, and return open cursors. getIdData copies the one row with a given id into a
 * new object.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class RunningExercise {
	public static final String KEY_elapsed_time 	= "elapsed_time";
	public static final String KEY_exercise_id 		= "exercise_id";
	/**
	 * This table's key column is named id, unlike entryid in the Exercise, FlexExercise and
	 * ForceExercise tables, so queries here must use this constant.
	 */
	public static final String KEY_ID 				= "id";
	public static final String KEY_num_recordings 	= "num_recordings";
	/**
	 * Only 0 and 1 are queried: getListData returns rows with 0 and getOldListData rows with 1;
	 * any other value is returned by neither.
	 */
	public static final String KEY_run_type			= "run_type";
	public static final String KEY_timestamp 		= "time_stamp";

	public static final String TABLE 				= "RunningExercise";
	
	public int elapsed_time;
	public int exercise_id;
	public int RunningExercise_ID;
	public int num_recordings;
	public String time_stamp;
	public int run_type;
	
	//Add a new entry to the table
	public static long setData(DBHelper dbHelper, int elapsed_time, int exercise_id, int num_recordings, 
			int run_type, Long timestamp) {
		// timestamp is a boxed Long that gets unboxed to build the Date, so passing null throws a
		// NullPointerException before anything is written.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// format the given timestamp as a date time string
		Date date = new Date(timestamp);
		// The pattern matches the text SQLite's datetime() writes, so rows from this method
		// compare and sort like defaulted ones; it formats in the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime = df.format(date);
		ContentValues data = new ContentValues();
		data.put(KEY_elapsed_time, elapsed_time);
		data.put(KEY_exercise_id, exercise_id);
		data.put(KEY_num_recordings, num_recordings);
		data.put(KEY_run_type, run_type);
		// Supplying time_stamp explicitly means the column default is not used for these rows.
		data.put(KEY_timestamp, dateTime);
		long mId = db.insert(TABLE, null, data);
		Log.i("Captain's log ", "RunningExercise: row with ID: " + mId + " created");
		return mId; 
	}

	//Get entries only not of run type old
	public static Cursor getListData(DBHelper dbHelper, int exercise_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		// The projection leaves out run_type, since every returned row has run_type 0; both
		// parameters are digit strings, so LIKE acts as text equality.
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_ID, KEY_num_recordings, KEY_timestamp}, 
				KEY_exercise_id + " LIKE ? and " + KEY_run_type + " LIKE ?", 
				new String[] {String.valueOf(exercise_id), String.valueOf(0)}, null, null, null);
		// Returned open; the caller closes it after reading.
		return mCursor;
	}
	
	//Get entries only run type old
	public static Cursor getOldListData(DBHelper dbHelper, int exercise_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		// Same filter with run_type 1, and run_type is kept in the projection.
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_ID, KEY_num_recordings, KEY_timestamp, KEY_run_type}, 
				KEY_exercise_id + " LIKE ? and " + KEY_run_type + " LIKE ?", 
				new String[] {String.valueOf(exercise_id), String.valueOf(1)}, null, null, null);
		return mCursor;
	}
	
	//Get entries with a specified entry id
	public static RunningExercise getIdData(DBHelper dbHelper, int entryId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_ID, KEY_num_recordings, KEY_timestamp, KEY_run_type}, 
				KEY_ID + " LIKE ?" , new String[] {String.valueOf(entryId)}, null, null, null);
		
	    // With no row for entryId, moveToFirst returns false and the reads below throw, so callers
	    // must pass an existing id.
	    mCursor.moveToFirst();
	    
	    RunningExercise recording = new RunningExercise();
	    
	    recording.exercise_id 				= mCursor.getInt(mCursor.getColumnIndex(KEY_exercise_id));
	    recording.num_recordings		 	= mCursor.getInt(mCursor.getColumnIndex(KEY_num_recordings));
	    recording.RunningExercise_ID		= mCursor.getInt(mCursor.getColumnIndex(KEY_ID));
	    recording.time_stamp 				= mCursor.getString(mCursor.getColumnIndex(KEY_timestamp));
	    recording.run_type			 		= mCursor.getInt(mCursor.getColumnIndex(KEY_run_type));
	    recording.elapsed_time				= mCursor.getInt(mCursor.getColumnIndex(KEY_elapsed_time));
	    // The cursor is closed once every field has been copied; the returned object keeps no link
	    // to it.
	    mCursor.close();
		
	    return recording;
	}

}
