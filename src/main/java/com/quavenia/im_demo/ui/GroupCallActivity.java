/*
 * Runs one group voice or video conference screen, either placing the call or answering an
 * invitation, as chosen by intent extras. onCreate reads the group id, invitee names, direction
 * and type, fills the member grid with waiting entries and registers the call and conference
 * listeners. An outgoing call starts makeCallTask at once; an incoming one plays the default
 * ringtone and waits for the accept or reject button. Conference join, leave and refuse events
 * change member status on the UI thread, and a Handler ticks the call timer each second once the
 * call starts or is accepted. onDestroy stops the ringtone and timer, resets audio settings and
 * unregisters the conference listener.
 */
package com.quavenia.im_demo.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.av.JXCallDirection;
import com.quavenia.im.av.JXCallEventListener;
import com.quavenia.im.av.JXCallType;
import com.quavenia.im.av.JXConferenceEventListener;
import com.quavenia.im.av.JXParticipant;
import com.quavenia.im.chat.manager.JXCallManager;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.GroupCallMemberAdapter;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupCallActivity extends BaseActivity {
	
	private TextView callDircationHintView,moderatorName,callStatusView,timeTextView,callMemberTextView;
	private FrameLayout containeLayout;
	private ImageView photoView,handsFreeBtn,silenceBtn;
	private Button acceptButton,rejectButton,hangUpButton;
	private RelativeLayout silenceLayout,handsFreeLayout,buttonLayout;
	private GridView memberGridView;
	private AudioManager audioManager;

	private JXCallDirection callDirection;
	private JXCallType callType;
	List<String> inviteList = new ArrayList<String>();
	private GLSurfaceView glSurfaceView = null;
	String st = null;
	private boolean isSpeakerphoneOn= false;
	/**
	 * screenHeight is derived from screenWidth in onCreate; timeCount holds elapsed call
	 * milliseconds and grows by 1000 on each TIME_INCREASE tick.
	 */
	private int screenWidth,screenHeight,timeCount = 0;
	/**
	 * Message codes for timeHandler: TIME_INCREASE ticks the timer and reschedules itself,
	 * TIME_STOP removes pending ticks, TIME_TO_FINISH closes the screen.
	 */
	private final static int TIME_INCREASE = 1, TIME_STOP = 2,TIME_TO_FINISH = 3,TIME_TO_HIDE = 4;
	/**
	 * True while no ringtone is playing; stopAlarm releases the player only when this is false, so
	 * it is cleared right after startAlarm and set again once the alarm is stopped.
	 */
	private boolean alertStopped = true;
	private String groupId;
	private MediaPlayer mMediaPlayer = null;
	private Ringtone ringtone;

	private GroupCallMemberAdapter memberAdapter;
	/**
	 * Grid model with one entry per invitee; the conference listener finds entries by username and
	 * changes their status.
	 */
	private List<GroupCallMember> members = new ArrayList<GroupCallMember>();
	private Handler timeHandler;

	ActionBar actionBar;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if(android.os.Build.VERSION.SDK_INT >= 19){
			 
		}
		Logger.e("check device has navigationbar == "+checkDeviceHasNavigationBar(this));
		
		checkDeviceHasNavigationBar(this);
		
		setContentView(R.layout.activity_group_call);
		
		photoView = (ImageView) findViewById(R.id.iv_photo);
		moderatorName = (TextView) findViewById(R.id.tv_call_username);
		callDircationHintView = (TextView) findViewById(R.id.tv_call_dircation);
		callStatusView = (TextView) findViewById(R.id.tv_call_status);
		timeTextView = (TextView) findViewById(R.id.tv_time);
		acceptButton = (Button) findViewById(R.id.btn_accept);
		rejectButton = (Button) findViewById(R.id.btn_reject);
		hangUpButton = (Button) findViewById(R.id.btn_hang_up);
		containeLayout = (FrameLayout) findViewById(R.id.fl_container);
		silenceLayout = (RelativeLayout) findViewById(R.id.rl_silence);
		silenceBtn = (ImageView) findViewById(R.id.iv_silence);
		handsFreeLayout = (RelativeLayout) findViewById(R.id.rl_hands_free);
		handsFreeBtn = (ImageView) findViewById(R.id.iv_hands_free);
		buttonLayout = (RelativeLayout) findViewById(R.id.rl_button_area);
		memberGridView = (GridView) findViewById(R.id.gv_invitee_photo);
		callMemberTextView = (TextView) findViewById(R.id.tv_call_member);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		hangUpButton.setOnClickListener(this);
		silenceBtn.setOnClickListener(this);
		handsFreeBtn.setOnClickListener(this);
		silenceLayout.setOnClickListener(this);
		containeLayout.setOnClickListener(this);

		// Call events from the SDK come to callEventListener, which only logs them.
		JXCallManager.getInstance().setCallEventListener(callEventListener);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		WindowManager wm = this.getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		// The video area keeps a 3:4 width-to-height shape, e.g. a 1080-pixel-wide display gives a
		// 1440-pixel-high area.
		screenHeight = screenWidth * 4 / 3;

		// Passed to startAudio or startVideo in makeCallTask to name the conference's group.
		groupId = getIntent().getStringExtra("extra_group_id");
		// Both directions name the call's members; the grid shows them waiting until the
		// conference listener reports them.
		inviteList = getIntent().getStringArrayListExtra("extra_group_call_list");
		// getStringArrayListExtra returns null when the extra is absent, so callers of this screen
		// must supply the list.
		for (String name : inviteList) {
			members.add(new GroupCallMember(name, name, DemoHelper.getSortLetter(name), GroupCallMember.MEMBER_STATUS_WAITING));
		}
		memberAdapter = new GroupCallMemberAdapter(this, members);
		memberGridView.setAdapter(memberAdapter);
		// Unregistered in onDestroy.
		JXConferenceManager.getInstance().registerListener(conferenceEventListener);
		// A missing direction extra defaults to an outgoing call and a missing type to a voice
		// call.
		int direction = getIntent().getIntExtra("extra_call_direction", Constants.CALL_OUT);
		int type = getIntent().getIntExtra("extra_call_type", Constants.CALL_TYPE_VOICE);
		if (direction == Constants.CALL_OUT){
			callDirection = JXCallDirection.OUTGOING;
		}else{
			callDirection = JXCallDirection.INCOMING;
		}
		if(type == Constants.CALL_TYPE_VIDEO){
			callType = JXCallType.video_conf;
		}else{
			callType = JXCallType.audio_conf;
		}

		Logger.e("call type = "+callType);
		
		// The caller never sees accept or reject; mute and speaker controls show from the start.
		if (callDirection == JXCallDirection.OUTGOING) {
			acceptButton.setVisibility(View.INVISIBLE);
			rejectButton.setVisibility(View.INVISIBLE);
			silenceLayout.setVisibility(View.VISIBLE);
			handsFreeLayout.setVisibility(View.VISIBLE);
			Logger.e("group call list ="+inviteList);
			if(callType == JXCallType.audio_conf){
				Logger.e("make voice calling .....");
				initFlameLayout();
				moderatorName.setText(DemoHelper.getInstance().getUserName());
				memberGridView.setAdapter(memberAdapter);
				callDircationHintView.setVisibility(View.INVISIBLE);
				new makeCallTask().execute();	
			}else{
				Logger.e("make video calling .....");
				photoView.setVisibility(View.INVISIBLE);
				callDircationHintView.setVisibility(View.INVISIBLE);
				callMemberTextView.setVisibility(View.INVISIBLE);
				initFlameLayout();
				// The surface is created here but only added to the container after startVideo
				// succeeds, in makeCallTask.onPostExecute.
				glSurfaceView = new GLSurfaceView(this);
				new makeCallTask().execute();
			}
		} else {
			String username = getIntent().getStringExtra("extra_moderator_username");
			moderatorName.setText(username);
			hangUpButton.setVisibility(View.INVISIBLE);
			// The ringtone loops until acceptCall or onDestroy stops it; alertStopped is cleared
			// so that stopAlarm will release the player.
			startAlarm();
			alertStopped = false;
			if(callType == JXCallType.audio_conf){
				initFlameLayout();
				memberGridView.setAdapter(memberAdapter);
				callDircationHintView.setText(getResources().getString(R.string.voice_call_invitation));
			}else{
				initFlameLayout();
				callDircationHintView.setVisibility(View.INVISIBLE);				
			}
		}
		
		// Created on the main thread, so its messages run there and may update views such as the
		// time label.
		timeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case TIME_INCREASE:
					// Rescheduling before the update keeps the timer running until TIME_STOP or
					// onDestroy removes the pending message.
					timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
					// After 65 ticks timeCount is 65000, which timechange shows as 01:05.
					timeCount += 1000;
					timeTextView.setText(timechange(timeCount));
					break;
				case TIME_STOP:
					timeHandler.removeMessages(TIME_INCREASE);
					break;
				case TIME_TO_HIDE:
					if(buttonLayout.getVisibility() == View.VISIBLE){
					}
					break;
				case TIME_TO_FINISH:
					finish();
					break;
				default:
					break;
				}
			}
			
		};
	}

	/**
	 * Stops the ringtone first, then routes audio to the earpiece in call mode before answering,
	 * so answering never starts while the ringtone still plays through the speaker.
	 */
	private void acceptCall(){
		stopAlarm();
		alertStopped = true;
		setSpeakerphoneOn(false);
		if(callType == JXCallType.audio_conf){
			// The participant lookup runs off the UI thread alongside the answer.
			new getMembersTask().execute();
			JXConferenceManager.getInstance().answer(getApplicationContext(),null);
		}else{
			callMemberTextView.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.INVISIBLE);
			moderatorName.setVisibility(View.INVISIBLE);
			glSurfaceView = new GLSurfaceView(this);
			// For video the surface is sized screenWidth by screenHeight and added to the
			// container before answer receives it.
			android.widget.FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(screenWidth, screenHeight);
			
			containeLayout.addView(glSurfaceView, layoutParams);

			JXConferenceManager.getInstance().answer(getApplicationContext(),glSurfaceView);
		}
		callDircationHintView.setVisibility(View.INVISIBLE);
		acceptButton.setVisibility(View.INVISIBLE);
		rejectButton.setVisibility(View.INVISIBLE);
		hangUpButton.setVisibility(View.VISIBLE);
		silenceLayout.setVisibility(View.VISIBLE);
		handsFreeLayout.setVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_accept:
			acceptCall();
			// The timer shows 00:01 one second after the call is accepted.
			timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
			break;
		case R.id.btn_reject:
			JXConferenceManager.getInstance().reject();
			finish();
			break;
		case R.id.btn_hang_up:
			JXConferenceManager.getInstance().end();
			timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1500);
			finish();
			break;
		// Each tap flips the current microphone mute state and updates the icon to match.
		case R.id.iv_silence:
			setMicOn(true);
			break;
		case R.id.iv_hands_free:
			// The field records the current speaker state, so each tap switches to the other state
			// and swaps the icon.
			if(isSpeakerphoneOn){
				setSpeakerphoneOn(false);
				handsFreeBtn.setBackgroundResource(R.drawable.ic_hands_pressed_normal);
			}else{
				setSpeakerphoneOn(true);
				handsFreeBtn.setBackgroundResource(R.drawable.ic_hands_free_pressed);
			}
			break;
		}

	}

	private Uri getSystemDefultRingtoneUri(){
		return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
	}

	/**
	 * Adds an empty RelativeLayout, sized screenWidth by screenHeight, to the container.
	 */
	private void initFlameLayout(){
		  RelativeLayout layout = new RelativeLayout(GroupCallActivity.this);
		  FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		  containeLayout.addView(layout,mParams);
	}

	private void setMicOn(boolean isMicOn) {
		// Reads the current mute state from AudioManager and sets its opposite; the icon then
		// follows the new state.
		audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
		if(audioManager.isMicrophoneMute()){
			silenceBtn.setBackgroundResource(R.drawable.ic_silence_pressed);
		}else{
			silenceBtn.setBackgroundResource(R.drawable.ic_silence_normal);
		}
	}

	/**
	 * Turning the speaker on only enables speakerphone; turning it off also selects the voice-call
	 * stream for volume keys and call mode. The field is updated so the hands-free toggle knows
	 * the state.
	 */
	private void setSpeakerphoneOn(boolean isSpeakerphoneOn){
		if (isSpeakerphoneOn) {
			audioManager.setSpeakerphoneOn(true);
			this.isSpeakerphoneOn = true;
		} else {
			audioManager.setSpeakerphoneOn(false);
			// 关闭扬声器
			audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
			// 把声音设定成Earpiece（听筒）出来，设定为正在通话中
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			this.isSpeakerphoneOn = false;
		}
	}

	/**
	 * Audio is put in ringtone mode on the speaker; an existing player is reused, otherwise one is
	 * created for the system default ringtone.
	 */
	private void startAlarm() {
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		audioManager.setSpeakerphoneOn(true);
		if (mMediaPlayer == null){
			mMediaPlayer = MediaPlayer.create(this, getSystemDefultRingtoneUri());
		}
		// MediaPlayer.create gives null when there is no default ringtone.
		if (mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.setLooping(true);
		try {  
			mMediaPlayer.prepare();  
		} catch (IllegalStateException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		 mMediaPlayer.start();
	}

	/**
	 * Does nothing while alertStopped is true; otherwise stops and releases the player and nulls
	 * it, so a later startAlarm creates a new one. Exceptions from release are ignored.
	 */
	private void stopAlarm() {
		if (!alertStopped) {
			if ((mMediaPlayer != null)) {
				mMediaPlayer.stop();
				try {
					mMediaPlayer.release();
				} catch (Exception e) {
				}

				mMediaPlayer = null;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (ringtone != null && ringtone.isPlaying())
			ringtone.stop();
		stopAlarm();
		// Clears every pending timer message, including a TIME_TO_FINISH posted by hang-up, so
		// none runs after the screen is gone.
		timeHandler.removeCallbacksAndMessages(null);
		// Audio changes made during the call (speaker, call mode, mute) are reset so they do not
		// last past this screen.
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		JXConferenceManager.getInstance().onDestroy();
		JXConferenceManager.getInstance().unregisterListener(conferenceEventListener);
		super.onDestroy();
	}

	/**
	 * Formats milliseconds as zero-padded mm:ss without capping minutes, e.g. 3725000 gives 62:05.
	 */
	private String timechange(int time){

		int minute = time/1000/60;
		int second	= (time/1000)%60;

		return (minute<10?"0"+minute:""+minute)+":"+(second<10?"0"+second:""+second);
	}

	/**
	 * Starts the conference off the UI thread with the group id and invite list; on success it
	 * shows the video surface and starts the timer, on failure it shows a toast and closes the
	 * screen.
	 */
	class makeCallTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {

			// A video call without a surface reports failure, which leads to the toast and finish
			// in onPostExecute.
			if(callType == JXCallType.video_conf){
				if(glSurfaceView != null){
					return JXConferenceManager.getInstance()
							.startVideo(getApplicationContext(), glSurfaceView, groupId, inviteList);
				}else{
					return false;
				}
			}else{
				return JXConferenceManager.getInstance().startAudio(getApplicationContext(), groupId, inviteList);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				if(callType == JXCallType.video_conf){
					android.widget.FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(screenWidth, screenHeight);
					containeLayout.addView(glSurfaceView, layoutParams);
				}
				timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
			}else{
				ToastUtils.showShort(GroupCallActivity.this, getString(R.string.make_call_failed));
				finish();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Fetches the conference participants off the UI thread and collects their usernames; when
	 * getParticipants throws, the task returns false and onPostExecute only logs.
	 */
	class getMembersTask extends AsyncTask<Void, Void, Boolean>{
		
		List<JXParticipant> participants = new ArrayList<JXParticipant>();
		List<String> memberList = new ArrayList<String>();
		@Override
		protected Boolean doInBackground(Void... params) {
						
			try {
				participants = JXConferenceManager.getInstance().getParticipants();
			} catch (Exception e) {
				return false;
			}
			
			for(JXParticipant p:participants){
				
				memberList.add(p.getUsername());
				
			}
			
			Logger.e("group call list ="+inviteList);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
				JXLog.e(getString(R.string.get_call_memberlist_failed));
			}
			super.onPostExecute(result);
		}
		
	}

	/**
	 * True only when the device has neither a permanent menu key nor a hardware back key; onCreate
	 * only logs the result.
	 */
	public boolean checkDeviceHasNavigationBar(Context context) {
		 boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
		 boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		 return !hasMenuKey && !hasBackKey; 
	}

	/**
	 * Conference events come on the SDK's threads; the grid changes on the UI thread.
	 */
	private void setMemberStatus(final String username, final int status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every member with a matching username is updated; an unknown name changes
				// nothing, but the grid is still redrawn.
				for (GroupCallMember member : members) {
					if (member.getUserName().equals(username)) {
						member.setStatus(status);
					}
				}
				memberAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Join, leave and refuse map to the online, quit and refused statuses; timeout and busy leave
	 * the grid unchanged.
	 */
	JXConferenceEventListener conferenceEventListener = new JXConferenceEventListener() {
		@Override
		public void onJoined(String username) {
			setMemberStatus(username, GroupCallMember.MEMBER_STATUS_ONLINE);
		}
		@Override
		public void onLeft(String username) {
			setMemberStatus(username, GroupCallMember.MEMBER_STATUS_QUITED);
		}
		@Override
		public void onRefused(String username) {
			setMemberStatus(username, GroupCallMember.MEMBER_STATUS_REFUSE);
		}
		@Override
		public void onTimeout() {
			
		}

		@Override
		public void onBusy(String username) {

		}
	};


	JXCallEventListener callEventListener = new JXCallEventListener() {
		@Override
		public void onConnected() {
			Logger.d("group call event onconnected");
		}

		@Override
		public void onDisconnected(JXCallDirection direction, int code, String reason) {
			Logger.d("group call event ondisconnected");
		}

		@Override
		public void onRinging() {
			Logger.d("group call event onringing");
		}

		@Override
		public void onBusy() {

			Logger.d("group call event onbusy");
		}

		@Override
		public void onNetworkChanged() {

		}

		@Override
		public void onReconnectionSuccess() {

		}
	};


}
