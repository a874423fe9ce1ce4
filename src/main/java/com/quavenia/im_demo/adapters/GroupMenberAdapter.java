/*
 * Fills a group's member grid with an avatar, a nickname and an admin badge for each member. The
 * avatar is chosen from the hash of the nickname, and the name text is the nickname itself. The
 * badge is visible only for members whose role is ROLE_ADMIN. refresh replaces the whole member
 * set and redraws.
 */
package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.ui.views.ExpandGridView;
import com.quavenia.im_demo.utils.CommonUtils;

import java.util.List;

public class GroupMenberAdapter extends BasicAdapter<JXMember, ExpandGridView> {

    private LayoutInflater layoutInflater;

    public GroupMenberAdapter(Context context, List<JXMember> list) {
        super(context, list);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.groupchat_member_item, null);
            holder = new PhotoViewHolder();
            holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.roleImageView = (ImageView) convertView.findViewById(R.id.iv_role);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        // Each member needs a non-null nickname here, because its hash picks the avatar.
        holder.photoView.setImageResource(CommonUtils.getContactResId(list.get(position).getNickName()
                .hashCode()));
        holder.nameTextView.setText(list.get(position).getNickName());
        // Both branches set visibility because a recycled cell may still show the badge from an
        // admin; INVISIBLE keeps the badge's space in the layout.
        if(list.get(position).getRole()==JXMember.ROLE_ADMIN){
            holder.roleImageView.setVisibility(View.VISIBLE);
        }else {
            holder.roleImageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class PhotoViewHolder {
        CircleImageView photoView;
        TextView nameTextView;
        ImageView roleImageView;
    }

    /**
     * Clears the backing list, copies the new members into it and redraws.
     */
    public void refresh(List<JXMember> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }
}
