/*
 * Plays a byte array of audio on a background thread through a streaming AudioTrack at 16 kHz mono
 * 16-bit, either as raw PCM or as a series of length-prefixed Speex frames that are decoded before
 * output. play() builds a new SpeexPlayer, which sizes and creates the track and decoder in
 * initialise(), then receives the data and starts. run() then takes one buffer at a time from
 * playNextFrame() until it returns zero or less, or until stop() clears the running flag. When the
 * thread ends it notifies the listener and then frees the track, decoder and buffers, so each
 * SpeexPlayer serves a single playback.
 */
package com.norverex.android.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.melmelia.norverex.Log;

import java.util.Arrays;

import org.talsalio.android.Constants;
import org.talsalio.android.Decompressor;

public class AudioPlayer {


	/* public static final variables
	============================================================================================================== */
	
	public static final int INPUT_FORMAT_PCM = 0; // 16bit PCM 
	/**
	 * Speex input is a series of records, each a two-byte little-endian length followed by that
	 * many bytes of one compressed frame.
	 */
	public static final int INPUT_FORMAT_PCM_SPEEX = 1; // 16bit PCM but compressed using SPEEX.
	
	
	/* private static final variables
	============================================================================================================== */

	private static final String TAG = AudioPlayer.class.getName();
	
	/**
	 * Multiplier applied to the frame-aligned minimum track buffer in Speex mode; it also sets the
	 * size of the decode buffer written on each call.
	 */
	private static final int AUDIO_TRACK_MIN_BUFFER_COUNT = 3;
	
	/* private final variables
	============================================================================================================== */

	private final int INPUT_FORMAT_INVALID = 3;		// invalid input format value. 

	/* private variables
	============================================================================================================== */

	private final int mInFormat; // input format...
	
	/**
	 * Both values feed getMinBufferSize and the AudioTrack constructor, so input must be 16 kHz
	 * 16-bit samples to play at the right speed.
	 */
	private int mAudioSampleRate = 16000;
	private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT; // 16bit
	
	/**
	 * Holds the current playback thread; it is null before the first play and after stop(), but it
	 * is not cleared when playback ends on its own.
	 */
	private SpeexPlayer mPlayerThread = null;
	
	private AudioPlayerListener mListener = null;
	
	/* Listener for playback events
	============================================================================================================== */

	public interface AudioPlayerListener {

		/**
		 * Called on the playback thread once run() leaves its loop, whether data ran out, stop()
		 * was called or an error occurred; an exception thrown here is logged and the track is
		 * still released.
		 */
		void onFinishedPlaying() throws Exception;
	}
	
	/* Constructor / initialization
	============================================================================================================== */

	public AudioPlayer(int inFormat) throws IllegalArgumentException {
		// Rejects negative values and anything at or above INPUT_FORMAT_INVALID; the accepted
		// value is fixed for the life of the player.
		if ((inFormat >= INPUT_FORMAT_INVALID) || (inFormat < 0)) {
			throw new IllegalArgumentException();			
		}
		mInFormat = inFormat;
	}

	
	/* interface impl
	============================================================================================================== */
	
	public void setListener(AudioPlayerListener listener) {
		mListener = listener;	
	}

	
	/**
	 * Play the specified data.
	 */
	public void play(byte [] data) throws IllegalArgumentException, ExceptionInInitializerError {
		if ((data == null) || (data.length == 0)) {
			throw new IllegalArgumentException();
		}
		
		// Only one playback at a time. The field is cleared only by stop(); a thread that has
		// ended on its own does not block a new playback.
		if ((mPlayerThread != null) && mPlayerThread.isAlive()) {
			Log.w(TAG, "We are currently playing.");
		}
		else {
			SpeexPlayer playerThread = new SpeexPlayer("Speex player");
			// initialise() must come first, because SpeexPlayer.play() throws
			// IllegalArgumentException when no AudioTrack exists; if initialise() throws, its
			// finally block has already released whatever it created.
			playerThread.initialise();
			playerThread.play(data);
			
			mPlayerThread = playerThread;
		}
	}
	
	public void stop() {
		
		SpeexPlayer playerThread = mPlayerThread;
		if (playerThread != null) {
			// Locks on the thread object so two stop() calls do not interleave; stopPlaying() only
			// clears the flag and interrupts, so the thread may still be finishing its current
			// write when this returns.
			synchronized(playerThread) {
				playerThread.stopPlaying();
				mPlayerThread = null;
			}
		}
	}

	
	/* Audio playing thread.
	============================================================================================================== */
	private class SpeexPlayer extends Thread {

		/**
		 * Loop flag checked by run() between frames and written under mLock by play(),
		 * stopPlaying() and run() on exit.
		 */
		boolean mbRunning = false;
		
