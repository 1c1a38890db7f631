/*
 * Builds the SQL for eight tables from the column constants in the record classes, plus literal
 * column names for the running-recording and cycling tables. It creates them the first time the
 * database file is opened. When the version number rises, it drops and recreates all of them. The
 * record classes get their SQLiteDatabase through this helper, so the schema is created or
 * upgraded on their first read or write. No table declares a FOREIGN KEY, so the order of the
 * create and drop statements has no effect on constraints.
 */
package com.jallador.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Database helper which creates and upgrades the database and provides the SQL objects 
 *  which can be used to interact with it. */
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * INTEGER PRIMARY KEY makes the column an alias for SQLite's rowid, and AUTOINCREMENT stops
	 * ids of deleted rows from being reused, so new ids only grow.
	 */
	private static final String ID_TYPE			= " INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final String INT_TYPE		= " INTEGER";
	private static final String REAL_TYPE		= " REAL";
	private static final String TEXT_TYPE 		= " TEXT";
	/**
	 * SQLite has no separate date type; a column declared DATETIME gets NUMERIC affinity, and the
	 * text that datetime() produces is stored as text.
	 */
	private static final String DATE_TYPE		= " DATETIME";
	private static final String COMMA_SEP 		= ",";
	
	/**
	 * Built from the Exercise constants, so renaming a constant changes the schema and the queries
	 * together; this table has no timestamp column.
	 */
	private static final String CREATE_TABLE_EXERCISE = "CREATE TABLE " + Exercise.TABLE + " (" +
			Exercise.KEY_ID + ID_TYPE + COMMA_SEP +
			Exercise.KEY_type + INT_TYPE + COMMA_SEP +
			Exercise.KEY_uploaded + INT_TYPE +
			")";
	
	/**
	 * IF EXISTS lets onUpgrade run even when an older database never had this table.
	 */
	private static final String SQL_DELETE_EXERCISE = "DROP TABLE IF EXISTS " + Exercise.TABLE;
	
	/**
	 * The DEFAULT is evaluated by SQLite at insert time only when the insert omits the column, and
	 * gives local time as YYYY-MM-DD HH:MM:SS text.
	 */
	private static final String CREATE_TABLE_FLEX_EXERCISE = "CREATE TABLE " + FlexExercise.TABLE + " (" +
			FlexExercise.KEY_elapsed_time + INT_TYPE + COMMA_SEP +
			FlexExercise.KEY_exercise_id + INT_TYPE + COMMA_SEP +
			FlexExercise.KEY_type + INT_TYPE + COMMA_SEP +
			FlexExercise.KEY_ID + ID_TYPE + COMMA_SEP +
			FlexExercise.KEY_left_a_angle + REAL_TYPE + COMMA_SEP +
			FlexExercise.KEY_left_m_angle + REAL_TYPE + COMMA_SEP +
			FlexExercise.KEY_left_reps + INT_TYPE + COMMA_SEP +
			FlexExercise.KEY_right_a_angle + REAL_TYPE + COMMA_SEP +
			FlexExercise.KEY_right_m_angle + REAL_TYPE + COMMA_SEP +
			FlexExercise.KEY_right_reps + INT_TYPE + COMMA_SEP +
			FlexExercise.KEY_timestamp + DATE_TYPE + " DEFAULT (datetime('now','localtime'))" +
			" )";

	private static final String SQL_DELETE_FLEX_EXERCISE = "DROP TABLE IF EXISTS " + FlexExercise.TABLE;
	
	private static final String CREATE_TABLE_FORCE_EXERCISE = "CREATE TABLE " + ForceExercise.TABLE + " (" +
			ForceExercise.KEY_elapsed_time + INT_TYPE + COMMA_SEP +
			ForceExercise.KEY_exercise_id + INT_TYPE + COMMA_SEP +
			ForceExercise.KEY_type + INT_TYPE + COMMA_SEP +
			ForceExercise.KEY_ID + ID_TYPE + COMMA_SEP +
			ForceExercise.KEY_lf1 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_lf2 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_lf3 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_lf4 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_rf1 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_rf2 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_rf3 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_rf4 + REAL_TYPE + COMMA_SEP +
			ForceExercise.KEY_timestamp + DATE_TYPE + " DEFAULT (datetime('now','localtime'))" +
			" )";

	private static final String SQL_DELETE_FORCE_EXERCISE = "DROP TABLE IF EXISTS " + ForceExercise.TABLE;
	
	private static final String CREATE_TABLE_RUNNING_EXERCISE = "CREATE TABLE " + RunningExercise.TABLE + " (" +
			RunningExercise.KEY_elapsed_time + INT_TYPE + COMMA_SEP +
			RunningExercise.KEY_exercise_id + INT_TYPE + COMMA_SEP +
			RunningExercise.KEY_ID + ID_TYPE + COMMA_SEP +
			RunningExercise.KEY_num_recordings + INT_TYPE + COMMA_SEP +
			RunningExercise.KEY_run_type + INT_TYPE + COMMA_SEP +
			RunningExercise.KEY_timestamp + DATE_TYPE + " DEFAULT (datetime('now','localtime'))" +
			" )";
	
	private static final String SQL_DELETE_RUNNING_EXERCISE = "DROP TABLE IF EXISTS " + RunningExercise.TABLE;

	/**
	 * Column names here and in the cycling tables are literals rather than constants, so any code
	 * that reads or writes these tables must spell them the same way; running_exercise_id holds a
	 * RunningExercise id, but nothing enforces that link.
	 */
	private static final String CREATE_TABLE_RUNNING_RECORDING = "CREATE TABLE RunningRecording (" +
			"cadence" + INT_TYPE + COMMA_SEP +
			"elapsed_time" + INT_TYPE + COMMA_SEP +
			"flighttime_left" + REAL_TYPE + COMMA_SEP +
			"flighttime_right" + REAL_TYPE + COMMA_SEP +
			"groundtime_left" + REAL_TYPE + COMMA_SEP +
			"groundtime_right" + REAL_TYPE + COMMA_SEP +
			"identry" + ID_TYPE + COMMA_SEP +
			"pace" + REAL_TYPE + COMMA_SEP +
			"power_left" + INT_TYPE + COMMA_SEP +
			"power_right" + INT_TYPE + COMMA_SEP +
			"running_exercise_id" + INT_TYPE + COMMA_SEP +
			"steptime_left" + REAL_TYPE + COMMA_SEP +
			"steptime_right" + REAL_TYPE + COMMA_SEP +
			"strike_left" + INT_TYPE + COMMA_SEP +
			"strike_right" + INT_TYPE + COMMA_SEP +
			"time_stamp" + DATE_TYPE + " DEFAULT (datetime('now','localtime'))" +
			" )";

	private static final String SQL_DELETE_RUNNING_RECORDING = "DROP TABLE IF EXISTS RunningRecording";
	
	private static final String CREATE_TABLE_CYCLING_EXERCISE = "CREATE TABLE CyclingExercise (" +
			"elapsed_time" + INT_TYPE + COMMA_SEP +
			"exercise_id" + INT_TYPE + COMMA_SEP +
			"id" + ID_TYPE + COMMA_SEP +
			"num_recordings" + INT_TYPE + COMMA_SEP +
			"time_stamp" + DATE_TYPE + " DEFAULT (datetime('now','localtime'))" +
			" )";
	
	private static final String SQL_DELETE_CYCLING_EXERCISE = "DROP TABLE IF EXISTS CyclingExercise";

	/**
	 * Unlike the other recording tables, this table and CyclingForce have no timestamp default, so
	 * their rows hold only the values an insert supplies.
	 */
	private static final String CREATE_TABLE_CYCLING_RECORDING = "CREATE TABLE CyclingRecording (" +
			"cadence" + INT_TYPE + COMMA_SEP +
			"cycling_exercise_id" + INT_TYPE + COMMA_SEP +
			"id" + ID_TYPE + COMMA_SEP +
			"left_power" + INT_TYPE + COMMA_SEP +
			"right_power" + INT_TYPE + COMMA_SEP +
			"elapsed_time" + DATE_TYPE +
			")";

	private static final String SQL_DELETE_CYCLING_RECORDING = "DROP TABLE IF EXISTS CyclingRecording";

	private static final String CREATE_TABLE_CYCLING_FORCE = "CREATE TABLE CyclingForce (" +
			"clock_pos" + INT_TYPE + COMMA_SEP +
			"cycling_recording" + INT_TYPE + COMMA_SEP +
			"id" + ID_TYPE + COMMA_SEP +
			"lf1" + REAL_TYPE + COMMA_SEP +
			"lf2" + REAL_TYPE + COMMA_SEP +
			"lf3" + REAL_TYPE + COMMA_SEP +
			"lf4" + REAL_TYPE + COMMA_SEP +
			"rf1" + REAL_TYPE + COMMA_SEP +
			"rf2" + REAL_TYPE + COMMA_SEP +
			"rf3" + REAL_TYPE + COMMA_SEP +
			"rf4" + REAL_TYPE +
			")";

	private static final String SQL_DELETE_CYCLING_FORCE = "DROP TABLE IF EXISTS CyclingForce";

	
	
	/**
	 * Raising this number makes the next open call onUpgrade, which deletes every stored row; an
	 * installed version higher than this makes SQLiteOpenHelper's default downgrade handling throw
	 * on open.
	 */
	private static final int DATABASE_VERSION 	= 7;
	/**
	 * Changing the file name starts a new, empty database and leaves the old file unused on the
	 * device.
	 */
	private static final String DATABASE_NAME 		= "RPM2Exercises.db";
	
	public DBHelper(Context context) {
		// A null CursorFactory selects the default cursor; the file is not opened or created until
		// getReadableDatabase or getWritableDatabase is first called.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this once, inside a transaction, when the file has no schema yet;
		// if any statement throws, the transaction rolls back and the next open tries again.
		db.execSQL(CREATE_TABLE_EXERCISE);
		db.execSQL(CREATE_TABLE_FLEX_EXERCISE);
		db.execSQL(CREATE_TABLE_FORCE_EXERCISE);
		db.execSQL(CREATE_TABLE_RUNNING_EXERCISE);
		db.execSQL(CREATE_TABLE_RUNNING_RECORDING);
		db.execSQL(CREATE_TABLE_CYCLING_EXERCISE);
		db.execSQL(CREATE_TABLE_CYCLING_RECORDING);
		db.execSQL(CREATE_TABLE_CYCLING_FORCE);
		
	}
	/** Cheap schema "upgrade". Will just rebuild the database when it is opened after the database version 
	 * is updated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All eight tables are dropped whatever oldVersion and newVersion are, so every version
		// step loses all data. The drops must come first because the CREATE statements have no IF
		// NOT EXISTS and would fail on an existing table.
		db.execSQL(SQL_DELETE_EXERCISE);
		db.execSQL(SQL_DELETE_FLEX_EXERCISE);
		db.execSQL(SQL_DELETE_FORCE_EXERCISE);
		db.execSQL(SQL_DELETE_RUNNING_EXERCISE);
		db.execSQL(SQL_DELETE_RUNNING_RECORDING);
		db.execSQL(SQL_DELETE_CYCLING_EXERCISE);
		db.execSQL(SQL_DELETE_CYCLING_RECORDING);
		db.execSQL(SQL_DELETE_CYCLING_FORCE);
		onCreate(db);
		
	}

}
