/*
 * Shows the installed version name and turns on the upgrade button when the application's update
 * manager reports a newer version. onClick handles three buttons: upgrade, logout and log upload.
 * Logout asks for confirmation, then sends a logout broadcast and closes this screen. Log upload
 * zips every file in the crash-log directory on a worker thread, uploads the archive for the
 * current user and reports the outcome in a toast.
 */
package com.torraren.bicyclexa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torraren.bicyclexa.model.UserInfo;
import com.torraren.widget.LoadingDialog;
import com.torraren.bicyclexa.service.WebService;

import app.update.CrashHandler;
import app.update.DateUtils;
import app.update.Scheduler;
import app.update.StringUtil;
import app.update.UpdateManager;
import app.update.VersionUtil;
import app.update.util.ZipUtil;

import java.io.File;

public class AboutActivity extends BaseActivity {
	private UpdateManager upgradeInfo;
	UserInfo userInfo;
	/**
	 * Set only in onCreate, and only when the latest version string is non-empty; it gates the
	 * upgrade click.
	 */
	private boolean upgradeAvailable = false;

	private void showLogoutDialog() {
		AlertDialog dialog = LoadingDialog.createLayoutDialog(this,
				R.layout.dialog_confirm);
		dialog.show();
		dialog.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Whatever receivers listen for this action act on the logout; this screen
						// then finishes itself.
						Intent logoutIntent = new Intent(
								"com.jslt.app.logout");
						AboutActivity.this.sendBroadcast(logoutIntent);
						finish();
					}
				});

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	private void uploadLog(){
		File logFolderFile = new File(CrashHandler.getLogDirectory());
		// The file list is taken before the archive is written into the same directory, so the zip
		// never ends up inside itself; listFiles gives null when the directory is missing or
		// unreadable.
		final File[] logFiles=logFolderFile.listFiles();
		if (logFiles==null||logFiles.length==0) {
			postToast("没有日志文件！");
			return;
		}
		
		final Dialog progressDialog=LoadingDialog.createLoadingDialog(this,"提交中...");
		progressDialog.show();
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() {
				String zipPath = CrashHandler.getLogDirectory()
						+ DateUtils.now() + ".zip";
				ZipUtil.zip(logFiles, zipPath);
				String error=WebService.getInstance().uploadLog(userInfo,zipPath);
				// The archive is deleted whether or not the upload worked. A null error string
				// means success, and only then are older log files purged.
				Scheduler.deleteFile(zipPath);
				if (error==null){
					Scheduler.purgeOldFiles(CrashHandler.getLogDirectory(),1);
					postToast("日志上传成功");
				}else{
					postToast(error);
				}
				progressDialog.dismiss();
			}
		});
		t.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upgrade:
			// Clicks before onCreate has found a newer version do nothing.
			if(upgradeAvailable)
				upgradeInfo.showUpdateDialog(this);
			break;
		case R.id.btn_logout:
			showLogoutDialog();
			break;
		case R.id.btn_uploadlog:
			uploadLog();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
		userInfo = ((UmApplication)getApplication()).getUserEntity();
		getResources().getString(R.string.app_name);
		titleView.setText(R.string.about_title);
		String currentVersion = VersionUtil.getVersionName(this);
		((TextView) findViewById(R.id.tv_version)).setText("当前版本: "
				+ currentVersion);
		upgradeInfo = ((UmApplication)getApplication()).getUpdateManager();
		// getUpdateManager() may return null, and then the upgrade button keeps its layout
		// visibility.
		if (upgradeInfo != null) {
			String newVersion = upgradeInfo.getLatestVersion();
			TextView textView = (TextView) findViewById(R.id.btn_upgrade);
			if (!StringUtil.isEmpty(newVersion)) {
				textView.setVisibility(View.VISIBLE);
				textView.setText("升级版本: " + newVersion + "");
				upgradeAvailable=true;
			}
		}
	}
}