		private Decompressor	mDecompressor = null;
		private AudioTrack 		mPlayer = null;
		private int 			mPlayerBufferSz = 0;
		
		private byte [] mPlayData;
		/**
		 * Byte position in mPlayData of the next unplayed input; it moves only after a step that
		 * produced output.
		 */
		private int mNextPlayDataOffset = 0;
		private byte [] mDecompressedData = null;
		
		private Object mLock = new Object();
		
		
		public SpeexPlayer(String threadName) {
			super(threadName);
		}

		/**
		 * Writes the next buffer's worth of input to the track. It returns a positive value to
		 * continue, 0 at end of data or a negative value on failure; run() stops on anything that
		 * is not positive.
		 */
		private int playNextFrame() {
			
			Decompressor decompressor = mDecompressor;
			AudioTrack 	player = this.mPlayer;
			final int inFormat = AudioPlayer.this.mInFormat;
			
			final byte [] playData 		  = this.mPlayData;
			int nextPlayDataOffset 		  = this.mNextPlayDataOffset;
			final int playerBufferSz 	  = this.mPlayerBufferSz;
			
			byte [] outData = this.mDecompressedData;
			final byte [] inData = playData;
			
			int writtenBytes = -1;
			
			if ((player != null) && (inData != null)) {
				
				if (nextPlayDataOffset >= (inData.length - 3)) {
					Log.d(TAG, "playNextFrame() - End of data reached.");
					writtenBytes = 0;
				}
				else {
					switch (inFormat) {
					
					case INPUT_FORMAT_PCM: {
						
						// PCM is written in chunks of at most mPlayerBufferSz; the final chunk
						// holds whatever data remains.
						if (nextPlayDataOffset < inData.length) {
							// Example: with a 4096-byte buffer and 10000 bytes of data, the writes
							// are 4096, 4096 and 1808 bytes; offset 10000 then meets the
							// end-of-data check and returns 0.
							final int chunkSz = Math.min(playerBufferSz, inData.length - nextPlayDataOffset);
							writtenBytes =  player.write(playData, nextPlayDataOffset, chunkSz);
							nextPlayDataOffset += chunkSz;
						
						} else {
							Log.d(TAG, "playNextFrame() - No more data");
							writtenBytes =  -2; // not enough data...
						}
						
						break;
					}
					case INPUT_FORMAT_PCM_SPEEX: {
						
						// Without a decoder writtenBytes stays -1, which makes run() stop.
						if (decompressor == null) {
							Log.e(TAG, "playNextFrame() - Decompressor is not ready.");
						}
						else {
							final int LENGTH_DATA_BYTE_SIZE = 2;
							int decompressedOutputSize = 0;
							final int frameByteSz = decompressor.getFrameByteSize();
							
							// decompress frame/s...
							while ((decompressedOutputSize < outData.length ) && (nextPlayDataOffset < (inData.length - LENGTH_DATA_BYTE_SIZE))) {
								
								// For example, bytes 0x46 0x00 give a length of 70, so the next 70
								// bytes go to the decoder as one frame; the loop stops once the
								// output buffer is full or fewer than three bytes remain.
								int dataLength = ((int)inData[nextPlayDataOffset++]) & 0xFF;
								dataLength += (((int)inData[nextPlayDataOffset++]) & 0xFF) << 8;
								
								// A record whose length runs past the end of the data ends
								// decoding; the length bytes were consumed only in the local
								// offset, which is stored only if something was written.
								if ((nextPlayDataOffset + dataLength) > inData.length) {
									break;	// not enough data...
								}
								
								writtenBytes = decompressor.decomress(inData, nextPlayDataOffset, dataLength, outData, decompressedOutputSize);
								if (writtenBytes < 0) {
									break;
								}
								
								nextPlayDataOffset += dataLength;
								// Each decoded frame fills frameByteSz bytes of output;
								// initialise() aligned the buffer size to frameByteSz, so it holds
								// a whole number of frames.
								decompressedOutputSize += frameByteSz;
							}
							
							// write it to the player.
							if (writtenBytes > 0) {
								if (decompressedOutputSize < outData.length) {
									Log.d(TAG, "playNextFrame() - padding with 0");
									Arrays.fill(outData, decompressedOutputSize, outData.length, (byte)0);
								}
								writtenBytes = player.write(outData, 0, outData.length);
							}
							
						} // else
						
						break;
					}
					
					default: {
						Log.e(TAG, "playNextFrame() = Invalid play format specified.");
						break;
					}
					} // switch (inFormat)
					
					// Saving the offset only on a positive result leaves the position unchanged
					// after a failed or empty step.
					if (writtenBytes > 0) {
						mNextPlayDataOffset = nextPlayDataOffset;
					}
				}

			} // if ((player != null) && (inData != null))
			else {
				Log.e(TAG, "playNextFrame() - Player/data is not ready.");
			}
			
			return writtenBytes;
			
		} // playNextFrame()
		
		
		
