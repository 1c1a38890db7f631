/*
 * Estimates cycling cadence, power and a segmented force profile from a sliding window of one
 * insole's samples. addNewData fills a 300-slot window of acceleration and four-channel force
 * samples, dropping the oldest samples once full, and recomputes a smoothed acceleration trace.
 * calculateCadence finds crank strokes as long, large swings in that trace; the power methods turn
 * the last 100 force samples, a cadence and a stored crank length into watts. takeSnapshot records
 * cadence, smoothed power and a 12-row force profile into parallel lists, which snapshotsToArray
 * flattens. addNewData, clearWindow, calculateCadence and takeSnapshot synchronize on the
 * instance, so intake and analysis do not interleave.
 */
package com.jallador.algorithm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class CyclingStreaming {
    private String TAG = "Cycling Streaming";
    /**
     * Number of following smoothed samples each point is compared with. It also sets the smoothing
     * offsets (-8 to LOOKAHEAD - 10), and the last 17 samples of the window get no direction
     * label.
     */
    private final int LOOKAHEAD = 17;
    private final char INCLINING = 1, DECLINING = 0;
    /**
     * Treated as samples per second: the power methods average the last HZ samples, and cadence
     * turns a sample gap into rpm with it.
     */
    private final int HZ = 100;

    /**
     * Window of at most 300 samples; dataPoints counts the valid entries from index 0, and each
     * forceData row holds four force channels for one sample.
     */
    private int[] accelData = new int[300];
    private float[][] forceData = new float[300][4];
    private int[] smoothedAccelData = new int[300];
    private int dataPoints = 0;

    /**
     * The last three channel 0 + channel 1 power totals, which takeSnapshot averages.
     */
    private int currentPower = 0;
    private int previousPower = 0;
    private int lastPower = 0;
    /**
     * Parallel lists: each takeSnapshot call appends exactly one entry to all three, so index j
     * names the same snapshot in each.
     */
    private ArrayList<Integer> cadenceSnapshot = new ArrayList<Integer>();
    private ArrayList<Integer> powerSnapshot = new ArrayList<Integer>();
    private ArrayList<ArrayList<int[]>> forceSnapshot = new ArrayList<ArrayList<int[]>>();
    SharedPreferences prefs;
    /**
     * The power methods read this key as a crank length code; if the key is absent they use 6.
     */
    private String crankCyclingKey;

    public CyclingStreaming(Context context) {
        prefs = context.getSharedPreferences("com.jallador.RPM2", Context.MODE_PRIVATE);
        crankCyclingKey = "com.jallador.RPM2.cycling_crank";
    }

    /**
     * numNewSamples is the number of new samples and must be at most 300; aData and fData must
     * hold at least that many. Force rows are kept by reference, so callers must not change them
     * afterwards.
     */
    public void addNewData(int numNewSamples, int[] aData, float[][] fData) {
        synchronized (this) {
            // When the window would overflow, the oldest samples are shifted out. With 300 (or 298)
            // stored and 4 new, entries 4..299 (2..297) move to 0..295 and the new ones fill 296..299.
            if (dataPoints + numNewSamples > 300) {
                int advancedSlots = dataPoints + numNewSamples - 300;
                for (int i = advancedSlots; i < dataPoints; i++) {
                    accelData[i - advancedSlots] = accelData[i];
                    forceData[i - advancedSlots] = forceData[i];
                }
                int k = 0;
                // This tail, 300 - numNewSamples to 299, is exactly the range left stale by the
                // shift, because dataPoints - advancedSlots equals 300 - numNewSamples.
                for (int i = 300 - numNewSamples; i < 300; i++) {
                    accelData[i] = aData[k];
                    forceData[i] = fData[k];
                    k++;
                }
                dataPoints = 300;
            } else {
                for (int i = dataPoints; i < dataPoints + numNewSamples; i++) {
                    accelData[i] = aData[i - dataPoints];
                    forceData[i] = fData[i - dataPoints];
                }
                dataPoints += numNewSamples;
            }
            // Smoothing reruns over the whole window on every call, but it does nothing until the
            // window is full.
            smoothAccelData();
        }
    }

    /** Empties the window for a new rep; the snapshots taken so far stay. */
    public synchronized void clearWindow() {
        dataPoints = 0;
    }

    /**
     * Centred moving average over offsets -8 to 7 (16 samples), clipped at the window ends and
     * divided by the number of samples actually used; integer division truncates. For example, k =
     * 0 averages indices 0 to 7, and k = 299 averages 291 to 299.
     */
    private void smoothAccelData() {
        if (dataPoints < 300) {
            return;
        }
        for (int k = 0; k < dataPoints; k++) {
            int dataNumber = 0;
            int accel = 0;
            for (int i = -8; i < LOOKAHEAD - 9; i++) {
                if (k + i >= 0 && k + i < dataPoints) {
                    dataNumber++;
                    accel += accelData[k + i];
                }
            }
            if (dataNumber != 0) {
                accel /= dataNumber;
            }
            smoothedAccelData[k] = accel;
        }
    }

    /**
     * Returns 0 until the window holds 300 samples. The last LOOKAHEAD samples have no full
     * lookahead and are left out. Holds the lock like takeSnapshot: the other insole's thread
     * reads this cadence while this insole's thread adds samples.
     */
    public synchronized int calculateCadence() {
        if (dataPoints < 300) {
            return 0;
        }
        int countedTurns = 0;

        // Each point i is labelled by a vote over its next 17 smoothed values: +1 for each higher
        // value, -1 for each equal or lower one. Seventeen is odd, so the score is never 0; a
        // positive score means INCLINING.
        char[] aheadCheckDirection = new char[dataPoints - LOOKAHEAD];
        for (int i = 0; i < dataPoints - LOOKAHEAD; i++) {
            int comparison = 0;
            for (int j = 1; j <= LOOKAHEAD; j++) {
                if (smoothedAccelData[i] >= smoothedAccelData[i + j]) {
                    comparison--;
                } else {
                    comparison++;
                }
            }
            if (comparison > 0) {
                aheadCheckDirection[i] = INCLINING;
            } else {
                aheadCheckDirection[i] = DECLINING;
            }
        }
        short consecutive = 0;
        char currentDirection = INCLINING;
        double currentValue = 0;
        double valueDif = 0;
        double totalDistance = 0;
        int previousSequenceLength = 0;
        // Walks the labels as runs. A change of label ends the current run only if the run lasted
        // at least 6 samples and the smoothed value moved more than 10000 from the run's start
        // value. Otherwise the change is ignored and the run continues, without consecutive
        // growing.
        for (int i = 0; i < dataPoints - LOOKAHEAD; i++) {
            if (i == 0) {
                currentDirection = aheadCheckDirection[i];
                currentValue = smoothedAccelData[i];
                consecutive = 1;
                continue;
            }
            if (currentDirection == aheadCheckDirection[i]) {
                consecutive++;
                continue;
            }
            if (consecutive < 6) {
                continue;
            }
            valueDif = Math.abs(currentValue - smoothedAccelData[i]);
            if (valueDif > 10000) {
                // Each accepted end of an inclining run counts one turn. totalDistance sums the
                // sample gaps between successive turns, so it holds countedTurns - 1 gaps.
                if (currentDirection == INCLINING) {
                    countedTurns++;
                    if (previousSequenceLength != 0) {
                        totalDistance += i - previousSequenceLength;
                    }
                    previousSequenceLength = i;
                }
                currentDirection = aheadCheckDirection[i];
                currentValue = smoothedAccelData[i];
                consecutive = 1;
            }
        }
        if (countedTurns < 2) {
            return 0;
        } else {
            // Converts the mean samples per turn into rpm. For example, turns at samples 20, 120
            // and 220 give totalDistance 200 over 2 gaps, which is 100 samples per turn, so 100 /
            // 100 * 60 = 60 rpm.
            return (int) (HZ / (totalDistance / (countedTurns - 1)) * 60);
        }
    }

    /**
     * Sums all four force channels per sample over the last HZ samples and blends the result as
     * 0.25 * max + 0.75 * mean. That blend is taken as pounds and converted to newtons, multiplied
     * by crank length for torque, and then by cadence in rad/s for power. maxForce starts at 0, so
     * a window of only negative sums uses 0 as the max. For example, a blend of 50 lb is about
     * 222.4 N; at 172.5 mm that is 38.37 N·m, and at 90 rpm (9.425 rad/s) the result truncates to
     * 361 W.
     */
    public int calculatePower(int cadence) {
        if (dataPoints < HZ) {
            return 0;
        }
        double avgForce = 0;
        double maxForce = 0;
        for (int i = dataPoints - HZ; i < dataPoints; i++) {
            double totalForce = forceData[i][0] + forceData[i][1] + forceData[i][2] + forceData[i][3];
            avgForce += totalForce;
            maxForce = Math.max(totalForce, maxForce);
        }
        if (dataPoints - HZ >= 0) {
            avgForce /= HZ;
        }
        avgForce = 0.25 * maxForce + 0.75 * avgForce;

        //Convert unit to force in Newton
        avgForce = avgForce * 0.453592 * 9.80665002864;  //converts from lbs to newtons

        //selects crank length in meters from the stored preference
        double crankLength;
        // Codes 1 to 8 map to 160.0 mm through 177.5 mm in 2.5 mm steps. Any other code, including
        // 0 or 9, gives 180 mm, and the default 6 gives 172.5 mm.
        int value = prefs.getInt(crankCyclingKey, 6);
        if (value == 1) {
            crankLength = 0.1600;
        } else if (value == 2) {
            crankLength = 0.1625;
        } else if (value == 3) {
            crankLength = 0.1650;
        } else if (value == 4) {
            crankLength = 0.1675;
        } else if (value == 5) {
            crankLength = 0.1700;
        } else if (value == 6) {
            crankLength = 0.1725;
        } else if (value == 7) {
            crankLength = 0.1750;
        } else if (value == 8) {
            crankLength = 0.1775;
        } else {
            crankLength = 0.1800;
        }

        double torque = avgForce * crankLength;
        double angularSpeed = cadence / 60.0 * 6.2831853;
        int power = (int) (torque * angularSpeed);
        return power;
    }

    /**
     * Same steps as calculatePower but on force channel 0 alone. takeSnapshot adds this to the
     * channel 1 result, so channels 2 and 3 do not enter snapshot power.
     */
    public int calculatePowerF1(int cadence) {
        if (dataPoints < HZ) {
            return 0;
        }
        double avgForce = 0;
        double maxForce = 0;
        for (int i = dataPoints - HZ; i < dataPoints; i++) {
            double totalForce = forceData[i][0];
            avgForce += totalForce;
            maxForce = Math.max(totalForce, maxForce);
        }
        if (dataPoints - HZ >= 0) {
            avgForce /= HZ;
        }
        avgForce = 0.25 * maxForce + 0.75 * avgForce;
        avgForce = avgForce * 0.453592 * 9.80665002864; //converts from lbs to newtons

        //selects crank length in meters from the stored preference
        double crankLength;
        int value = prefs.getInt(crankCyclingKey, 6);
        if (value == 1) {
            crankLength = 0.1600;
        } else if (value == 2) {
            crankLength = 0.1625;
        } else if (value == 3) {
            crankLength = 0.1650;
        } else if (value == 4) {
            crankLength = 0.1675;
        } else if (value == 5) {
            crankLength = 0.1700;
        } else if (value == 6) {
            crankLength = 0.1725;
        } else if (value == 7) {
            crankLength = 0.1750;
        } else if (value == 8) {
            crankLength = 0.1775;
        } else {
            crankLength = 0.1800;
        }

        double torque = avgForce * crankLength;
        double angularSpeed = cadence / 60.0 * 6.2831853;
        int power = (int) (torque * angularSpeed);
        return power;
    }

    /**
     * Channel 1 counterpart of calculatePowerF1, with identical steps.
     */
    public int calculatePowerF2(int cadence) {
        if (dataPoints < HZ) {
            return 0;
        }
        double avgForce = 0;
        double maxForce = 0;
        for (int i = dataPoints - HZ; i < dataPoints; i++) {
            double totalForce = forceData[i][1];
            avgForce += totalForce;
            maxForce = Math.max(totalForce, maxForce);
        }
        if (dataPoints - HZ >= 0) {
            avgForce /= HZ;
        }
        avgForce = 0.25 * maxForce + 0.75 * avgForce;
        avgForce = avgForce * 0.453592 * 9.80665002864; //converts from lbs to newtons

        //selects crank length in meters from the stored preference
        double crankLength;
        int value = prefs.getInt(crankCyclingKey, 6);
        if (value == 1) {
            crankLength = 0.1600;
        } else if (value == 2) {
            crankLength = 0.1625;
        } else if (value == 3) {
            crankLength = 0.1650;
        } else if (value == 4) {
            crankLength = 0.1675;
        } else if (value == 5) {
            crankLength = 0.1700;
        } else if (value == 6) {
            crankLength = 0.1725;
        } else if (value == 7) {
            crankLength = 0.1750;
        } else if (value == 8) {
            crankLength = 0.1775;
        } else {
            crankLength = 0.1800;
        }

        double torque = avgForce * crankLength;
        double angularSpeed = cadence / 60.0 * 6.2831853;
        int power = (int) (torque * angularSpeed);
        return power;
    }

    /**
     * Holds the lock so addNewData cannot shift the window mid-analysis. Cadence and power are
     * recorded even before the window is full; the force profile is then all zeros, so each
     * snapshot's cadence, power and forces keep the same index.
     */
    public void takeSnapshot(int cadence) {
        synchronized (this) {
            Log.i(TAG, "Taking a snapshot");
            cadenceSnapshot.add(cadence);
            // The cadence just appended is read back, so both calls receive the cadence argument.
            int power1 = calculatePowerF1(cadenceSnapshot.get(cadenceSnapshot.size() - 1));
            int power2 = calculatePowerF2(cadenceSnapshot.get(cadenceSnapshot.size() - 1));
            currentPower = power1 + power2;
            // Three-point moving average of this total and the two before it, with zeros before
            // the first snapshots. For example, totals 300, 330 and 360 give 100, then (300 + 330
            // + 0) / 3 = 210, then (330 + 360 + 300) / 3 = 330.
            int cPower = (previousPower + currentPower + lastPower) / 3;
            lastPower = previousPower;
            previousPower = currentPower;
            powerSnapshot.add(cPower);
            // Twelve rows of four channel sums: rows 0 to 5 are the six segments of inclining
            // strokes, and rows 6 to 11 those of declining strokes.
            ArrayList<int[]> forceAverages = new ArrayList<>();
            for (int idx = 0; idx < 12; idx++) {
                forceAverages.add(new int[4]);
            }
            if (dataPoints < 300) {
                forceSnapshot.add(forceAverages);
                return;
            }
            // The labels and run rules here match calculateCadence exactly; keeping them equal
            // keeps the strokes counted there and profiled here the same.
            char[] aheadCheckDirection = new char[dataPoints - LOOKAHEAD];
            for (int i = 0; i < dataPoints - LOOKAHEAD; i++) {
                int comparison = 0;
                for (int j = 1; j <= LOOKAHEAD; j++) {
                    if (smoothedAccelData[i] >= smoothedAccelData[i + j]) {
                        comparison--;
                    } else {
                        comparison++;
                    }
                }
                if (comparison > 0) {
                    aheadCheckDirection[i] = INCLINING;
                } else {
                    aheadCheckDirection[i] = DECLINING;
                }
            }
            short consecutive = 0;
            char currentDirection = INCLINING;
            double currentValue = 0;
            double valueDif = 0;
            // Unlike in calculateCadence, previousSequenceLength here is the start index of the
            // current run, where its forces are read from; it begins at 0.
            int previousSequenceLength = 0;
            int totalUpstrokes = 0;
            int totalDownstrokes = 0;
            for (int i = 0; i < dataPoints - LOOKAHEAD; i++) {
                if (i == 0) {
                    currentDirection = aheadCheckDirection[i];
                    currentValue = smoothedAccelData[i];
                    consecutive = 1;
                    continue;
                }
                if (currentDirection == aheadCheckDirection[i]) {
                    consecutive++;
                    continue;
                }
                if (consecutive < 6) {
                    continue;
                }
                valueDif = Math.abs(currentValue - smoothedAccelData[i]);
                if (valueDif > 10000) {
                    // Split the finished stroke into six segments and average the forces of each
                    int[] singleForceAverage = new int[4];
                    // The run is split into six segments, and the first cleanup segments take one
                    // extra sample. For example, 20 samples give repetitions 3 and cleanup 2, so
                    // the sizes are 4, 4, 3, 3, 3, 3. Runs that reach this point are at least 6
                    // long, so each segment gets at least one sample.
                    int repetitions = consecutive / 6;
                    int cleanup = consecutive % 6;
                    if (currentDirection == INCLINING) {
                        totalUpstrokes++;
                        for (int k = 0; k < 6; k++) {
                            int disruptFlag = 0;
                            for (int h = 0; h < ((cleanup > 0) ? (repetitions + 1) : repetitions); h++) {
                                // Compound += on an int with a float operand casts the running sum
                                // back to int at each step, so fractional force is dropped.
                                singleForceAverage[0] += forceData[previousSequenceLength][0];
                                singleForceAverage[1] += forceData[previousSequenceLength][1];
                                singleForceAverage[2] += forceData[previousSequenceLength][2];
                                singleForceAverage[3] += forceData[previousSequenceLength][3];
                                previousSequenceLength++;
                                disruptFlag = 1;
                            }
                            if (disruptFlag == 1) {
                                // Takes the per-channel mean of the segment and adds it into that
                                // segment's row. cleanup drops by one per segment, so once it
                                // passes 0 the later segments use repetitions samples.
                                singleForceAverage[0] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                singleForceAverage[1] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                singleForceAverage[2] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                singleForceAverage[3] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                int[] tempForceAverage = forceAverages.get(k);
                                tempForceAverage[0] += singleForceAverage[0];
                                tempForceAverage[1] += singleForceAverage[1];
                                tempForceAverage[2] += singleForceAverage[2];
                                tempForceAverage[3] += singleForceAverage[3];
                                cleanup--;
                                forceAverages.set(k, tempForceAverage);
                                singleForceAverage = new int[4];
                            }
                        }
                    } else if (currentDirection == DECLINING) {
                        // Declining strokes are segmented the same way but summed into rows 6 to
                        // 11.
                        totalDownstrokes++;
                        for (int k = 0; k < 6; k++) {
                            int disruptFlag = 0;
                            for (int h = 0; h < ((cleanup > 0) ? (repetitions + 1) : repetitions); h++) {
                                singleForceAverage[0] += forceData[previousSequenceLength][0];
                                singleForceAverage[1] += forceData[previousSequenceLength][1];
                                singleForceAverage[2] += forceData[previousSequenceLength][2];
                                singleForceAverage[3] += forceData[previousSequenceLength][3];
                                previousSequenceLength++;
                                disruptFlag = 1;
                            }
                            if (disruptFlag == 1) {
                                singleForceAverage[0] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                singleForceAverage[1] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                singleForceAverage[2] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                singleForceAverage[3] /= ((cleanup > 0) ? (repetitions + 1) : repetitions);
                                int currentAverage = k + 6;
                                int[] tempForceAverage = forceAverages.get(currentAverage);
                                tempForceAverage[0] += singleForceAverage[0];
                                tempForceAverage[1] += singleForceAverage[1];
                                tempForceAverage[2] += singleForceAverage[2];
                                tempForceAverage[3] += singleForceAverage[3];
                                cleanup--;
                                forceAverages.set(currentAverage, tempForceAverage);
                                singleForceAverage = new int[4];
                            }
                        }
                    }
                    currentDirection = aheadCheckDirection[i];
                    currentValue = smoothedAccelData[i];
                    consecutive = 1;
                    // The new run starts at this label change, so its forces will be read from
                    // index i.
                    previousSequenceLength = i;
                }
            }

            // Dividing each summed row by the stroke count of its direction gives, per segment,
            // the mean across strokes of the segment means.
            if (totalUpstrokes > 0) {
                for (int i = 0; i < 6; i++) {
                    int[] upTempForceAverage = forceAverages.get(i);
                    upTempForceAverage[0] /= totalUpstrokes;
                    upTempForceAverage[1] /= totalUpstrokes;
                    upTempForceAverage[2] /= totalUpstrokes;
                    upTempForceAverage[3] /= totalUpstrokes;
                    forceAverages.set(i, upTempForceAverage);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    forceAverages.set(i, new int[4]);
                }
            }
            if (totalDownstrokes > 0) {
                for (int i = 0; i < 6; i++) {
                    int downstrokeArrayPosition = 6 + i;
                    int[] downTempForceAverage = forceAverages.get(downstrokeArrayPosition);
                    downTempForceAverage[0] /= totalDownstrokes;
                    downTempForceAverage[1] /= totalDownstrokes;
                    downTempForceAverage[2] /= totalDownstrokes;
                    downTempForceAverage[3] /= totalDownstrokes;
                    forceAverages.set(downstrokeArrayPosition, downTempForceAverage);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    forceAverages.set(i + 6, new int[4]);
                }
            }
            forceSnapshot.add(forceAverages);
        }
    }

    /**
     * Flattens each snapshot into 50 values. Index k * 12 + i holds channel k of row i, so 0 to 11
     * are channel 0 (six up and six down segments) through 36 to 47 for channel 3; 48 is cadence
     * and 49 is power. For example, channel 2, declining segment 1 (row 7) lands at index 31.
     */
    public ArrayList<double[]> snapshotsToArray() {
        ArrayList<double[]> allSnapshots = new ArrayList<>();
        for (int j = 0; j < forceSnapshot.size(); j++) {
            double[] dataArray = new double[50];
            dataArray[48] = cadenceSnapshot.get(j);
            dataArray[49] = powerSnapshot.get(j);
            for (int k = 0; k < 4; k++) {
                for (int i = 0; i < 12; i++) {
                    dataArray[k * 12 + i] = forceSnapshot.get(j).get(i)[k];
                }
            }
            allSnapshots.add(dataArray);
        }
        return allSnapshots;
    }
}
