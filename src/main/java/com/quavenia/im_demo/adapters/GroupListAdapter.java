/*
 * Lists group chats, each row showing a fixed group picture and the group's subject, or its id
 * when the subject is null. Rows reuse recycled views through a view holder stored as the view's
 * tag. Besides refresh, which replaces the data, the adapter can be redrawn without new data by
 * calling refreshList. A message with what equal to 0 sent to its handler also redraws it, which
 * lets another thread ask for a redraw.
 */
package com.quavenia.im_demo.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.CircleImageView;

import java.util.List;

/**
 * 群组列表界面的Adapter
 *
 */
public class GroupListAdapter extends BasicAdapter<JXGroupChat, ListView> {
    private LayoutInflater mInflater;


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the adapter; messages with any other what value are ignored.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x0:
                    notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };
    public GroupListAdapter(Context context, List<JXGroupChat> list) {
        super(context, list);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JXGroupChat muc = list.get(position);
        GroupChatViewHolder holder ;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.groupchat_list_item, null);
            holder = new GroupChatViewHolder();
            holder.photoView = (CircleImageView) convertView
                    .findViewById(R.id.iv_mucphoto);
            holder.subjectView = (TextView) convertView
                    .findViewById(R.id.tv_subject);

            convertView.setTag(holder);
        } else {
            holder = (GroupChatViewHolder) convertView.getTag();
        }

        // 显示群组头像
        holder.photoView.setImageResource(R.drawable.bg_groupchat_photo);
        // 显示主题
        if (muc.getSubject() != null) {
            holder.subjectView.setText(muc.getSubject());
        } else {
            // Falls back to the group id so that a group with no subject still gets a label.
            holder.subjectView.setText(muc.getId());
        }
        return convertView;
    }

    static class GroupChatViewHolder {
        CircleImageView photoView;
        TextView subjectView;
    }

    /**
     * Clears the backing list, copies the given groups into it and redraws.
     */
    public void refresh(List<JXGroupChat> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows from the current data, for when group objects have been changed in place.
     */
    public void refreshList() {

        notifyDataSetChanged();
    }

}