		public void initialise() throws IllegalArgumentException, ExceptionInInitializerError{
			
			boolean bResult = false;
			try {
				// Starts from the platform minimum for 16 kHz mono 16-bit output; in PCM mode this
				// size is used unchanged for both the track buffer and the write chunk.
				int audioBufferSz = AudioTrack.getMinBufferSize(mAudioSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, mAudioFormat);
				
				if (mInFormat == INPUT_FORMAT_PCM_SPEEX) {
					mDecompressor = Decompressor.create(Constants.SPEEX_MODEID_WB); /* wide band support */
					final int frameSz;
					if ((mDecompressor == null)
						|| ((frameSz = mDecompressor.getFrameByteSize()) == 0)) {
						throw new ExceptionInInitializerError("Failed to initialize decompressor.");
					}
					
					// align audio buffer to a multiple of samples size...
					final int bufferRemainder = audioBufferSz % frameSz;
					// Rounds up to a multiple of the frame size and then triples it: a 1000-byte
					// minimum with 640-byte frames becomes 1280, then 3840.
					if (bufferRemainder != 0) {
						audioBufferSz += (frameSz - bufferRemainder);
					}
					
					audioBufferSz *= AUDIO_TRACK_MIN_BUFFER_COUNT;
					mDecompressedData = new byte[audioBufferSz];
				}
				
				mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, mAudioFormat, 
										 audioBufferSz, AudioTrack.MODE_STREAM);

				// The same value serves as the PCM chunk size in playNextFrame().
				mPlayerBufferSz = audioBufferSz;

				bResult = true;
				
				Log.d(TAG, "initialised - current thread ID:" + Thread.currentThread().getId() );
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
				// Any failure, including exceptions not caught above, leaves bResult false, so the
				// partly built track and decoder are released before the exception propagates.
				if (!bResult) {
					release();
				}
			}
		}

		private void release() {
			AudioTrack player = mPlayer;
			if (player != null) {
				// The track is stopped first only if it is playing; the fields are nulled, so a
				// second release() does nothing.
				if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					player.stop();
				}
				player.release();
				mPlayer  = null;
				mPlayerBufferSz = 0;
			}
			
			Decompressor decompressor = mDecompressor;
			if (decompressor != null) {
				decompressor.close();
				mDecompressor = null;
			}
		}
		
		private void releaseBuffers() {
			mPlayData = null;
			mDecompressedData = null;
		}
		
		private void notifyListener() {
			
			try {
				AudioPlayerListener listener = mListener;
				if (listener != null) {
					listener.onFinishedPlaying();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "notifyListener()", e);
			}
		}
		
		@Override
		public void run() {
			
			final int THREAD_PRIORITY = android.os.Process.THREAD_PRIORITY_DEFAULT;
			try {
				
				android.os.Process.setThreadPriority(THREAD_PRIORITY);
				// Playback starts before the first write; an exception anywhere in the loop is
				// logged and still reaches the finally block.
				mPlayer.play();
				
				while (mbRunning) {
					if (playNextFrame() <= 0) {
						break;
					}
				}	
			}
			catch (Throwable e) {
				Log.e(TAG, "run", e);
			}
			finally {
				
				// The flag is cleared and the listener notified before the track, decoder and data
				// are freed.
				synchronized(mLock) {
					mbRunning = false;
				}
				notifyListener();
				
				release();
				releaseBuffers();
			}
		}
		
		public void play(byte [] data) throws ExceptionInInitializerError {
			
			// A created track is required, so initialise() must succeed first; a second call on a
			// live thread only logs a warning.
			if ((data == null) || (data.length == 0) || (mPlayer == null)) {
				throw new IllegalArgumentException("Cannot play specified data.");
			}
			
			if (this.isAlive()) {
				Log.w(TAG, "Already started");
			}
			else {
				synchronized (mLock) {
					// The array is stored by reference, so changes the caller makes during
					// playback reach the played data.
					mPlayData = data;
					mbRunning = true;
				}
				start();
			}
		}
		
		public void stopPlaying() {
			if (!this.isAlive()) {
				Log.w(TAG, "Already stopped");
			}
			else {
				// run() leaves its loop at its next check of mbRunning after the current frame.
				interrupt();	// interrupt the thread in case it is waiting for data.
				synchronized (mLock) {
					mbRunning = false;
				}
			}
		}
	} // class SpeexPlayer
	
	
} // class
