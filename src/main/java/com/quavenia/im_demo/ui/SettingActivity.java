/*
 * Settings screen that binds seven switches to stored preferences and to the chat library's
 * configuration, with one more row that opens the blacklist. onCreate reads each current value and
 * sets its switch before registering the listener, so loading the values does not trigger
 * onCheckedChanged. Two settings, new-message notification and speakerphone, are kept in
 * SharedPreferences through SharedPreferencesUtils. The other five are written straight to
 * JXImManager.Config whenever their switch changes.
 */
package com.quavenia.im_demo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	RelativeLayout blackLayout;
	Switch notificationgSwitch,speakerPhoneSwitch,isDeliveryRequiredSwitch,
			isDisplayRequiredSwitch, isAllowSendDisplaySwitch,isAutoDeleteConversationSwitch,allowSendToStrangersSwitch;
	/**
	 * Both values are overwritten in onCreate with what is read from preferences.
	 */
	boolean new_message_notification = true,speaker_phone_mode=false;// 新消息提醒,扬声器

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.st_notification_police:
			SharedPreferencesUtils.setParam(this, "setting_new_message_notification", isChecked);
			break;
		case R.id.st_speakerphone:
			// The speakerphone switch is stored inverted, so checking it saves false; onCreate
			// inverts the value again when loading, so the switch round-trips: checked, then false
			// saved, then false read, then shown checked.
			SharedPreferencesUtils.setParam(this, "setting_speaker_phone_mode", !isChecked);
			break;
			
		case R.id.st_is_delivery_required:
			// This screen writes nothing to SharedPreferences for the library settings; it reads
			// them back from Config in onCreate.
			JXImManager.Config.getInstance().setDeliveryRequired(isChecked);
			break;
			
		case R.id.st_is_display_required:
			JXImManager.Config.getInstance().setDisplayRequired(isChecked);
			break;
			
		case R.id.st_allow_send_displayed_flag:
			JXImManager.Config.getInstance().setAllowSendDisplay(isChecked);
			break;
			
		case R.id.st_isAuto_delete_conversation:
			JXImManager.Config.getInstance().setAutoDeleteConversation(isChecked);
			break;
			
		case R.id.st_allow_send_to_strangers:
			JXImManager.Config.getInstance().setAllowSendToStrangers(isChecked);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.rl_blacklist:
			startActivity(new Intent(SettingActivity.this, BlackListActivity.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		String[] itemString=getResources().getStringArray(R.array.me_textItem);
		// The title is the first entry of the me_textItem array.
		actionbarTitleView.setText(itemString[0]);
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		
		new_message_notification=(Boolean) SharedPreferencesUtils.getParam(this, "setting_new_message_notification", true);
		// Both preferences default to true when unset; for speakerphone this shows the switch
		// unchecked on first run.
		speaker_phone_mode=(Boolean) SharedPreferencesUtils.getParam(this, "setting_speaker_phone_mode", true);
		blackLayout = (RelativeLayout) findViewById(R.id.rl_blacklist);
		notificationgSwitch=(Switch) findViewById(R.id.st_notification_police);
		speakerPhoneSwitch=(Switch) findViewById(R.id.st_speakerphone);
		isDeliveryRequiredSwitch=(Switch) findViewById(R.id.st_is_delivery_required);
		isDisplayRequiredSwitch=(Switch) findViewById(R.id.st_is_display_required);
		isAllowSendDisplaySwitch=(Switch) findViewById(R.id.st_allow_send_displayed_flag);
		isAutoDeleteConversationSwitch=(Switch) findViewById(R.id.st_isAuto_delete_conversation);
		allowSendToStrangersSwitch=(Switch) findViewById(R.id.st_allow_send_to_strangers);
		

		notificationgSwitch.setChecked(new_message_notification);
		speakerPhoneSwitch.setChecked(!speaker_phone_mode);
		isDeliveryRequiredSwitch.setChecked(JXImManager.Config.getInstance().isDeliveryRequired());
		isDisplayRequiredSwitch.setChecked(JXImManager.Config.getInstance().isDisplayRequired());
		isAllowSendDisplaySwitch.setChecked(JXImManager.Config.getInstance().isAllowSendDisplay());
		isAutoDeleteConversationSwitch.setChecked(JXImManager.Config.getInstance().isAutoDeleteConversation());
		allowSendToStrangersSwitch.setChecked(JXImManager.Config.getInstance().allowSendMessageToStrangers());
		
		notificationgSwitch.setOnCheckedChangeListener(this);
		speakerPhoneSwitch.setOnCheckedChangeListener(this);
		isDeliveryRequiredSwitch.setOnCheckedChangeListener(this);
		isDisplayRequiredSwitch.setOnCheckedChangeListener(this);
		isAllowSendDisplaySwitch.setOnCheckedChangeListener(this);
		isAutoDeleteConversationSwitch.setOnCheckedChangeListener(this);
		allowSendToStrangersSwitch.setOnCheckedChangeListener(this);
		blackLayout.setOnClickListener(this);

	}


}
