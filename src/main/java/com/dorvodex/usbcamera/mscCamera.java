/*
 * Wraps a native camera library, loaded when the class is first used, as one shared camera object.
 * Apps call instance methods that mostly forward to static native methods. Native code calls back
 * into the static callback methods, which pass data to whichever listeners were last registered,
 * since listeners are kept in static fields. A little state is kept on the Java side:
 * stream-started flags that guard start and format calls, a connection flag set by initFd, and the
 * recorded video file name. release() stops every stream, drops the data listener, deinitialises
 * and clears the shared object.
 */
package com.dorvodex.usbcamera;

import android.util.Log;
import android.view.Surface;

public class mscCamera {

	public static final int MODE_NORMAL = 1;
	public static final int MODE_PLAYBACK = 2;

	public static final int Main_Camera_Stream = 0;
	public static final int Mjpeg_Stream = 1;
	public static final int PlayBack_Stream = 2;
	public static final int Back_Camera_Stream = 3;

	private static final boolean DEBUG = false;

	private static final String TAG = "mscCamera";

	public static final int CMD_ADAS_CAR       = 62;
	public static final int CMD_ADAS_LANE      = 63;
	public static final int CMD_ADAS_STOPGO    = 64;
	public static final int CMD_SET_ADAS_DEV_VOICE    = 65;
	public static final int CMD_GET_ADAS_DEV_VOICE    = 66;

	public static final int CMD_GET_ASTERN_STATE = 78;

	private static final int FRAMETYPE_PIC = 6;

	private static mscCamera mUsbCamera;

	private boolean bConnected = false;
	private String videoFilename = "";
	private String photoFilename = "";

	private boolean isStartStream = false;
	private boolean isStartMjStream =false;

	private static final int GET_JPG_FILENAME = 0x29;
	private static final int GET_JPG_STARTSTREAM = 0x2B;
	private static final int GET_JPG_STOPSTREAM = 0x2C;

	/**
	 * Creates the shared object the first time it is asked for, then hands back that same object
	 * until release() sets the field back to null.
	 */
	public static mscCamera getInstance()
	{
		if(mUsbCamera == null)
			mUsbCamera = new mscCamera();

		return mUsbCamera;
	}

	static {
		// Runs once when the class is first used, so every native method below is bound before any
		// wrapper can call it.
		System.loadLibrary("jni_msccamera");
	}

	public mscCamera() {

	}

	public void release() {
		// The order matters: streams stop first, then the data listener is cleared so no late
		// frame reaches it, then native state is torn down.
		if(mUsbCamera!=null){
			// 0x04 stops every stream
			mUsbCamera.stopSpecStream(0x04);
			mUsbCamera.setCallback(null);
			mUsbCamera.deInit();
			mUsbCamera = null;
		}
	}

	/**
	 * Returns null when both native reads give null. A result of 16 or more bytes becomes
	 * lowercase hex, so 16 bytes give a 32-character string. A shorter result gives an empty
	 * string.
	 */
	public String getKeyValue() {
		byte[] result = GMGetKeyValue();
		if(result == null){
			// retry once to get the key
			result = GMGetKeyValue();
		}
		if(result == null){
			return null;
		}
		Log.e(TAG,"camlog getKeyValue result.isnull ?  "+(result == null));
		if (result.length >= 16) {
			return byte2String(result);
		}else{
			return "";
		}
	}

	public String getSnapFileName(){
		String filename = GMSnapshotGetPath();
		Log.e(TAG,"camlog !!!!!!  filename = "+filename);
		return filename;
	}

	public String getAdasUUID(){
		String adasuuid = GMGetAdasUUID();
		// An empty ID from native is reported as null, so callers need to check only for null.
		if(adasuuid == null || adasuuid.equals("")){
			return null;
		}
		return adasuuid;
	}

	public void devPgrade(String srfPath){
		GMUpgrade(srfPath);
	}


	/**
	 * Counts H264 frames only to thin out logging. It is read before it is incremented, so frames
	 * 0, 300, 600 and so on get logged.
	 */
	static int callbackFrameNO = 0;
	public static void frameCallback(byte data[], int len, int frameType)
	{
		if(callbackFrameNO % 300 == 0){
			Log.v("frametrace","camlog H264     frame callback, len = " + len+"   AdasManager.mIsAdasInited:" );
		}
		callbackFrameNO = callbackFrameNO + 1;

		if (callback != null)
		{
			// Frames of five bytes or fewer, or null frames, are dropped here; this check uses the
			// array length rather than len.
			if(data != null && data.length > 5){
			callback.frameCallback(data, len, frameType);
			}
		}
	}

