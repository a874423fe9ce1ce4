/*
 * Lists contacts with a letter header above the first contact of each sort-letter group and an
 * optional checkbox on every row. A section is the character code of a contact's first sort
 * letter. getSectionForPosition derives that code from a row, and getPositionForSection scans the
 * list from the top for the first row whose upper-cased first letter matches it. getView compares
 * the two results to decide whether a row starts a group, so each letter gets one header only when
 * the list is already grouped by sort letter.
 */
package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quavenia.im.util.StringUtil;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.utils.CommonUtils;

import java.util.List;

public class ContactAdapter extends BasicAdapter<Contact, ListView> implements
        SectionIndexer {
    private LayoutInflater mInflater; // 用于填充布局

    /**
     * When true every row shows its checkbox. It is set only in the constructor.
     */
    private boolean isCheckMode = false;

    private SparseIntArray positionOfSection;
    private SparseIntArray sectionOfPosition;

    /**
     * @param context 上下文
     * @param list    数据集合
     */
    public ContactAdapter(Context context, List<Contact> list, boolean isCheckMode) {
        super(context, list);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isCheckMode = isCheckMode;
    }

    /**
     * Linear scan that returns the first index whose upper-cased first sort letter equals the
     * section code, or -1 when none does; for example, section 66 ('B') over letters A, A, B gives
     * 2. Every contact must have a non-empty sort letter string, or charAt(0) throws.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            Contact contact = list.get(i);
            String sortStr = contact.getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first sort letter, as stored, as its char code, e.g. 65 for "A".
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
            convertView = mInflater.inflate(R.layout.contact_item, null);
            holder = new contactListViewHolder();
            holder.photoView = (CircleImageView) convertView
                    .findViewById(R.id.iv_photo);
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

        // Visibility is set in both branches because a recycled row may still carry the other
        // state.
        if (isCheckMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        int section = getSectionForPosition(position);

        // A row shows its letter header only when it is the first row of its section. With letters
        // A, A, B, rows 0 and 2 get headers and row 1 does not. Each call rescans the list from
        // the start.
        if (position == getPositionForSection(section)) {
            holder.lettertTextView.setVisibility(View.VISIBLE);
            holder.lettertTextView.setText(list.get(position)
                    .getSortLetters());
        } else {
            holder.lettertTextView.setVisibility(View.GONE);
        }

        String username = list.get(position).getUsername();
        // The avatar resource is picked from the username's hash, so a contact keeps the same
        // picture whether or not it has a nickname.
        holder.photoView.setImageResource(CommonUtils.getContactResId(username.hashCode()));
        if (StringUtil.isNullOrEmpty(list.get(position).getNickname())) {
            holder.userNameView.setText(username);
        } else {
            holder.userNameView.setText(list.get(position).getNickname());
        }

        return convertView;
    }

    /**
     * Replaces the contents of the backing list in place, then redraws the rows.
     */
    public void refresh(List<Contact> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    static class contactListViewHolder {
        CircleImageView photoView;
        TextView userNameView;
        TextView lettertTextView;
        CheckBox checkBox;
    }
}
