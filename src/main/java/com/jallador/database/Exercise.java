/*
 * Holds the Exercise table and column names that DBHelper builds its schema from, plus fields
 * matching one row.
 */
package com.jallador.database;

public class Exercise {
	public static final String KEY_ID 			= "entryid";
	public static final String KEY_type 		= "exercise_type";
	public static final String KEY_uploaded 	= "uploaded";
	public static final String TABLE 			= "Exercise";
	
	public int exercise_ID;
	public int exercise_type;
	public int uploaded;
	
}