	public static void upgradeCallback(int state,int flag) {
		if (mDevUpgradeCallback != null) {
			mDevUpgradeCallback.UpgradeCallback(state, flag);
		}
	}

	/**
	 * Shared by both MJPEG callbacks. It is incremented before the check, so the 300th, 600th and
	 * later frames are logged, but never the first.
	 */
	private static int callbackMJFrameNO = 0;
	public static void frameCallback_MJ(byte data[], int len)
	{
		callbackMJFrameNO = callbackMJFrameNO+1;
		if(callbackMJFrameNO % 300 == 0){
			Log.v("frametrace","camlog MJPEG frame callback, len = " + len + "   AdasManager.mIsAdasInited:" );
		}
		if (callback != null)
		{
			// Unlike the H264 path, this check uses the reported len and not the array length.
			if(data != null && len >5){
			callback.MJframeCallback(data, len);
			}
		}
	}

	/**
	 * Same forwarding as the two-argument version; frameType is only logged, and the listener
	 * never receives it.
	 */
	public static void frameCallback_MJ(byte data[], int len,int frameType)
	{
		callbackMJFrameNO = callbackMJFrameNO+1;
		if(callbackMJFrameNO % 300 == 0){
			Log.v("frametrace","camlog MJPEG frame callback, len = " + len + "   frameType" + frameType);
		}
		if (callback != null)
		{
			if(data != null && len >5){
			callback.MJframeCallback(data, len);
			}
		}
	}




	public static void frameErrorCallback(int type)
	{
		if (dataErroeCallback != null)
		{
			dataErroeCallback.frameErrorCallback(type);
		}
	}
	public String nwdTakePhoto()
	{
		return GMGetHostCapture();
	}

	/**
	 * mgByteSize works out to 848 * 480 * 3 / 2 = 610560 bytes, the size of one 4:2:0 YUV frame at
	 * 848x480.
	 */
	public static int MgSdk_DataIndex = -1;
	public static boolean isNeedYuv = false;
	static private int mgWidth = 848;
	static private int mgHeigth = 480;

	static private int mgByteSize = (mgWidth * mgHeigth * 3) / 2;
	static private byte[] mgYuvByte = new byte[mgByteSize];

	/**
	 * duration_ms is not passed on to native recording. Returns the native result, 0 when
	 * recording started; only then is the file name kept.
	 */
	public int nwdRecordVideoStart(String path, int width, int heigth, int framerate, int duration_ms)
	{
		// Only a result of 0 records the path, so a failed start leaves the previous name in
		// place.
		int err = hostRecordStart(path, width, heigth, framerate);
		if (err == 0)
			videoFilename = path;
		return err;
	}

	public int nwdRecordVideoStop()
	{
		int err = hostRecordStop();
		// Cleared whatever the native result, so a failed stop still forgets the file name.
		videoFilename = "";

		return err;
	}

	public boolean hasPermission(){
		return bConnected;
	}

	
	public int setWidHeighFps(int mWidth, int mHeight, int frameRate) {
		// The format cannot change while the main stream runs; -1 is returned without calling
		// native code.
		if (isStartStream) {
			return -1;
		}
		return GMSetFormat(mWidth, mHeight, frameRate);
	}


	/**
	 * Synchronized so that two callers cannot both see the flag unset and start the stream twice.
	 * Any native result other than -1 counts as started, including other negative values.
	 */
	public synchronized int startStream(int width,int height,int fps)
	{
		int result = -1;
			if (!isStartStream) {
				result = GMStartStream(width, height, fps);
				if(result != -1){
					isStartStream = true;
				}
			}
		Log.e(TAG,"camlog   ------->>>   startStream  result="+result);
		return result;
	}

	public boolean changeCameraStream(int camera){
		// A second request for MJPEG returns true at once and skips native code. Other stream IDs
		// are always passed through, because only the MJPEG state is tracked.
		if(camera == Mjpeg_Stream && isStartMjStream){
			Log.e(TAG,"camlog changeCameraStream    param cameraId ; "+camera+"     MJPEG_Stream  has already started  ");
			return true;
		}
		int ret = GMChangeStream(camera);
		boolean result = false;

		// Only 0 from native counts as success.
		if(ret == 0){
			if(camera == Mjpeg_Stream){
				isStartMjStream = true;
			}
			result = true;
		}
		Log.e(TAG,"camlog changeCameraStream    param cameraId ; "+camera+"      resultInt : "+ret);
		return result;
	}


