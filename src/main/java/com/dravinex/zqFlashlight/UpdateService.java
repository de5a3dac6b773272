/*
 * Downloads an update package in a foreground service and opens the system installer when it is
 * complete. A start intent carries the URL, version code, app name, package name and icon id.
 * startUpdate stores these, shows the notification and runs the download on its own thread, while
 * a cancel intent only clears isDownloading, which the download loop checks after each chunk. The
 * partial file is kept under a name without the .apk suffix so a later start resumes it with an
 * HTTP range request. It gets the .apk suffix only once its length checks out.
 */
package com.dravinex.zqFlashlight;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravinex.zqFlashlight.util.HttpUtil;
import com.dravinex.zqFlashlight.util.SDCardUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateService extends Service implements Runnable {
	public static final String ACTION_START_UPDATE = "com.dravinex.update.start";
	public static final String ACTION_CANCEL_UPDATE = "com.dravinex.update.cancel";
	/**
	 * Sent by tapping the notification; onStart matches neither start nor cancel for it, so the
	 * tap does nothing.
	 */
	public static final String ACTION_DUMMY_UPDATE = "com.dravinex.update.dummy";

	public static final String EXTRA_VERSION_CODE = "version_code";
	public static final String EXTRA_APP_NAME = "app_name";
	public static final String EXTRA_PKG_NAME = "pkg_name";
	public static final String EXTRA_ICON_ID = "icon_id";

	private static final String TAG = "UpdateService";

	/**
	 * Volatile because the download thread reads it while onStart clears it on the main thread.
	 */
	private volatile boolean isDownloading = false;
	private Thread thread;
	private URL url;
	private Handler handler;
	private String versionCode;
	private String appName;
	private String pkgName;
	private int iconID;

	/**
	 * Last percentage shown, so the notification is rebuilt only when the whole-number percent
	 * changes.
	 */
	private int progress;
	
	public static UpdateService self;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		self = this;
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals(ACTION_START_UPDATE)) {
				startUpdate(intent);
			} else if (action.equals(ACTION_CANCEL_UPDATE)) {
				cancelUpdate(intent);
			}
		}
	}

	private void startUpdate(Intent intent) {
		Uri uri = intent.getData();
		versionCode = intent.getStringExtra(EXTRA_VERSION_CODE);
		appName = intent.getStringExtra(EXTRA_APP_NAME);
		pkgName = intent.getStringExtra(EXTRA_PKG_NAME);
		iconID = intent.getIntExtra(EXTRA_ICON_ID, 0);

		// Without a URL or version code nothing is started and no notification appears.
		if (uri == null || versionCode == null) {
			Log.v(TAG, "uri or version code not set.");
			return;
		}

		try {
			handler = new Handler(Looper.getMainLooper());
			url = new URL(uri.toString());
			thread = new Thread(this);
			// Set before the thread starts; if it were still false from an earlier run, the loop
			// would stop after its first chunk.
			isDownloading = true;
			beforeRun(null);
			thread.start();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

	}

	private void cancelUpdate(Intent intent) {
		isDownloading = false;
	}

	private void beforeRun(CharSequence sContent) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setSmallIcon(iconID);
		mBuilder.setContentTitle(appName);
		mBuilder.setContentText(sContent);

		Intent intent = new Intent(this, getClass());
		intent.setAction(ACTION_DUMMY_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);

		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posting and starting foreground with the same id 1 means each progress update replaces
		// one notification.
		mNotifyMgr.notify(1, mBuilder.build());
		startForeground(1, mBuilder.build());
	}

	private void afterRun() {
		isDownloading = false;
		stopForeground(true);
	}

	@Override
	public void run() {
		// -1 differs from any computed percent, so the first chunk always updates the
		// notification.
		progress = -1;
		if (url == null) {
			afterRun();
			isDownloading = false;
			return;
		}

		File root = SDCardUtil.getExternalRoot(this);
		if (root == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		} else {
			// A finished package from an earlier run with the same version is removed so the
			// rename below can take its name.
			File file = new File(root, pkgName + "." + versionCode + ".apk");
			if (file.exists()) {
				file.delete();
			}

			file = new File(root, pkgName + "." + versionCode);
			try {
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try {
					// Resume from the end of the partly downloaded file
					long curFileLength = raf.length();
					raf.seek(curFileLength);

					HttpURLConnection http = (HttpURLConnection) HttpUtil
							.openConnection(url, this);
					http.setConnectTimeout(30 * 1000);
					http.setReadTimeout(30 * 1000);
					http.setRequestProperty("range", "bytes=" + curFileLength
							+ "-");

					// Reading the headers sends the request, so the response code and content
					// length are known before the body is read.
					http.getHeaderFields();
					// A range request only means something when the partial file has bytes; with a
					// 206 reply the body is appended after them.
					if (curFileLength > 0
							&& http.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// The server ignored the range and sends the whole file
						curFileLength = 0;
						raf.setLength(0);
					}
					int contentLength = http.getContentLength();
					if (!SDCardUtil.isExternalStorageEnough(contentLength)) {
						// Used only to reach the storage-shortage handler below.
						throw new RemoteException();
					}
					// The total counts bytes already on disk: resuming at 4,000,000 with
					// Content-Length 8,000,000 gives 12,000,000; an unknown length stays -1.
					long totalLength = contentLength == -1 ? -1 : contentLength
							+ curFileLength;

					InputStream is = http.getInputStream();
					byte[] buffer = new byte[8 * 1024];
					int length;
					boolean isFinished = true;

					while (-1 != (length = is.read(buffer))) {
						curFileLength += length;
						raf.write(buffer, 0, length);

						progress(curFileLength, totalLength);

						// After a cancel the loop stops with the partial file kept for resuming,
						// and no rename or install follows.
						if (!isDownloading) {
							isFinished = false;
							break;
						}
					}
					is.close();
					raf.close();
					http.disconnect();

					if (isFinished) {
						if (totalLength != -1
								&& totalLength != curFileLength) {
							Log.e(TAG,
									"Received data length conflicts with Content-Length header.");
						} else {
							File apk = new File(file.getAbsolutePath() + ".apk");
							file.renameTo(apk);
							install(apk);
						}
					}
				} catch (IOException ex) {
					Log.v(TAG, "Network error.", ex);
					afterRun();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				} catch (RemoteException ex) {
					Log.v(TAG, "ExternalStorage not enough!");
					afterRun();
					isDownloading = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			} catch (FileNotFoundException ex) {
				Log.w(TAG, "Open file error.", ex);
			}
		}
		afterRun();
		isDownloading = false;
	}

	private void progress(long currentValue, long maxValue) {
		CharSequence content = null;
		if (maxValue != -1) {
			// Integer percent, e.g. 3,000,000 of 12,000,000 gives 25.
			long value = (currentValue * 100) / maxValue;
			if (progress != value) {
				progress = (int) value;
				content = progress + "%";
			}
		}
		if (content != null) {
			// The downloading text is looked up by resource name and formatted with the percent
			// string.
			int id = getResources().getIdentifier(
					getPackageName() + ":string/update_downloading", null, null);

			content = getString(id, content);
			beforeRun(content);

		}
	}

	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	public boolean isDownloading() {
		return isDownloading;
	}
}
