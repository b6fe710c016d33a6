/*
 * Downloads one URL into the public Downloads folder on an AsyncTask and mirrors its progress in a
 * notification. The constructor resolves the target file and rejects names that escape that
 * folder. It also picks the locale for user-visible strings from a stored preference. onPreExecute
 * takes a partial wake lock and posts an indeterminate notification. doInBackground streams the
 * bytes and publishes percentages, which onProgressUpdate shows. onPostExecute, or onCancelled
 * after a cancel, releases the lock and replaces or removes the notification. A null result means
 * success; a string carries the failure text.
 */
package com.bralenor.hypelibrary.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralenor.hypelibrary.android.utilities.CommonExceptionHandler;
import com.bralenor.hypelibrary.android.utilities.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private File mTargetFile;
	/**
	 * One id serves the progress and the final notification, so each notify replaces the one shown
	 * before.
	 */
	private int mNotificationId;

	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;

	/**
	 * Both start at 0, so a first published value of 0 leaves the indeterminate bar unchanged.
	 */
	private int previousPercentage,currentPercentage;
	private Locale currentLocale;

	/**
	 * strURL is not stored; the URL must be passed to execute and is read as sURL[0].
	 */
	public DownloadTask(Context context,String strfileName,String strURL,int notificationId) {
		this.mContext = context;
		mTargetFile = resolveTargetFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), strfileName);
		mNotificationId = notificationId;
		String strLocale = CommonUtil.getPrefsData(mContext,"Locale.Helper.Selected.Language");
		currentLocale = new Locale(strLocale);
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so a name like "../x.apk" lands outside baseDir
	 * and fails the prefix test. The separator is appended so that a sibling folder such as
	 * "Download2" cannot match the "Download" prefix.
	 */
	private static File resolveTargetFile(File baseDir, String strFileName) {
		File target = new File(baseDir, strFileName);
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("File name resolves outside the download folder: " + strFileName);
			}
		} catch (IOException e) {
			// The IOException is wrapped so a bad name always reaches the caller as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Unable to resolve file name: " + strFileName, e);
		}
		return target;
	}

	@Override
	protected String doInBackground(String... sURL) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(sURL[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			// false truncates any existing file of the same name instead of appending to it.
			output = new FileOutputStream(mTargetFile, false);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					input.close();
					// A cancelled task gets onCancelled rather than onPostExecute, so this null is
					// never treated as success.
					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
				// Adds at least 5 ms per 4,096-byte chunk, so 1 MiB (256 chunks) takes at least
				// 1.28 s.
				Thread.sleep(5);
			}
		} catch (Exception e) {
			CommonExceptionHandler.handleException(e);
			// This runs on the background thread and posts a failure notification. The returned
			// text then makes onPostExecute post the failure again, which is why it checks isHeld.
			onErrorExecute("error");
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Exception e) {
				// A close failure also posts the failure notification, even though the method may
				// still return null.
				onErrorExecute("error");
				CommonExceptionHandler.handleException(e);
			}


			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	boolean verifyHostName(String hostName) {
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// take CPU lock to prevent CPU from going off if the user
		// presses the power button during download
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// A partial wake lock keeps the CPU running while the screen is off; the class name
			// serves as its tag.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			mWakeLock.acquire();
		}
		// The same id is used to create the channel on Android O and later and to tag the
		// notification; older versions ignore it.
		String NOTIFICATION_CHANNEL_ID = "DownloadNotification";
		mNotifyManager = (NotificationManager) mContext.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());
		mBuilder.setContentTitle(mTargetFile.getName());
		mBuilder.setContentText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_in_progress, mContext));
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		// Indeterminate until onProgressUpdate sees its first new even percentage.
		mBuilder.setProgress(100, 0, true);

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"Download_File", NotificationManager.IMPORTANCE_LOW);
			mNotifyManager.createNotificationChannel(notificationChannel);
		}

		mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
		// The authority must match a FileProvider declared for the package, and getUriForFile
		// throws if the file lies outside that provider's configured paths.
		Uri file = FileProvider.getUriForFile(mContext.getApplicationContext(), mContext.getApplicationContext().getPackageName() + ".provider", mTargetFile);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		mBuilder.setContentIntent(pIntent);
		mNotifyManager.notify(mNotificationId, mBuilder.build());
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		currentPercentage = progress[0];
		// The notification is rebuilt only when the value changes to an even percentage, which
		// roughly halves the updates. The bar shows the value just read: going from 40 to 42
		// displays 42.
		if (previousPercentage != currentPercentage) {
			if (currentPercentage % 2 == 0) {
				mBuilder.setProgress(100, currentPercentage, false)
						.setSubText(CommonUtil.getLocaleStringResource(currentLocale, R.string.downloading, mContext)+currentPercentage + "%");
				mNotifyManager.notify(mNotificationId, mBuilder.build());
				previousPercentage = currentPercentage;
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// onPostExecute runs on the main thread, so this sleep blocks the UI for a second.
			Thread.sleep(1000);
			// onErrorExecute may have released the lock already.
			if (mWakeLock.isHeld())
				mWakeLock.release();
			// Cancelling and then re-posting under the same id swaps the progress notification for
			// a final auto-cancelling one.
			mNotifyManager.cancel(mNotificationId);
			mBuilder.setContentTitle(mTargetFile.getName());
			mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setAutoCancel(true);
			// Computed before the result check but used only on the success path.
			boolean isSupported=getSupportedFile();
			// A non-null result is either the HTTP status text or the exception text from
			// doInBackground.
			if (result != null){
				showToast(R.string.download_error);
				mBuilder.setContentText(mContext.getResources().getString(R.string.download_failed))
							.setProgress(0, 0, false)
							.setSubText(mContext.getResources().getString(R.string.download_failed));
			}else {
				if(isSupported) {
					showToast(R.string.download_completed);
					mBuilder.setContentText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_completed, mContext))
							.setProgress(0, 0, false)
							.setSubText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_completed, mContext));
				}else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri file = FileProvider.getUriForFile(mContext.getApplicationContext(), mContext.getApplicationContext().getPackageName() + ".provider", mTargetFile);
					intent.setDataAndType(file, "*/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
					showToast(R.string.download_completed);
					mBuilder.setContentText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_completed, mContext))
							.setProgress(0, 0, false)
							.setContentIntent(pIntent)
							.setSubText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_completed, mContext));
				}
			}
			mNotifyManager.notify(mNotificationId, mBuilder.build());


		} catch (Exception e) {
			CommonExceptionHandler.handleException(e);
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task gets no onPostExecute, so the lock and the progress notification end here.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		// mNotifyManager is set in onPreExecute, which always runs before the background work can
		// be cancelled into this callback.
		mNotifyManager.cancel(mNotificationId);
	}

	/**
	 * Called only from the catch blocks of doInBackground, so it runs on the worker thread and
	 * always receives "error".
	 */
	protected void onErrorExecute(String result) {
		try {
			Thread.sleep(1000);
			// Released without checking isHeld; onPostExecute checks first because this may
			// already have run.
			mWakeLock.release();
			mNotifyManager.cancel(mNotificationId);
			mBuilder.setContentTitle(mTargetFile.getName());
			mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			mBuilder.setAutoCancel(true);
			if (result != null)
				mBuilder.setContentText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_failed, mContext))
						.setProgress(0, 0, false)
						.setSubText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_failed, mContext));
			else {
				mBuilder.setContentText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_completed, mContext))
						.setProgress(0, 0, false)
						.setSubText(CommonUtil.getLocaleStringResource(currentLocale, R.string.download_completed, mContext));
			}

			mNotifyManager.notify(mNotificationId, mBuilder.build());
		} catch (Exception e) {
			CommonExceptionHandler.handleException(e);
		}
	}

	/**
	 * For "Song.MP3" the extension ".MP3" becomes ".mp3", and replaceFirst then removes the first
	 * character, the dot, giving "mp3". The result is checked against the music, then movie, then
	 * image lists.
	 */
	protected boolean getSupportedFile(){
		String[] extensionMusic = new String[] {"3gp", "acc", "flac", "ogg","m4a","mid","mp3","xmf","wav"};
		String[] extensionMovie = new String[] {"mkv", "mp4", "ts","webm"};
		String[] extensionImage = new String[] {"bmp", "gif", "jpg","png","webp","heic"};
		String fileExtension=getFileExtension();
		boolean isSupported;
		try {
			fileExtension=fileExtension.toLowerCase().replaceFirst(".","");
			isSupported=check(extensionMusic, fileExtension);
			if(!isSupported){
				isSupported=check(extensionMovie, fileExtension);
				if(!isSupported)
					isSupported=check(extensionImage, fileExtension);
			}
		}catch (Exception ex){
			isSupported=false;
			CommonExceptionHandler.handleException(ex);
		}

		return isSupported;
	}

	/**
	 * matches treats sub as a regular expression that must match a whole entry; the loop stops at
	 * the first entry that matches.
	 */
	private static boolean check(String[] array, String sub){
		boolean contains=false;
		for(String s:array){
			if(s.matches(sub)){
				contains=true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Returns the text from the last dot on, dot included, so "a.tar.gz" gives ".gz".
	 */
	private String getFileExtension(){
		String strFileName = mTargetFile.getName();
		int dot = strFileName.lastIndexOf(".");
		if(dot == -1){
			return "";
		}
		return strFileName.substring(dot);
	}

	private void showToast(int intResourceId){
		String strMessage=CommonUtil.getLocaleStringResource(currentLocale,intResourceId, mContext);
		Toast toast= Toast.makeText(mContext, strMessage , Toast.LENGTH_SHORT);

		View toastView = toast.getView(); //This'll return the default View of the Toast.

		toastView.setBackgroundColor(Color.rgb(20,100,142));
		toastView.setBackgroundResource(R.drawable.rounded_corners);

		TextView toastMessage = toast.getView().findViewById(android.R.id.message);
		toastMessage.setTextColor(Color.rgb(255, 255, 255));
		toastMessage.setTextSize(13);
		toastMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		toastMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		toastMessage.setTypeface(null, Typeface.NORMAL);
		toastMessage.setWidth(500);
		// Shown at the bottom, offset 200 pixels up from the edge.
		toast.setGravity(Gravity.BOTTOM, 0, 200);

		toast.show();
	}
}
