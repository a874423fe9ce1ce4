/*
 * Posts three kinds of status-bar notifications (new chat messages, friend subscribe requests and
 * group invitations) through one shared instance, and can also ring and vibrate on its own. Init
 * must run before any of this, because it stores the context and the notification, audio and
 * vibrator services. Each notify method reads the per-user "setting_new_message_notification"
 * preference through SharedPreferencesUtils and returns early when it is false. Each kind of
 * notification is posted under a fixed id, so a newer post replaces the older one of that kind.
 * The two name lists count what is pending, so the text can switch to a summary;
 * removeNotification cancels all three ids and empties both lists.
 */
package com.quavenia.im_demo.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.ChatActivity;
import com.quavenia.im_demo.ui.LauncherActivity;
import com.quavenia.im_demo.ui.NoticeActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtils {
	/**
	 * Cached across calls and created lazily in RingAndVibrate, so the default notification sound
	 * is looked up only once per process.
	 */
	static Ringtone ringtone = null;
	public static AudioManager audioManager;
	/**
	 * Set only by Init; vibrate() dereferences it, so calling vibrate before Init throws.
	 */
	private static Vibrator vibrator;
	public static NotificationUtils notificationUtils;
	public static NotificationManager notificationManager;
	/**
	 * These fixed ids are passed to notify and cancel, so each kind of notification occupies a
	 * single slot.
	 */
	private static int MessageNotifyID = 256;
	private static int SubscribeNotifyID = 512;
	private static int gruopInviteNotifyID = 1024;
	public Context context;
	/**
	 * Holds distinct conversation keys since the last removeNotification: the sender id for a
	 * single chat, the group id for a group chat. A size above 1 switches the message text to a
	 * summary.
	 */
	public List<String> MessageUserNameList = new ArrayList<String>();
	/**
	 * One entry per request, with no duplicate check, so repeated requests from the same user
	 * still raise the count.
	 */
	public List<String> SubscribeUserNameList = new ArrayList<String>();

	@SuppressLint("DefaultLocale")
	public static void RingAndVibrate(Context context) {
		// Does nothing when the notification preference is off. Any exception, including one
		// thrown when Init has not run, is swallowed below.
		if(getNotificationPolice(context)){
			try {
				vibrate();
				if (ringtone == null) {
					Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					ringtone = RingtoneManager.getRingtone(context, uri);
					if (ringtone == null) {
						Logger.d("cant find ringtone at:" + uri.getPath());
						return;
					}
				}
				// Skipping while a sound is still playing keeps rapid repeated calls from
				// restarting it.
				if (!ringtone.isPlaying()) {
					String vendor = Build.MANUFACTURER;
					ringtone.play();
					// 为了韩国三星手机
					if (vendor != null && vendor.toLowerCase().contains("samsung")) {
						// On these devices a background thread waits 3000 ms and then stops the
						// ringtone if it is still playing.
						Thread ctlThread = new Thread(){
							public void run(){
								try {
									Thread.sleep(3000);
									if (ringtone.isPlaying()) {
										ringtone.stop();
									}
								} 
								catch (Exception e){
								}
							}
						};
						ctlThread.start();
					}
				}

			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Creates the single instance lazily. Init must still be called on it separately before
	 * anything is posted.
	 */
	public static NotificationUtils getInstance(){
		if(notificationUtils == null){
			synchronized(NotificationUtils.class){
				if(notificationUtils == null){
					notificationUtils = new NotificationUtils();
				}
			}
		}
		return notificationUtils;
	}
	
	public static boolean getNotificationPolice(Context mContext) {
		// Defaults to true when the key has never been written to the current user's preferences
		// file.
		return (Boolean) SharedPreferencesUtils.getParam(mContext, "setting_new_message_notification", true);
	}
	
	public static void vibrate() {
		// Waits 0 ms, vibrates 180 ms, pauses 80 ms, then vibrates 120 ms; the -1 means the
		// pattern does not repeat.
		vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
	}
	
	/**
	 * Fills the static service fields that every notify method, RingAndVibrate and
	 * removeNotification rely on.
	 */
	public void Init(Context mContext) {
		this.context = mContext;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public String getString(int id) {
		return context.getResources().getString(id);
	}
	
	/**
	 * 群组被邀请通知
	 */
	synchronized public void notifyGroupInvitation(final String groupId, final String inviter, String groupName){
		//判断是否关闭新消息通知
		if(!getNotificationPolice(context)){
			return;
		}
		String ticker = getString(R.string.new_invatation_notification);
		
		// Tapping the invitation opens the group chat directly, keyed by the group id.
		Intent intent = new Intent(context, ChatActivity.class).putExtra("extra_chat_with", groupId)
				.putExtra("extra_chat_type", Constants.CHAT_TYPE_GROUP);
		// Request code gruopInviteNotifyID with FLAG_UPDATE_CURRENT means an existing ChatActivity
		// PendingIntent under that code gets these extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, gruopInviteNotifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String contentTitle = getString(R.string.demo_name);
		String contentTemplate = "%1邀请你加入群聊 %2";
		// Fills the template's placeholders, so an inviter "u1" and a group "g1" give "u1邀请你加入群聊
		// g1" (u1 invited you to join group chat g1).
		contentTemplate = contentTemplate.replace("%1", inviter).replace("%2", groupName);
		
		Notification notification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_im).setWhen(System.currentTimeMillis()).setAutoCancel(true)
		.setContentTitle(contentTitle)
		.setTicker(ticker)
		.setContentText(contentTemplate)
		.setContentIntent(pendingIntent)
        .setVibrate(new long[]{0, 180, 80, 120})
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notification = builder.build();
		
		// Because the id is fixed, only the latest invitation stays visible.
		notificationManager.notify(gruopInviteNotifyID, notification);
	}

	/**
	 * 新消息通知
	 */
	@SuppressLint("InlinedApi")
	synchronized public void notifyNewMessage(final JXMessage jxmessage) {
		//判断是否关闭新消息通知
		if(!getNotificationPolice(context)){
			return;
		}
		
		String contentTitle = null;
		String message = null;
		String fromUser = null;

		// For a single chat the raw sender id is kept in contentTitle, because the intent below
		// uses it as the chat target. fromUser prefers the contact's nickname.
		if (jxmessage.getChatType() == JXMessage.ChatType.SINGLE_CHAT) {
			Contact contact = DemoHelper.getInstance().getContactInfo(jxmessage.getFrom());
			contentTitle = jxmessage.getFrom();
			fromUser = TextUtils.isEmpty(contact.getNickname()) ? jxmessage.getFrom() : contact.getNickname();
		}else if(jxmessage.getChatType() == JXMessage.ChatType.GROUP_CHAT){
			// 此处应该实现显示群名
			JXMember jxMember = JXImManager.GroupChat.getInstance().getMember(jxmessage.getTo(), jxmessage.getFrom());
			// Falls back to the sender id when the member is unknown or has no nickname.
			if (jxMember != null){
				String nickname = jxMember.getNickName();
				if(TextUtils.isEmpty(nickname)){
					fromUser = jxmessage.getFrom();
				}else {
					fromUser = jxMember.getNickName();
				}
			}else {
				fromUser = jxmessage.getFrom();
			}
		}

		// Burn-after-read messages never expose their content in the notification.
		if(jxmessage.isBurnAfterRead()){
			message = fromUser + " : " + this.getString(R.string.burn_message);
		}else{
			switch (jxmessage.getType()) {
			case TEXT:
				message = ((TextMessage) jxmessage).getContent();
				message = fromUser + " : " + message;
				// 不显示具体表情
				message = message.replaceAll("\\[.{2,3}\\]", "[表情]");
				break;
			case IMAGE:
				message = fromUser + " : " + this.getString(R.string.image_message);
				break;
			case VIDEO:
				message = fromUser + " : " + this.getString(R.string.image_message);
				break;
			case VOICE:
				message = fromUser + " : " + this.getString(R.string.voice_message);
				break;
			case VIDEO_CALL:
			case VOICE_CALL:
				message = fromUser + " : " + this.getString(R.string.image_message);
				break;
			default:
				break;
			}
		}
		Intent intent;
		if (jxmessage.getChatType() == JXMessage.ChatType.SINGLE_CHAT) {
			if (!MessageUserNameList.contains(jxmessage.getFrom())) {
				MessageUserNameList.add(jxmessage.getFrom());
			}
			intent = new Intent(context, ChatActivity.class).putExtra("extra_chat_with", contentTitle)
					.putExtra("extra_chat_type", Constants.CHAT_TYPE_SINGLE);
		} else if (jxmessage.getChatType() == JXMessage.ChatType.GROUP_CHAT) {

			JXGroupChat groupInfo = null;
			try {
				// When the lookup throws, groupInfo stays null and the notification is still
				// posted.
				groupInfo = JXImManager.GroupChat.getInstance().getGroupChatDetails(jxmessage.getTo(), false, true);
			} catch (JXException e) {
				e.printStackTrace();
			}
			// Groups with this message policy return here, before the conversation is counted or
			// anything is posted.
			if(groupInfo != null && groupInfo.getPolicy() == JXImManager.GroupChat.MESSAGE_POLICY_RECOUNTIPS){
				//不通知组员信息
				return;
			}
			// Keyed by group id, so many messages from one group count as one conversation.
			if (!MessageUserNameList.contains(jxmessage.getTo())) {
				MessageUserNameList.add(jxmessage.getTo());
			}
			intent = new Intent(context, ChatActivity.class).putExtra("extra_chat_with", jxmessage.getTo())
					.putExtra("extra_chat_type", Constants.CHAT_TYPE_GROUP);
		} else {
			// Other chat types open the launcher and are not added to the conversation count.
			intent = new Intent(context, LauncherActivity.class);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, MessageNotifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The ticker keeps the per-message preview, because message is replaced by the summary
		// text just below.
		String ticker = message;
		
		if (MessageUserNameList.size() > 1) {
			contentTitle = getString(R.string.demo_name);
			// Every letter "n" in the resource text is replaced by the count, for example 3 after
			// messages from three distinct chats.
			message = getString(R.string.many_new_message_notification).replace("n",
					Integer.toString(MessageUserNameList.size()));
		} else {
			contentTitle = getString(R.string.demo_name);
			message = getString(R.string.new_message_notification) + fromUser;
		}
		
		Notification notification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_im).setWhen(System.currentTimeMillis()).setAutoCancel(true)
		.setContentTitle(contentTitle)
		.setTicker(ticker)
		.setContentText(message)
		.setContentIntent(pendingIntent)
        .setVibrate(new long[]{0, 180, 80, 120})
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		notification = builder.build();
		// The badge shows the total unread count across all conversations, not just the chats
		// counted in MessageUserNameList.
		notification.number = JXImManager.Conversation.getInstance().getAllUnreadCount();

		notificationManager.notify(MessageNotifyID, notification);
	}

	synchronized public void notifySubscribeRequest(String userName) {
		//判断是否关闭新消息通知
		if(!getNotificationPolice(context)){
			return;
		}

		// The list grows before the text is chosen, so the second request already produces the
		// summary text.
		SubscribeUserNameList.add(userName);
		String ticker = this.getString(R.string.new_subscribe_notification);
		String contentTitle = getString(R.string.demo_name);
		String contentText = "";
		Intent intent = new Intent(context, NoticeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, MessageNotifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (SubscribeUserNameList.size() > 1) {
			// Every "n" in the resource text becomes the number of requests since the last
			// removeNotification.
			contentText = getString(R.string.many_subscribe_notification).replace("n",
					Integer.toString(SubscribeUserNameList.size()));
		} else {
			contentText = getString(R.string.new_subscribe_notification);
		}
		
		Notification notification = null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_im).setWhen(System.currentTimeMillis()).setAutoCancel(true)
		.setContentTitle(contentTitle)
		.setTicker(ticker)
		.setContentText(contentText)
		.setContentIntent(pendingIntent)
        .setVibrate(new long[]{0, 180, 80, 120})
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notification = builder.build();

		notificationManager.notify(SubscribeNotifyID, notification);
	}

	synchronized public void removeNotification() {
		// notificationManager is null until Init runs. The lists are cleared either way, which
		// resets both summary counts.
		if(notificationManager != null){
			notificationManager.cancel(MessageNotifyID);
			notificationManager.cancel(SubscribeNotifyID);
			notificationManager.cancel(gruopInviteNotifyID);
		}
		MessageUserNameList.clear();
		SubscribeUserNameList.clear();
	}
}
