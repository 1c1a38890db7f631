/*
 * Keeps a sliding window of up to 300 four-channel force samples and derives running metrics from
 * it. addNewData appends rows and drops the oldest once the window is full. smoothData sums the
 * four channels of each row and applies a moving average. calculateMetrics finds where those
 * smoothed totals cross 20 and writes stepTime, groundTime, flightTime, cadence and power into the
 * public fields. Data must be fed in first, and the metrics reflect only what is currently in the
 * window.
 */
package com.jallador.algorithm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

/**
 * Processes streaming data from running
 * 
 */
public class RunningStreaming {
	private String TAG = "Running Streaming";
	public int cadence;
	public int stepTime;
	public int groundTime;
	public int flightTime;
	public int power;

	/**
	 * One row per sample, with four channel columns; only rows below numDataPoints hold data that
	 * was fed in.
	 */
	private float[][] forceValues;
	/**
	 * Half-width of the averaging window: 3 gives 7 rows per average.
	 */
	private int smoothRadius = 3;
	private int numDataPoints = 0;
	private double strideLength;

	public RunningStreaming() {
		forceValues = new float[300][4];
	}

	public void addNewData(float[][] newData, int numNewData) {
		// check if we need to "scroll"
		if (numDataPoints + numNewData <= 300) {
			for (int i = numDataPoints; i < numDataPoints + numNewData; i++) {
				forceValues[i][0] = newData[i - numDataPoints][0];
				forceValues[i][1] = newData[i - numDataPoints][1];
				forceValues[i][2] = newData[i - numDataPoints][2];
				forceValues[i][3] = newData[i - numDataPoints][3];
			}
			numDataPoints += numNewData;
		} else {
			// Example: with 290 rows held and 20 arriving, scrollAmount is 10, rows 10..299 shift
			// down to 0..289, and the new rows then land in 280..299.
			int scrollAmount = (numDataPoints + numNewData) - 300;
			for (int i = scrollAmount; i < 300; i++) {
				forceValues[i - scrollAmount][0] = forceValues[i][0];
				forceValues[i - scrollAmount][1] = forceValues[i][1];
				forceValues[i - scrollAmount][2] = forceValues[i][2];
				forceValues[i - scrollAmount][3] = forceValues[i][3];
			}
			int i, j;
			// New rows fill the last numNewData slots and overwrite whatever the shift left there.
			for (i = 300 - numNewData, j = 0; i < 300; i++, j++) {
				forceValues[i][0] = newData[j][0];
				forceValues[i][1] = newData[j][1];
				forceValues[i][2] = newData[j][2];
				forceValues[i][3] = newData[j][3];
			}
			numDataPoints = 300;
		}
	}

	/**
	 * A simple moving average smoothing function
	 * 
	 * @return smoothed data
	 */
	public int[] smoothData() {
		ArrayList<Integer> tempList = new ArrayList<Integer>();
		double sum;

		// Rows within smoothRadius of either end lack a full window and are skipped, so the output
		// has numDataPoints - 6 values, or none with fewer than 7 rows.
		for (int i = smoothRadius; i < numDataPoints - smoothRadius; i++) {
			sum = 0;
			for (int j = -smoothRadius; j <= smoothRadius; j++) {
				sum += forceValues[i + j][0] + forceValues[i + j][1] + forceValues[i + j][2] + forceValues[i + j][3];
			}
			// The cast binds to sum, so the sum is truncated before the integer division.
			tempList.add((int) sum / (2 * smoothRadius + 1));
		}

		int smoothedValues[] = new int[tempList.size()];
		for (int i = 0; i < tempList.size(); i++) {
			smoothedValues[i] = tempList.get(i);
		}
		return smoothedValues;
	}

	/**
	 * Calculates the global running metrics
	 */
	public void calculateMetrics(Context context) {
		// smooth run data
		int force[] = smoothData();

		ArrayList<Integer> stepTimes = new ArrayList<Integer>();
		ArrayList<Integer> groundTimes = new ArrayList<Integer>();
		int runningTotal = 0;
		boolean footDown = false;
		int lastSwitch = 0;

		// A foot-down is a smoothed total rising above 20 and a lift-off is one falling below 20;
		// exactly 20 changes nothing. Index gaps are scaled by 10.
		for (int i = 1; i < force.length; i++) {
			runningTotal += force[i];
			if (footDown) {
				if (force[i] < 20) {
					footDown = false;
					groundTimes.add((i - lastSwitch) * 10);
				}
			} else if (!footDown) {
				if (force[i] > 20) {
					footDown = true;
					// The first foot-down only starts timing. Step times are the gaps between
					// consecutive foot-downs, e.g. foot-downs at 5 and 45 give 400.
					if (lastSwitch != 0) {
						stepTimes.add((i - lastSwitch) * 10);
					}
					lastSwitch = i;
				}
			}
		}

		int total = 0;
		for (int i = 0; i < stepTimes.size(); i++) {
			total += stepTimes.get(i);
		}
		if (stepTimes.size() != 0) {
			stepTime = total / stepTimes.size();
		} else {
			stepTime = 0;
			Log.i("power", "steptime is 0");
		}

		total = 0;
		for (int i = 0; i < groundTimes.size(); i++) {
			total += groundTimes.get(i);
		}
		if (groundTimes.size() != 0) {
			groundTime = total / groundTimes.size();
		} else {
			groundTime = 0;
		}
		flightTime = stepTime - groundTime;

		if (stepTime == 0) {
			cadence = 0;
		} else {
			// Example: stepTime 400 gives 1000 / 400 * 60 = 150.
			this.cadence = (int) (1000f / stepTime * 60f);
		}

		int avgForce = force.length == 0 ? 0 : runningTotal / force.length;
		
		//read user preferences for stride length
		SharedPreferences savedData = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
		double stepDistance = savedData.getFloat("com.jallador.RPM2.stepdistance", 2.032f);
		// Stored values outside 1 to 5 fall back to the default.
		if (stepDistance < 1 || stepDistance > 5) {
			stepDistance = 2.032f;
		}

		if (stepTime == 0) {
			power = 0;
			Log.i("power", "step power is 0");
		} else {
			this.power = (int) (1000f / stepTime * stepDistance * avgForce);
		}
	}

}
