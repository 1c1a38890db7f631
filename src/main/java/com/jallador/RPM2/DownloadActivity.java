package com.jallador.RPM2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.jallador.algorithm.CyclingStreaming;
import com.jallador.algorithm.RunningStreaming;
import com.jallador.database.CyclingExercise;
import com.jallador.database.CyclingForce;
import com.jallador.database.CyclingRecording;
import com.jallador.database.DBHelper;
import com.jallador.database.RunningExercise;
import com.jallador.database.RunningRecording;
import com.jallador.helper.Rpm2Activity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads what both insoles stored, turns it into running calibration values (exerciseType 2)
 * or an exercise with one recording row per window (exerciseType 1), and opens the next screen.
 * In demo mode nothing is downloaded and the next screen opens at once.
 */
public class DownloadActivity extends Rpm2Activity {
    /** Samples per second, the rate RunningStreaming and CyclingStreaming assume. */
    private static final int HZ = 100;
    /** Remote cycling subtype (RemoteCycling); every other exerciseType 1 subtype is running. */
    private static final int REMOTE_CYCLING = 11;

    private int exerciseType, subType, exerciseTime, nextExercise;
    private long startTime;
    private ArrayList<Long> differenceTime;
    private ArrayList<Integer> snapshotTime;
    private SharedPreferences prefs;
    private TextView processText;
    private float leftProgress, rightProgress;
    private boolean leftDone, rightDone;
    private ArrayList<String> leftFiles, rightFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processing_data_view);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        ((TextView) findViewById(R.id.savingTopText)).setTypeface(font);
        processText = findViewById(R.id.processText);
        processText.setTypeface(font);

        Intent intent = getIntent();
        exerciseType = intent.getIntExtra("exerciseType", 1);
        subType = intent.getIntExtra("exerciseSubType", 0);
        exerciseTime = intent.getIntExtra("exerciseTime", 0); // seconds
        nextExercise = intent.getIntExtra("nextExercise", 0);
        differenceTime = (ArrayList<Long>) intent.getSerializableExtra("differenceTime");
        snapshotTime = (ArrayList<Integer>) intent.getSerializableExtra("snapshotTime");
        startTime = intent.getLongExtra("runningTimestamp", System.currentTimeMillis() - exerciseTime * 1000L);
        prefs = getSharedPreferences("com.jallador.RPM2", MODE_PRIVATE);

        if (prefs.getBoolean("com.jallador.RPM2.prefs_demo", false)) {
            moveOn(-1);
        } else {
            // Each side answers in uploadRequestCallback, then streams its data.
            InsoleManager.getInstance(this).requestDownload(this, true);
            InsoleManager.getInstance(this).requestDownload(this, false);
        }
    }

    @Override
    public void uploadRequestCallback(boolean left) {
        InsoleManager.getInstance(this).beginDataDownload(left);
    }

    @Override
    public void dataReceivedCallback(boolean left, float fraction) {
        if (left) leftProgress = Math.min(fraction, 1); else rightProgress = Math.min(fraction, 1);
        final String text = String.format(Locale.US, "Downloading: left %d%%, right %d%%",
                (int) (leftProgress * 100), (int) (rightProgress * 100));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processText.setText(text);
            }
        });
    }

    /** paths is null when that insole's data was corrupted. */
    @Override
    public void dataFilesCallback(ArrayList<String> paths, boolean left) {
        sideDone(left, paths);
    }

    /** The upload stalled: reconnect that insole and go on without its data. */
    @Override
    public void timeoutCallback(boolean left) {
        InsoleManager.getInstance(this).resetInsole(this, left);
        sideDone(left, null);
    }

    /** Records the first outcome for a side; once both sides are done the data is processed. */
    private synchronized void sideDone(boolean left, ArrayList<String> paths) {
        if (left ? leftDone : rightDone) return;
        if (left) {
            leftDone = true;
            leftFiles = paths;
        } else {
            rightDone = true;
            rightFiles = paths;
        }
        if (!leftDone || !rightDone) return;
        if (exerciseType == 2) {
            calibrate(true, leftFiles);
            calibrate(false, rightFiles);
            moveOn(-1);
        } else {
            moveOn(storeExercise());
        }
    }

    /** exercId -1 makes the dashboards show demo data. */
    private void moveOn(int exercId) {
        Intent next = null;
        if (exerciseType == 2) {
            if (nextExercise == 1)
                next = new Intent(this, RunningOldRecordingActivity.class).putExtra("runningType", subType);
        } else {
            next = new Intent(this, subType == REMOTE_CYCLING ? CyclingExerciseDashboard.class
                    : RunningOldExerciseDashboard.class).putExtra("exercId", exercId);
        }
        if (next != null) startActivity(next);
        finish();
    }

    /**
     * RunningOldCalibration says "Raise right foot" at 4 s and "Raise left foot" at 8 s, so each
     * foot carries the weight in one of those phases and is lifted in the other. As in
     * ForceCalibrationLeftRunning/RightRunning, the multiplier is the weight over the mean
     * four-sensor sum while loaded and the zero is that mean while lifted.
     */
    private void calibrate(boolean left, ArrayList<String> files) {
        if (files == null || files.isEmpty()) return;
        List<int[]> samples = readCsv(files.get(0)); // rpm2-l1/r1.csv, the last recording
        double loaded = phaseMean(samples, left ? 4 : 8);
        if (loaded <= 0) return;
        prefs.edit()
                .putFloat(left ? "com.jallador.RPM2.cali_left_value_running" : "com.jallador.RPM2.cali_right_value_running",
                        (float) (prefs.getInt("com.jallador.RPM2.calibration_weight_running", 100) / loaded))
                .putFloat(left ? "com.jallador.RPM2.cali_left_min_running" : "com.jallador.RPM2.cali_right_min_running",
                        (float) phaseMean(samples, left ? 8 : 4))
                .apply();
    }

    /** Mean four-sensor sum of the 4 s phase starting at second start, its first and last second left out. */
    private static double phaseMean(List<int[]> samples, int start) {
        double sum = 0;
        int n = 0;
        for (int i = (start + 1) * HZ; i < Math.min((start + 3) * HZ, samples.size()); i++, n++) {
            int[] s = samples.get(i);
            sum += s[1] + s[2] + s[3] + s[4];
        }
        return n == 0 ? 0 : sum / n;
    }

    /** Stores the exercise and a row per window (left file i with right file i); returns its id. */
    private int storeExercise() {
        List<List<int[]>> left = readAll(leftFiles), right = readAll(rightFiles);
        int n = Math.min(left.size(), right.size());
        boolean cycling = subType == REMOTE_CYCLING;
        DBHelper dbHelper = new DBHelper(this);
        int id = (int) (cycling ? CyclingExercise.setData(dbHelper, exerciseTime * 1000, REMOTE_CYCLING, n, startTime)
                : RunningExercise.setData(dbHelper, exerciseTime * 1000, subType, n, 1, startTime));
        for (int i = 0; i < n; i++) {
            // differenceTime is left start - right start in ms; the side that started first
            // drops its extra samples. Remote runs send one value for all windows.
            long diff = differenceTime == null || differenceTime.isEmpty() ? 0
                    : differenceTime.get(Math.min(i, differenceTime.size() - 1));
            int skip = (int) (Math.abs(diff) * HZ / 1000);
            List<int[]> l = left.get(i), r = right.get(i);
            if (diff > 0) r = r.subList(Math.min(skip, r.size()), r.size());
            else l = l.subList(Math.min(skip, l.size()), l.size());
            int len = Math.min(l.size(), r.size());
            l = l.subList(0, len);
            r = r.subList(0, len);
            if (cycling) storeCycling(dbHelper, id, l, r, windowStart(i, n));
            else storeRunning(dbHelper, id, l, r, windowStart(i, n));
        }
        dbHelper.close();
        return id;
    }

    /**
     * Second of the run at which window i of n opened: as RunningOldRecordingActivity noted it, or
     * for a remote session as RemoteRunning/RemoteCycling spread the windows.
     */
    private int windowStart(int i, int n) {
        if (snapshotTime != null && i < snapshotTime.size()) return snapshotTime.get(i);
        return Math.max(0, (i + 1) * ((exerciseTime - n * 10) / (n + 1)) + i * 10);
    }

    private void storeRunning(DBHelper dbHelper, int id, List<int[]> l, List<int[]> r, int time) {
        RunningStreaming ls = runningMetrics(l, true), rs = runningMetrics(r, false);
        RunningRecording.setData(dbHelper, Math.min(ls.cadence, rs.cadence), time, ls.flightTime, rs.flightTime,
                ls.groundTime, rs.groundTime, ls.stepTime, rs.stepTime, ls.power, rs.power, 0, 0, 0, id);
    }

    /**
     * Calibrates the samples as RunningRecordingActivity.streamingDataAck does, feeds them to
     * RunningStreaming a second at a time and takes its metrics at the window's end, as the live
     * run's snapshot takes them.
     */
    private RunningStreaming runningMetrics(List<int[]> samples, boolean left) {
        float zero = prefs.getFloat(left ? "com.jallador.RPM2.cali_left_min_running" : "com.jallador.RPM2.cali_right_min_running", 0) / 4f;
        float multiplier = prefs.getFloat(left ? "com.jallador.RPM2.cali_left_value_running" : "com.jallador.RPM2.cali_right_value_running", 1f);
        RunningStreaming streaming = new RunningStreaming();
        for (int start = 0; start < samples.size(); start += HZ) {
            int len = Math.min(HZ, samples.size() - start);
            float[][] batch = new float[len][4];
            for (int i = 0; i < len; i++)
                for (int j = 0; j < 4; j++)
                    batch[i][j] = Math.max(0, (samples.get(start + i)[j + 1] - zero) * multiplier);
            streaming.addNewData(batch, len);
        }
        streaming.calculateMetrics(this);
        return streaming;
    }

    /**
     * Feeds both sides to CyclingStreaming a second at a time, calibrated as
     * CyclingRecordingActivity.streamingDataAck does, with AccelX as the acceleration; from the
     * first full 300-sample window on, takes the lower cadence and each side's F1+F2 power,
     * averages them and stores the power halved as CyclingRecordingActivity stores it, with the
     * 12 clock-position forces of a snapshot at the window's end, as moveToNextScreen stores them.
     */
    private void storeCycling(DBHelper dbHelper, int id, List<int[]> l, List<int[]> r, int time) {
        CyclingStreaming ls = new CyclingStreaming(this), rs = new CyclingStreaming(this);
        long cadence = 0, leftPower = 0, rightPower = 0;
        int n = 0;
        for (int start = 0; start < l.size(); start += HZ) {
            int len = Math.min(HZ, l.size() - start);
            int[] accel = new int[len];
            float[][] forces = cyclingForces(l, start, len, true, accel);
            ls.addNewData(len, accel, forces);
            accel = new int[len];
            forces = cyclingForces(r, start, len, false, accel);
            rs.addNewData(len, accel, forces);
            if (start + len < 300) continue;
            int c = Math.min(ls.calculateCadence(), rs.calculateCadence());
            cadence += c;
            leftPower += ls.calculatePowerF1(c) + ls.calculatePowerF2(c);
            rightPower += rs.calculatePowerF1(c) + rs.calculatePowerF2(c);
            n++;
        }
        if (n > 0) {
            cadence /= n;
            leftPower /= 2L * n;
            rightPower /= 2L * n;
        }
        int recording = (int) CyclingRecording.setData(dbHelper, (int) cadence, id, (int) leftPower, (int) rightPower, time);
        ls.takeSnapshot((int) cadence);
        rs.takeSnapshot((int) cadence);
        double[] lf = ls.snapshotsToArray().get(0), rf = rs.snapshotsToArray().get(0);
        for (int j = 0; j < 12; j++)
            CyclingForce.setData(dbHelper, j, recording, (int) lf[j], (int) lf[j + 12], (int) lf[j + 24], (int) lf[j + 36],
                    (int) rf[j], (int) rf[j + 12], (int) rf[j + 24], (int) rf[j + 36]);
    }

    private float[][] cyclingForces(List<int[]> samples, int start, int len, boolean left, int[] accel) {
        float off1 = prefs.getFloat(left ? "com.jallador.RPM2.offset_left_1" : "com.jallador.RPM2.offset_right_1", 0);
        float off2 = prefs.getFloat(left ? "com.jallador.RPM2.offset_left_2" : "com.jallador.RPM2.offset_right_2", 0);
        float mul1 = prefs.getFloat(left ? "com.jallador.RPM2.multiplier_left_1" : "com.jallador.RPM2.multiplier_right_1", 1);
        float mul2 = prefs.getFloat(left ? "com.jallador.RPM2.multiplier_left_2" : "com.jallador.RPM2.multiplier_right_2", 1);
        float[][] forces = new float[len][4];
        for (int i = 0; i < len; i++) {
            int[] s = samples.get(start + i);
            accel[i] = s[8];
            forces[i][0] = Math.max(0, (s[1] - off1) * mul1);
            forces[i][1] = Math.max(0, (s[2] - off2) * mul2);
            forces[i][2] = Math.max(0, s[3]);
            forces[i][3] = Math.max(0, s[4]);
        }
        return forces;
    }

    /** The files in recording order: InsoleThread names the last recording rpm2-l1/r1.csv and lists it first. */
    private static List<List<int[]>> readAll(ArrayList<String> files) {
        List<List<int[]>> all = new ArrayList<>();
        for (int i = files == null ? -1 : files.size() - 1; i >= 0; i--) all.add(readCsv(files.get(i)));
        return all;
    }

    /** Rows of Time Stamp, F1-F4, GyroX-Z, AccelX-Z after the MAC Address and header lines. */
    private static List<int[]> readCsv(String path) {
        List<int[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            in.readLine();
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                String[] cells = line.split(",");
                int[] row = new int[11];
                for (int k = 0; k < 11; k++) row[k] = Integer.parseInt(cells[k].trim());
                rows.add(row);
            }
        } catch (IOException e) {
            Log.i("Captain's Log", "Could not read " + path + ": " + e);
        }
        return rows;
    }
}
