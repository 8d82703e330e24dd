/*
 * Single broadcast receiver that downloads APKs through the system DownloadManager and follows
 * each one until it is installed. download maps the DownloadManager id to the target path and the
 * caller's callback. When the completion broadcast arrives, the package is reported to
 * MilaLiaApi.onDownload, the callback gets arg1 1 or 0, and installApk either launches the
 * installer or discards an archive that is not newer. A launched install is recorded by package
 * name, and the package-added broadcast then deletes the archive and reports onAppInstalled. All
 * three maps are plain HashMaps shared by these methods.
 */
package cn.milalia.biz;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.framework.utils.CryptoUtil;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;

import java.io.File;
import java.util.HashMap;

public class InstallManager extends BroadcastReceiver {
	
	/**
	 * Created on the first getInstance call. Later calls return the same object and ignore their
	 * context argument.
	 */
	private static InstallManager instance;
	
	/**
	 * Keyed by DownloadManager id. Each entry is removed when that id's completion broadcast
	 * arrives.
	 */
	private HashMap<Long, String> downloadPaths;
	private HashMap<Long, Handler.Callback> callbacks;
	/**
	 * Maps a package name to its APK path. installApk adds an entry when it launches the
	 * installer, and onPackageAdded removes it.
	 */
	private HashMap<String, String> pendingInstalls;
	Context context;
	
	private InstallManager(Context context) {
		// The application context is used for both receiver registrations and for every later
		// lookup, whatever context the first caller passes.
		this.context = context.getApplicationContext();
		
		downloadPaths = new HashMap<Long, String>();
		callbacks = new HashMap<Long, Handler.Callback>();
		pendingInstalls = new HashMap<String, String>();
		// 安装下载完成的监听
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// This receiver is registered twice, once per filter, and onReceive tells the two cases
		// apart by action.
		this.context.registerReceiver(this, filter);
		// 安装包安装完成的监听
		filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package-added broadcasts carry a "package:" URI, so the filter needs this scheme to
		// match them.
		filter.addDataScheme("package");
		this.context.registerReceiver(this, filter);
	}
	
	public static InstallManager getInstance(Context context) {
		if (instance == null) {
			instance = new InstallManager(context);
		}
		return instance;
	}
	
	private void onDownloadComplete(Intent intent) {
		// Defaults to -1 when the extra is missing. An id not started through download finds no
		// path, and the callback gets 0.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		
		// 根据ID找到下载的APK路径
		String path = downloadPaths.remove(downloadId);
		Handler.Callback callback = callbacks.remove(downloadId);
		// A download that failed or left a corrupt file still has a path here.
		// getPackageArchiveInfo then returns null, packageInfo.packageName throws, and the
		// callback gets 0 with that exception.
		if (TextUtils.isEmpty(path)) {
			Message msg = new Message();
			msg.arg1 = 0;
			MessageDispatcher.sendMessage(msg, callback);
			return;
		}
		
		// 获取应用信息
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			MilaLiaApi.onDownload(packageInfo.packageName, packageInfo.versionName, null);
		} catch (Throwable e) {
			Message msg = new Message();
			msg.arg1 = 0;
			msg.obj = e;
			MessageDispatcher.sendMessage(msg, callback);
			return;
		}
		
		// Success is reported before installation starts, and the outcome of installApk is never
		// sent to this callback.
		Message msg = new Message();
		msg.arg1 = 1;
		MessageDispatcher.sendMessage(msg, callback);
		
		// 启动安装程序
		installApk(path);
	}
	
	private void installApk(String path) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			PackageInfo curInfo = null;
			try {
				// Throws when the package is not installed. That is swallowed and curInfo stays
				// null, which means install.
				curInfo = pm.getPackageInfo(info.packageName, 0);
			} catch (Throwable t) {}
			// Example: with version code 5 installed, an archive with code 5 is deleted and not
			// installed, and an archive with code 6 launches the installer.
			if (curInfo != null && curInfo.versionCode >= info.versionCode) {
				// 不需要安装
				try {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				} catch (Throwable t) {
					ErrorLogger.error(t);
				}
				MessageDispatcher.sendEmptyMessage(1, new InstallToastHandler(this));
			} else {
				// 需要安装
				Uri uri = Uri.parse("file://" + path);
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Recorded before startActivity so that the package-added broadcast can find the
				// archive path.
				pendingInstalls.put(info.packageName, path);
				context.startActivity(intent);
			}
		} catch (Throwable e) {
			ErrorLogger.error(e);
		}
	}
	
	private void onPackageAdded(Intent intent) {
		try {
			Uri data = intent.getData();
			// Turns data such as "package:com.example.app" into "com.example.app".
			String packageName = data.toString().substring("package:".length());
			String path = pendingInstalls.remove(packageName);
			// Packages installed without going through installApk have no entry and are ignored.
			if (path == null) {
				return;
			}
			
			String version;
			// The version is read from the archive before the file is deleted below. If the
			// archive cannot be parsed, the version becomes "UNKNOWN".
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
				version = info.versionName;
			} catch (Throwable t) {
				ErrorLogger.error(t);
				version = "UNKNOWN";
			}
			
			// 删除安装包
			try {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			} catch (Throwable t) {
				ErrorLogger.error(t);
			}
			MessageDispatcher.sendEmptyMessage(1, new InstallDoneHandler(this));
			MilaLiaApi.onAppInstalled(packageName, version, null);
		} catch (Throwable e) {
			ErrorLogger.error(e);
		}
	}

	public void download(String downloadUrl, Handler.Callback callback) {
		// The file name is a hash of the URL, so the same URL always maps to the same file, which
		// lets the reuse check below work.
		String fileName = CryptoUtil.hash(downloadUrl);
		
		// 下载目录: the app's own, which other apps cannot write
		String subDir = Environment.DIRECTORY_DOWNLOADS;
		File downloadDir = context.getExternalFilesDir(subDir);
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		
		// 如果已经下载则不再重复下载
		File file = new File(downloadDir, fileName);
		String path = file.getAbsolutePath();
		// An existing file that parses as an archive is reported as 1 and installed at once
		// without downloading. A file that does not parse is deleted and downloaded again.
		if (file.exists()) {
			PackageInfo info = null;
			try {
		        info = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			} catch (Throwable t) {
				ErrorLogger.error(t);
			}
			
			if (info != null) {
				Message msg = new Message();
				msg.arg1 = 1;
				MessageDispatcher.sendMessage(msg, callback);
				installApk(path);
				return;
			} else {
				// 这是一个破损的文件
				file.delete();
			}
		}
		
		// 用系统下载器下载
		try {
			Uri uri = Uri.parse(downloadUrl);
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setDescription(context.getString(ResourceUtil.getStringRes(context, "srec_downloading")));
			// The destination is the same directory and name as the path computed above, so the
			// id-to-path entry points where DownloadManager writes.
			request.setDestinationInExternalFilesDir(context, subDir, fileName);
			long id = dm.enqueue(request);
			// Both maps are filled after enqueue returns, and the result arrives later through
			// onReceive.
			downloadPaths.put(id, file.getAbsolutePath());
			callbacks.put(id, callback);
		} catch (Throwable t) {
			// Any failure while building or enqueueing the request reaches the callback as 0, with
			// no throwable attached.
			ErrorLogger.error(t);
			Message msg = new Message();
			msg.arg1 = 0;
			MessageDispatcher.sendMessage(msg, callback);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null intents and actions other than the two registered ones are ignored.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			onDownloadComplete(intent);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			onPackageAdded(intent);
		}
	}

}
