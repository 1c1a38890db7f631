/*
 * Reads and writes rows of the ForceExercise table through a DBHelper, using column constants that
 * DBHelper also uses to build the table. setData inserts one row of eight force readings and
 * returns its id. getIdData loads one row by entry id into an object. getListData returns an open
 * cursor over the rows whose force_type column matches.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ForceExercise {
	/**
	 * These strings are the column names in DBHelper's CREATE statement for this table, so a
	 * change here also changes the schema, but only for databases created after a version bump.
	 */
	public static final String KEY_elapsed_time 	= "elapsed_time";
	public static final String KEY_exercise_id 		= "exercise_id";
	public static final String KEY_ID 				= "entryid";
	public static final String KEY_type 			= "force_type";
	public static final String KEY_lf1 				= "lf1";
	public static final String KEY_lf2 				= "lf2";
	public static final String KEY_lf3 				= "lf3";
	public static final String KEY_lf4 				= "lf4";
	public static final String KEY_rf1 				= "rf1";
	public static final String KEY_rf2 				= "rf2";
	public static final String KEY_rf3 				= "rf3";
	public static final String KEY_rf4 				= "rf4";
	public static final String KEY_timestamp 		= "time_stamp";

	public static final String TABLE 				= "ForceExercise";
	
	public String time_stamp;
	public int ForceExercise_ID;
	public int exercise_id;
	public int elapsed_time;
	public int force_type;
	/**
	 * Each field mirrors the REAL column of the same name in the table.
	 */
	public double lf1;
	public double lf2;
	public double lf3;
	public double lf4;
	public double rf1;
	public double rf2;
	public double rf3;
	public double rf4;
	
	
	//Add a new entry to the table
	public static long setData(DBHelper dbHelper,  int elapsed_time, int exercise_id,
		int lf1, int lf2, int lf3, int lf4,
		int rf1, int rf2, int rf3, int rf4) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// entryid and time_stamp are not put, so SQLite assigns the next id and fills in the local
		// time from the column default.
		ContentValues data = new ContentValues();
		data.put(KEY_elapsed_time, elapsed_time);
		data.put(KEY_exercise_id, exercise_id);
		data.put(KEY_type, exercise_id);
		
		data.put(KEY_lf1, 	lf1);
		data.put(KEY_lf2, 	lf2);
		data.put(KEY_lf3, 	lf3);
		data.put(KEY_lf4, 	lf4);
		data.put(KEY_rf1, 	rf1);
		data.put(KEY_rf2,	rf2);
		data.put(KEY_rf3, 	rf3);
		data.put(KEY_rf4, 	rf4);
		// Returns the new rowid, or -1 when the insert fails.
		long mId = db.insert(TABLE, null, data);
		Log.i("Captain's log ", "ForceExercise: row with ID: " + mId + " created");
		return mId; 
	}
	
	//Get entries with a specified entry id
	public static ForceExercise getIdData(DBHelper dbHelper, int entryId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		// Only digits go into the LIKE pattern, so it works as a text equality on entryid; being
		// the primary key, at most one row matches.
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_type, KEY_ID, KEY_lf1, 
						KEY_lf2, KEY_lf3, KEY_lf4, KEY_rf1, KEY_rf2, KEY_rf3, KEY_rf4 , KEY_timestamp}, 
				KEY_ID + " LIKE ?" , new String[] {String.valueOf(entryId)}, null, null, null);
 		
	    // The reads below need a row: with no match, moveToFirst returns false and getInt throws,
	    // so the id must come from an existing row.
	    mCursor.moveToFirst();
	    
	    ForceExercise recording = new ForceExercise();
	    
	    recording.ForceExercise_ID = mCursor.getInt(mCursor.getColumnIndex(KEY_ID));
	    recording.exercise_id 	= mCursor.getInt(mCursor.getColumnIndex(KEY_exercise_id));
	    recording.elapsed_time 	= mCursor.getInt(mCursor.getColumnIndex(KEY_elapsed_time));
	    recording.force_type 	= mCursor.getInt(mCursor.getColumnIndex(KEY_type));
	    recording.time_stamp	= mCursor.getString(mCursor.getColumnIndex(KEY_timestamp));
	    // setData stores the force values as ints, so getInt returns them unchanged before they
	    // widen into the double fields.
	    recording.lf1 			= mCursor.getInt(mCursor.getColumnIndex(KEY_lf1));
	    recording.lf2 			= mCursor.getInt(mCursor.getColumnIndex(KEY_lf2));
	    recording.lf3 			= mCursor.getInt(mCursor.getColumnIndex(KEY_lf3));
	    recording.lf4 			= mCursor.getInt(mCursor.getColumnIndex(KEY_lf4));
	    recording.rf1 			= mCursor.getInt(mCursor.getColumnIndex(KEY_rf1));
	    recording.rf2 			= mCursor.getInt(mCursor.getColumnIndex(KEY_rf2));
	    recording.rf3 			= mCursor.getInt(mCursor.getColumnIndex(KEY_rf3));
	    recording.rf4 			= mCursor.getInt(mCursor.getColumnIndex(KEY_rf4));
	    // The cursor is closed here because every value has already been copied into the object.
	    mCursor.close();
		
	    return recording;
	}
	
	//Get entries with a specified force type
	public static Cursor getListData(DBHelper dbHelper, int force_type) {
		SQLiteDatabase db = dbHelper.getReadableDatabase(); 
		// Filters on the force_type column rather than exercise_id, and returns the cursor open
		// for the caller to walk and close.
		Cursor mCursor = db.query(TABLE,
				new String[] {KEY_elapsed_time, KEY_exercise_id, KEY_type, KEY_ID, KEY_lf1, 
						KEY_lf2, KEY_lf3, KEY_lf4, KEY_rf1, KEY_rf2, KEY_rf3, KEY_rf4, KEY_timestamp}, 
				KEY_type +  " LIKE ?" , new String[] {String.valueOf(force_type)}, null, null, null);
		return mCursor;
	}

}
