/*
 * Runs a single voice or video call screen, either placing the call when the screen opens or
 * ringing for an incoming one until the user accepts or rejects. Call progress comes from the call
 * manager through callEventListener, whose callbacks may arrive off the UI thread and so post
 * their view changes with runOnUiThread. Button presses and the back key end calls by calling the
 * manager and then feeding a matching code into the same onDisconnected path. That path saves a
 * call record, shows a status line and finishes the screen 1.5 seconds later. One Handler drives
 * the duration counter, the auto-hiding of controls and that delayed finish.
 */
package com.quavenia.im_demo.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.av.JXCallDirection;
import com.quavenia.im.av.JXCallEventListener;
import com.quavenia.im.av.JXCallType;
import com.quavenia.im.chat.manager.JXCallManager;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.listeners.NetWorkStatusListener;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.IOException;

/**
 * The Handler created in onCreate is an anonymous inner class; the annotation silences the lint
 * warning about it holding the activity.
 */
@SuppressLint("HandlerLeak")
public class CallActivity extends BaseActivity {

	/**
	 * Created only for video calls, when placing or answering, and given to the call manager as
	 * the render surface.
	 */
	private GLSurfaceView glSurfaceView = null;
	private TextView callStatusView;
	private FrameLayout containeLayout;
	private ActionBar actionBar;

	private AudioManager audioManager;

	private Button acceptButton, rejectButton, hangUpButton;
	private String userName;
	private TextView callDircationHintView;
	private TextView callUserTextView;
	private CircleImageView photoView;
	private TextView timeTextView;
	private RelativeLayout acceptLayout, rejectLayout, hangUpLayout;
	/**
	 * Elapsed call time in milliseconds, raised by 1000 on each TIME_INCREASE tick and also
	 * appended to the hang-up status text.
	 */
	private int timeCount = 0;

	/** Video or voice call **/
	private JXCallType callType;

	private ImageView silenceBtn, handsFreeBtn;
	private RelativeLayout silenceLayout, handsFreeLayout;
	private RelativeLayout controlLayout;

	/**
	 * Created only for outgoing calls, to loop the ringback sample; streamId is the playing stream
	 * that the stop calls target, and outgoing is the loaded sample id.
	 */
	private SoundPool soundPool;
	private int streamId;
	private Ringtone ringtone;
	private int outgoing;

	private MediaPlayer mMediaPlayer = null;
	/**
	 * True means the incoming ringtone is not playing; stopAlarm does nothing unless this is
	 * false, so it must be cleared right after startAlarm.
	 */
	private boolean alertStopped = true;

	/** incoming call or outgoing call **/
	private JXCallDirection callDirection;
	private boolean isSpeakerphoneOn = false;

	private Handler timeHandler;
	/**
	 * The TIME_ values are message codes for timeHandler; HANGUP_BEFORE_CONNCECTED and CALLEE_BUSY
	 * are error codes for onDisconnected, so CALLEE_BUSY and TIME_INCREASE sharing 1 causes no
	 * clash.
	 */
	private static final int TIME_INCREASE = 1;
	private static final int TIME_STOP = 2;
	private static final int HANGUP_BEFORE_CONNCECTED = 0;
	private static final int CALLEE_BUSY = 1;
	private static final int TIME_TO_FINISH = 3;
	private static final int TIME_TO_HIDE = 4;

	/**
	 * isConnecting stays true from creation until the first connect or disconnect event;
	 * isConnected is true only between onConnected and onDisconnected.
	 */
	private boolean isConnecting = true;
	private boolean isConnected = false;
	
	/**
	 * Set by the first 1611 or 1612 report so that a second report of either code returns early,
	 * without saving a second record or scheduling another finish.
	 */
	private boolean hanguped = false;
	
	/**
	 * Status text chosen in onDisconnected and read later inside its posted runnable; a code with
	 * no case leaves the previous value in place, null at first.
	 */
	String st = null;


