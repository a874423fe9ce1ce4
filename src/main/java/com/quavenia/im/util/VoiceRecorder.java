/*
 * Records mono AMR-NB audio from the microphone into a randomly named .amr file, while a
 * background thread reports peak amplitude and elapsed milliseconds to a Handler. A session starts
 * with startRecord. It ends either with stopRecord, which keeps a non-empty file and returns its
 * duration, or with abandonRecord, which deletes the file. isRecording is shared with the polling
 * thread, and setting it false stops that thread's loop.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class VoiceRecorder {
	private static final String SUFFIX =".amr";
	private boolean isRecording = false;
	private long startTime = 0;
	private File recordFile = null;
	private Handler handler;
	private int what;
	private int interval = 300;//更新幅度间隔
	private String filename = null;
	private String filepath = null;
	
	public VoiceRecorder(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	public VoiceRecorder(Handler handler, int what, int interval) {
		this.handler = handler;
		this.what = what;
		this.interval = interval;
	}

	private String getFilename() {
		return UUID.randomUUID().toString() + SUFFIX;
	}

	private String getFilepath(Context context) {
		File file = CacheDirs.getInstance().getVoiceDir();
		if (file == null) {
			file = CacheDirs.getInstance().getAppDir(context);
		}

		// voiceDir is null until CacheDirs.initDirs runs, and the file then goes directly into the
		// app folder. filename must be set before this is called, as startRecord does.
		return file + "/" + filename;
	}

	public void abandonRecord() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			try {
				recorder.release();
				recorder = null;

				if (recordFile != null) {
					if (recordFile.exists() && !recordFile.isDirectory()) {
						recordFile.delete();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRecording = false;
		}
	}

	MediaRecorder recorder;

	/**
	 * Returns the output file path, or null if setup failed.
	 */
	public String startRecord(Context context) {

		// A recorder left from an earlier session is released, without deleting its file, before a
		// new one is built.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		try {
			recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);

			filename = getFilename();
			filepath = getFilepath(context);
			recordFile = new File(filepath);

			recorder.setOutputFile(recordFile.getAbsolutePath());
			recorder.prepare();
			isRecording = true;
			recorder.start();

		} catch (IllegalStateException e) {
			e.printStackTrace();
			isRecording = false;
			recorder.release();
			recorder = null;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			isRecording = false;
			recorder.release();
			recorder = null;
			return null;
		}


		// The clock starts after start() succeeds, so arg2 and the duration from stopRecord are
		// both measured from this point.
		startTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				try {
					while (isRecording) {
						Message msg = new Message();
						msg.what = what;
						// arg1 is the peak amplitude since the previous poll and arg2 the elapsed
						// milliseconds. Any exception, such as the recorder being cleared by a
						// stop, ends the thread.
						msg.arg1 = recorder.getMaxAmplitude();
						msg.arg2 = (int) (System.currentTimeMillis() - startTime);
						handler.sendMessage(msg);
						SystemClock.sleep(interval);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		String path = null;
		if (recordFile == null) {
			Log.d("recorder","record file is null");
		}else {
			Log.d("recorder","path=" + recordFile.getAbsolutePath());
			path = recordFile.getAbsolutePath();
		}
		return path;
	}

	public int stopRecord() {
		int duration = 0;
		if (recorder != null) {
			isRecording = false;
			try {
				// stop() can throw when it is called too soon after start. It is caught so that
				// the recorder is still released.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
			if (recordFile != null) {
				// A file with content yields the elapsed milliseconds. An empty file is deleted
				// and 0 is returned, as also happens when no recorder is active.
				if (recordFile.exists() && recordFile.length() > 0) {
					duration = (int) (System.currentTimeMillis() - startTime);
				} else {
					if (recordFile.exists() && !recordFile.isDirectory() && recordFile.length() == 0)
						recordFile.delete();
				}

			}
		}
        Log.d("recorder", "record stop duration=" + duration);
		return duration;
	}

}
