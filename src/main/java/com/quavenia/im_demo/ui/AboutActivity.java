/*
 * Shows the app version and a linked web address, and on request checks for and downloads a newer
 * apk. A click on the check button runs an AsyncTask that fetches update details from DemoHelper
 * in the background, copies them into this activity's fields and decides whether an update exists;
 * the UI thread then shows either a prompt or a toast. Accepting the prompt calls downloadUpdate,
 * which relies on the URL, local path and size left in those fields by that check.
 */
package com.quavenia.im_demo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.models.UpdateInfo;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.StringUtils;
import com.quavenia.im_demo.utils.ToastUtils;

import java.io.File;

/**
 * 关于界面
 * 
 * 显示网站地址
 * 
 * 可更新当前版本demo应用
 */
public class AboutActivity extends BaseActivity {
	TextView checkView, versionView, addressView;
	UpdateInfo updateInfo = null;
	String currentAppVersion = null;	//当前版本
	String lastestVersion = null;	//最新版本
	private LoadingDialog progressDialog;
	private String newVersionUrl = null;	//最新apk网络地址
	private String updateApkPath = null;	//下载时的本地路径
	private String updateFileName = null;	//apk文件名称
	private int updateFileSize;	//apk文件大小

	/**
	 * Creates the loading dialog once and reuses it, so the checking message is set only on first
	 * creation; hiding does nothing if it was never created.
	 */
	private void showOrDismissProgress(boolean show) {
		if (show) {
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(this);
				progressDialog.setMessage(getString(R.string.checking_update));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			} else if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		} else {
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}
	
	/**
	 * 检查更新
	 */
	public void checkUpdate() {
		new AsyncTask<Void, Void, Boolean>(){
			// Belongs to this task instance, so each check starts at 0. It stays 0 when no
			// comparison runs or the comparison throws, and onPostExecute then reports the app as
			// already up to date unless the newest version is missing.
			int versionGap = 0;
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean hasUpdate = false;
					// Runs off the UI thread and writes the activity's fields, which onPostExecute
					// and downloadUpdate read later; a null result clears lastestVersion so the
					// failure message is shown.
					updateInfo = DemoHelper.getInstance().getUpdateInfo();
					if (updateInfo != null) {
						lastestVersion = updateInfo.getLastestVersion();
						updateFileName = updateInfo.getUpdateFileName();
						updateFileSize = updateInfo.getUpdateFileSize();
						newVersionUrl = updateInfo.getNewVersionUrl();
					} else {
						lastestVersion = null;
					}
					Logger.d("current version =" + currentAppVersion
							+ " , lastest version = " + lastestVersion);
					if (StringUtils.isNullOrEmpty(lastestVersion) || StringUtils.isNullOrEmpty(updateFileName)) {
						hasUpdate = false;
					} else {
						// Relies on currentAppVersion having been set in onCreate; equal strings
						// end the check without calling compareVersion.
						if (currentAppVersion.equals(lastestVersion)) {
							hasUpdate = false;
						} else {
							try {
								versionGap = CommonUtils.compareVersion(updateInfo.getLastestVersion(),
										currentAppVersion);
								// A positive gap is taken as the newest version being ahead; the
								// local apk path is then built from the app and download
								// directories plus the file name.
								if (versionGap > 0) {
									updateApkPath = Constants.APP_DIR + Constants.DOWNLOAD_DIR
											+ updateInfo.getUpdateFileName();
									hasUpdate = true;
								} else {
									return hasUpdate;
								}
							} catch (Exception e) {
								hasUpdate = false;
							}
						}
					}
					return hasUpdate;
				}
			@Override
			protected void onPostExecute(Boolean result) {
				showOrDismissProgress(false);
				if(result){
					AlertDialog.Builder ad = new AlertDialog.Builder(AboutActivity.this);
					ad.setMessage(getString(R.string.is_update) + lastestVersion);
					ad.setPositiveButton(R.string.update, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadUpdate();
						}});
					ad.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// doNothing
						}
					});
					ad.create().show();
				} else {
					// Example: with a missing newest version the check-failed toast shows; with
					// versions "1.0" and "1.0", versionGap stays 0 and the already-latest toast
					// shows.
					if (StringUtils.isNullOrEmpty(lastestVersion)) {
						ToastUtils.showShort(AboutActivity.this, getString(R.string.check_update_fail));
					} else if(versionGap <= 0){
						ToastUtils.showShort(AboutActivity.this, getString(R.string.is_lastest_version));
					}
				}
			}
			@Override
			protected void onPreExecute() {
				showOrDismissProgress(true);
			}
			
		}.execute();
	}

	/**
	 * 开始下载更新
	 */
	public void downloadUpdate() {
		Logger.e("update url = " + newVersionUrl);
		// Downloads only when external storage is mounted; the download directory is created first
		// if absent, then the download is handed to DemoHelper's service.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File destDir = new File(Constants.APP_DIR + Constants.DOWNLOAD_DIR);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			DemoHelper.getInstance().startDownladInService(newVersionUrl, updateApkPath, updateFileSize);
		} else {
			ToastUtils.showShort(this, getString(R.string.sdcard_not_exist));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.tv_check_update:
			// A new check is refused while DemoHelper reports a download in progress.
			if (DemoHelper.getInstance().isDownLoading()) {
				ToastUtils.showShort(this,getString(R.string.downloading_update_apk));
			} else {
				checkUpdate();
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		//设置actionbar
		String[] meTextArr = getResources().getStringArray(R.array.me_textItem);
		// The title comes from the third entry of the me_textItem array.
		actionbarTitleView.setText(meTextArr[2]);
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		//初始化视图
		checkView = (TextView) findViewById(R.id.tv_check_update);
		versionView = (TextView)findViewById(R.id.tv_version);
		addressView = (TextView)findViewById(R.id.tv_address);
		checkView.setOnClickListener(this);
		//设置版本信息
		currentAppVersion = DemoHelper.getInstance().getCurrentVersion();
		versionView.setText("ver:" + currentAppVersion);
		//添加一个超链接
		Linkify.addLinks(addressView, Linkify.WEB_URLS);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog so it is not left showing when the activity goes away.
		showOrDismissProgress(false);
		super.onDestroy();
	}

}
