/*
 * Binds group-call participants to grid cells that show an avatar and a nickname. The avatar
 * depends on status: members marked online, and the signed-in user whatever their status, get the
 * normal contact picture. Every other member gets the offline picture. Both pictures are keyed by
 * the hash of the nickname. refresh swaps in a new set of participants and redraws the grid.
 */
package com.quavenia.im_demo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.utils.CommonUtils;

import java.util.List;

public class GroupCallMemberAdapter extends BasicAdapter<GroupCallMember, GridView> {

    private LayoutInflater layoutInflater;

    public GroupCallMemberAdapter(Context context, List<GroupCallMember> list) {
        super(context, list);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;

        // A cell is inflated and its views looked up only when there is no recycled view;
        // otherwise the holder in the tag is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.groupcall_member_item, null);
            holder = new PhotoViewHolder();
            holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        // Checked in order: an online member matches first; otherwise the current user, matched
        // against DemoHelper by user name, still gets the normal picture, so the local user is
        // never shown with the offline one.
        if ( list.get(position).getStatus() == GroupCallMember.MEMBER_STATUS_ONLINE ) {
            holder.photoView.setImageResource(CommonUtils.getContactResId(list.get(position).getNickname().hashCode()));
        } else if (list.get(position).getUserName().equals(DemoHelper.getInstance().getUserName())) {
            holder.photoView.setImageResource(CommonUtils.getContactResId(list.get(position).getNickname().hashCode()));
        } else {
            holder.photoView.setImageResource(CommonUtils.getContactOffLineResId(list.get(position).getNickname().hashCode()));
        }
        // Set on every bind because recycled cells still hold the previous member's text.
        holder.nameTextView.setText(list.get(position).getNickname());

        return convertView;
    }

    static class PhotoViewHolder {
        CircleImageView photoView;
        TextView nameTextView;
        ImageView roleImageView;
    }

    /**
     * Clears the backing list and refills it from the argument before notifying the grid.
     */
    public void refresh(List<GroupCallMember> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

}
