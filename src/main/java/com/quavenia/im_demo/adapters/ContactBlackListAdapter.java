/*
 * Shows blacklisted contacts, each row with a name, an avatar and a remove button. Tapping remove
 * runs the blacklist deletion off the main thread in an AsyncTask and shows a shared loading
 * dialog that cannot be cancelled while the task runs. On success it notifies an optional
 * OnRemoveContactBlackItem listener and shows a toast. On failure it shows a failure toast. The
 * adapter does not drop the row itself; the listener receives the button and position so the owner
 * can call removeList or refresh.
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

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.List;

public class ContactBlackListAdapter extends BasicAdapter<Contact, ListView> {
    private LayoutInflater mInflater;// 用于填充布局

    /**
     * Optional. When it is null, a successful removal still shows the success toast but nothing
     * else is notified.
     */
    private OnRemoveContactBlackItem clickListener;

    /**
     * Created lazily on the first show and reused for later removals.
     */
    private LoadingDialog progressDialog;

    /**
     * @param context 上下文
     * @param list    数据集合
     */
    public ContactBlackListAdapter(Context context, List<Contact> list) {
        super(context, list);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows or hides the loading dialog and creates it on the first show. A hide before any show
     * does nothing.
     */
    private void showOrDismissProgress(boolean isShow) {
        if (isShow) {
            if (null == progressDialog) {
                progressDialog = new LoadingDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } else {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Returns the backing list itself, so a caller's changes affect what the adapter shows after
     * the next notifyDataSetChanged.
     */
    public List<Contact> getList() {
        return list;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BlackListViewHolder holder;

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

        // Uses the nickname when it is non-empty and the username otherwise. Whichever name is
        // shown is hashed to choose the avatar, so adding a nickname changes the picture.
        if (TextUtils.isEmpty(list.get(position).getNickname())) {
            String username = list.get(position).getUsername();
            holder.nicknameView.setText(username);
            holder.photoView.setImageResource(CommonUtils.getContactResId(username.hashCode()));
        } else {
            String nickname = list.get(position).getNickname();
            holder.nicknameView.setText(nickname);
            holder.photoView.setImageResource(CommonUtils.getContactResId(nickname.hashCode()));
        }

        // A new listener is set on every bind because a recycled row's button would otherwise keep
        // the position of the row it was first bound to.
        holder.rmBlackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Any exception from the deletion is reported as false, so the UI shows
                        // the failure toast and the task does not end with an error.
                        try {
                            JXImManager.Contact.getInstance().deleteBlacklist(list.get(position).getUsername());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        showOrDismissProgress(false);
                        if (success) {
                            if (clickListener != null) {
                                clickListener.OnRemoveBlackItemCallback(v, position);
                            }
                            ToastUtils.showShort(context, context.getResources().getString(R.string.remove_blacklist_success));
                        } else {
                            ToastUtils.showShort(context, context.getResources().getString(R.string.remove_blacklist_fail));
                        }
                    }

                    // Runs on the main thread before doInBackground, so the dialog is visible
                    // while the deletion is in progress.
                    @Override
                    protected void onPreExecute() {
                        showOrDismissProgress(true);
                    }
                }.execute();

            }
        });
        return convertView;
    }

    public void refresh(List<Contact> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Removes the entry at position when the list is non-empty, and redraws the rows in every
     * case.
     */
    public void removeList(int position) {
        if (getCount() > 0) {
            list.remove(position);
        }
        notifyDataSetChanged();
    }

    public void setOnRemoveContactBlackItem(OnRemoveContactBlackItem onRemoveContactBlackItem) {
        this.clickListener = onRemoveContactBlackItem;
    }

    /**
     * Callback for a completed removal. It receives the tapped button and the row position that
     * was bound when the listener was set.
     */
    public interface OnRemoveContactBlackItem{
        void OnRemoveBlackItemCallback(View rmBlackButton, int position);
    }

    static class BlackListViewHolder {
        CircleImageView photoView;
        Button rmBlackButton;
        TextView nicknameView;
    }
}
