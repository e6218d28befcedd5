/*
 * Captures microphone audio at 16 kHz mono 16-bit on a background thread and passes each filled
 * buffer to a listener, either as raw PCM or after Speex compression. start() requires a listener,
 * builds a SpeexRecorder, sizes and creates the AudioRecord and compressor in initialise(), and
 * starts the thread. run() reads until the buffer is full, optionally compresses it and calls
 * onDataAvailable(), repeating until isBeingStopped() returns true. stop() calls notifyAndJoin()
 * and clears the thread field, which lets start() run again; the thread releases its recorder and
 * compressor on exit.
 */
package com.norverex.android.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.util.PThread;

import org.talsalio.android.Compressor;
import org.talsalio.android.Constants;

public class AudioRecorder {

	
    /* public static final variables
	============================================================================================================== */
	
	public static final int OUTPUT_FORMAT_PCM = 0; // 16bit PCM 
	/**
	 * In Speex mode each callback receives the compressor's output for one full capture buffer.
	 */
	public static final int OUTPUT_FORMAT_PCM_SPEEX = 1; // 16bit PCM but compressed using SPEEX.
	
	
	/* private static final variables
	============================================================================================================== */

	private static final String TAG = AudioRecorder.class.getName();
	

	/* private final variables
	============================================================================================================== */

	private final int OUTPUT_FORMAT_INVALID = 3;		// invalid output format value. 

	/* private variables
	============================================================================================================== */

	private final int mOutFormat;
	
	/**
	 * Fixed at 16 kHz and 16-bit samples, used when asking the platform for the minimum capture
	 * buffer size.
	 */
	private int mSampleRate = 16000;
	private int mEncoding = AudioFormat.ENCODING_PCM_16BIT; // 16bit
	
	
	/**
	 * Set from a successful start() until stop(); start() refuses to run while it is set, even if
	 * the thread has already ended.
	 */
	private SpeexRecorder mRecordingThread = null;
	
	private AudioRecorderListener mListener = null;
	
	/* Listener for recorded data events
	============================================================================================================== */

	public interface AudioRecorderListener {

		/**
		 * Called on the recording thread with a buffer that the next loop pass reuses, so data
		 * must be consumed or copied before returning; size is the count of valid bytes, and an
		 * exception here is logged without stopping recording.
		 */
		void onDataAvailable(byte [] data, int size) throws Exception;
	}
	
	/* Constructor / initialization
	============================================================================================================== */

	public AudioRecorder(int outFormat) throws IllegalArgumentException {
		// Rejects negative values and anything at or above OUTPUT_FORMAT_INVALID.
		if ((outFormat >= OUTPUT_FORMAT_INVALID) || (outFormat < 0)) {
			throw new IllegalArgumentException();			
		}
		mOutFormat = outFormat;
	}

	
	
    /* interface impl
	============================================================================================================== */
	
	
	/**
	 * Start recording
	 * 
	 */
	public void start() throws IllegalStateException, ExceptionInInitializerError { // throws illegal state exception
		if (mListener == null) {
			throw new IllegalStateException("You need to set a listener.");
		}

		if (mRecordingThread != null) {
			throw new IllegalStateException("Recording has already been started.");
		}
		else {
			SpeexRecorder recordingThread = new SpeexRecorder("Speex recorder");
			// If initialise() throws, the field stays null and any partly created resources are
			// already released, so start() can be retried.
			recordingThread.initialise();
			
			recordingThread.start();
			mRecordingThread = recordingThread;
		}
	}
	
	/**
	 * Stop recording
	 * 
	 */
	public void stop() {
		SpeexRecorder recordingThread = mRecordingThread;
		if (recordingThread != null) {
			// Locks the thread object so concurrent stop() calls do not both signal it; the field
			// is cleared even if the thread had already finished.
			synchronized(recordingThread) {
				if (recordingThread.isAlive()) {
					recordingThread.notifyAndJoin();
				}
				mRecordingThread = null;
			}
		}
	}

	public void setListener(AudioRecorderListener listener) {
		mListener = listener;	
	}

	

	/* SpeexRecording thread.
	============================================================================================================== */
	
	private class SpeexRecorder extends PThread {

		private AudioRecord 	mRecorder = null;
		private Compressor 		mSpeexCompressor = null;
		
		/**
		 * Capture buffer size in bytes; each loop pass reads exactly this many bytes before
		 * producing output.
		 */
		private int mFrameAlignedAudioBufferSz = 0;

		/**
		 * In Speex mode the capture buffer holds at least this many frames.
		 */
		private final int MIN_AUDIO_BUFFER_FRAMES_COUNT = 10;

		public SpeexRecorder(String recordingThreadName) {
			super(recordingThreadName);
		}

