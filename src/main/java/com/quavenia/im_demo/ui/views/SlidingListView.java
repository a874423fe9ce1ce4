/*
 * A plain ListView that adds no behaviour and has only the constructor used for XML inflation.
 */
package com.quavenia.im_demo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 选择联系人的列表（建群界面）
 */
public class SlidingListView extends ListView {

    public SlidingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
