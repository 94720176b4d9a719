/*
 * Records one voice clip from the microphone to a 3gp temp file, lets the user play it back, and
 * returns its file URI to the caller. Two flags, mStartRecording and mStartPlaying, keep recording
 * and playback exclusive: record stops playback first, play is ignored while recording, and stop
 * ends whichever is active. A java.util.Timer ticks once a second and hands each tick to a
 * Handler, which updates the elapsed-time label on the UI thread. The file URI is created on the
 * first recording attempt and reused afterwards, so OK, Cancel and playback all refer to that one
 * file.
 */
package cn.privodor.happibox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.brivotor.recollection.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordVoiceActivity extends Activity {

	private static final int MSG_TIME_COUNTING = 1;

	private ImageButton mRecordButton; 
	private ImageButton mPlayButton; 
	private ImageButton mStopButton;
	private TextView playButtonText;
	private Button mOKButton;
	private Button mCacelButton;
	private TextView mTimeCounter;
	private Uri mFileUri;

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * These flags are set only after a successful start and cleared right after the matching stop;
	 * at most one of them is true.
	 */
	boolean mStartRecording = false;
	boolean mStartPlaying = false;
	/**
	 * Reset to 0 by startTimer; it is shown first and then incremented, so the label reads 00:00,
	 * 00:01, and so on.
	 */
	private int timeCounterSecs = 0;
	private Timer mTimer;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * views. The Timer thread may not touch views directly.
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_TIME_COUNTING:
				mTimeCounter.setText(getTimeStr(timeCounterSecs));
				timeCounterSecs++;
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle); 
		setContentView(R.layout.record_voice);
		init();
	} 	

	private void init() {
		mRecordButton = (ImageButton) findViewById(R.id.record_button);
		mPlayButton = (ImageButton) findViewById(R.id.play_button);
		mStopButton = (ImageButton) findViewById(R.id.stop_button);
		mOKButton = (Button) findViewById(R.id.ok_button);
		mCacelButton = (Button) findViewById(R.id.cancel_button);
		mTimeCounter = (TextView) findViewById(R.id.time_counter);
		playButtonText = (TextView) findViewById(R.id.play_button_text);
		initListener();
	}

	private void initListener() {
		mRecordButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Record is ignored while already recording. Any playback is released first, and
				// the play button stays hidden until stop is pressed.
				if (!mStartRecording) {
					if (mStartPlaying) {
						stopPlaying();
						mStartPlaying = false;
					}
					mPlayButton.setVisibility(View.INVISIBLE);
					playButtonText.setVisibility(View.INVISIBLE);
					boolean result = startRecording();
					if(result) {
						mStartRecording = true;
						startTimer();
						Util.toastShort(RecordVoiceActivity.this, rString(R.string.recording));
					}
				}
			}
		});

		mPlayButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				// Playback starts only when neither recording nor playing is in progress.
				if(!mStartRecording) {
					if (!mStartPlaying) {
						boolean result = startPlaying();
						if(result) {
							mStartPlaying = true;
							startTimer();
							Util.toastShort(RecordVoiceActivity.this, rString(R.string.playing));
						}
					}
				}
			}
		});

		mStopButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The timer is stopped and the play button is shown even when nothing was running.
				stopTimer();
				mPlayButton.setVisibility(View.VISIBLE);
				playButtonText.setVisibility(View.VISIBLE);
				if (mStartRecording) {
					stopRecording();
					mStartRecording = false;
					Util.toastShort(RecordVoiceActivity.this, rString(R.string.recording_over));
				} else if (mStartPlaying) {
					stopPlaying();
					mStartPlaying = false;
					Util.toastShort(RecordVoiceActivity.this, rString(R.string.playing_over));
				}
			}
		});

		mOKButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (mStartRecording) { // 先退出生成文件
					stopRecording();
					mStartRecording = false;
				} else if (mStartPlaying) {
					stopPlaying();
					mStartPlaying = false;
				}

				// mFileUri is non-null once any recording has been attempted, so the caller gets
				// RESULT_OK with that file URI, or RESULT_CANCELED when record was never pressed.
				if (mFileUri == null) {
					setResult(Activity.RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					data.setData(mFileUri);
					setResult(Activity.RESULT_OK, data);
				}
				RecordVoiceActivity.this.finish();
			}
		});

		mCacelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Asks for confirmation only when a file URI exists. Aborting sets RESULT_CANCELED
				// and finishes, but the temp file is left in place.
				if (mFileUri != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RecordVoiceActivity.this);
					builder.setMessage(rString(R.string.sure_to_abort_recording))
					.setCancelable(false)
					.setPositiveButton(rString(R.string.abort),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									setResult(Activity.RESULT_CANCELED);
									RecordVoiceActivity.this.finish();
								}
							})
							.setNegativeButton(rString(R.string.not_abort),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();	
				} else {
					setResult(Activity.RESULT_CANCELED);
					RecordVoiceActivity.this.finish();
				}
			}
		});
	}

	private String rString(int id) {
		return Util.getLocaleString(getApplicationContext(), id);
	} 

	/**
	 * Returns false without touching the player when no recording URI exists yet. On completion
	 * the listener releases the player and stops the timer, but only while the playing flag is
	 * still set.
	 */
	private boolean startPlaying() {
		boolean result = false;
		if (mFileUri != null) {
			// One player is reused across calls until stopPlaying releases it and sets it to null
			// (after playback, or after a failed start).
			if(mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mp) {
						if (mStartPlaying) {
							stopPlaying();
							mStartPlaying = false;
							stopTimer();
							Util.toastShort(RecordVoiceActivity.this.getApplicationContext(), rString(R.string.playing_over));
						}
					}
				});
			}

			try {
				mPlayer.setDataSource(mFileUri.getPath());
				mPlayer.prepare();
				mPlayer.start();
				result = true;
			} catch (IOException e) {
				Util.logE("mediaPlayer prepare() failed");
				Util.toastShort(getApplicationContext(), rString(R.string.player_launch_failed));
				// The failed player is released, so the next press starts with a fresh one.
				stopPlaying();
			}
		}
		return result;
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private boolean startRecording() {
		boolean result = false;
		// Reuses the same temp path on every recording, so a new recording writes over the
		// previous one.
		Uri uri = getTempUri();
		if (uri != null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(uri.getPath());
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

			try {
				mRecorder.prepare();
				mRecorder.start();
				result = true;
			} catch (IOException e) {
				Util.logE("recorder prepare() failed: " + e.getMessage());
				Util.toastShort(getApplicationContext(), rString(R.string.recorder_launch_failed));
				mRecorder.release();
				mRecorder = null;
			}
		}
		return result;
	}

	private void stopRecording() {
		if (mRecorder != null) {
			// stop() finalizes the output file before release() frees the native recorder.
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void startTimer() {
		// A timer still ticking for playback that recording stopped is cancelled first.
		stopTimer();
		timeCounterSecs = 0;
		mTimer = new Timer();
		// There is no initial delay and the period is 1000 ms, so the first tick shows 00:00 at
		// once.
		mTimer.schedule(new TimerTask(){
			public void run() {
				Message m = new Message();
				m.what = MSG_TIME_COUNTING;
				handler.sendMessage(m);
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/**
	 * The path is created lazily and cached in mFileUri. It returns null when the file adapter
	 * gives no temp path, in which case startRecording does nothing.
	 */
	private Uri getTempUri(){
		if (mFileUri != null) {
			return mFileUri;
		} else {
			String path = FileAdapter.getInstance(getApplicationContext()).getTempFilePath("3gp");
			if (path == null) {
				return null;
			} else {
				mFileUri = Uri.fromFile(new File(path));
				return mFileUri;
			}
		}
	}

	/**
	 * Example: 125 seconds gives 2 minutes and 5 seconds, shown as "02:05". Minutes are not capped
	 * at 59.
	 */
	private String getTimeStr(int secCount) {
		int minCount = secCount / 60;
		secCount %= 60;
		return String.format("%02d:%02d", minCount, secCount);
	}

	/**
	 * Releases whatever is still held, without calling stop on the recorder first.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
	}
}