	public synchronized void stopStream()
	{
		Log.e(TAG,"camlog GMStopStream  ------->>>  stopStream  called");
		GMStopStream();
		// The flag is cleared after the native stop, whatever that call did, so startStream may
		// then be called again.
		isStartStream = false;
	}

	public synchronized void stopSpecStream(int streamId){
		// The flags are cleared before the native call. IDs 2 and 3 change no flag but are still
		// passed on, so the Java flags keep tracking only IDs 0, 1 and 4.
		if(streamId == Main_Camera_Stream) {
			isStartStream = false;
		} else if(streamId == Mjpeg_Stream){
			isStartMjStream = false;
		} else if(streamId == 0x04){
			isStartStream = false;
			isStartMjStream = false;
		}
		Log.e(TAG,"camlog stopSpecStream  ------->>>  type  = "+streamId);
		GMStopSpecStream(streamId);
	}

	public int init(int mode, int mirror)
	{
		return GMInit(mode, mirror);
	}

	public boolean initFd(int mode, int length, int camertype, String mbufstr){

		int result = GMInitFd(mode, length, camertype, mbufstr);
		// Both 0 and -2 count as connected, and anything else as not connected. hasPermission()
		// reports this flag.
		if(result == 0 || result == -2){
			bConnected = true;
		}else{
			bConnected = false;
		}
		return  bConnected;
	}

	public void deInit()
	{
		GMDeinit();
	}
	
	public synchronized void setParcelFileDescriptor(int arg){
		GMSetShareMemFd(arg);
	}
	


	public boolean changeMode(int mode)
	{
		return GMChangeMode(mode);
	}

	public int getFramerate()
	{
		return GMGetFramerate();
	}

	public int getFileNum(int type)
	{
		return GMGetFileNum(type);
	}

	public String getFileName(int type, int index)
	{
		return GMGetFileName(type, index);
	}

	public int getFileDuration(int type)
	{
		return GMGetFileLength(type);
	}

	public boolean playFile(String filename, int playtype)
	{
		return GMPlayFile(filename, playtype);
	}

	public boolean pausePlayFile()
	{
		return GMPausePlayFile();
	}

	public boolean stopPlayFile()
	{
		return GMStopPlayFile();
	}

	public int getLeftPlayTime()
	{
		return GMGetLeftPlayTime();
	}

	public boolean resumePlayFile()
	{
		return GMResumePlayFile();
	}

	public byte[] GetFileInfo(String filename, int type) {
		return GMGetFileInfo(filename, type);
	}

	public boolean setRes(int type)
	{
		return GMSetRes(type);
	}

	public boolean setRecordLength(int type)
	{
		return GMSetRecordLength(type);
	}
	public boolean setFreq(int type)
	{
		return GMSetFreq(type);
	}

	public boolean snapshot()
	{
		return GMSnapshot();
	}

	public boolean startRecord()
	{
		return GMStartRecord();
	}

	public boolean stopRecord()
	{
		return GMStopRecord();
	}

	public boolean audioCtrl(int type)
	{
		return GMAudioCtrl(type);
	}

	public boolean formatCard()
	{
		return GMFormatCard();
	}

	public boolean setTime(int year, int month, int day, int hour, int min, int sec)
	{
		return GMSetTime(year, month, day, hour, min, sec);
	}

	public boolean setGsensorStatus(int type)
	{
		return GMSetGsensorStatus(type);
	}

	public boolean setImageMirros(int type)
	{
		return GMSetImageMirror(type);
	}

	public boolean setImageReversal(int type)
	{
		return GMSetImageReversal(type);
	}

	public boolean setTvOut(int type)
	{
		return GMSetTvOut(type);
	}

	public int getGsensorValueStatus()
	{
		return GMGetGsensorValueStatus();
	}

	public int getImageMirrorStatus()
	{
		return GMGetImageMirrorStatus();
	}

	public int getImageReversalStatus()
	{
		return GMGetImageReversalStatus();
	}

	public int getTvOutStatus()
	{
		return GMGetTvOutStatus();
	}

	public boolean getVideoStatus()
	{
		return GMGetVideoStatus();
	}

	public boolean getAudioStatus()
	{
		return GMGetAudioStatus();
	}

