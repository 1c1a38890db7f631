/*
 * Maps rows of the RunningRecording SQLite table to and from plain objects, through static helpers
 * that take a DBHelper or a prepared statement. Reads go through getListData, which returns an
 * open cursor for all rows of one exercise, or getIdData, which builds a single object from one
 * row. Writes go through setData, which does one ContentValues insert per call, or useStmt, which
 * binds values to a reused compiled insert statement. The KEY_ constants are the column names that
 * every query, insert and binding shares.
 */
package com.jallador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class RunningRecording {
    public static final String TABLE = "RunningRecording";
    // Labels Table Columns names
    /**
     * The Constant KEY_ID.
     */
    public static final String KEY_ID = "identry";

    public static final String KEY_timestamp = "time_stamp";

    public static final String KEY_cadence = "cadence";

    public static final String KEY_elapsed_time = "elapsed_time";

    public static final String KEY_flighttime_left = "flighttime_left";

    public static final String KEY_flighttime_right = "flighttime_right";

    public static final String KEY_groundtime_left = "groundtime_left";

    public static final String KEY_groundtime_right = "groundtime_right";

    public static final String KEY_pace = "pace";

    public static final String KEY_power_left = "power_left";

    public static final String KEY_power_right = "power_right";

    public static final String KEY_running_exercise_id = "running_exercise_id";

    public static final String KEY_steptime_left = "steptime_left";

    public static final String KEY_steptime_right = "steptime_right";
    public static final String KEY_strike_left = "strike_left";

    public static final String KEY_strike_right = "strike_right";
    /**
     * Public fields hold one row's values, one per column, and getIdData fills them.
     */
    public int cadence;
    public int elapsed_time;

    public double flighttime_left;

    public double flighttime_right;

    public double groundtime_left;

    public double groundtime_right;

    public double pace;

    public int power_left;

    public int power_right;

    public int running_exercise_id;

    public double steptime_left;

    public double steptime_right;
    public int strike_left;

    public int strike_right;
    public String time_stamp;

    // Property help us to keep data
    public int RunningRecording_ID;

    /**
     * Queries all recordings that belong to the given running exercise.
     *
     * @param running_exercise_id id of the running exercise
     * @return the cursor with values
     */
    public static Cursor getListData(DBHelper dbHelper, int running_exercise_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // LIKE with no wildcards matches rows whose id, taken as text, equals the given number, so
        // 5 matches 5 but not 15. The projection lists KEY_timestamp twice.
        Cursor cursor = db.query(TABLE, new String[]{
                KEY_elapsed_time, KEY_cadence, KEY_ID, KEY_flighttime_left, KEY_timestamp, KEY_flighttime_right,
                KEY_groundtime_left, KEY_groundtime_right, KEY_pace, KEY_power_left, KEY_power_right, KEY_running_exercise_id,
                KEY_steptime_left, KEY_steptime_right, KEY_strike_left, KEY_strike_right,
                KEY_timestamp}, KEY_running_exercise_id + " LIKE ?", new String[]{String.valueOf(running_exercise_id)}, null, null, null);

        // The cursor is returned open, so the caller must close it when done.
        return cursor;

    }

    /**
     * Get value according identry number
     *
     * @param id, id of value
     * @return object that contains complete information about table
     */
    public static RunningRecording getIdData(DBHelper dbHelper, int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{
                KEY_elapsed_time, KEY_cadence, KEY_ID, KEY_flighttime_left, KEY_timestamp, KEY_flighttime_right,
                KEY_groundtime_left, KEY_groundtime_right, KEY_pace, KEY_power_left, KEY_power_right, KEY_running_exercise_id,
                KEY_steptime_left, KEY_steptime_right, KEY_strike_left, KEY_strike_right,
                KEY_timestamp}, KEY_ID + " LIKE ?", new String[]{String.valueOf(id)}, null, null, null);
        // The method expects the id to exist and reads only the first matching row.
        cursor.moveToFirst();

        // Each value is found by column name rather than position, so the order of the projection
        // above does not matter here.
        RunningRecording running = new RunningRecording();
        running.cadence = cursor.getInt(cursor.getColumnIndex(KEY_cadence));
        running.flighttime_left = cursor.getInt(cursor.getColumnIndex(KEY_flighttime_left));
        running.flighttime_right = cursor.getInt(cursor.getColumnIndex(KEY_flighttime_right));
        running.time_stamp = cursor.getString(cursor.getColumnIndex(KEY_timestamp));
        running.elapsed_time = cursor.getInt(cursor.getColumnIndex(KEY_elapsed_time));
        running.groundtime_left = cursor.getInt(cursor.getColumnIndex(KEY_groundtime_left));
        running.groundtime_right = cursor.getInt(cursor.getColumnIndex(KEY_groundtime_right));
        running.pace = cursor.getInt(cursor.getColumnIndex(KEY_pace));
        running.running_exercise_id = cursor.getInt(cursor.getColumnIndex(KEY_running_exercise_id));
        running.power_left = cursor.getInt(cursor.getColumnIndex(KEY_power_left));
        running.power_right = cursor.getInt(cursor.getColumnIndex(KEY_power_right));
        running.steptime_left = cursor.getInt(cursor.getColumnIndex(KEY_steptime_left));
        running.steptime_right = cursor.getInt(cursor.getColumnIndex(KEY_steptime_right));
        running.strike_left = cursor.getInt(cursor.getColumnIndex(KEY_strike_left));
        running.strike_right = cursor.getInt(cursor.getColumnIndex(KEY_strike_right));
        running.RunningRecording_ID = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        // The cursor is closed before returning, so the returned object holds copies of the values
        // and needs no open database.
        cursor.close();
        return running;
    }

    /**
     * Inserts a row with the given running values into the database.
     *
     * @return the row id of the new row, or -1 on error
     */

    public static long setData(DBHelper dbHelper, int cadence_value, int elapsed_time_value, int flighttime_left_value,
                               int flighttime_right_value, int groundtime_left_value, int groundtime_right_value,
                               int steptime_left_value, int steptime_right_value,
                               int power_left_value, int power_right_value, int strike_left_value,
                               int strike_right_value, int pace_value, int running_exercise_id_value) {
        // Each call runs one separate insert. For many rows in a row, useStmt with a prepared
        // statement avoids rebuilding ContentValues every time.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_cadence, cadence_value);
        values.put(KEY_elapsed_time, elapsed_time_value);
        values.put(KEY_flighttime_left, flighttime_left_value);
        values.put(KEY_flighttime_right, flighttime_right_value);
        values.put(KEY_groundtime_left, groundtime_left_value);
        values.put(KEY_groundtime_right, groundtime_right_value);
        values.put(KEY_pace, pace_value);
        values.put(KEY_power_left, power_left_value);
        values.put(KEY_power_right, power_right_value);
        values.put(KEY_running_exercise_id, running_exercise_id_value);
        values.put(KEY_steptime_left, steptime_left_value);
        values.put(KEY_steptime_right, steptime_right_value);
        values.put(KEY_strike_left, strike_left_value);
        values.put(KEY_strike_right, strike_right_value);

        // The row id is -1 if the insert failed, and that value is also logged and returned.
        long id = db.insert(TABLE, null, values);
        Log.i("Captain's log ", "RunningRecording: row with ID: " + id + " created");

        return id;
    }


    /**
     * Binds the given values to a compiled insert statement and runs it, so one statement can be
     * reused for many rows. The statement must have exactly 14 placeholders, with its columns
     * listed in the binding order below, not in the order of the parameters.
     */
    public static long useStmt(android.database.sqlite.SQLiteStatement stmt, int cadence_value, int elapsed_time_value,
                               int flighttime_left_value, int flighttime_right_value, int groundtime_left_value,
                               int groundtime_right_value, int steptime_left_value, int steptime_right_value,
                               int power_left_value, int power_right_value, int strike_left_value,
                               int strike_right_value, int pace_value, int running_exercise_id_value) {

        // The positions follow the column order cadence, elapsed_time, flighttime L/R, groundtime
        // L/R, pace, power L/R, running_exercise_id, steptime L/R, strike L/R. For example,
        // pace_value goes to slot 7 even though it is the 13th parameter.
        stmt.bindLong(1, cadence_value);
        stmt.bindLong(2, elapsed_time_value);
        stmt.bindLong(3, flighttime_left_value);
        stmt.bindLong(4, flighttime_right_value);
        stmt.bindLong(5, groundtime_left_value);
        stmt.bindLong(6, groundtime_right_value);
        stmt.bindLong(7, pace_value);
        stmt.bindLong(8, power_left_value);
        stmt.bindLong(9, power_right_value);
        stmt.bindLong(10, running_exercise_id_value);
        stmt.bindLong(11, steptime_left_value);
        stmt.bindLong(12, steptime_right_value);
        stmt.bindLong(13, strike_left_value);
        stmt.bindLong(14, strike_right_value);


        // Returns the new row id, or -1 if the insert failed.
        long id = stmt.executeInsert();

        // Clearing the bindings resets every slot to null, so the next call starts with no
        // leftover values from this row.
        stmt.clearBindings();

        return id;

    }

}
