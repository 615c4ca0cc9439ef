/*
 * Runs one APK download as an AsyncTask. The UI-thread start shows a progress dialog that cannot
 * be cancelled and stores it in the shared field. The background step streams the URL into
 * external storage and publishes percentages. The UI-thread end closes the dialog and shows a
 * failure toast or opens the package installer on the file.
 */
package com.nd.dianjin.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an offer's APK into the "dianjin" folder of external storage while a progress dialog
 * shows, then opens the package installer on it.
 */
public class AppDownloader extends AsyncTask<String, Integer, File> {

	/** The dialog of the latest download; the banner does not flip while it shows. */
	public static ProgressDialog progressDialog;

	private final Context context;
	private final String name;
	private ProgressDialog dialog;

	public AppDownloader(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setTitle("正在下载" + name);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
		progressDialog = dialog;
	}

	/** Saves the file at urls[0] as dianjin/<name>.apk; null on failure. */
	@Override
	protected File doInBackground(String... urls) {
		File folder = new File(Environment.getExternalStorageDirectory(), "dianjin");
		// The result of mkdirs is ignored; if the folder is missing, the FileOutputStream below
		// fails and the IOException path returns null.
		folder.mkdirs();
		File file = new File(folder, name + ".apk");
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					if (length > 0) {
						// done is a long, so done * 100 cannot overflow; with length 200000 and
						// done 50000 this publishes 25. An unknown length (-1) publishes nothing
						// and the bar stays at 0.
						publishProgress((int) (done * 100 / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (IOException e) {
			LogUtil.e("AppDownloader", "download of " + name + " failed: " + e);
			// A partly written file is removed so no broken APK is left for the installer.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		dialog.dismiss();
		if (file == null) {
			Toast.makeText(context, "下载失败,请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed because the context need not be an Activity, and starting an activity from
		// another context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
