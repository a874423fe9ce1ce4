/*
 * Lists friend requests, group applications and group events kept as notice messages, and lets the
 * user accept or reject the pending ones. getView picks the picture, name, reason text and status
 * label from the message's room id and status, and shows the accept and reject buttons only for
 * pending invitations and applications. A button press starts acceptNotice or rejectNotice. These
 * call the group-chat manager on a background thread when the message has a room id, and the
 * contact manager otherwise. On success the new status is written both to NoticeDao and to the
 * message object, and the row's buttons and label are updated directly.
 */
package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.models.NoticeMessage;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.List;

/**
 * 邀请消息的Adapter
 */
public class NoticeAdapter extends BasicAdapter<NoticeMessage, ListView> {

	private LayoutInflater layoutInflater;
	/**
	 * Created on first use and shared by every accept or reject task of this adapter; it is
	 * non-cancelable, so it stays on screen until a task finishes.
	 */
	private LoadingDialog progressDialog;

	public NoticeAdapter(Context context, List<NoticeMessage> list) {
		super(context, list);
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void showOrDismissProgress(boolean show) {
		if (show) {
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * The row's buttons and status label are passed in so that the row can be updated without a
	 * full redraw.
	 */
	protected void acceptNotice(final Button acceptButton,
			final Button rejectButton, final TextView noticeStatus, final NoticeMessage message) {
		// An applicant whose member role in the room is ROLE_OUTCAST is turned away here with a
		// toast, and no manager call is made.
		if (isInGroupBlackList(message.getRoomID(), message.getFrom())) {
			ToastUtils.showShort(context,context.getString(R.string.in_group_black_list_agree_fail));
		} else {
			new AsyncTask<Void,Void,Boolean>(){

				@Override
				protected void onPreExecute() {
					showOrDismissProgress(true);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// A room id marks a group application; a null room id means a friend request
					// from the sender given by getFrom.
					if (message.getRoomID() != null) {
						try {
							JXImManager.GroupChat.getInstance().acceptApplication(message.getRoomID(), message.getFrom());
						} catch (JXException e) {
							e.printStackTrace();
							Logger.e("accept group application fail!",e);
							return false;
						}
					} else {
						// accept invitation from contact
						try {
							JXImManager.Contact.getInstance().acceptFriendRequest(message.getFrom());
						} catch (JXException e) {
							e.printStackTrace();
							Logger.e("accept friend application fail!",e);
							return false;
						}
					}

					return true;
				}
				@Override
				protected void onPostExecute(Boolean success) {
					// The dialog is dismissed before the result is checked, so it also closes on
					// failure; a failure shows no message.
					showOrDismissProgress(false);
					// Status 5 is saved to the database and on the message object, and getView
					// shows 5 as agreed.
					if (success) {
						// 获取dao 2.获取message id 传入 更新message
						NoticeDao.getInstance(context).updateMessage(message.getId(), NoticeDao.AGREED);
						// The in-memory message is updated as well as the database, so a later
						// getView for this row shows the same state.
						message.setStatus(NoticeDao.AGREED);
						acceptButton.setVisibility(View.GONE);
						rejectButton.setVisibility(View.GONE);
						noticeStatus.setText(R.string.agreed);
						noticeStatus.setVisibility(View.VISIBLE);
						String agree = context.getResources().getString(
								R.string.agree);
						// The toast text is the agree string, then the sender, then the join-group
						// or subscribe suffix, depending on the kind of message.
						if (message.getRoomID() != null) {
							String add = context.getResources().getString(
									R.string.join_muc);
							ToastUtils.showShort(context,agree + message.getFrom() + add);
						} else {
							String subscribe = context.getResources().getString(
									R.string.subscribe);
							ToastUtils.showShort(context,agree + message.getFrom() + subscribe);
						}
					}
					super.onPostExecute(success);
				}
			}.execute();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.notice_item, null);
			holder = new NoticeViewHolder();
			holder.photoView = (CircleImageView) convertView
					.findViewById(R.id.iv_photo);
			holder.Name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.reason = (TextView) convertView
					.findViewById(R.id.tv_reason);
			holder.noticeStatus = (TextView) convertView
					.findViewById(R.id.tv_noticeStatus);
			holder.acceptButton = (Button) convertView
					.findViewById(R.id.btn_agree);
			holder.rejectButton = (Button) convertView
					.findViewById(R.id.btn_reject);
			convertView.setTag(holder);
		} else {
			holder = (NoticeViewHolder) convertView.getTag();
		}


		final NoticeMessage message = list.get(position);

		// Read once here to drive the button visibility below; the switch reads the same status
		// again for the label.
		int status = list.get(position).getStatus();
		// 设置头像
		if(message.getRoomID()!=null){
			holder.photoView.setImageResource(R.drawable.ic_groupchat_photo);
		}else{
			holder.photoView.setImageResource(CommonUtils
					.getContactResId(message.getFrom().hashCode()));
		}

		// 设置名字
		holder.Name.setText(message.getFrom());

		// 设置原因
		holder.reason.setText(message.getReason());

		// 设置邀请状态
		switch (message.getStatus()) {
		// BEREFUSED, BEAGREED and unknown statuses clear the label, so a recycled row does not
		// keep its old text.
		case NoticeDao.BEREFUSED:
			holder.noticeStatus.setText("");
			break;
		case NoticeDao.BEAGREED:
			holder.noticeStatus.setText("");
			break;
		case NoticeDao.AGREED:
			holder.noticeStatus.setText(R.string.agreed);
			break;
		case NoticeDao.REFUSED:
			holder.noticeStatus.setText(R.string.refused);
			break;
		default:
			holder.noticeStatus.setText("");
			break;
		}


		// 只有状态1和4的消息显示同意/拒绝按钮
		if (status == NoticeDao.BEINVITEED || status == NoticeDao.BEAPPLYED) {
			holder.acceptButton.setVisibility(View.VISIBLE);
			holder.rejectButton.setVisibility(View.VISIBLE);
			holder.noticeStatus.setVisibility(View.GONE);
		} else {
			holder.acceptButton.setVisibility(View.GONE);
			holder.rejectButton.setVisibility(View.GONE);
			holder.noticeStatus.setVisibility(View.VISIBLE);
		}

		// For group messages the reason and name set above are overridden. Applications and their
		// outcomes show the apply text with the room subject, and a refusal of the user's own
		// application shows the refusal text. Kick, outcast and dissolution events replace the
		// name with the group label and the subject.
		if(list.get(position).getRoomID()!=null){

			if (message.getStatus() == NoticeDao.BEAPPLYED
					||(message.getStatus() == NoticeDao.REFUSED)
					||(message.getStatus() == NoticeDao.AGREED)){
				holder.reason.setText(context.getString(R.string.apply_to_groupchat)+
						message.getRoomSubject());
			}else if(message.getStatus() == NoticeDao.BEREFUSED){
				holder.reason.setText(context.getString(R.string.refuse_you_application)+
						message.getRoomSubject());
			}
			if(message.getStatus() == NoticeDao.GROUP_EVENT_BEKICK){
				holder.Name.setText(context.getString(R.string.multichat)+"："+
						message.getRoomSubject());
				holder.reason.setText(context.getString(R.string.group_event_bekick));
			}else if(message.getStatus() == NoticeDao.GROUP_EVENT_BEOUTCAST){
				holder.Name.setText(context.getString(R.string.multichat)+"："+
						message.getRoomSubject());
				holder.reason.setText(context.getString(R.string.group_event_beoutcast));
			}else if(message.getStatus() == NoticeDao.GROUP_EVENT_DISSOLUTION){
				// Of the group events, only dissolution also swaps the picture, to the generic
				// group background.
				holder.photoView.setImageResource(R.drawable.bg_groupchat_photo);
				holder.Name.setText(context.getString(R.string.multichat)+"："+
						message.getRoomSubject());
				holder.reason.setText(context.getString(R.string.group_event_dissolution));

			}
		}
		// set click listener
		final NoticeViewHolder finalHolder = holder;

		// Listeners are attached again on every bind so that the captured message and holder views
		// belong to the row now shown.
		holder.acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptNotice(finalHolder.acceptButton, finalHolder.rejectButton,
						finalHolder.noticeStatus, message);
			}
		});
		holder.rejectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rejectNotice(finalHolder.acceptButton, finalHolder.rejectButton,
						finalHolder.noticeStatus, message);
			}
		});

		return convertView;
	}

	/**
	 * Looks up the user's membership in the group through the group-chat manager; a missing
	 * member, or any role other than ROLE_OUTCAST, counts as not blacklisted.
	 */
	public boolean isInGroupBlackList(String groupId, String userId) {

		JXMember jxMember = JXImManager.GroupChat.getInstance().getMember(groupId,userId);
		if(null != jxMember && jxMember.getRole() == JXMember.ROLE_OUTCAST){
			return true;
		}

		return false;
	}
	/**
	 * Clears the backing list, copies the given messages into it and redraws.
	 */
	public void refresh(List<NoticeMessage> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Unlike acceptNotice there is no blacklist check here; a group refusal sends the message's
	 * own reason along with the room id and the sender.
	 */
	protected void rejectNotice(final Button acceptButton,
			final Button rejectButton, final TextView noticeStatus, final NoticeMessage message) {
		new AsyncTask<Void,Void,Boolean>(){

			@Override
			protected void onPreExecute() {
				showOrDismissProgress(true);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				if (message.getRoomID() != null) {
					try {
						JXImManager.GroupChat.getInstance().refuseApplication(message.getRoomID(), message.getFrom(), message.getReason());
						return true;
					} catch (JXException e) {
						e.printStackTrace();
						Logger.e("refuse group application fail!",e);
						return false;
					}
				} else {
					// reject invitation from contact
					try {
						JXImManager.Contact.getInstance().refuseFriendRequest(message.getFrom());
					} catch (JXException e) {
						e.printStackTrace();
						Logger.e("refuse friend application fail!",e);
						return false;
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				showOrDismissProgress(false);
				// On failure only the dialog is dismissed, and the row keeps its buttons visible.
				if (success) {
					Logger.e("message  : "+message.toString());
					// 获取dao 2.获取message id 传入 更新message
					NoticeDao.getInstance(context).updateMessage(message.getId(), NoticeDao.REFUSED);
					// The status is also set in memory, so rebinding this row shows the refused
					// label without reading the database again.
					message.setStatus(NoticeDao.REFUSED);
					acceptButton.setVisibility(View.GONE);
					rejectButton.setVisibility(View.GONE);
					noticeStatus.setText(R.string.refused);
					noticeStatus.setVisibility(View.VISIBLE);
				}

				super.onPostExecute(success);
			}
		}.execute();
	}

	/**
	 * Stored as the row view's tag, so the views are looked up only when a row is first inflated.
	 */
	static class NoticeViewHolder {
		CircleImageView photoView;
		TextView Name;
		TextView reason;
		TextView noticeStatus;
		Button acceptButton;
		Button rejectButton;
		TextView roomSubject;

	}
}