	JXCallEventListener callEventListener = new JXCallEventListener() {

		@Override
		public void onConnected() {
			Logger.e(" on connected");
			// Ringback exists only for outgoing calls, so it is stopped here before switching
			// audio into communication mode.
			if (soundPool != null) {
				soundPool.stop(streamId); // 接通电话的时候停止播放supundpool
			}
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			CallActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					isConnected = true;
					isConnecting = false;
					callStatusView.setText(getResources().getString(R.string.speaking));

					callDircationHintView.setVisibility(View.INVISIBLE);
					timeTextView.setVisibility(View.VISIBLE);
					// 进入通话．开始计时
					timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
					// The counter starts one second after connecting and the controls fade two
					// seconds after, and only while isConnected stays true.
					timeHandler.sendEmptyMessageDelayed(TIME_TO_HIDE, 2000);

					// Video calls hide the name and photo so the rendered picture in the container
					// is not covered.
					if (callType == JXCallType.video) {
						callUserTextView.setVisibility(View.INVISIBLE);
						photoView.setVisibility(View.INVISIBLE);
					}

				}
			});
		}

		@Override
		public void onDisconnected(JXCallDirection direction, final int errorCode, String errorMsg) {
			Logger.e(" on disconnected");
			if (soundPool != null) {
				soundPool.stop(streamId);
			}
			// Any ringing sound is stopped first, and both state flags are cleared so the back key
			// and container taps fall back to their idle behaviour.
			stopAlarm();
			alertStopped = true;
			isConnected = false;
			isConnecting = false;
			// Each code selects the status string and, in some branches, depends on direction; for
			// example, 1613 on an outgoing call chooses callee_timeout_out and on an incoming call
			// callee_unanswer_in.
			switch (errorCode) {
			case HANGUP_BEFORE_CONNCECTED:
				Logger.d("hangup before connected");
				st = getResources().getString(R.string.callee_declined_in);
				break;
			case CALLEE_BUSY:
				Logger.d("callee busy");
				st = getResources().getString(R.string.callee_busy);
				break;
			case 1600:
				Logger.d("callee_offline");
				if (direction == JXCallDirection.OUTGOING) {
					st = getResources().getString(R.string.callee_offline_out);
				}
				break;
			case 1610:
				Logger.d("callee_declined");
				if (direction == JXCallDirection.OUTGOING) {
					st = getResources().getString(R.string.callee_declined_out);
				} else {
					st = getResources().getString(R.string.callee_declined_in);
				}
				break;
			case 1611:
				Logger.d("callee_hangup");
				// A local hang-up while connected calls this with 1611 and "" and sets hanguped,
				// so if 1611 is reported again afterwards it returns here.
				if(!hanguped){
					hanguped = true;
					if (direction == JXCallDirection.OUTGOING) {
						st = getResources().getString(R.string.callee_hangup_out);
						// Appends the formatted duration; after 65 ticks timeCount is 65000 and
						// that value is what gets formatted.
						st += CommonUtils.timechange(timeCount);
					} else {
						// Rewrites the local direction, so the record saved below is stored as
						// OUTGOING even for an incoming call.
						direction = JXCallDirection.OUTGOING;
						if(errorMsg.equals("Declined")) {
							st = getResources().getString(R.string.callee_declined_in);
						} else {
							st = getResources().getString(R.string.callee_hangup_out);
							st += CommonUtils.timechange(timeCount);
						}
					}
				} else {
					return;
				}
				break;
			case 1612:
				Logger.d("callee_cancel");
				if(!hanguped){
					hanguped = true;
					if (direction == JXCallDirection.OUTGOING) {
						st = getResources().getString(R.string.callee_cancel_out);
					} else {
						st = getResources().getString(R.string.callee_unanswer_in);
					}
				} else {
					return;
				}
				break;
			case 1613:
				Logger.d("callee_timeout");
				if (direction == JXCallDirection.OUTGOING) {
					st = getResources().getString(R.string.callee_timeout_out);
				} else {
					st = getResources().getString(R.string.callee_unanswer_in);
				}
				break;
			case 1614:
				Logger.d("callee_disconnected");
				if (direction == JXCallDirection.OUTGOING) {
					st = getResources().getString(R.string.callee_disconnected_out);
				} else {
					st = getResources().getString(R.string.callee_disconnected_out);
				}
				break;
			case 1615:
				Logger.d("be block out");
				st = getResources().getString(R.string.callee_disconnected_out);
				break;
			}
			
			// Runs on the calling thread before the UI update; the two notify calls in the
			// runnable then refresh the message and conversation lists.
			JXCallManager.saveCallMessage(callType, direction, userName, st);

			CallActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (errorCode == 1615) {
						ToastUtils.showShort(CallActivity.this, getString(R.string.you_be_block_out));
					}
					callStatusView.setText(st);
					timeTextView.setVisibility(View.INVISIBLE);
					controlLayout.setVisibility(View.INVISIBLE);
					
					if (callType == JXCallType.video) {
						if (glSurfaceView != null) {
							glSurfaceView.setVisibility(View.GONE);
						}
						
						callUserTextView.setVisibility(View.VISIBLE);
						photoView.setVisibility(View.VISIBLE);
						
					}
					DemoHelper.getInstance().notifyMessageChange(null, MessageEventListener.SAVE_LOCAL_MESSAGE);
					DemoHelper.getInstance().notifyConversationListChange();
				}
			});

			// The finish goes through timeHandler so the status text stays on screen for 1.5
			// seconds; onDestroy clears the message if the screen is closed earlier.
			timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1500);
		}

	

		@Override
		public void onRinging() {
			Logger.e(" on ringing");

			// The post runs startOutGoingSound on the UI thread after 300 ms rather than inside
			// the callback.
			controlLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					startOutGoingSound();
				}
			}, 300);
		}

		@Override
		public void onBusy() {
			Logger.e(" on busy");
			if (soundPool != null) {
				soundPool.stop(streamId);
			}
			// Goes through the normal disconnect path, so a busy callee produces a saved record
			// and the delayed finish like any other ending.
			callEventListener.onDisconnected(JXCallDirection.OUTGOING, CALLEE_BUSY, "");
		}

		@Override
		public void onNetworkChanged() {
			Logger.d("onNetworkChanged");
			CallActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					callStatusView.setText(getResources().getString(R.string.call_reconnecting));

				}
			});
		}

		@Override
		public void onReconnectionSuccess() {
			Logger.d("onReconnectionSuccess");
			CallActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					callStatusView.setText(getResources().getString(R.string.speaking));
				}
			});
			
		}

	};

	NetWorkStatusListener netWorkStatusListener = new NetWorkStatusListener() {
		@Override
		public void isNetworkAvailable(boolean isAvailable) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Accept and reject buttons are visible only for incoming calls; reject reports code 0,
		// which shows callee_declined_in.
		case R.id.btn_accept:
			acceptCall();
			break;
		case R.id.btn_reject:
			JXCallManager.getInstance().reject();
			isConnecting = false;
			callEventListener.onDisconnected(JXCallDirection.OUTGOING, HANGUP_BEFORE_CONNCECTED, "hangup");
			break;
		case R.id.btn_hang_up:
			if (soundPool != null) {
				soundPool.stop(streamId);
			}
			JXCallManager.getInstance().hangup();
			// Connected hang-ups report 1611 so the duration is shown; earlier ones report 1612,
			// which shows callee_cancel_out.
			if(isConnected){
				callEventListener.onDisconnected(JXCallDirection.OUTGOING, 1611, "");
			} else {
				callEventListener.onDisconnected(JXCallDirection.OUTGOING, 1612, "");
			}
			break;
		case R.id.iv_silence:
			setMicOn(true);
			break;
		case R.id.iv_hands_free:
			// Turning the speaker off schedules the controls to fade, while turning it on in an
			// audio call cancels the fade and keeps them shown.
			if (isSpeakerphoneOn) {
				setSpeakerphoneOn(false);
				timeHandler.sendEmptyMessageDelayed(TIME_TO_HIDE, 2000);
				handsFreeBtn.setBackgroundResource(R.drawable.ic_hands_pressed_normal);
			} else {
				setSpeakerphoneOn(true);
				if (callType == JXCallType.audio) {
					timeHandler.removeMessages(TIME_TO_HIDE);
					controlLayout.setVisibility(View.VISIBLE);
				}
				handsFreeBtn.setBackgroundResource(R.drawable.ic_hands_free_pressed);
			}
			break;
		case R.id.fl_container:
			// Taps on the call area toggle the controls only after connecting has ended; showing
			// them again schedules another fade two seconds later.
			if (!isConnecting) {

				if (controlLayout.getVisibility() == View.VISIBLE) {
					controlLayout.setVisibility(View.GONE);
				} else {
					controlLayout.setVisibility(View.VISIBLE);
					timeHandler.sendEmptyMessageDelayed(TIME_TO_HIDE, 2000);
				}
			}
			break;
		default:
			break;
		}
	}

	private void initGLSurfaceView() {
		glSurfaceView = new GLSurfaceView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Fills the container so the video takes the whole call area behind the controls.
		containeLayout.addView(glSurfaceView, params);
	}

	private void setMicOn(boolean isEffect) {
		// Flips the current mute state, whatever argument is given, then reads the new state to
		// choose the icon and the control behaviour.
		audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());

		if (audioManager.isMicrophoneMute()) {
			silenceBtn.setBackgroundResource(R.drawable.ic_silence_pressed);
			if (callType == JXCallType.audio) {
				controlLayout.setVisibility(View.VISIBLE);
				timeHandler.removeMessages(TIME_TO_HIDE);
			}
		} else {
			silenceBtn.setBackgroundResource(R.drawable.ic_silence_normal);
			timeHandler.sendEmptyMessageDelayed(TIME_TO_HIDE, 2000);
		}
	}

	/**
	 * Both branches leave audio in communication mode; turning the speaker off also points the
	 * volume keys at the voice call stream.
	 */
	private void setSpeakerphoneOn(boolean on) {

		if (on) {
			audioManager.setSpeakerphoneOn(true);
			isSpeakerphoneOn = true;
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			audioManager.setSpeakerphoneOn(false);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			isSpeakerphoneOn = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);

		actionBar = getActionBar();
		actionBar.hide();

		/**
		 * info
		 */
		callUserTextView = (TextView) findViewById(R.id.tv_call_username);
		photoView = (CircleImageView) findViewById(R.id.iv_photo);
		callDircationHintView = (TextView) findViewById(R.id.tv_call_dircation);
		callStatusView = (TextView) findViewById(R.id.tv_call_status);
		timeTextView = (TextView) findViewById(R.id.tv_time);

		/**
		 * button
		 */
		acceptButton = (Button) findViewById(R.id.btn_accept);
		rejectButton = (Button) findViewById(R.id.btn_reject);
		hangUpButton = (Button) findViewById(R.id.btn_hang_up);
		acceptLayout = (RelativeLayout) findViewById(R.id.rl_accept);
		rejectLayout = (RelativeLayout) findViewById(R.id.rl_reject);
		hangUpLayout = (RelativeLayout) findViewById(R.id.rl_hangup);
		containeLayout = (FrameLayout) findViewById(R.id.fl_container);

		silenceLayout = (RelativeLayout) findViewById(R.id.rl_silence);
		silenceBtn = (ImageView) findViewById(R.id.iv_silence);
		handsFreeLayout = (RelativeLayout) findViewById(R.id.rl_hands_free);
		handsFreeBtn = (ImageView) findViewById(R.id.iv_hands_free);
		controlLayout = (RelativeLayout) findViewById(R.id.rl_button_area);

		// Lets the call screen appear over the lock screen and keeps the display on for the whole
		// call.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		hangUpButton.setOnClickListener(this);
		silenceBtn.setOnClickListener(this);
		handsFreeBtn.setOnClickListener(this);
		silenceLayout.setOnClickListener(this);
		containeLayout.setOnClickListener(this);

		userName = getIntent().getStringExtra("extra_user_name");
		/** callType: 0 = outgoing, otherwise incoming; 1 = video, otherwise audio **/
		int direction = getIntent().getIntExtra("extra_call_direction", Constants.CALL_OUT);
		// Any other direction value counts as incoming and any other type value as audio, as the
		// branches below show.
		int type = getIntent().getIntExtra("extra_call_type", Constants.CALL_TYPE_VOICE);

		if (direction == Constants.CALL_OUT) {
			callDirection = JXCallDirection.OUTGOING;
		} else {
			callDirection = JXCallDirection.INCOMING;
		}

		if (type == Constants.CALL_TYPE_VIDEO) {
			callType = JXCallType.video;
		} else {
			callType = JXCallType.audio;
		}


		callUserTextView.setText(userName);
		// The avatar is picked from the user name's hash, so the same name always gets the same
		// picture.
		photoView.setImageResource(CommonUtils.getContactResId(userName.hashCode()));
		// The listener is registered before the call is placed below, so events produced by
		// placing the call reach this screen.
		JXCallManager.getInstance().setCallEventListener(callEventListener);
		DemoHelper.getInstance().addNetWorkStatusListener(netWorkStatusListener);
		boolean result;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (callDirection == JXCallDirection.OUTGOING) {
			// One simultaneous stream on the ring stream; the sample loads now and plays later
			// from onRinging.
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
			outgoing = soundPool.load(this, R.raw.outgoing, 1);
			callDircationHintView.setText(getResources().getString(R.string.wait_for_answer));

			acceptLayout.setVisibility(View.INVISIBLE);
			rejectLayout.setVisibility(View.INVISIBLE);
			silenceLayout.setVisibility(View.VISIBLE);
			handsFreeLayout.setVisibility(View.VISIBLE);

			/**
			 * CallActivity 创建的时候拨号
			 * 
			 */
			try {
				if (callType == JXCallType.audio) {
					result = JXCallManager.getInstance().makeVoiceCall(this, userName);
					// If the call cannot be placed, shows a toast and closes at once. An exception
					// is logged and handled the same way.
					if (!result) {
						ToastUtils.showShort(this, getString(R.string.make_call_failed));
						finish();
						return;
					}
					Logger.e("make voic calling .....");
				} else {
					initGLSurfaceView();
					// makeVideoCall is only tried when the surface exists; otherwise nothing is
					// placed and the screen stays waiting.
					if (glSurfaceView != null) {
						result = JXCallManager.getInstance().makeVideoCall(this, glSurfaceView, userName);
						if (!result) {
							ToastUtils.showShort(this, getString(R.string.make_call_failed));
							finish();
							return;
						}
					}
					Logger.e("make video calling .....");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(e.getMessage(), e);
				ToastUtils.showShort(this, getString(R.string.make_call_failed));
				finish();
				return;
			}

		} else {
			hangUpLayout.setVisibility(View.INVISIBLE);
			// startAlarm leaves alertStopped as it was, so it is cleared here to let stopAlarm act
			// on accept, reject or disconnect.
			startAlarm();
			alertStopped = false;
			if (callType == JXCallType.audio) {
				callDircationHintView.setText(getResources().getString(R.string.voice_call_invitation));
			} else {
				callDircationHintView.setText(getResources().getString(R.string.video_call_invitation));
			}

		}
		CommonUtils.wakeUpAndUnlock(this);

		/** callTimeHandler **/
		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIME_INCREASE:
					// Reschedules itself first, so the counter keeps ticking once a second until
					// TIME_STOP or onDestroy removes the pending message.
					timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
					timeCount += 1000;
					timeTextView.setText(CommonUtils.timechange(timeCount));
					break;
				case TIME_STOP:
					timeHandler.removeMessages(TIME_INCREASE);
					break;
				case TIME_TO_HIDE:
					// A pending fade is ignored once the call has ended, so the final status stays
					// visible with the controls already hidden.
					if (isConnected && controlLayout.getVisibility() == View.VISIBLE) {
						toggleButton();
					}
					break;
				case TIME_TO_FINISH:
					finish();
					break;
				}
			}
		};
	}

	/**
	 * Fades the controls out over 500 ms; it only hides them, since showing is done directly by
	 * the callers.
	 */
	private void toggleButton() {
		if (controlLayout.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			controlLayout.setAnimation(animation);
			controlLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void acceptCall() {
		stopAlarm();
		alertStopped = true;

		boolean result;
		if (callType == JXCallType.audio) {
			// Audio calls are answered without a surface; video calls first add a new GL view to
			// the container and pass it in.
			result = JXCallManager.getInstance().answer(this, null);
		} else {
			initGLSurfaceView();
			result = JXCallManager.getInstance().answer(this, glSurfaceView);
		}

		if (result) {
			acceptLayout.setVisibility(View.INVISIBLE);
			rejectLayout.setVisibility(View.INVISIBLE);
			hangUpLayout.setVisibility(View.VISIBLE);

			silenceLayout.setVisibility(View.VISIBLE);
			handsFreeLayout.setVisibility(View.VISIBLE);

		} else {
			ToastUtils.showShort(getApplicationContext(), getString(R.string.answer_failed));
			// A failed answer ends the screen through the disconnect path with 1614, which shows
			// callee_disconnected_out and finishes after 1.5 seconds.
			callEventListener.onDisconnected(JXCallDirection.INCOMING, 1614, "anwer failed");
		}
	}

	@Override
	protected void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
		}
		stopAlarm();
		alertStopped = true;
		// Puts system audio back to normal mode and unmutes, since mute and mode changes made
		// during the call outlive this activity.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		if (timeHandler != null) {
			// Drops pending ticks, fades and the delayed finish so none of them run against a
			// destroyed activity.
			timeHandler.removeCallbacksAndMessages(null);
		}
		JXCallManager.getInstance().onDestroy();
		JXCallManager.getInstance().removeCallEventListener();
		DemoHelper.getInstance().removeNetWorkStatusListener(netWorkStatusListener);
		super.onDestroy();
	}

	private Uri getSystemDefultRingtoneUri() {
		// Reads the user's actual default ringtone setting, which the framework returns as null
		// when none is set.
		return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
	}

	public void ringing() {

		// Plays the default ringtone through a Ringtone object kept in ringtone, which stopRing
		// stops.
		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(this, ringUri);
		ringtone.play();
	}

	private void startAlarm() {
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		if (mMediaPlayer == null) {
			// The player is built once and reused; create returns null on failure, and then
			// nothing plays.
			mMediaPlayer = MediaPlayer.create(this, getSystemDefultRingtoneUri());
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
			try {
				// Exceptions from prepare are printed and swallowed, and start is still called
				// afterwards.
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mMediaPlayer.start();
		}
	}

	private void stopAlarm() {
		if (!alertStopped) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				try {
					mMediaPlayer.release();
				} catch (Exception e) {
				}

				// Cleared after release so the next startAlarm builds a fresh player.
				mMediaPlayer = null;

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while connecting rejects an incoming call with code 0 or cancels an outgoing
			// one with 1612; while connected it hangs up with 1611.
			if (isConnecting) {
				if (callDirection == JXCallDirection.INCOMING) {
					JXCallManager.getInstance().reject();
					callEventListener.onDisconnected(JXCallDirection.OUTGOING, HANGUP_BEFORE_CONNCECTED, "hangup");
				} else {
					JXCallManager.getInstance().hangup();
					callEventListener.onDisconnected(JXCallDirection.OUTGOING, 1612, "");
				}
				// The key is consumed so the screen does not close at once; it closes through the
				// delayed TIME_TO_FINISH instead.
				return true;
			} else if (isConnected) {
				JXCallManager.getInstance().hangup();
				callEventListener.onDisconnected(JXCallDirection.OUTGOING, 1611, "");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void startOutGoingSound() {
		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);

			// Loops the loaded sample forever at 30 percent volume on both channels until a stop
			// call uses streamId; any exception is printed and ignored.
			streamId = soundPool.play(outgoing, 0.3f, 0.3f, 1, -1, 1f);
			Logger.e("play soundpool");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRing() {
		if (ringtone != null) {
			ringtone.stop();
		}

	}

}