	public boolean getTFCardStatus()
	{
		return GMGetTFCardStatus();
	}

	public boolean getGsensorStatus()
	{
		return GMGetGsensorStatus();
	}

	public int getResolution()
	{
		int resolution = GMGetDevResolution();
		// A negative native result is clamped to 0, so callers always get 0 or more.
		if (resolution < 0)
			resolution = 0;
		return resolution;
	}

	public int getRecordLength()
	{
		return GMGetRecordLength();
	}

	public int getFrequence()
	{
		return GMGetFrequence();
	}

	public boolean setSeekPlayingTime(int time)
	{
		return GMSeekPlayTime(time);
	}

	public boolean OpenReadFile(String filename, int type)
	{
		return GMOpenReadFile(filename, type);
	}

	public int OpenReadFileLength(String filename, int type)
	{
		return GMGetReadFileLength(filename, type);
	}

	public byte[] ReadFileData(int length)
	{
		return GMGetReadFileData(length);
	}

	public static void CloseReadFile()
	{
		GMCloseReadFile();
	}

	public boolean GetSnapShotStatus()
	{
		return GMGetSnapShotStatus();
	}

	public boolean getSDNeedFormat()
	{
		return GMGetSDNeedFormat();
	}

	public boolean setTargetY(int value)
	{
		return GMSetTargetY(value);
	}

	public int getTargetY()
	{
		return GMGetTargetY();
	}

	public void setLockManual()
	{
		GMSetLockManual();
	}

	public int CheckForMatTFCardStatus()
	{
		return GMGetFormatProgress();
	}

	public int setMjpegPreviewDisplay(Surface surface, int sWidth, int sHeight)
	{
		// Always passes 0 as the last native argument; callers cannot choose another value.
		return GMSetPreviewDisplay(surface, sWidth, sHeight, 0);
	}

	/**
	 * Static, so the listener set through any object serves every native frame callback. Setting
	 * null makes the frame callbacks drop data.
	 */
	static DataCallback callback = null;

	public void setCallback(DataCallback cb)
	{
		Log.e(TAG,"camlog setCallback callback isNull ?= "+(cb == null));
		callback = cb;
	}



	/**
	 * Static like the data listener; upgradeCallback drops events while it is null.
	 */
	static DevUpgradeCallback mDevUpgradeCallback = null;

	public void setDevUpgradeCallback(DevUpgradeCallback devUpgradeCallback){
		mDevUpgradeCallback = devUpgradeCallback;
	}

	public String getDevVersion(){
		String ver = GMGetDevVersion();
		// An empty or null version triggers one more native read. If that fails too, a fixed
		// built-in string is returned, so this method never returns null or an empty string.
		if(ver == null || ver.equalsIgnoreCase("")){
			ver = GMGetDevVersion();
		}
		if(ver == null || ver.equalsIgnoreCase("")){
			ver = "TZYSAV3.3.3-IM23RM0B20190111";
		}
		return ver;
	}

	/**
	 * Implemented by the app. frameCallback receives frames with their type, and MJframeCallback
	 * receives MJPEG frames. Both are called on whatever thread native code uses.
	 */
	public interface DataCallback
	{
		public void frameCallback(byte data[], int len,int type);
		public void MJframeCallback(byte data[], int len);
	}

	public interface DevUpgradeCallback
	{
		public void UpgradeCallback(int state,int flag);
	}

	/**
	 * Static and read by frameErrorCallback; error events are dropped while it is null.
	 */
	static DataErrorCallback dataErroeCallback = null;

	public void setErrorCallback(DataErrorCallback cb)
	{
		dataErroeCallback = cb;
	}

	public interface DataErrorCallback
	{
		public void frameErrorCallback(int type);
	}

