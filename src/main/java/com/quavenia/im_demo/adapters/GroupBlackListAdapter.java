/*
 * Shows the members blacklisted in one group as list rows, each with an avatar, a name and a
 * remove button. Pressing the button starts a background task that asks the group-chat manager to
 * drop that user from the group's blacklist, and a loading dialog stays up until the task ends. On
 * success the optional OnRemoveBlackItem listener gets the clicked view and row position, and a
 * toast confirms; on failure only a failure toast is shown. The click task does not change the
 * list itself; callers update it with refresh or removeList.
 */
package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.List;

public class GroupBlackListAdapter extends BasicAdapter<JXMember, ListView> {

	private LayoutInflater mInflater;
	private String groupID;
	/**
	 * Created on first use and reused for every removal started from this adapter; it is
	 * non-cancelable, so it stays on screen until a task's onPostExecute dismisses it.
	 */
	private LoadingDialog progressDialog;
	private OnRemoveBlackItem clickListener;

    public GroupBlackListAdapter(Context context, List<JXMember> list, String groupId) {
		super(context, list);
		this.groupID = groupId;
		mInflater = (LayoutInflater) context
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
            // Dismissing before any dialog was ever created does nothing.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

	/**
	 * Returns the list the adapter reads from, not a copy, so edits to it show up after
	 * notifyDataSetChanged.
	 */
	public List<JXMember> getList() {
		return list;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BlackListViewHolder holder;
		final JXMember member;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.blacklist_item, null);
			holder = new BlackListViewHolder();
			holder.photoView = (CircleImageView) convertView
					.findViewById(R.id.iv_photo);
			holder.nicknameView = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.rmBlackButton = (Button) convertView
					.findViewById(R.id.btn_remove);
			convertView.setTag(holder);
		} else {
			holder = (BlackListViewHolder) convertView.getTag();
		}
		 member = list.get(position);
		// The shown name falls back to the user name when the nickname is null or empty, and the
		// avatar comes from the hash of whichever name is shown; for example, a member with no
		// nickname and user name "bob" gets both its text and its icon from "bob".
		if (TextUtils.isEmpty(member.getNickName())) {
			String userName = member.getUserName();
			holder.nicknameView.setText(userName);
			holder.photoView.setImageResource(CommonUtils.getContactResId(userName
					.hashCode()));
		} else {
			String nickName = member.getNickName();
			holder.nicknameView.setText(nickName);
			holder.photoView.setImageResource(CommonUtils.getContactResId( nickName
					.hashCode()));
		}
		// A new listener is set on every bind because row views are recycled, and the position it
		// captures must match the item now shown.
		holder.rmBlackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							JXImManager.GroupChat.getInstance()
									.removeBlacklist(groupID, list.get(position).getUserName());
							Logger.e("remove groupid = " +groupID+" , username = "+list.get(position).toString());
						} catch (JXException e) {
							e.printStackTrace();
							return false;
						}
						return true;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						showOrDismissProgress(false);
						if (result) {
							if (clickListener != null) {
								// The listener receives the row position captured at bind time,
								// which it can pass to removeList.
								clickListener.OnRemoveBlackItemCallback(v, position);
							}
							ToastUtils.showShort(context,context.getResources().getString(
									R.string.remove_blacklist_success));
						} else {
							ToastUtils.showShort(context,
									context.getResources().getString(R.string.remove_blacklist_fail));
						}
					}

					@Override
					protected void onPreExecute() {
						showOrDismissProgress(true);
					}

				}.execute();
			}
		});
		return convertView;
	}

    /**
     * Stored as the row view's tag, so findViewById runs only when a row is first inflated.
     */
    static class BlackListViewHolder {
		CircleImageView photoView;
		TextView nicknameView;
		Button rmBlackButton;
	}

	/**
	 * Empties the backing list and copies the new items into it, so the adapter keeps the same
	 * list instance.
	 */
	public void refresh(List<JXMember> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * The getCount check skips removal on an empty list, but the view is notified either way.
	 */
	public void removeList(int position) {
		if (getCount() > 0) {
			list.remove(position);

		}
		notifyDataSetChanged();
	}

	/**
	 * Called on the UI thread after a successful removal, with the clicked button and the row
	 * position.
	 */
	public interface OnRemoveBlackItem {
		public void OnRemoveBlackItemCallback(View v,int position);
	}

	public void setOnRemoveBlackItem(OnRemoveBlackItem listener) {
		this.clickListener = listener;
	}


}
