/*
 * Drives the reconnect screen that follows a remote session. It reads the session's run type,
 * start time and list of insole time differences from the launching Intent. In demo mode the
 * connect button goes straight to DownloadActivity. Otherwise the button runs ConnectTask off the
 * UI thread, which connects the left insole and then the right one. On success it works out the
 * elapsed exercise time and forwards everything to DownloadActivity; on failure it re-enables the
 * button and shows an error dialog.
 */
package com.jallador.RPM2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jallador.bluetooth.InsoleCallbacks;
import com.jallador.helper.Rpm2Activity;

import java.util.ArrayList;

public class ReconnectActivity extends Rpm2Activity {
	
	Context context;
	int runningType;
	Intent intent;
	ProgressBar theCircle;
	Button connectButton;
	/**
	 * Set to 1 when both connections succeed and to 0 when either fails; this class only writes
	 * these flags.
	 */
	private int readyStatusLeft; //Ready = 1, not ready = 0
	private int readyStatusRight; //Ready = 1, not ready = 0
	SharedPreferences prefs;
	int duration;
	/**
	 * Wall-clock time in milliseconds when the exercise started; 0 if the extra is absent.
	 */
	long startTime;
	/**
	 * Per-session left-minus-right start-time offsets, passed on unchanged to DownloadActivity.
	 */
	ArrayList<Long> theDifference;
	
	protected void onCreate(Bundle savedInstanceState) {
		this.intent = getIntent();
		this.context = this;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_reconnect);
		
		Toolbar toolBar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolBar);
		toolBar.setTitleTextColor(Color.WHITE);
		
		ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Reconnect");
		
		// Falls back to 10 when no run type is supplied.
		this.runningType = this.intent.getIntExtra("runningType", 10);
		this.theDifference = (ArrayList)this.intent.getSerializableExtra("differenceTime");
		this.startTime = this.intent.getLongExtra("startTime", 0);
		
		this.theCircle = (ProgressBar) findViewById(R.id.circleOfLife);
		this.theCircle.setVisibility(View.INVISIBLE);
		
		prefs = this.context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
		String demoModeKey = "com.jallador.RPM2.prefs_demo";
		Boolean demoMode = prefs.getBoolean(demoModeKey,false);
		
		// Demo mode skips the insole connection and hands over without an "exerciseTime" extra.
		if(demoMode){
			//Set condition of button	
			connectButton = (Button) findViewById(R.id.connect_button);
			connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					connectButton.setEnabled(false);
					theCircle.setVisibility(View.VISIBLE);
					
					//Launch DownloadActivity
					Intent sendingIntent = new Intent(context, DownloadActivity.class);				
					sendingIntent.putExtra("exerciseType", 1);
					sendingIntent.putExtra("exerciseSubType", runningType);
					sendingIntent.putExtra("differenceTime", theDifference);
					startActivity(sendingIntent);
					ReconnectActivity.this.finish();
				}
			});
		}else{
				
			// Registers this activity for insole events before any connection attempt is made.
			InsoleManager.getInstance(this.context).setDelegate(context, this);
			
			//Set condition of button	
			connectButton = (Button) findViewById(R.id.connect_button);
			
			// Captured so the task can register this activity again as the insole delegate once
			// both connections succeed.
			final InsoleCallbacks callbacks = this;
			
			//Set action of button
			connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					connectButton.setEnabled(false);
					theCircle.setVisibility(View.VISIBLE);
					// The button stays disabled until onPostExecute decides whether to re-enable
					// it.
					new ConnectTask(context, callbacks).execute();
				}
			});
						
		}
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            case android.R.id.home:
            	onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
		
	/**
	 * Connects in the background and reports 0 for success; any other value is the first failing
	 * side's result code.
	 */
	private class ConnectTask extends AsyncTask<String, Integer, Integer> {
		
		private Context mContext;
		private InsoleCallbacks icall;
		
		public ConnectTask(Context ctx, InsoleCallbacks icall){
			this.mContext = ctx;
			this.icall = icall;
		}
		
		
	    /**
	     * The right insole is tried only after the left returns 0, so a left failure returns at
	     * once without touching the right.
	     */
	    protected Integer doInBackground(String... i) {
	    	int result = InsoleManager.getInstance(mContext).connectToLeftInsert(mContext);

			// If connection to left is extablished, we need to establish connection to right
			if (result == 0) {
				result = InsoleManager.getInstance(mContext).connectToRightInsert(mContext);
			}
			else {
				return result;
			}
		
			return result;
	    }
	    
	    /**
	     * Runs on the UI thread, so it can update views and start the next activity.
	     */
	    protected void onPostExecute(Integer result) {
	        theCircle.setVisibility(View.INVISIBLE);
	        ImageView rightFoot = (ImageView) findViewById(R.id.DC_foot_right);
			ImageView leftFoot = (ImageView) findViewById(R.id.DC_foot_left);
	        
	        if (result == 0) {
		      //Register delegate to the insoles
				InsoleManager.getInstance(mContext).setDelegate(mContext, this.icall);
				readyStatusLeft = 1;
				readyStatusRight = 1;
				
		        // "duration" is the planned exercise length in seconds, defaulting to 1 when
		        // absent.
		        duration = intent.getIntExtra("duration",1);
		        // Elapsed seconds since the recorded start. For example, a start 1,250,000 ms ago
		        // gives 1250 s; with duration 1200 it is capped to 1200 below. If startTime was
		        // never supplied (0), the raw value is huge, and the cap limits it to duration.
		        int durationInSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		        
		        if(durationInSeconds > duration){
		        	durationInSeconds = duration;
		        }
		        
		        //Launch DownloadActivity
				Intent sendingIntent = new Intent(context, DownloadActivity.class);				
				sendingIntent.putExtra("exerciseType", 1);
				sendingIntent.putExtra("exerciseSubType", runningType);
				sendingIntent.putExtra("exerciseTime", durationInSeconds);
				sendingIntent.putExtra("differenceTime", theDifference);
				startActivity(sendingIntent);
				ReconnectActivity.this.finish();
				
	        }else{
	        	readyStatusLeft = 0;
				readyStatusRight = 0;
	        	// Re-enabling the button lets the user retry the connection.
	        	connectButton.setEnabled(true);	
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("Error");
		        // Add the buttons
		        builder.setMessage("Unable to connect to inserts").setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		        // Create the AlertDialog
		        AlertDialog dialog = builder.create();
		        dialog.show();
	        }
			
	    }
	}
	
}
