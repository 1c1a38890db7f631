/*
 * Builds a FIT activity file in memory with the FIT SDK's BufferEncoder. The constructor opens the
 * encoder and writes the file id and an activity message stamped with the current time. The add
 * methods then append per-sample record messages and session summaries for cycling or running, in
 * call order. toByteArray closes the encoder and returns the encoded bytes, so it ends the file
 * and has to come after every other write.
 */
package com.jallador.algorithm;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityType;
import com.garmin.fit.BufferEncoder;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.File;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;

public class FitCreator {
    /**
     * Fixed identifiers written into the file id message.
     */
    private final int MANUFACTURER = 30, PRODUCT = 1;
    private final long SERIAL = 1337;
    private BufferEncoder fitEncoder;

    public FitCreator() {
        fitEncoder = new BufferEncoder();
        fitEncoder.open();
        FileIdMesg fileIdMesg = new FileIdMesg();
        fileIdMesg.setType(File.ACTIVITY);
        fileIdMesg.setManufacturer(MANUFACTURER);
        fileIdMesg.setProduct(PRODUCT);
        fileIdMesg.setSerialNumber(SERIAL);
        ActivityMesg activity = new ActivityMesg();
        activity.setType(Activity.AUTO_MULTI_SPORT);
        activity.setTimestamp(new DateTime(new java.util.Date()));
        fitEncoder.write(fileIdMesg);
        fitEncoder.write(activity);
    }

    /**
     * time is in seconds since the Unix epoch and is scaled to milliseconds for Date. Balance is
     * the left share in whole percent by integer division: left 120 and right 180 give 12000 / 300
     * = 40. A total of 0 or less records 50.
     */
    public void addCyclingMessage(int leftPowerData, int rightPowerData, int cadence, long time) {
        java.util.Date timestamp = new java.util.Date(time * 1000);
        RecordMesg record = new RecordMesg();
        record.setActivityType(ActivityType.CYCLING);
        record.setCadence((short) cadence);
        int totalPower = leftPowerData + rightPowerData;
        record.setPower(totalPower);
        if(totalPower > 0){
            record.setLeftRightBalance((short) (leftPowerData * 100 / totalPower));
        } else {
            record.setLeftRightBalance((short) 50);
        }
        record.setTimestamp(new DateTime(timestamp));
        fitEncoder.write(record);
    }

    public void addCyclingSession(int averagePower, int averageCadence, long start, int totalTime){
        java.util.Date timestamp = new java.util.Date(start * 1000);
        SessionMesg session = new SessionMesg();
        session.setSport(Sport.CYCLING);
        session.setEvent(Event.SESSION);
        session.setAvgCadence((short) averageCadence);
        session.setAvgPower(averagePower);
        session.setStartTime(new DateTime(timestamp));
        session.setTotalTimerTime((float) totalTime);
        fitEncoder.write(session);
    }

    public void addRunningSession(int stepCount, int totalStanceTime, long start, int cadence, int runningPower, int totalTime){
        java.util.Date timestamp = new java.util.Date(start * 1000);
        SessionMesg session = new SessionMesg();
        session.setSport(Sport.RUNNING);
        session.setEvent(Event.SESSION);
        // The float cast makes this a float division, so a stepCount of 0 gives infinity or NaN
        // instead of throwing; addRunningMessage divides the same way.
        session.setAvgStanceTime((float) totalStanceTime / stepCount);
        session.setAvgCadence((short) cadence);
        session.setStartTime(new DateTime(timestamp));
        session.setAvgPower(runningPower);
        session.setTotalTimerTime((float) totalTime);
        fitEncoder.write(session);

    }

    /**
     * Unlike addCyclingMessage, this computes balance for any nonzero total, including a negative
     * one; only a total of exactly 0 records 50.
     */
    public void addRunningMessage(int stepCount, int totalStanceTime, long time, int cadence, int powerLeft, int powerRight){
        java.util.Date timestamp = new java.util.Date(time * 1000);
        RecordMesg record = new RecordMesg();
        record.setActivityType(ActivityType.RUNNING);
        record.setStanceTime((float) totalStanceTime / stepCount);
        record.setTimestamp(new DateTime(timestamp));
        record.setCadence((short) cadence);
        int totalPower = powerLeft + powerRight;
        if (totalPower != 0) {
            record.setLeftRightBalance((short) (powerLeft * 100 / totalPower));
        } else {
            record.setLeftRightBalance((short) 50);
        }
        record.setPower(totalPower);
        fitEncoder.write(record);
    }

    public byte[] toByteArray(){
        return fitEncoder.close();
    }
}
