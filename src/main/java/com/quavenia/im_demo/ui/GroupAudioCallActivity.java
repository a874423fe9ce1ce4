/*
 * Runs one group audio call screen for either side: an outgoing call is started in the background
 * from the invite list, while an incoming one rings until the user accepts or rejects. Conference
 * and call callbacks feed member status changes and connect or disconnect events into a shared
 * member list, the status text st and a main-thread Handler. That Handler drives a one-second call
 * timer and, on TIME_TO_FINISH, saves st as a group notification and closes the screen. onDestroy
 * removes the listeners that onCreate registers and resets audio routing.
 */
package com.quavenia.im_demo.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.av.JXCallDirection;
import com.quavenia.im.av.JXCallEventListener;
import com.quavenia.im.av.JXConferenceEventListener;
import com.quavenia.im.av.JXParticipant;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.manager.JXCallManager;
import com.quavenia.im.chat.manager.JXConferenceManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.GroupCallMemberAdapter;
import com.quavenia.im_demo.listeners.MessageEventListener;
import com.quavenia.im_demo.listeners.NetWorkStatusListener;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.NotificationUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupAudioCallActivity extends BaseActivity{
	/**
	 * Message codes for timeHandler; DISCONNECT_NO_ONE is also matched as an error code in
	 * onDisconnected, where it selects the "call over" text.
	 */
	private static final int DISCONNECT_NO_ONE = 0;
	private static final int TIME_INCREASE = 1;
	private static final int TIME_STOP = 2;
	private static final int TIME_TO_FINISH = 3;
	private ImageView handsFreeBtn,silenceBtn;
	private ImageView photoView;
	private Button hangUpButton,acceptButton,rejectButton,addButton;
	private TextView moderatorName,timeTextView,callDircationHintView;
	private TextView callMemberTextView,callStatusView;
	private GridView memberGridView;
	private RelativeLayout silenceLayout,handsFreeLayout,buttonLayout;
	private Ringtone ringtone;
	private GroupCallMemberAdapter memberAdapter;
	private ActionBar actionBar;
	private List<String>callMemberList = new ArrayList<String>();
	private List<GroupCallMember> memberStatusList = new ArrayList<GroupCallMember>();
	private String groupId;
    private SoundPool soundPool;
    /**
     * callMemberCount starts as the size of the invite list and grows by one for each member that
     * updateMemberStatus adds.
     */
    private int outgoing,streamId,callMemberCount;
    private JXCallDirection callDirection;
	private AudioManager audioManager ;
    /**
     * Status text shared by the listeners, onClick and timeHandler; whatever value it holds when
     * TIME_TO_FINISH runs is saved as the group notification.
     */
    String st = null;
    private boolean isSpeakerphoneOn = false;
	private int timeCount = 0;
	/**
	 * True means there is no ringtone to stop, so stopAlarm does nothing; only the incoming path
	 * in onCreate sets it to false after starting the ringtone.
	 */
	private boolean alertStopped = true;
	private MediaPlayer mMediaPlayer = null;
	private Handler timeHandler ;
	/**
	 * Set only by onConnected and cleared by reject or hang-up; onDestroy ends the conference
	 * whenever it is false.
	 */
	private boolean isConnected = false;
	/**
	 * Marks that at least one member has joined, so an outgoing call starts its timer on the first
	 * join only.
	 */
	private boolean someBodyJoin = false;
    JXConferenceEventListener conferenceEventListener = new JXConferenceEventListener() {

		@Override
		public void onBusy(String username) {
			Logger.d("conferenceEventListener , on busy ="+username);
			ToastUtils.showShort(GroupAudioCallActivity.this, username+getString(R.string.group_callee_busy));
			updateMemberStatus(username, GroupCallMember.MEMBER_STATUS_REFUSE);
			
		}
		@Override
		public void onJoined(String username) {
			Logger.d("conferenceEventListener , on joined ="+username);
			updateMemberStatus(username, GroupCallMember.MEMBER_STATUS_ONLINE );
            // Only the caller starts the timer here; the callee starts it in onConnected. Two
            // joins on an outgoing call post TIME_INCREASE once, because the second finds
            // someBodyJoin already true.
            if(callDirection == JXCallDirection.OUTGOING && !someBodyJoin){
                timeTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        timeTextView.setVisibility(View.VISIBLE);
                    }
                });
                timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
            }
            someBodyJoin = true;
		}

		@Override
		public void onLeft(String username) {
			Logger.d("conferenceEventListener , on left ="+username);
			updateMemberStatus(username, GroupCallMember.MEMBER_STATUS_QUITED);
		}

		@Override
		public void onRefused(String username) {
			Logger.d("conferenceEventListener , on refuse ="+username);
			updateMemberStatus(username, GroupCallMember.MEMBER_STATUS_REFUSE);
		}

		@Override
		public void onTimeout() {
			Logger.d("conferenceEventListener , on time out");
			st = getString(R.string.group_audio_call_unanswer);
			stopAlarm();
			alertStopped = true;
			// The callback may arrive off the UI thread, so the text is set through a posted
			// Runnable that reads st when it runs.
			callStatusView.post(new Runnable() {

				@Override
				public void run() {
					callStatusView.setText(st);

				}
			});
			// Waits one second so the "unanswered" text stays visible before the handler saves it
			// and finishes.
			timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1000);
		}
	};
	JXCallEventListener callEventListener = new JXCallEventListener() {

		@Override
		public void onBusy() {
			Logger.d("group call event onbusy");
		}

		@Override
		public void onConnected() {
			Logger.d("group call event onconnected");
			isConnected = true;
			// Once connected, refreshes the member grid from the conference's live participant
			// list.
			new getMembersTask().execute();
            if(callDirection == JXCallDirection.INCOMING){
                timeTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        timeTextView.setVisibility(View.VISIBLE);
                    }
                });
                timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
            }
		}

		@Override
		public void onDisconnected(JXCallDirection direction, int errorCode, String info) {
			// Only the HANGUP, CALLER_CANCEL, CONNECTION_DISCONNECTED and DISCONNECT_NO_ONE cases
			// set st; for the others st keeps its earlier value, and TIME_TO_FINISH falls back to
			// the "call over" text if it is still empty.
			switch (errorCode) {
			case 1600:
				Logger.d("group call event ondisconnected , code = CALLEE_OFFLINE");
				break;
			case 1610:
				Logger.d("group call event ondisconnected , code = CALLEE_DECLINED");
				break;
			case 1611:
				Logger.d("group call event ondisconnected , code = HANGUP");
				st = getString(R.string.group_audio_call_over);
				break;
			case 1612:
				Logger.d("group call event ondisconnected , code = CALLER_CANCEL");
				st = getString(R.string.group_audio_call_over);
				break;
			case 1613:
				Logger.d("group call event ondisconnected , code = TIMEOUT");
				break;
			case 1614:
				Logger.d("group call event ondisconnected , code = CONNECTION_DISCONNECTED");
				st =getString(R.string.callee_disconnected_out);
				break;
			case DISCONNECT_NO_ONE:
				st = getString(R.string.group_audio_call_over);
				break;
			default:
				break;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					callStatusView.setText(st);
				}
			});
			
			// Stops the timer at once but finishes one second later, so the final time and status
			// stay on screen briefly.
			timeHandler.sendEmptyMessage(TIME_STOP);
			timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1000);
		}

		@Override
		public void onNetworkChanged() {

		}

		@Override
		public void onReconnectionSuccess() {
			
		}

		@Override
		public void onRinging() {
			Logger.d("group call event onringing");
		}
	};
	NetWorkStatusListener netWorkStatusListener = new NetWorkStatusListener() {
		
		@Override
		public void isNetworkAvailable(boolean isAvalible) {
			// Shows the disconnect toast and vibrates only when the network is unavailable.
			if (!isAvalible) {
				ToastUtils.showShort(GroupAudioCallActivity.this, getString(R.string.network_disconnect));
				NotificationUtils.vibrate();
			}

		}
	};

	/**
	 * Stops the ringtone, routes audio to the earpiece in call mode, then answers; the buttons
	 * switch to the in-call set whatever the answer result.
	 */
	private void acceptCall() {

		stopAlarm();
		alertStopped = true;
		setSpeakerphoneOn(false);
		if(!JXConferenceManager.getInstance().answer(getApplicationContext(), null)){
			ToastUtils.showShort(getApplicationContext(), getString(R.string.answer_failed));
			// A failed answer is fed through the disconnect path with the code logged as
			// CONNECTION_DISCONNECTED, which sets that text and schedules finishing.
			callEventListener.onDisconnected(JXCallDirection.INCOMING, 1614, "anwer failed");
		}
  	
		callDircationHintView.setVisibility(View.INVISIBLE);
		acceptButton.setVisibility(View.INVISIBLE);
		rejectButton.setVisibility(View.INVISIBLE);
		hangUpButton.setVisibility(View.VISIBLE);
		silenceLayout.setVisibility(View.VISIBLE);
		handsFreeLayout.setVisibility(View.VISIBLE);
	}

	private Uri getSystemDefultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE);
	}
	/**
	 * Flips the current microphone mute state and shows the pressed icon when the microphone ends
	 * up muted.
	 */
	private void setMicOn(boolean isMicOn) {

        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
		if (audioManager.isMicrophoneMute()) {
            silenceBtn.setBackgroundResource(R.drawable.ic_silence_pressed);
		} else {
            silenceBtn.setBackgroundResource(R.drawable.ic_silence_normal);

		}
	}
	/**
	 * Both branches leave the audio mode at MODE_IN_CALL; turning the speaker off also makes the
	 * volume keys control the voice-call stream.
	 */
	private void setSpeakerphoneOn(boolean on) {
		if (on) {
			audioManager.setSpeakerphoneOn(true);
			isSpeakerphoneOn = true;
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		} else {
			audioManager.setSpeakerphoneOn(false);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
			isSpeakerphoneOn = false;
		}
	}
	/**
	 * Switches to ringtone mode on the speaker and loops the device's default ringtone;
	 * MediaPlayer.create returns null when it cannot build a player, so nothing plays then.
	 */
	private void startAlarm() {
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		audioManager.setSpeakerphoneOn(true);
		if(mMediaPlayer ==null){
			mMediaPlayer = MediaPlayer.create(this,getSystemDefultRingtoneUri());
		}
		if(mMediaPlayer!=null){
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
	}

	/**
	 * Callers set alertStopped to true afterwards, so later calls skip the stop and release of a
	 * player that has already been released.
	 */
	private void stopAlarm() {
		if (!alertStopped) {
			if (mMediaPlayer != null) {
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_accept:
			acceptCall();
			break;
		case R.id.iv_silence:
			setMicOn(true);
			break;
		case R.id.btn_reject:
			// Rejects the incoming call and shows the "unanswered" text, then closes one second
			// later through TIME_TO_FINISH.
			stopAlarm();
			alertStopped = true;
			JXConferenceManager.getInstance().reject();
			isConnected = false;
			st = getString(R.string.group_audio_call_unanswer);
			callStatusView.setText(st);
			timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1000);
			break;
		case R.id.iv_hands_free:
			// Toggles speaker routing from the stored flag and swaps the button icon to match the
			// new state.
			if (isSpeakerphoneOn) {
				setSpeakerphoneOn(false);
                handsFreeBtn.setBackgroundResource(R.drawable.ic_hands_pressed_normal);
			} else {
				setSpeakerphoneOn(true);
                handsFreeBtn.setBackgroundResource(R.drawable.ic_hands_free_pressed);
			}
			break;
		case R.id.btn_hang_up:
			JXConferenceManager.getInstance().end();
			isConnected = false;
			break;
		case R.id.btn_add_member:
			List<String> onlineMembers = new ArrayList<>();
			for(GroupCallMember member :memberStatusList) {
				onlineMembers.add(member.getUserName());
			}
			// Opens the invite screen in add-member mode for this group, passing the current
			// member status list so that screen knows who is already in the call.
			startActivity(new Intent(GroupAudioCallActivity.this, InviteActivity.class)
					.putExtra("extra_group_id",groupId)
					.putExtra("extra_is_make_group_call",true)
					.putExtra("isAddMember",true)
					.putParcelableArrayListExtra("onlineMembers",(ArrayList<GroupCallMember>)memberStatusList)
			  );
			break;
		default:
			break;
		}
		
	}


	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_audio_call);
		actionBar= getActionBar();
        actionBar.hide();
		addButton = (Button) findViewById(R.id.btn_add_member);
		photoView = (ImageView) findViewById(R.id.iv_photo);
		moderatorName = (TextView) findViewById(R.id.tv_call_username);
		callDircationHintView = (TextView) findViewById(R.id.tv_call_dircation);
		callStatusView = (TextView) findViewById(R.id.tv_call_status);
		timeTextView = (TextView) findViewById(R.id.tv_time);
		acceptButton = (Button) findViewById(R.id.btn_accept);
		rejectButton = (Button) findViewById(R.id.btn_reject);
		hangUpButton = (Button) findViewById(R.id.btn_hang_up);
		silenceLayout = (RelativeLayout) findViewById(R.id.rl_silence);
		silenceBtn = (ImageView) findViewById(R.id.iv_silence);
		handsFreeLayout = (RelativeLayout) findViewById(R.id.rl_hands_free);
		handsFreeBtn = (ImageView) findViewById(R.id.iv_hands_free);
		buttonLayout = (RelativeLayout) findViewById(R.id.rl_button_area);
		memberGridView = (GridView) findViewById(R.id.gv_invitee_photo);
		callMemberTextView = (TextView) findViewById(R.id.tv_call_member);

		// Lets an incoming call screen show over the lock screen, wake the display and keep it on
		// for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		addButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		hangUpButton.setOnClickListener(this);
		silenceBtn.setOnClickListener(this);
		handsFreeBtn.setOnClickListener(this);
		silenceLayout.setOnClickListener(this);
		
		JXCallManager.getInstance().setCallEventListener(callEventListener);
		JXConferenceManager.getInstance().registerListener(conferenceEventListener);
		DemoHelper.getInstance().addNetWorkStatusListener(netWorkStatusListener);
		audioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		groupId = getIntent().getStringExtra("extra_group_id");
		// The invite list and call list come from the starting Intent; the invite list must be
		// present because its size is read right away.
		memberStatusList = getIntent().getParcelableArrayListExtra("callInviteList");
		callMemberList = getIntent().getStringArrayListExtra("extra_group_call_list");
		Logger.e("member list = "+memberStatusList);
		callMemberCount = memberStatusList.size();
		// Any direction value other than Constants.CALL_OUT is treated as an incoming call.
		int direction = getIntent().getIntExtra("extra_call_direction", Constants.CALL_OUT);
		if (direction == Constants.CALL_OUT) {
			callDirection = JXCallDirection.OUTGOING;
		} else {
			callDirection = JXCallDirection.INCOMING;
		}

		if (callDirection == JXCallDirection.OUTGOING) {
			acceptButton.setVisibility(View.INVISIBLE);
			rejectButton.setVisibility(View.INVISIBLE);
			silenceLayout.setVisibility(View.VISIBLE);
			handsFreeLayout.setVisibility(View.VISIBLE);
			// The caller's header shows the current user's group nickname, and the avatar is
			// picked from that nickname's hashCode.
			JXMember member = JXImManager.GroupChat.getInstance().getMember(groupId, DemoHelper.getInstance().getUserName());
			moderatorName.setText(member.getNickName());
			photoView.setImageResource(CommonUtils.getContactResId(member.getNickName().hashCode()));
			Collections.sort(memberStatusList, new callMemberPinyinComparator());
			memberAdapter = new GroupCallMemberAdapter(GroupAudioCallActivity.this,memberStatusList);
			memberGridView.setAdapter(memberAdapter);
			callDircationHintView.setVisibility(View.INVISIBLE);
			// The caller starts the conference at once in the background; the callee instead rings
			// and waits for btn_accept or btn_reject.
			new makeCallTask().execute();
		} else {
			String username = getIntent().getStringExtra("extra_moderator_username");
			moderatorName.setText(username);
			photoView.setImageResource(CommonUtils.getContactResId(username.hashCode()));
			hangUpButton.setVisibility(View.INVISIBLE);
			startAlarm();
			alertStopped = false;
			Collections.sort(memberStatusList, new callMemberPinyinComparator());
			memberAdapter = new GroupCallMemberAdapter(GroupAudioCallActivity.this,memberStatusList);
			memberGridView.setAdapter(memberAdapter);
			callDircationHintView.setText(getResources().getString(R.string.make_group_call));
		}
		CommonUtils.wakeUpAndUnlock(this);
		// Created with no Looper argument during onCreate, so it binds to the main thread and
		// handleMessage may update views directly.
		timeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIME_INCREASE:
					// Re-posts itself before counting, giving a tick every second until TIME_STOP
					// or onDestroy removes it; after three ticks timeCount is 3000 ms, which
					// timechange formats for display.
					timeHandler.sendEmptyMessageDelayed(TIME_INCREASE,
							1000);
					timeCount+=1000;
					timeTextView.setText(CommonUtils.timechange(timeCount));
					break;

				case TIME_STOP:
					timeHandler.removeMessages(TIME_INCREASE);
					break;
				case TIME_TO_FINISH:
					if(TextUtils.isEmpty(st)){
						st = getString(R.string.group_audio_call_over);
					}
					JXMessageUtil.saveGroupChatNotification(groupId, st);
					DemoHelper.getInstance().notifyMessageChange(null, MessageEventListener.SAVE_LOCAL_MESSAGE);
					GroupAudioCallActivity.this.finish();
					break;
				default:
					break;
				}
			}
		};
	}
	@Override
	protected void onDestroy() {
		// Covers a call that never connected as well as one the user rejected or hung up, since
		// both of those clear isConnected.
		if (!isConnected) {
			JXConferenceManager.getInstance().end();
		}
		stopAlarm();
		timeHandler.removeMessages(TIME_INCREASE);
		// Resets the speaker, audio mode and microphone mute that the call screen changed, so
		// other apps start from normal audio state.
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		JXConferenceManager.getInstance().onDestroy();
		JXCallManager.getInstance().removeCallEventListener();
		JXConferenceManager.getInstance().unregisterListener(conferenceEventListener);
		DemoHelper.getInstance().removeNetWorkStatusListener(netWorkStatusListener);
		super.onDestroy();
	}

	public void startOutGoingSound(){
		try {
			streamId = soundPool.play(outgoing, 0.3f, 0.3f, 1, -1, 1);
			Logger.e("play soundpool");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * update memeber status in group call
	 * @param username
	 * @param status
	 */
	public void updateMemberStatus(final String username , final int status){
		// Uses the member's group nickname when the group knows the user, otherwise the username,
		// and builds the sort letter from the username.
		JXMember member = JXImManager.GroupChat.getInstance().getMember(groupId,username);
		final GroupCallMember groupCallMember;
		if(member!=null){
			groupCallMember = new GroupCallMember(username,member.getNickName(), DemoHelper.getSortLetter(username),status);
		}else{
			groupCallMember = new GroupCallMember(username,username,DemoHelper.getSortLetter(username),status);
		}
		
		// The list changes on the UI thread with the adapter's refresh, so a layout pass never
		// reads a count that the list no longer has. It is re-sorted each time because a status
		// change or addition can alter the order.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(status == GroupCallMember.MEMBER_STATUS_QUITED || status ==GroupCallMember.MEMBER_STATUS_REFUSE){
						// Removal and contains match a freshly built object against listed ones,
						// so they depend on how GroupCallMember defines equality.
						memberStatusList.remove(groupCallMember);
				}else{
					if(memberStatusList.contains(groupCallMember)){
						// Updates the status in place on every listed entry with the same username
						// rather than replacing the object.
						for(GroupCallMember listedMember :memberStatusList){
							if(listedMember.getUserName().equals(username)){
								listedMember.setStatus(status);
							}
						}
					}else{
						memberStatusList.add(groupCallMember);
						callMemberCount++;
					}
				}
				Logger.e("update member status list = "+memberStatusList);
				Collections.sort(memberStatusList, new callMemberPinyinComparator());
				memberAdapter.notifyDataSetChanged();
			}
		});

	}
	
	/**
	 * Sorts by sort letter with "@" first and "#" last. For example "@" against "A" gives -1, "#"
	 * against "Z" gives 1, and "B" against "A" falls through to String.compareTo and is positive;
	 * equal letters compare as 0, so members sharing a letter are not ordered further.
	 */
	public class callMemberPinyinComparator implements Comparator<GroupCallMember> {


		@Override
		public int compare(GroupCallMember o1, GroupCallMember o2) {
			if (o1.getSortLetters().equals(o2.getSortLetters())) {
				return 0;
			} else if (o1.getSortLetters().equals("@")
					|| o2.getSortLetters().equals("#")) {
				return -1;
			} else if (o1.getSortLetters().equals("#")
					|| o2.getSortLetters().equals("@")) {
				return 1;
			} else {
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}
		}

	}
	/**
	 * Fetches the conference participants off the UI thread, then in onPostExecute on the UI
	 * thread marks each listed member whose username matches a participant as online, re-sorts and
	 * refreshes the grid.
	 */
	class getMembersTask extends AsyncTask<Void, Void, Boolean>{
        List<JXParticipant> participants = new ArrayList<JXParticipant>();
		List<GroupCallMember> allMembers = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                participants = JXConferenceManager.getInstance().getParticipants();
				Logger.e("paticipants ="+participants);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if(isSuccess){
				for (GroupCallMember member : memberStatusList){
					for(JXParticipant participant :participants){
						if(member.getUserName().equals(participant.getUsername())){
							member.setStatus(GroupCallMember.MEMBER_STATUS_ONLINE);
						}
					}
				}
				Collections.sort(memberStatusList, new callMemberPinyinComparator());
                memberAdapter.notifyDataSetChanged();
            }else{
				JXLog.e(getString(R.string.get_call_memberlist_failed));
            }
            super.onPostExecute(isSuccess);
        }
        
    }
	/**
	 * Starts the group audio conference for this group with the usernames from the Intent's call
	 * list; a false result shows a toast and closes the screen.
	 */
	class makeCallTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            return JXConferenceManager.getInstance().startAudio(getApplicationContext(), groupId, callMemberList);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if(!isSuccess){
                ToastUtils.showShort(GroupAudioCallActivity.this, getString(R.string.make_call_failed));
                finish();
            }
            super.onPostExecute(isSuccess);
        }
        
    }
}
