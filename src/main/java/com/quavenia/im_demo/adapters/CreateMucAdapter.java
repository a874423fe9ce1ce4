/*
 * Lists candidate group-call members with a checkbox on every row and a letter header above the
 * first member of each sort-letter group. A section is the char code of a member's first sort
 * letter. A row gets a header when the linear scan in getPositionForSection returns that same row.
 * Names and avatars come from the nickname when one is present and from the user name otherwise.
 */
package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quavenia.im.util.StringUtil;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.GroupCallMember;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.utils.CommonUtils;

import java.util.List;

public class CreateMucAdapter extends BasicAdapter<GroupCallMember, ListView> implements SectionIndexer {
    private LayoutInflater layoutInflater; // 用于填充布局

    private String userJID;

    /**
     * @param context 上下文
     * @param list    数据集合
     */
    public CreateMucAdapter(Context context, List<GroupCallMember> list) {
        super(context, list);
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Returns the first index whose upper-cased first sort letter equals the section code, or -1.
     * Each member needs a non-empty sort letter string, or charAt(0) throws.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            GroupCallMember contact = list.get(i);
            String sortStr = contact.getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The section code is the stored first sort letter as an int, e.g. 67 for "C".
     */
    @Override
    public int getSectionForPosition(int position) {
        return list.get(position).getSortLetters().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        contactListViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.contact_item, null);
            holder = new contactListViewHolder();
            holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
            holder.userNameView = (TextView) convertView
                    .findViewById(R.id.tv_name);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.cb_check_contact);
            holder.lettertTextView = (TextView) convertView
                    .findViewById(R.id.tv_letter);
            convertView.setTag(holder);
        } else {
            holder = (contactListViewHolder) convertView.getTag();
        }

        // Set to visible on every bind, whatever state a recycled row had.
        holder.checkBox.setVisibility(View.VISIBLE);

        int section = getSectionForPosition(position);

        // With sort letters A, B, B, row 2 has section 'B', the scan stops at index 1, which
        // differs from 2, so the header of row 2 is hidden.
        if (position == getPositionForSection(section)) {
            holder.lettertTextView.setVisibility(View.VISIBLE);
            holder.lettertTextView.setText(list.get(position).getSortLetters());
        } else {
            holder.lettertTextView.setVisibility(View.GONE);
        }

        // The avatar comes from the hash of whichever name is displayed, so a member's picture
        // changes when a nickname is added or removed.
        if (StringUtil.isNullOrEmpty(list.get(position).getNickname())) {
            String username = list.get(position).getUserName();
            holder.userNameView.setText(username);
            holder.photoView.setImageResource(CommonUtils.getContactResId(username.hashCode()));
        } else {
            String nickname = list.get(position).getNickname();
            int res = CommonUtils.getContactResId(nickname.hashCode());
            holder.photoView.setImageResource(res);

            holder.userNameView.setText(nickname);

        }
        return convertView;
    }

    public void setDefaultChecked(String userJID) {
        this.userJID = userJID;
    }

    /**
     * Holds the row views, which are looked up once at inflation and stored as the row's tag for
     * reuse.
     */
    static class contactListViewHolder {
        CircleImageView photoView;
        TextView userNameView;
        TextView lettertTextView;
        CheckBox checkBox;
    }

    static class ContactViewHolder {
        CircleImageView photoView;
        CheckedTextView userNameView;
    }
}