		public void initialise() throws IllegalArgumentException, ExceptionInInitializerError{
			
			boolean bResult = false;
			try {
				int audioBufferSz = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, mEncoding);
				if (mOutFormat == OUTPUT_FORMAT_PCM_SPEEX) {
					mSpeexCompressor = Compressor.create(Constants.SPEEX_MODEID_WB); /* wide band support */
					final int frameSz = mSpeexCompressor.getFrameByteSize();
					// A zero frame size would make the alignment below divide by zero, so it
					// counts as a failed compressor.
					if (frameSz == 0) {
						throw new ExceptionInInitializerError("Failed to initialize compressor.");
					}
					
					// Example with 640-byte frames: the minimum is 6400, so a platform minimum of
					// 4000 is raised to 6400, while 7000 is rounded up to 7040.
					final int minAudioBufferSz = (MIN_AUDIO_BUFFER_FRAMES_COUNT * frameSz);
					
					if (audioBufferSz < minAudioBufferSz) {
						// set audio buffer to the minimal acceptabled size.
						audioBufferSz = minAudioBufferSz;
					}
					else {
						// align audio buffer to a multiple of samples byte size...
						final int bufferRemainder = audioBufferSz % frameSz;
						if (bufferRemainder != 0) {
							audioBufferSz += (frameSz - bufferRemainder);
						}
					}
				}
				
				mRecorder = new AudioRecord(AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSz);
				mFrameAlignedAudioBufferSz = audioBufferSz;
				
				bResult = true;
			}
			catch (IllegalArgumentException e){
				Log.e(TAG, "initialise", e);
				throw e;
			}
			catch (ExceptionInInitializerError e) {
				Log.e(TAG, "initialise", e);
				throw e;
			}
			finally {
				// Any failure leaves bResult false, so the recorder and compressor created so far
				// are released.
				if (!bResult) {
					release();
				}
			}
		}


		private void release() {
			AudioRecord recorder = mRecorder;
			if (recorder != null) {
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
				recorder.release();
				mRecorder  = null;
				mFrameAlignedAudioBufferSz = 0;
			}
			
			Compressor compressor = mSpeexCompressor;
			if (compressor != null) {
				compressor.close();
				mSpeexCompressor = null;
			}
		}

		@Override
		public void run() {

			// The fields are read once into locals, so this loop does not see a listener set after
			// the thread starts.
			final AudioRecord recorder = this.mRecorder;
			final Compressor  compressor = this.mSpeexCompressor;
			final int audioBufferSz = mFrameAlignedAudioBufferSz;
			final AudioRecorderListener	listener = AudioRecorder.this.mListener;
			
			
			if ((recorder == null) || (audioBufferSz <= 0) || (listener == null)) {
				Log.e(TAG, "Recorder has not been initialised.");
			}
			else {

				try {
						
					byte [] buffer = new byte[audioBufferSz];
					byte [] compressedData = null;
					if (compressor != null) {
						// The compressed output buffer is the same size as the raw capture buffer.
						compressedData = new byte[audioBufferSz];
					}

					final int THREAD_PRIORITY = android.os.Process.THREAD_PRIORITY_DEFAULT;
					
					android.os.Process.setThreadPriority(THREAD_PRIORITY);

					recorder.startRecording();
					
					while (!isBeingStopped()) {

						int readBytes = 0;
						int bytesToRead = audioBufferSz;
						int totalReadBytes = 0;
						
						// AudioRecord.read may return fewer bytes than asked, so reads repeat at
						// the advanced offset until the buffer is full; a negative result ends
						// recording through the IllegalStateException handler.
						while (bytesToRead > 0) {
							
							readBytes = recorder.read(buffer, totalReadBytes, bytesToRead); // no guarantee over the number of bytes read...
	
							if (readBytes < 0) {
								String errMsg = "Failed to read data from the recorder.";
								throw new IllegalStateException(errMsg);
							}
							
							bytesToRead -= readBytes;
							totalReadBytes += readBytes;
						}

						byte [] outData = null;
						int outDataSz = 0;
						
						if (compressedData != null) {
							outData = compressedData;
							// The whole filled buffer is compressed; a result of zero or less is
							// logged and that buffer's audio is dropped while recording continues.
							outDataSz = compressor.compress(buffer, totalReadBytes, compressedData);
						}
						else {
							outDataSz = buffer.length;
							outData = buffer;
						}

						if (outDataSz <= 0) {
							Log.e(TAG, "Failed to encode data of length:" + totalReadBytes);
						}
						else {
							try {
								listener.onDataAvailable(outData, outDataSz);
							}
							catch (Exception e) {
								Log.e(TAG, "run():", e);
							}
						}
					} // while....
				}
				catch (IllegalStateException e){
					Log.e(TAG, "run():", e);
				}
				finally {
					// Runs after a read error or the stop signal: stops and releases the recorder
					// and closes the compressor.
					release();
				}


			} // else of if ((recorder == null) || ...)
		
		}
		
	} // class SpeexRecorder
}//class
