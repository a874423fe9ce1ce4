/*
 * Backs a ListView of search results in which each item is a user name string. Each row shows a
 * photo and the name, and both views are cached in a holder stored as the row's tag. refresh
 * replaces the contents and clearData empties them, and both redraw through notifyDataSetChanged.
 */
package com.quavenia.im_demo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im_demo.R;
import com.quavenia.im_demo.utils.CommonUtils;

import java.util.List;

public class SearchUserAdapter extends BasicAdapter<String, ListView> {

    public SearchUserAdapter(Context context, List<String> list) {
        super(context, list);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void clearData() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchUserViewHolder holder = null;

        if (convertView == null) {

            // Only enabled positions get a newly inflated row and holder; recycled rows reuse the
            // holder from their tag.
            if (isEnabled(position)) {
                convertView = View
                        .inflate(context, R.layout.user_search_item, null);
                holder = new SearchUserViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
            }
        } else {
            holder = (SearchUserViewHolder) convertView.getTag();
        }
        // The photo is chosen from the name's String hashCode, so the same name always gives the
        // same argument to getContactResId.
        holder.photoView.setImageResource(CommonUtils
                .getContactResId(list.get(position).toString().hashCode()));
        holder.nameView.setText(list.get(position).toString());

        return convertView;
    }

    /**
     * The items of datas are copied into the existing list, so the adapter keeps its own list
     * object.
     */
    public void refresh(List<String> datas) {
        list.clear();
        list.addAll(datas);
        notifyDataSetChanged();
    }

    static class SearchUserViewHolder {
        ImageView photoView;
        TextView nameView;
    }

}
