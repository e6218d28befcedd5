/*
 * Provides one shared object that records Speex-encoded audio into memory and plays Speex data
 * back, tracking at most one recording and one playback at a time. Recording goes through the
 * inner Recorder, which starts an AudioRecorder whose onDataAvailable callbacks append chunks to a
 * buffered stream over a byte array. stopRecording stops that recorder, flushes the buffer, copies
 * the bytes out and then releases everything. Playback goes through the inner Player, which wraps
 * an AudioPlayer, forgets it when playback finishes and forwards the finish to the caller's
 * listener. Recording and playing each have their own lock, so calls on one side do not block the
 * other.
 */
package com.norverex.android.gui.util;

import com.norverex.android.sound.AudioPlayer;
import com.norverex.android.sound.AudioRecorder;
import com.melmelia.norverex.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Complements media player and recorder to this library.
 */
public class MediaPlayerRecorder
{
    /**
     * ClassName
     */
    private final static String TAG = MediaPlayerRecorder.class.getName();
    /**
     * Singleton
     */
    private static MediaPlayerRecorder mSelf = null;

    /**
     * Recorder.
     */
    private Recorder mRecorder = null;

    /**
     * Synchronizes recorder.
     */
    private Object mRecorderLock = new Object();
    
    /**
     * Synchronizes player.
     */
    private Object mPlayerLock = new Object();
    
    /**
     * Used to play audio.
     */
    private Player mPlayer = null;
    
    /**
     * Singleton
     * @return the shared instance
     */
    public final static MediaPlayerRecorder getInstance()
    {
        // The instance is created on the first call, and the same object is returned after that.
        if (mSelf == null)
        {
            mSelf = new MediaPlayerRecorder();
        }
        
        return mSelf;
    }
    
    /**
     * Creates the object.
     */
    private MediaPlayerRecorder()
    {

    }
    
    /**
     * Starts a new recording. 
     * @throws ExceptionInInitializerError
     */
    public void startRecording() throws ExceptionInInitializerError
    {
        synchronized (mRecorderLock)
        {
            // A second start while a recorder is held only logs an error; the existing recording
            // keeps going and nothing is thrown.
            if (mRecorder != null)
            {
                Log.e(TAG, "startRecording() - Previous recording has not been finished.");
            }
            else
            {
                // The new Recorder is stored only after start() returns, so if start throws,
                // mRecorder stays null and a later call can try again.
                Recorder aux = new Recorder();
                aux.start();
                
                mRecorder = aux;
            }
        }
    }
    
    /**
     * Stops the current recording and returns the recorded data.
     * @return data recorded or null
     */
    public byte[] stopRecording()
    {
        byte[] result = null;
        
        synchronized (mRecorderLock)
        {
            if (mRecorder != null)
            {
                // Stopping first matters for two reasons: getRecordedStream returns null while the
                // Recorder's AudioRecorder is still set, and stop flushes the buffered stream so
                // the last chunks reach the byte array before it is copied.
                mRecorder.stop();
                
                ByteArrayOutputStream recordedData = mRecorder.getRecordedStream();
                if (recordedData != null)
                {
                    // toByteArray returns a copy, so the bytes stay usable after release() below
                    // drops the stream.
                    result = recordedData.toByteArray();
                }
                
                // release calls stop again; because the AudioRecorder was already cleared, this
                // only logs a warning before it discards the recorded data.
                mRecorder.release();
                mRecorder = null;
            }
            else
            {
                // With no active recorder the method logs and returns null.
                Log.e(TAG, "stopRecording() - No recordind pending.");
            }
        }
        
        return result;
    }
    
