/*
 * One row of the 'more' list, pairing an icon resource id with a title string; both can be changed
 * after construction.
 */
package com.quavenia.im_demo.models;

/**
 * model for listview of more
 * 
 */
public class MeItem {
	private int imgResId; //图标
	private String mTitle;	//标题

	public MeItem(int imgResId, String itemTitle) {
		super();
		this.imgResId = imgResId;
		this.mTitle = itemTitle;
	}
	public int getImgResId() {
		return imgResId;
	}
	public String getmTitle() {
		return mTitle;
	}
	public void setImgResId(int imgResId) {
		this.imgResId = imgResId;
	}
	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}


}
