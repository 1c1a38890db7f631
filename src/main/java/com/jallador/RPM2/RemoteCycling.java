/*
 * Sets up a remote cycling session from three spinners: hours, minutes and recording count. It
 * converts them into a duration in seconds and an even delay between recordings, and rejects
 * durations under 15 seconds per recording. In demo mode a valid setup goes straight to
 * ReconnectActivity. Otherwise the activity is the insole delegate: the start button sends an ANT
 * enable message twice, antEnableResponse waits for both sides and then starts the automatic
 * exercise. startExerciseCallback waits for both insoles to report a start, records their time
 * offset, disconnects and opens ReconnectActivity.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;

public class RemoteCycling extends Rpm2Activity {
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private String[] mDrawerTitles;
	private ArrayAdapter<String> mAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	int duration;
	int delay;
	int recordings;
	Context context;
	Intent intent;
	int backButtonCheck;
	TextView descriptionText;
	TextView hrText;
	TextView minText;
	TextView recordingText;
	TextView durationText;
	/**
	 * Each side's status becomes 1 once startExerciseCallback has been called for it; both must be
	 * 1 before handing over.
	 */
	int leftStatus;
	int rightStatus;
	/**
	 * Wall-clock milliseconds at which each side's start callback arrived; their difference is
	 * stored in timeDifference.
	 */
	long leftTime;
	long rightTime;
	/**
	 * Set by antEnableResponse for each side; both must be true before the auto exercise is
	 * started.
	 */
	Boolean leftEnable;
	Boolean rightEnable;
	/**
	 * Taken at button press and passed on, so ReconnectActivity can measure elapsed time.
	 */
	long startTime;
	ArrayList<Long> timeDifference;
	SharedPreferences prefs;
	String demoModeKey;
	
	protected void onCreate(Bundle savedInstanceState) {
		this.intent = getIntent();
		this.context = this;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_running);
		
		Toolbar toolBar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolBar);
		toolBar.setTitleTextColor(0xffffffff);
		
		Typeface font =  Typeface.createFromAsset(this.getAssets(), "fonts/Teko-Regular.ttf");
		
		descriptionText = (TextView)findViewById(R.id.description_text_label);
		hrText = (TextView)findViewById(R.id.hr_label);
		minText = (TextView)findViewById(R.id.min_label);	
		recordingText = (TextView)findViewById(R.id.recordings_text_label);
		durationText = (TextView)findViewById(R.id.duration_text_label);
		
		descriptionText.setTypeface(font);
		hrText.setTypeface(font);
		minText.setTypeface(font);
		recordingText.setTypeface(font);
		durationText.setTypeface(font);
		
		
		backButtonCheck = 0;
		leftStatus = 0;
		rightStatus = 0;
		leftEnable = false;
		rightEnable = false;
		
		// Starts empty each time the activity is created; startExerciseCallback appends one entry
		// when both sides have started.
		this.timeDifference = new ArrayList<Long>();
		
		//Create spinners
		Spinner hoursSpinner = (Spinner) findViewById(R.id.spinner_duration_hours);
		Spinner minutesSpinner = (Spinner) findViewById(R.id.spinner_duration_minutes);
		Spinner recordingsSpinner = (Spinner) findViewById(R.id.spinner_recordings);
		
		//Setup adapters for the spinners
		ArrayAdapter<CharSequence> hours_adapter = ArrayAdapter.createFromResource(this, R.array.hours_spin, android.R.layout.simple_spinner_item);
		hours_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hoursSpinner.setAdapter(hours_adapter);
		ArrayAdapter<CharSequence> minutes_adapter = ArrayAdapter.createFromResource(this, R.array.minutes_spin, android.R.layout.simple_spinner_item);
		minutes_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		minutesSpinner.setAdapter(minutes_adapter);
		// Preselects index 20 of the minutes array, which matches the 20-minute fallback used when
		// parsing fails.
		minutesSpinner.setSelection(20);
		ArrayAdapter<CharSequence> recordings_adapter = ArrayAdapter.createFromResource(this, R.array.recording_spin, android.R.layout.simple_spinner_item);
		recordings_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recordingsSpinner.setAdapter(recordings_adapter);
		// Preselects index 4 of the recordings array, in line with the fallback of 5 recordings.
		recordingsSpinner.setSelection(4);
		
		ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_action_select_all);
        ab.setTitle("Remote Cycling");

        Button startButton = (Button) findViewById(R.id.go_button);
        startButton.setTypeface(font);
        
        prefs = this.context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        demoModeKey = "com.jallador.RPM2.prefs_demo";
		Boolean demoMode = prefs.getBoolean(demoModeKey,false);
                
        if(demoMode){
	        startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					
					startTime = System.currentTimeMillis();
								
					int timeH=0;
					int timeM=20;
					String chosenTime;
					
					// Each spinner value is parsed on its own, so one unparsable entry falls back
					// to its default (5 recordings, 0 h, 20 min) without affecting the others.
					try{
						chosenTime = recordingsSpinner.getSelectedItem().toString();
						recordings = Integer.parseInt(chosenTime);
						Log.i("Captain's log", "Recordings set " + recordings);
					}catch (NumberFormatException e){
						Log.i("Captain's log", "Could not parse recordings " + e);
						recordings = 5;
					}
					
					//Get the inputed time
					try{
						chosenTime = hoursSpinner.getSelectedItem().toString();
						timeH = Integer.parseInt(chosenTime);
						Log.i("Captain's log", "timeH set " + timeH);
					}catch(NumberFormatException e){
						Log.i("Captain's log", "Could not parse time(h) " + e);
						timeH = 0;
					}
					
					try{
						chosenTime = minutesSpinner.getSelectedItem().toString();
						timeM = Integer.parseInt(chosenTime);
						Log.i("Captain's log", "timeM set " + timeM);
					}catch(NumberFormatException e){
						Log.i("Captain's log", "Could not parse time(m) " + e);
						timeM = 20;
					}
					
					
					int totalMinutes = (timeH * 60) + timeM;
					// Duration is in seconds, and each recording takes 10 s out of it. With 0 h,
					// 20 min and 5 recordings: duration = 1200, and the delay is (1200 - 50) / 6 =
					// 191 by integer division. The setup is rejected when recordings * 15 exceeds
					// the duration; for example, 1 min (60 s) with 5 recordings needs 75 s and
					// shows the error.
					duration = totalMinutes * 60;
					
					//Spread the recordings over the duration
					int delayTime = (duration - (recordings * 10)) / ((recordings + 1));
					
					//Is the duration too short?
					if(recordings * 15 > duration){
						//Show an alert dialog saying that this is not possible
			      		AlertDialog.Builder errDialogineer = new AlertDialog.Builder(context);
			      		errDialogineer.setTitle("Error");
			      		// Add the buttons
			      		errDialogineer.setMessage("Duration too short to support the amount of recordings. Either lower the number of recordings or increase the duration").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			      			public void onClick(DialogInterface dialog, int id) {
			      				dialog.cancel();
			      			}
			      		});
			      		// Create the AlertDialog
			      		AlertDialog dialog = errDialogineer.create();
			      		dialog.show();
					}else{
						
						Log.i("Captain's log", "Delay sent to the insoles " + delayTime);
						Log.i("Captain's log", "Recordings sent to the insoles  " + recordings);
						
			      		Intent sendingIntent = new Intent(context, ReconnectActivity.class);
			      		// Run type 11 tells ReconnectActivity which exercise subtype to pass on to
			      		// DownloadActivity.
			      		sendingIntent.putExtra("runningType", 11);
			      		sendingIntent.putExtra("duration", duration);
			      		sendingIntent.putExtra("recordings", recordings);
			      		sendingIntent.putExtra("differenceTime", timeDifference);
			      		sendingIntent.putExtra("startTime", startTime);
			      		startActivity(sendingIntent);
			      		RemoteCycling.this.finish();
					}
				}
	        });
	        
		}else{
			
			//Register RemoteCycling activity as delegate of roller insole events
			InsoleManager.getInstance(this.context).setDelegate(context, this);
					
			//Set action of button
			
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					
					// This branch computes the same values as the demo branch, but stores the
					// delay in the field so antEnableResponse can send it.
					startTime = System.currentTimeMillis();
								
					int timeH=0;
					int timeM=20;
					String chosenTime;
					
					try{
						chosenTime = recordingsSpinner.getSelectedItem().toString();
						recordings = Integer.parseInt(chosenTime);
						Log.i("Captain's log", "Recordings set " + recordings);
					}catch (NumberFormatException e){
						Log.i("Captain's log", "Could not parse recordings " + e);
						recordings = 5;
					}
					
					//Get the inputed time
					try{
						chosenTime = hoursSpinner.getSelectedItem().toString();
						timeH = Integer.parseInt(chosenTime);
						Log.i("Captain's log", "timeH set " + timeH);
					}catch(NumberFormatException e){
						Log.i("Captain's log", "Could not parse time(h) " + e);
						timeH = 0;
					}
					
					try{
						chosenTime = minutesSpinner.getSelectedItem().toString();
						timeM = Integer.parseInt(chosenTime);
						Log.i("Captain's log", "timeM set " + timeM);
					}catch(NumberFormatException e){
						Log.i("Captain's log", "Could not parse time(m) " + e);
						timeM = 20;
					}
					
					int totalMinutes = (timeH * 60) + timeM;
					duration = totalMinutes * 60;
					
					
					//Spread the recordings over the duration
					delay = (duration - (recordings * 10)) / ((recordings + 1));
					
					Log.i("Captain's log", "Delay sent to the insoles " + delay);
					Log.i("Captain's log", "Recordings sent to the insoles  " + recordings);
					
					//Is the duration too short?
					if(recordings * 15 > duration){
						//Show an alert dialog saying that this is not possible
			      		AlertDialog.Builder errDialogineer = new AlertDialog.Builder(context);
			      		errDialogineer.setTitle("Error");
			      		// Add the buttons
			      		errDialogineer.setMessage("Duration too short to support the amount of recordings. Either lower the number of recordings or increase the duration").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			      			public void onClick(DialogInterface dialog, int id) {
			      				dialog.cancel();
			      			}
			      		});
			      		// Create the AlertDialog
			      		AlertDialog dialog = errDialogineer.create();
			      		dialog.show();
					}else{
			      		
			      		//After the ant connection is established the program will move on to the 'antEnableResponse'
			      		InsoleManager.getInstance(context).sendAntEnableMessage(true, 100, 0x00);
			      		// The message is sent twice, once with each boolean value; nothing further
			      		// happens here until antEnableResponse has been called for both sides.
			      		InsoleManager.getInstance(context).sendAntEnableMessage(false, 100, 0x00);
					}
				}
	        });
		}
	}
	
	/**
	 * Synchronized so the two sides' flag and time updates, and the both-ready check, cannot
	 * interleave.
	 */
	public synchronized void startExerciseCallback(boolean left){
		if (left) {
			leftStatus = 1;
			leftTime = System.currentTimeMillis();
		}
		else {
			rightStatus = 1;
			rightTime = System.currentTimeMillis();
		}
		
		// Only the call that completes the pair hands over; the earlier call just records its
		// side.
		if (leftStatus == 1 && rightStatus ==1) {		
			//Store the time difference between the insoles
			timeDifference.add(leftTime-rightTime);
			
			// Disconnects before launching ReconnectActivity, which then connects to both insoles
			// again.
			InsoleManager.getInstance(context).disconnectFromInserts();
			
			//Launch reconnect status
			Intent sendingIntent = new Intent(context, ReconnectActivity.class);
			sendingIntent.putExtra("duration", duration);
			sendingIntent.putExtra("recordings", recordings);
			sendingIntent.putExtra("differenceTime", timeDifference);
			sendingIntent.putExtra("startTime", startTime);
			sendingIntent.putExtra("runningType",11);
			startActivity(sendingIntent);
			RemoteCycling.this.finish();
			
		}
	}
	
	//Not used in this implementation
	public void disconnectInsole(boolean left){
		
	}
	
	/**
	 * Waits until both sides have answered before starting; the enabled flag is not read here.
	 */
	public synchronized void antEnableResponse (boolean left, boolean enabled){
		// Only the side is recorded; a response with enabled set to false still counts as ready.
		if(left){
			leftEnable = true;
		}else{
			rightEnable = true;
		}
		
		if(leftEnable && rightEnable){
			// Uses the recordings and delay computed at button press. With the 5-recording,
			// 20-minute example, this sends 5 and 191.
			InsoleManager.getInstance(context).startAutoExercise(100, true, recordings, delay);
		}
	}
	
}
