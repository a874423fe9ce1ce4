/*
 * Supplies BaseAdapter's count, item and id from a list held by reference and leaves getView to
 * subclasses, so a subclass that edits list changes what these return.
 */
package com.quavenia.im_demo.adapters;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：T为数据类型，V为显示它的列表控件
 */
public abstract class BasicAdapter<T, V extends AbsListView> extends BaseAdapter {

    protected Context context;
    protected List<T> list;

    public BasicAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list is shown as no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows are inserted above it.
        return position;
    }
}
