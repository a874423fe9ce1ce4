/*
 * Feeds the list on the "Me" page with two kinds of rows: normal entries with an icon and a title,
 * and separators that cannot be clicked. The layout for each position is chosen from isEnabled.
 */
package com.quavenia.im_demo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.MeItem;

import java.util.List;

/**
 * “我”页面的ListView的adapter，图片资源为-1的项为分隔行
 * 
 */
public class MeAdapter extends BasicAdapter<MeItem, ListView> {

	public MeAdapter(Context context, List<MeItem> list) {
		super(context, list);
	}



    /**
     * Returning false makes the list ask isEnabled for each row, so separator rows cannot be
     * selected or clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        MeNormalViewHolder holder = null;
        // A recycled view is reused only if its kind matches the row, because normal rows carry a
        // holder tag and separators carry none. A null tag at an enabled position, or a tag at a
        // disabled one, makes both sides equal and forces a fresh inflate.
        if (convertView == null || (convertView.getTag() == null) == isEnabled(position)) {
            if (isEnabled(position)) {
            convertView = View.inflate(context, R.layout.me_normal_item, null);
				holder = new MeNormalViewHolder();
				holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				convertView = View.inflate(context, R.layout.separators_list_item, null);
			}

        } else {
            // For a reused separator this holder is null, which does no harm because it is read
            // only for enabled rows.
            holder = (MeNormalViewHolder) convertView.getTag();
        }
        if (isEnabled(position)) {
            holder.photoView.setImageResource(list.get(position).getImgResId());
            holder.titleText.setText(list.get(position).getmTitle());
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return list.get(position).getImgResId()!=-1;
    }

    static class MeNormalViewHolder {
	    public ImageView photoView;
	    public TextView titleText;
    }

}