    /**
     * Releases the current recorder, if any.
     */
    public void closeRecorder()
    {
        // Discards any recording without returning its data; unlike stopRecording it logs nothing
        // when no recorder exists.
        synchronized (mRecorderLock)
        {
            if (mRecorder != null)
            {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }
    
    /**
     * Starts to play Audio.
     * @param aSpeexData Speex data
     * @param aListener Listener.
     */
    public void startPlaying(byte[] aSpeexData, AudioPlayer.AudioPlayerListener aListener)
    {
        // Null or empty data is ignored silently, and the listener is never called in that case.
        if (aSpeexData != null && aSpeexData.length != 0)
        {
            synchronized (mPlayerLock)
            {
                // A Player whose playback has finished has already cleared its AudioPlayer, so
                // isPlaying is false and the Player is simply replaced by a new one here.
                if (mPlayer != null && mPlayer.isPlaying())
                {
                    Log.d(TAG, "startPlayingAudio() - Already playing");
                }
                else
                {
                    Player aux = new Player();
                    // If start throws, the assignment below is skipped and mPlayer keeps its
                    // previous value.
                    aux.start(aSpeexData, aListener);
                    
                    mPlayer = aux;
                }
            }
        }
    }

    /**
     * Stops playing audio.
     */
    public void stopPlaying()
    {
        synchronized (mPlayerLock)
        {
            if (mPlayer != null && mPlayer.isPlaying())
            {
                mPlayer.stop();
            }
            
            // The reference is dropped in every case, so isPlaying() returns false right after
            // this call.
            mPlayer = null;
        }
    }
    
    /**
     * Whether audio is playing or not.
     * @return playing
     */
    public boolean isPlaying()
    {
        synchronized (mPlayerLock)
        {
            return mPlayer != null && mPlayer.isPlaying();
        }
    }
    
    /**
     * Player
     */
    private class Player implements AudioPlayer.AudioPlayerListener
    {
        /**
         * Player
         */
        private AudioPlayer mPlayer = null;
        
        /**
         * Listener.
         */
        private AudioPlayer.AudioPlayerListener mPlayerListener = null;

        /**
         * Starts to play
         * @param aData data
         * @param aListener listener
         * @throws IllegalStateException
         * @throws IllegalArgumentException
         * @throws ExceptionInInitializerError
         */
        public void start(byte[] aData, AudioPlayer.AudioPlayerListener aListener) throws IllegalStateException, IllegalArgumentException, ExceptionInInitializerError
        {
            // A fresh Player is created for each startPlaying call, so this branch matters only if
            // start is called twice on the same object.
            if (mPlayer != null)
            {
                Log.d(TAG, "Player.start - Already playing.");
            }
            else
            {
                AudioPlayer aux = new AudioPlayer(AudioPlayer.INPUT_FORMAT_PCM_SPEEX);
                // The Player registers itself rather than the caller's listener, so it can clear
                // its own state in onFinishedPlaying before passing the event on.
                aux.setListener(this);
                aux.play(aData);

                mPlayerListener = aListener;
                
                mPlayer = aux;
            }
        }

        /**
         * Stops to play
         */
        public void stop()
        {
            // The field is copied to a local and cleared before stopping, so isPlaying reports
            // false straight away and a second stop does nothing.
            AudioPlayer aux = mPlayer;
            mPlayer = null;
            
            if (aux != null)
            {
                aux.stop();
            }
        }
        
        /**
         * Whether is playing or not.
         * @return playing
         */
        public boolean isPlaying()
        {
            return mPlayer != null;
        }

        /* (non-Javadoc)
         * @see com.norverex.android.sound.AudioPlayer.AudioPlayerListener#onFinishedPlaying()
         */
        @Override
        public void onFinishedPlaying() throws Exception
        {
            // The AudioPlayer is cleared first, so the outer isPlaying() is already false while
            // the caller's listener runs, and a startPlaying call from that listener is not
            // rejected as already playing.
            stop();
            
            if (mPlayerListener != null)
            {
                // Exceptions from the caller's listener are logged and swallowed so they do not
                // reach the AudioPlayer.
                try
                {
                    mPlayerListener.onFinishedPlaying();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Player.onFinishedPlaying", ex);
                }
            }
        }
    }
    
    /**
     * Owns a single recording: an AudioRecorder feeding a BufferedOutputStream that wraps a
     * ByteArrayOutputStream. The buffered stream is dropped at stop and the byte array at release.
     */
    private class Recorder implements AudioRecorder.AudioRecorderListener
    {
        /**
         * Holds the final bytes and stays set after stop so getRecordedStream can return it; only
         * release or an out-of-memory write clears it.
         */
        private ByteArrayOutputStream mRecordedData = null;
        
        /**
         * Receives every chunk from onDataAvailable; deleteBuffer sets it to null after its last
         * flush.
         */
        private BufferedOutputStream mBufferedRecordedData = null;
        
        private AudioRecorder mAudioRecorder = null;
        
        /**
         * Releases the recorder.
         */
        public void release()
        {
            // Calling release on an already stopped Recorder logs a warning from stop but still
            // frees the byte array.
            stop();
            deleteRecordedData();
        }
        
        /**
         * Starts the recording.
         * @throws ExceptionInInitializerError
         */
        public void start() throws ExceptionInInitializerError
        {
            if (mAudioRecorder != null)
            {
                Log.w(TAG, "Recorder.start() - Recording has already been started");
            }
            else
            {
                AudioRecorder audioRecorder = null;
                ByteArrayOutputStream recordedData = new ByteArrayOutputStream();
                BufferedOutputStream bufferedData = new BufferedOutputStream(recordedData);

                audioRecorder = new AudioRecorder(AudioRecorder.OUTPUT_FORMAT_PCM_SPEEX);
                audioRecorder.setListener(this);
                audioRecorder.start();
                
                // The three fields are assigned together only once start() returns, so a throwing
                // start leaves the Recorder unchanged.
                mAudioRecorder = audioRecorder;
                mRecordedData = recordedData;
                mBufferedRecordedData = bufferedData;
            }
        }
        
        /**
         * Stops the recording.
         */
        public void stop()
        {
            AudioRecorder aux = mAudioRecorder;
            // Clearing this field is what marks the Recorder as stopped, which getRecordedStream
            // checks before handing out data.
            mAudioRecorder = null;
            
            if (aux == null)
            {
                Log.w(TAG, "Recorder.stop() - No recording currently pending.");
            }
            else
            {
                aux.stop();
                // The flush moves bytes still held in the BufferedOutputStream into the byte
                // array; without it the tail of the recording would be missing from
                // stopRecording's result.
                deleteBuffer();
            }
        }
        
        /**
         * Deletes the buffer.
         */
        private void deleteBuffer()
        {
            BufferedOutputStream bufferedData = mBufferedRecordedData;

            if (bufferedData != null)
            {
                synchronized (bufferedData)
                {
                    // The field is cleared before the flush, so the buffered stream is no longer
                    // reachable through the Recorder even if the flush fails.
                    mBufferedRecordedData = null;
                    
                    try
                    {
                        bufferedData.flush();
                    }
                    catch (IOException ex)
                    {
                        Log.e(TAG, "Recorder.stop()", ex);
                    }
                }
            }
        }
        
        /**
         * Deletes the recorded data.
         */
        private void deleteRecordedData()
        {
            ByteArrayOutputStream recordedData = mRecordedData;
            
            if (recordedData != null)
            {
                synchronized (recordedData)
                {
                    mRecordedData = null;
                    
                    try
                    {
                        // Closing a ByteArrayOutputStream has no effect on its contents; the
                        // memory is freed only because the reference was dropped above.
                        recordedData.close();
                    }
                    catch (IOException ex)
                    {
                        Log.e(TAG, "Recorder.deleteRecordedData()", ex);
                    }
                }
            }
        }

        /* (non-Javadoc)
         * @see com.norverex.android.sound.AudioRecorder.AudioRecorderListener#onDataAvailable(byte[], int)
         */
        @Override
        public void onDataAvailable(byte[] aData, int aDataSz) throws Exception
        {
            // Null data or a zero size is skipped.
            if (aData != null && aDataSz != 0)
            {
                try
                {
                    mBufferedRecordedData.write(aData, 0, aDataSz);
                }
                catch (OutOfMemoryError ex)
                {
                    // On running out of memory both streams are dropped so the partial recording
                    // can be reclaimed, and the error is then rethrown to the AudioRecorder that
                    // delivered the chunk; a later stopRecording then finds no stream and returns
                    // null.
                    deleteBuffer();
                    deleteRecordedData();
                    
                    Log.e(TAG, "Recorder.onDataAvailable()", ex);
                    
                    throw ex;
                }
            }
        }

        /**
         * Obtains the recorded stream.
         * @return recordedStream
         */
        public ByteArrayOutputStream getRecordedStream()
        {
            ByteArrayOutputStream result = null;
            AudioRecorder audioRecorder = mAudioRecorder;
            
            // While recording, null is returned so callers never read a stream that is still being
            // written. After stop, mRecordedData is returned, which is null if release or a failed
            // write has already dropped it.
            if (audioRecorder != null)
            {
                Log.w(TAG, "We are in the process of recording.");
            }
            else
            {
                result = mRecordedData;
            }
            
            return result;
        }
    }
}
