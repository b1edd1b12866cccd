package com.solteria.carkit.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.solteria.carkit.SynApplication;

import java.nio.ByteBuffer;

/**
 * Decodes the camera's H.264 stream onto a Surface, and its AAC audio to PCM handed to the
 * AudioCallBack. Where no decoder can be had, init returns false and the rest does nothing. The
 * stream thread decodes while the UI thread may release: each codec is used under its own lock.
 */
public class MediaDecoder {
	private static final String TAG = "MediaDecoder";
	private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
	private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
	private static final long AUDIO_TIMEOUT_US = 10000;

	/**
	 * Static and volatile: set from any thread, read once per decoded block on the stream thread.
	 */
	private static volatile AudioCallBack sAudioCallBack;

	/** Receives each block of decoded PCM (16-bit, mono). */
	public interface AudioCallBack {
		void AudioData(byte[] data);
	}

	public static void setAudioCallBack(AudioCallBack audioCallBack) {
		sAudioCallBack = audioCallBack;
	}

	private final Object mVideoLock = new Object();
	private final Object mAudioLock = new Object();
	private MediaCodec mVideoCodec;
	private MediaCodec mAudioCodec;
	private final MediaCodec.BufferInfo mVideoInfo = new MediaCodec.BufferInfo();
	private final MediaCodec.BufferInfo mAudioInfo = new MediaCodec.BufferInfo();

	/** True when an H.264 decoder renders to the surface. */
	public boolean initVideoDecoder(Surface surface, int width, int height) {
		synchronized (mVideoLock) {
			// A running decoder is kept: a later call with another surface or size changes nothing
			// until releaseVideoDecode.
			if (mVideoCodec != null) {
				return true;
			}
			MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
			// One byte per pixel bounds each access unit, e.g. 1280x720 allows 921600 bytes; queue
			// drops larger units.
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
			mVideoCodec = start(VIDEO_MIME, format, surface);
			return mVideoCodec != null;
		}
	}

	/**
	 * Queues one access unit and renders what is decoded. timeoutUs is the wait for an input
	 * buffer, -1 waits as long as it takes.
	 */
	public void startVideoDecode(byte[] data, int length, long timeoutUs) {
		synchronized (mVideoLock) {
			if (mVideoCodec == null) {
				return;
			}
			try {
				queue(mVideoCodec, data, length, timeoutUs);
				int index = mVideoCodec.dequeueOutputBuffer(mVideoInfo, 0);
				// Drains all ready output; negative codes other than INFO_TRY_AGAIN_LATER (format
				// or buffer changes) just loop.
				while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (index >= 0) {
						// true renders the frame onto the surface as it is released.
						mVideoCodec.releaseOutputBuffer(index, true);
					}
					index = mVideoCodec.dequeueOutputBuffer(mVideoInfo, 0);
				}
			} catch (Exception e) {
				Log.w(TAG, "bearlog video decode: " + e);
			}
		}
	}

	public void releaseVideoDecode() {
		synchronized (mVideoLock) {
			stop(mVideoCodec);
			mVideoCodec = null;
		}
	}

	/**
	 * True when an AAC-LC mono decoder is running, at the camera's rate (16 kHz on "UAN" cameras,
	 * else 8 kHz, as the playback's AudioTrack).
	 */
	public boolean initAudioDecoder() {
		synchronized (mAudioLock) {
			if (mAudioCodec != null) {
				return true;
			}
			// S_DEV_VERSION must be non-null here, as contains is called on it.
			int sampleRate = SynApplication.S_DEV_VERSION.contains("UAN") ? 16000 : 8000;
			MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, 1);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// AudioSpecificConfig: object type 2 (LC), sampling frequency index, 1 channel.
			int frequencyIndex = sampleRate == 16000 ? 8 : 11;
			byte[] csd = new byte[]{(byte) ((2 << 3) | (frequencyIndex >> 1)),
					(byte) (((frequencyIndex & 1) << 7) | (1 << 3))};
			format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
			mAudioCodec = start(AUDIO_MIME, format, null);
			return mAudioCodec != null;
		}
	}

	/** Decodes one raw AAC frame; the PCM decoded so far goes to the AudioCallBack. */
	public void startAudioDecode(byte[] data) {
		synchronized (mAudioLock) {
			if (mAudioCodec == null) {
				return;
			}
			try {
				// Waits up to 10 ms for an input buffer; when none frees up, the frame is skipped.
				queue(mAudioCodec, data, data.length, AUDIO_TIMEOUT_US);
				int index = mAudioCodec.dequeueOutputBuffer(mAudioInfo, 0);
				while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (index >= 0) {
						// The PCM is copied out before the buffer goes back to the codec, so the
						// callback may keep the array.
						byte[] pcm = new byte[mAudioInfo.size];
						ByteBuffer out = mAudioCodec.getOutputBuffer(index);
						if (out != null) {
							out.position(mAudioInfo.offset);
							out.limit(mAudioInfo.offset + mAudioInfo.size);
							out.get(pcm);
						}
						mAudioCodec.releaseOutputBuffer(index, false);
						// Read once, so a setter on another thread can't null it between the check
						// and the call.
						AudioCallBack callBack = sAudioCallBack;
						if (callBack != null && pcm.length > 0) {
							callBack.AudioData(pcm);
						}
					}
					index = mAudioCodec.dequeueOutputBuffer(mAudioInfo, 0);
				}
			} catch (Exception e) {
				Log.w(TAG, "bearlog audio decode: " + e);
			}
		}
	}

	public void releaseAudioDecode() {
		synchronized (mAudioLock) {
			stop(mAudioCodec);
			mAudioCodec = null;
		}
	}

	/** A started decoder, or null where none can be had. */
	private static MediaCodec start(String mime, MediaFormat format, Surface surface) {
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createDecoderByType(mime);
			codec.configure(format, surface, null, 0);
			codec.start();
			return codec;
		} catch (Exception | LinkageError e) {
			Log.e(TAG, "bearlog no decoder for " + mime + ": " + e);
			if (codec != null) {
				// A codec created but not started still holds resources until it is released.
				codec.release();
			}
			return null;
		}
	}

	/** Queues data into an input buffer; a unit larger than the buffer is dropped. */
	private static void queue(MediaCodec codec, byte[] data, int length, long timeoutUs) {
		int index = codec.dequeueInputBuffer(timeoutUs);
		// No free input buffer within timeoutUs: the unit is lost.
		if (index < 0) {
			return;
		}
		ByteBuffer in = codec.getInputBuffer(index);
		int size = 0;
		if (in != null && length <= in.capacity()) {
			in.clear();
			in.put(data, 0, length);
			size = length;
		} else {
			Log.d(TAG, "bearlog dropped a unit of " + length + " bytes");
		}
		// A dropped unit still queues its buffer with size 0, since a dequeued input buffer must
		// go back to the codec. The time is in microseconds.
		codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
	}

	private static void stop(MediaCodec codec) {
		if (codec == null) {
			return;
		}
		try {
			// stop can throw in an error state; release still runs.
			codec.stop();
		} catch (Exception e) {
			Log.w(TAG, "bearlog stop: " + e);
		}
		codec.release();
	}
}
