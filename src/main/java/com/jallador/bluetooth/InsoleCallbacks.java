package com.jallador.bluetooth;

import com.jallador.RPM2.SelectiveData;

import java.util.ArrayList;

/**
 * Interface for Insoles callback, all insole methods call back as an OK or an
 * ERROR.
 * 
 */
public interface InsoleCallbacks {

	/**
	 * ANT callback method
	 * 
	 * @param value
	 */
	public void dataReceivedCallback(boolean leftFoot, float value);

	/**
	 * Initialize callback
	 * 
	 * @param leftFoot
	 */
	public void initializeAckCallback(boolean leftFoot);

	/**
	 * RSS callback method
	 * 
	 * @param leftFoot
	 */
	public void forceValuesCallback(boolean leftFoot, float[] values);

	/**
	 * Bluetooth start callback method
	 * 
	 * @param leftFoot
	 */
	public void startExerciseCallback(boolean leftFoot);

	/**
	 * Bluetooth stop callback method
	 * 
	 * @param leftFoot
	 */
	public void stopExerciseCallback(boolean leftFoot);

	/**
	 * statusRequest callback
	 * 
	 * @param left
	 */
	public void statusRequestCallback(boolean left);

	/**
	 * uploadRequest call back
	 * 
	 * @param left
	 */
	public void uploadRequestCallback(boolean left);

	/**
	 * dataFiles callback
	 * 
	 * @param dataFiles
	 */
	public void dataFilesCallback(ArrayList<String> dataFiles, boolean left);

	/**
	 * Upload data complete
	 * 
	 * @param left
	 */
	public void streamingDataAck(boolean left, int[] imuValues, int[][] pressureValues, int numValues);

	/**
	 * Upload data complete, new format
	 * 
	 * @param left
	 */
	public void streamingDataAck(boolean left, int[][] pressureValues, int[][] imuValues, int numValues);

	/**
	 * Clear data complete
	 */
	public void clearDataCallback(boolean left);

	/**
	 * Disconnect insole
	 */
	public void disconnectInsole(boolean left);

	/**
	 * Callback for an error response.
	 */
	public void errorRequestAck(boolean left);

	/**
	 * Callback that is called when the selective data is ack.
	 */
	public void selectiveStreamingResponse(boolean leftFoot, SelectiveData requestedData);

	/**
	 * Callback after receiving ANT status from insole.
	 */
	public void antEnableResponse(boolean left, boolean response);

	/**
	 * Callback after receiving ANT status from insole.
	 */
	public void antCalibrationResposne(boolean left, boolean response);

	/**
	 * Callback after receiving firmware update message from insole.
	 */
	public void antFirmwareUploadRequestResponse(boolean left, boolean response);

	/**
	 * Callback after receiving firmware update message from insole.
	 */
	public void antFirmwareUploadMessageResponse(boolean left, boolean response);

	/**
	 * Callback after receiving firmware done message from insole.
	 */
	public void antFirmwareDoneMessageResposne(boolean left, boolean response);

	/**
	 * Callback after receiving bluetooth firmware update message from insole.
	 */
	public void firmwareUpdateResponse(boolean left, boolean response);

	/**
	 * Callback after receiving timeout.
	 */
	public void timeoutCallback(boolean left);

	/**
	 * Callback after receiving generalAckresponse from insole.
	 */
	public void generalAckResponse(boolean left);

	/**
	 * Callback after receiving deep sleep response from insole.
	 */
	public void deepSleepResposne(boolean left, boolean response);

	/**
	 * Callback after changing the device name.
	 * 
	 * @param left
	 */
	public void changeDeviceNameCallback(boolean left);
}