	/**
	 * Masking with 0xff turns negative bytes into values from 0 to 255, so -1 becomes "ff" and not
	 * a sign-extended value. Single digits get a leading zero, so 0x0a becomes "0a". Each byte
	 * therefore gives exactly two characters.
	 */
	public String byte2String(byte[] md5Byte) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < md5Byte.length; i++) {
			String tmp = Integer.toHexString(0xff & md5Byte[i]);
			if (tmp.length() == 1) {
				sb.append("0" + tmp);
			}else {
				sb.append(tmp);
			}
		}
		return sb.toString();
	}

	/**
	 * The reverse of byte2String: each pair of hex digits becomes one byte, so "0aff" gives {10,
	 * -1}. Input of odd length throws StringIndexOutOfBoundsException on the last pair, and
	 * characters that are not hex throw NumberFormatException.
	 */
	public byte[] String2byte(String str) {
		byte[] data = new byte[str.length() / 2];
		for (int i = 0, j = 0; j < str.length(); i++, j += 2) {
			data[i] = (byte) Integer.parseInt(str.substring(j, j + 2), 16);
		}
		return data;
	}

	public boolean getTFCardStatusForce(){
		return GMGetTFCardStatusForce();
	}

	/**
	 * The three command methods synchronize on this object, so only one device command is in
	 * flight at a time.
	 */
	public synchronized void setDevCMD(int data){
		GMCmdSet(data);
	}

	public synchronized void setDevIntCMD(int data,int value){
		GMCmdSetInt(data,value);
	}

	public synchronized int getDevIntCMD(int data){
		return GMCmdGetInt(data);
	}

	private static native void GMStopSpecStream(int type_stream);

	private static native int GMChangeStream(int type_stream);
	
	private static native int GMInit(int mode, int mirror);

	private static native int GMStartStream(int width,int height,int fps);

	private static native void GMStopStream();

	private static native void GMDeinit();


	private static native int GMInitFd(int type, int clientId, int boutCount, String mbufstr);
	
	private static native void GMSetShareMemFd(int fd);

	private static native boolean GMChangeMode(int mode);

	private static native int GMGetFramerate();

	private static native int GMGetFileNum(int type);

	private static native String GMGetFileName(int type, int index);

	private static native int GMGetFileLength(int index);

	private static native boolean GMPlayFile(String filemame, int playtype);

	private static native boolean GMPausePlayFile();

	private static native boolean GMStopPlayFile();

	private static native int GMGetLeftPlayTime();

	private static native boolean GMResumePlayFile();

	private static native byte[] GMGetFileInfo(String filemame, int len);

	private static native boolean GMSetRes(int type);

	private static native boolean GMSetRecordLength(int type);

	private static native boolean GMSetFreq(int freq_type);

	private static native boolean GMSnapshot();

	private static native boolean GMStartRecord();

	private static native boolean GMStopRecord();

	private static native boolean GMAudioCtrl(int type);

	private static native boolean GMFormatCard();

	private static native boolean GMSetTime(int year, int month, int day,
											int hour, int min, int sec);

	private static native boolean GMSetGsensorStatus(int type);

	private static native boolean GMSetImageMirror(int type);

	private static native boolean GMSetImageReversal(int type);

	private static native boolean GMSetTvOut(int type);

	private static native int GMGetGsensorValueStatus();

	private static native int GMGetImageMirrorStatus();

	private static native int GMGetImageReversalStatus();

	private static native int GMGetTvOutStatus();

	private static native boolean GMGetVideoStatus();

	private static native boolean GMGetAudioStatus();

	private static native boolean GMGetTFCardStatus();

	private static native boolean GMGetGsensorStatus();

	private static native int GMGetDevResolution();

	private static native int GMGetRecordLength();

	private static native int GMGetFrequence();

	private static native boolean GMSeekPlayTime(int time);

	private static native boolean GMOpenReadFile(String filename, int type);

	private static native int GMGetReadFileLength(String filename, int type);

	private static native void GMCloseReadFile();

	private static native byte[] GMGetReadFileData(int length);

	private static native boolean GMGetSnapShotStatus();

	private static native boolean GMGetSDNeedFormat();

	private static native boolean GMSetTargetY(int value);

	private static native int GMGetTargetY();

	private static native void GMSetLockManual();

	private static native int GMGetFormatProgress();

	private static native int GMSetPreviewDisplay(Surface surface, int width, int height, int mode);

	private static native String GMGetHostCapture();

	private static native int hostRecordStart(String pathname, int width, int height, int framerate);

	private static native int hostRecordStop();
	
	private static native void GMUpgrade(String path);

	private static native String GMGetDevVersion();

	private static native boolean GMGetTFCardStatusForce();

	private static native void GMCmdSet(int data);

	private static native void GMCmdSetInt(int data,int value);

	private static native int GMCmdGetInt(int data);

	private static native String GMGetAdasUUID();


	private static native int GMSetFormat(int width, int height, int frameRate);
	
	// --------------- key -----------------
	private static native byte[] GMGetKeyValue();

	private static native String GMSnapshotGetPath();
	
}
