/*
 * Searches users by name, lists the matches and opens a user's profile on tap. Typing keeps
 * queyText and textLength current and shows a tip row that echoes the query. Tapping that row or
 * pressing Enter shows the shared progress dialog and calls searchUser. searchUser runs the lookup
 * on a background thread and stores the result in searchList; then, on the UI thread, it hides the
 * dialog and keyboard and either reports the error or hands the list to the adapter. Clearing the
 * text, by hand or through the cancel label in the action bar, hides the tip row and empties the
 * list.
 */
package com.quavenia.im_demo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.SearchUserAdapter;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends Activity implements View.OnClickListener,TextWatcher,View.OnKeyListener {
	
	private ImageView actionbarLeftView;
	private TextView actionbarLeftTextView;
	private RelativeLayout tipsLayout;
	private EditText searchEditText;
	private TextView queryTextView;
	private ListView searchListView;
	private SearchUserAdapter adapter;
	private ImageView photoView;
	private LoadingDialog progressDialog;
	
	/**
	 * Replaced as a whole by each search result; the adapter starts with this empty list and is
	 * refreshed with each new one.
	 */
	private List<String> searchList=new ArrayList<String>();
	private String searchTips;
	/**
	 * Latest text of the search box, kept by afterTextChanged and used as the query when the tip
	 * row is tapped.
	 */
	private String queyText="";
	private int textLength=0;
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ActionBar.LayoutParams layoutParams=new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
			View actionbarView=View.inflate(this, R.layout.search_action_bar, null); 
			actionbarLeftView=(ImageView) actionbarView.findViewById(R.id.iv_left);
			actionbarLeftTextView=(TextView) actionbarView.findViewById(R.id.tv_left);
			
			// Clears the horizontal gravity bits of the layout params before adding CENTER, so the
			// custom bar is centered horizontally.
			layoutParams.gravity =( layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK )
					| Gravity.CENTER;
			actionBar.setCustomView(actionbarView, layoutParams);
			
			actionbarLeftView.setOnClickListener(this);
			actionbarLeftTextView.setOnClickListener(this);
		}
	}
	
	private void initProgressDialog(){
		progressDialog= new LoadingDialog(this);
		progressDialog.setMessage(getString(R.string.searching));
		progressDialog.setCancelable(false);

		// Back on the dialog only dismisses it, and returning false leaves the key unconsumed; the
		// running search still completes and fills the list.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();						
					}
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set after super.onCreate but before setContentView, so the inflated layout
		// uses AppTheme.
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_add_friend);
		initActionBar();
		// initActionBar must run first because it finds actionbarLeftView inside the custom bar.
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		
		searchListView=(ListView) findViewById(R.id.lv_result);
		tipsLayout=(RelativeLayout) findViewById(R.id.rl_tips);
		photoView=(ImageView) findViewById(R.id.iv_photo);
		queryTextView=(TextView) findViewById(R.id.tv_name);
		searchEditText=(EditText) findViewById(R.id.edt_search);
		searchTips=getString(R.string.search);
		searchEditText.setHint(getString(R.string.search_user));
		tipsLayout.setOnClickListener(this);
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnKeyListener(this);
		adapter = new SearchUserAdapter(this,searchList);
		searchListView.setAdapter(adapter);
		
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item's string form is taken as the user name passed to UserInfoActivity.
				String userName=adapter.getItem(position).toString();
				startActivity(new Intent(SearchUserActivity.this, UserInfoActivity.class).putExtra("extra_user_name", userName));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.rl_tips:
			// Tapping the tip row searches for the current text; the dialog is created on first
			// use.
			if (progressDialog==null) {
				initProgressDialog();
				progressDialog.show();
			}else {
				if (!progressDialog.isShowing())
					progressDialog.show();
			}
			searchUser(queyText);
			break;
		case R.id.tv_left:
			// Emptying the box triggers onTextChanged with no text, which hides the tips and
			// clears the results.
			searchEditText.setText("");
			break;

		default:
			break;
		}

	}

	@Override
	public void afterTextChanged(Editable editable) {
		textLength=searchEditText.getText().length();
		queyText=searchEditText.getText().toString(); 
		if (textLength>0) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start,
			int count, int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence text, int start,
			int before, int count) {
		// Any non-empty text shows the tip row with the query inside a tinted font tag and swaps
		// the back arrow for the cancel label; the avatar resource comes from CommonUtils, keyed
		// by the hash of the whole tip string.
		if (text.length()>0) {
			String queryText = text.toString();
			tipsLayout.setVisibility(View.VISIBLE);
			String tipsMessage=searchTips+": <font color='#600090c0'>"+queryText+"</font>";
			queryTextView.setText(Html.fromHtml(tipsMessage));
			actionbarLeftView.setVisibility(View.INVISIBLE);
			actionbarLeftTextView.setText("取消");
			actionbarLeftTextView.setVisibility(View.VISIBLE);
			photoView.setImageResource(CommonUtils.getContactResId(tipsMessage.hashCode()));
		}else{
			tipsLayout.setVisibility(View.GONE);
			queryTextView.setText("");
			adapter.clearData();
			actionbarLeftView.setVisibility(View.VISIBLE);
			actionbarLeftTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Enter starts a search only when textLength, kept by afterTextChanged, is above zero;
		// returning false leaves the key to the EditText as well.
		if (keyCode==KeyEvent.KEYCODE_ENTER&&textLength>0) {
			queyText=searchEditText.getText().toString();
			if (TextUtils.isEmpty(queyText)) {
				tipsLayout.setVisibility(View.GONE);
				queryTextView.setText("");
				adapter.clearData();
			}else
			{
				if (progressDialog==null) {
					initProgressDialog();
					progressDialog.show();
				}else {
					if (!progressDialog.isShowing())
						progressDialog.show();
				}
				searchUser(queyText);
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// Back always closes the screen directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog!=null&&progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	public void searchUser(final String userName){
		new AsyncTask<Void, Void, Boolean>() {
			// Stays 0 unless the lookup throws, so onPostExecute can tell error codes apart.
			int errorCode=0;
			@Override
			protected Boolean doInBackground(Void... params) {
				try{
					Logger.e("search username ="+userName);
					// The result replaces the searchList field on the background thread;
					// onPostExecute reads it once the task has finished.
					searchList=JXImManager.Contact.getInstance().searchUsers(userName, true);
					Logger.e("search list ="+String.valueOf(searchList));
				}
				catch (JXException e) {
					errorCode=e.getErrorCode();
					return false;
				}
				return true;
			}

			protected void onPostExecute(Boolean isSuccess) {
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				// The keyboard is hidden after every search, whether it succeeded or failed.
				InputMethodManager inputManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager.isActive()) {					
					inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}
				
				if (!isSuccess) {
					// Error code 1012 gets its own message about illegal characters; all other
					// failures share a generic message.
					if (1012==errorCode) {
						ToastUtils.showShort(SearchUserActivity.this, getString(R.string.contain_illegal_character));
					} else {
						ToastUtils.showShort(SearchUserActivity.this, getString(R.string.search_exception));						
					}
				}
				else if (searchList!=null) {		
					// An empty result shows the not-found toast and still hides the tips and
					// refreshes the adapter with the empty list; a null result skips this whole
					// block and leaves the list as it was.
					if (searchList.size()==0) {
						ToastUtils.showShort(SearchUserActivity.this, getString(R.string.search_user_not_exist));
					}
					tipsLayout.setVisibility(View.GONE);
					queryTextView.setText("");
					adapter.refresh(searchList);
				}
			};
			
			@Override
			protected void onPreExecute() {
				// Repeats the callers' show logic so that a direct call to searchUser also gets
				// the dialog; the isShowing guard keeps it from being shown twice.
				if (progressDialog==null) {
					initProgressDialog();
					progressDialog.show();
				}else {
					if (!progressDialog.isShowing())
						progressDialog.show();
				}
			}
		}.execute();
	}

}
