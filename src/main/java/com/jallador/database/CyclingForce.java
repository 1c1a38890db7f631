/*
 * Maps a table of per-sample pedal forces. Each row links to a cycling recording id and stores a
 * clock position plus four left and four right force values. Helpers return a Cursor of all rows
 * for one recording, load one row by primary key, or insert a row. Inserts go either through
 * ContentValues or through a precompiled SQLiteStatement supplied by the caller, which suits
 * inserting many rows. Values are written as integers but read back as doubles.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Force values of a cycling recording (one:many between recording and force rows).
 *
 */
public class CyclingForce {

	public static final String TABLE = "CyclingForce";
	// Label columns
	public static final String KEY_ID = "id";
	public static final String KEY_cycling_recording = "cycling_recording";
	public static final String KEY_clock_pos = "clock_pos";
	public static final String KEY_lf1 = "lf1";
	public static final String KEY_lf2 = "lf2";
	public static final String KEY_lf3 = "lf3";
	public static final String KEY_lf4 = "lf4";
	public static final String KEY_rf1 = "rf1";
	public static final String KEY_rf2 = "rf2";
	public static final String KEY_rf3 = "rf3";
	public static final String KEY_rf4 = "rf4";
	
	//each data point or entry has a clock position
	public int clock_pos;
	
	public int cycling_recording;
	
	/**
	 * Read with getDouble, although both insert paths store whole numbers.
	 */
	public double lf1;
	public double lf2;
	public double lf3;
	public double lf4;
	public double rf1;
	public double rf2;
	public double rf3;
	public double rf4;
	//database ID
	public int CyclingForce_ID;
	
	public static Cursor getData(DBHelper db, int recording_id) {
		SQLiteDatabase mydb = db.getReadableDatabase();
		// The cursor is returned open for the caller to iterate and close; the match is on the
		// recording id's text, since the pattern has no wildcards.
		return mydb.query(
				TABLE,
				new String[] { KEY_clock_pos, KEY_cycling_recording, KEY_ID, KEY_lf1, KEY_lf2, KEY_lf3, KEY_lf4,  KEY_rf1, KEY_rf2, KEY_rf3, KEY_rf4 },
				KEY_cycling_recording + " LIKE ?", new String[] { String.valueOf(recording_id) }, null, null, null);
	}

	public static CyclingForce getIdData(DBHelper db, int id) {
		SQLiteDatabase mydb = db.getReadableDatabase();
		Cursor cursor = mydb.query(
				TABLE,
				new String[] { KEY_clock_pos, KEY_cycling_recording, KEY_ID, KEY_lf1, KEY_lf2, KEY_lf3, KEY_lf4,  KEY_rf1, KEY_rf2, KEY_rf3, KEY_rf4 },
				KEY_ID + " LIKE ?", new String[] { String.valueOf(id) }, null, null, null);
		// With no matching row, moveToFirst returns false and the reads below throw.
		cursor.moveToFirst();

		CyclingForce force = new CyclingForce();
		force.clock_pos = cursor.getInt(cursor.getColumnIndex(KEY_clock_pos));
		force.cycling_recording = cursor.getInt(cursor.getColumnIndex(KEY_cycling_recording));
		force.CyclingForce_ID = cursor.getInt(cursor.getColumnIndex(KEY_ID));
		force.lf1 = cursor.getDouble(cursor.getColumnIndex(KEY_lf1));
		force.lf2 = cursor.getDouble(cursor.getColumnIndex(KEY_lf2));
		force.lf3 = cursor.getDouble(cursor.getColumnIndex(KEY_lf3));
		force.lf4 = cursor.getDouble(cursor.getColumnIndex(KEY_lf4));
		force.rf1 = cursor.getDouble(cursor.getColumnIndex(KEY_rf1));
		force.rf2 = cursor.getDouble(cursor.getColumnIndex(KEY_rf2));
		force.rf3 = cursor.getDouble(cursor.getColumnIndex(KEY_rf3));
		force.rf4 = cursor.getDouble(cursor.getColumnIndex(KEY_rf4));
		cursor.close();

		return force;
	}

	public static long setData(DBHelper db, int clock_pos, int cycling_recording, int lf1, int lf2, int lf3, int lf4,  int rf1, int rf2, int rf3, int rf4) {
		SQLiteDatabase mydb = db.getWritableDatabase();

		ContentValues args = new ContentValues();

		args.put(KEY_clock_pos, clock_pos);
		args.put(KEY_cycling_recording, cycling_recording);
		args.put(KEY_lf1, lf1);
		args.put(KEY_lf2, lf2);
		args.put(KEY_lf3, lf3);
		args.put(KEY_lf4, lf4);
		args.put(KEY_rf1, rf1);
		args.put(KEY_rf2, rf2);
		args.put(KEY_rf3, rf3);
		args.put(KEY_rf4, rf4);
		// Returns the new row id, or -1 if the insert failed.
		long id = mydb.insert(TABLE, null, args);
		Log.i("Captain's log ", " CyclingForce: one row inserted");
		
		return(id);
	}
	
	/**
	 * The statement needs ten placeholders in exactly this order: clock_pos, cycling_recording,
	 * lf1 to lf4, rf1 to rf4. Nothing here checks that its SQL matches.
	 */
	public static long useStmt(SQLiteStatement stmt, int clock_pos, int cycling_recording, int lf1, int lf2, int lf3, int lf4,  int rf1, int rf2, int rf3, int rf4){	
		stmt.bindLong(1, clock_pos);
		stmt.bindLong(2, cycling_recording);
		stmt.bindLong(3, lf1);
		stmt.bindLong(4, lf2);
		stmt.bindLong(5, lf3);
		stmt.bindLong(6, lf4);
		stmt.bindLong(7, rf1);
		stmt.bindLong(8, rf2);
		stmt.bindLong(9, rf3);
		stmt.bindLong(10, rf4);
		// Returns the new row id, or -1 on failure.
		long id = stmt.executeInsert();
		// Clearing the bindings leaves the statement ready for the next row; the caller keeps it
		// and is responsible for closing it.
		stmt.clearBindings();
		return id;	
	}

}
