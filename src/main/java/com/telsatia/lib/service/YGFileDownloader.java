/*
 * Downloads the file at a URI into the application's files folder on a background thread, while a
 * progress dialog shows the bytes received. The outcome goes to the caller's Handler as
 * FILE_DOWNLOADED with the absolute path, FILE_CANCELLED or FILE_FAILED. onPreExecute shows the
 * dialog; dismissing it sets a volatile flag that the read loop checks between chunks.
 * doInBackground returns the bytes read, the expected size when an equal-sized file already
 * exists, or -1 on HTTP or I/O failure. In every outcome but success, the partial file is deleted.
 * mFileSize and mFilePath are written on the worker thread and read later on the UI thread.
 */
package com.telsatia.lib.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.YGProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * The URI is the parameter, progress values are chunk lengths, and the result is a byte count or
 * -1.
 */
public class YGFileDownloader extends AsyncTask<URI, Integer, Long> {

    /**
     *
     * Member variables
     *
     */

    private Activity mActivity = null;

    /**
     * Receives exactly one message per run, with what set to one of the three codes below.
     */
    private Handler mHandler = null;

    private YGProgressDialog mProgressDialog = null;

    /**
     * Message codes sent to mHandler; obj carries the file path only with FILE_DOWNLOADED.
     */
    public static final int FILE_DOWNLOADED = 0;

    public static final int FILE_CANCELLED = 1;

    public static final int FILE_FAILED = 2;


    /**
     * The response's content length. onPostExecute compares the result against it to tell a
     * complete download from a stopped one.
     */
    private long mFileSize = 0;


    /**
     * Set only after a response arrives, so the cleanup code finds null when the request failed
     * early.
     */
    private String mFilePath = null;


    /**
     * Volatile because the dismiss listener sets it on the UI thread while the read loop polls it
     * on the worker thread.
     */
    private volatile boolean mIsCancelled = false;


    /**
     * Closes the network input on its own thread, so the finally block below does not wait on that
     * close; close errors are swallowed because the outcome is already decided.
     */
    public class CloseWorkerStreamsTask extends Thread {

        private InputStream mInputStream = null;

        public CloseWorkerStreamsTask(InputStream inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public void run() {

            if (mInputStream != null) {
                try {
                    mInputStream.close();
                }
                catch (Exception e) {
                    /* Do nothing */
                }
            }
        }

    }


    /**
     *
     * Inner Implementation
     *
     */

    public YGFileDownloader(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }


    /**
     * Only raises the flag. The download stops at the next chunk boundary, not immediately.
     */
    private void cancelBackgroundTask() {
        mIsCancelled = true;
    }

    @Override
    protected Long doInBackground(URI... urls) {
        // Only the first URI is used; any others are ignored.
        URI url = urls[0];
        long downloadedLength = 0;

        try {

            // The local name is the last path segment, so two URIs ending in the same name share
            // one local file.
            String fileName = (new File(url.getPath())).getName();

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = null;

            // Connection timeout in milliseconds: 15000 is 15 seconds.
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(15000));

            response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            mFileSize = response.getEntity().getContentLength();

            FileOutputStream output = null;
            
            // The dialog is gone if it was dismissed before the response arrived. Returning here
            // happens before mFilePath is set, so onPostExecute has no file to report or delete.
            if (mProgressDialog == null)
            	return 0L;

            // The dialog's maximum is the content length, so the chunk sizes published below add
            // up to it.
            mProgressDialog.setMax((int) mFileSize);

            Application app = mActivity.getApplication();
            File fileObj = new File(app.getFilesDir(), fileName);

            mFilePath = fileObj.getAbsolutePath();

            // An existing file of the same length is treated as already downloaded. This check
            // comes before the status check, and the returned size makes onPostExecute report
            // success.
            if (fileObj.exists() && fileObj.length() == mFileSize) {
                client.getConnectionManager().shutdown();
                return mFileSize;
            }

            if (status == 200) {

                // openFileOutput with the bare name writes into getFilesDir, the same file fileObj
                // points at, so mFilePath names the written file.
                output = app.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                InputStream input = response.getEntity().getContent();
                BufferedInputStream bufferedInput = new BufferedInputStream(input, 16384);
                BufferedOutputStream bufferedOutput = new BufferedOutputStream(output, 16384);

                byte[] buffer = new byte[16384];
                int readLen = 0;

                try {
                    // read runs before the flag is tested, so after a cancel one more chunk may be
                    // read but is never written.
                    while( ((readLen = bufferedInput.read(buffer)) != -1) && (!mIsCancelled) ) {
                        bufferedOutput.write(buffer,0,readLen);
                        downloadedLength += readLen;
                        // Publishes the length of this chunk, not the running total.
                        publishProgress(readLen);
                    }
                } finally {
                    /* Start a non-UI thread for closing streams */
                    new CloseWorkerStreamsTask(bufferedInput).start();

                    // Flushing before close pushes the last partly filled buffer into the file.
                    bufferedOutput.flush();
                    bufferedOutput.close();
                    output.close();
                }

            }
            else if (status == 404) {
                // Every status other than 200 maps to -1, which onPostExecute reports as
                // FILE_FAILED.
                downloadedLength = -1;
            }
            else  if (status == 408) {
                downloadedLength = -1;
            }
            else {
                downloadedLength = -1;
            }
        }
        catch (ClientProtocolException e) {
            downloadedLength = -1;
        }
        catch (IOException e) {
            downloadedLength = -1;
        }

        // A loop stopped by the flag returns fewer bytes than mFileSize, which onPostExecute
        // treats as cancelled.
        return downloadedLength;
    }


    /**
     * Runs on the UI thread in place of onPostExecute when the task is cancelled through
     * AsyncTask.cancel. It deletes any partial file and reports FILE_CANCELLED.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (mFilePath != null) {
            File fileObj = new File(mFilePath);

            if (fileObj != null && fileObj.exists()) {
                fileObj.delete();
                mFilePath = null;
            }
        }

        if (mHandler != null) {
            Message message = new Message();
            message.what = FILE_CANCELLED;
            message.obj = null;
            mHandler.sendMessage(message);
        }
    }


    @Override
    protected void onPostExecute(Long result) {

        // Any exception from dismissing is ignored so that the handler below is still notified.
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
        catch (Exception e) {
        }

        if (mHandler != null) {

            Message message = new Message();

            // A negative result means an HTTP or I/O failure; the partial file is removed.
            if (result <0) {

                if (mFilePath != null) {
                    File file = new File(mFilePath);

                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    mFilePath = null;
                }

                message.what = FILE_FAILED;
                message.obj = null;
            }
            else if ( (!mIsCancelled) && (result >= mFileSize) ) {
                message.what = FILE_DOWNLOADED;
                message.obj = mFilePath;
            }
            else {
                if (mFilePath != null) {
                    File file = new File(mFilePath);

                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    mFilePath = null;
                }

                message.what = FILE_CANCELLED;
                message.obj = null;
            }

            mHandler.sendMessage(message);
        }
    }


    @Override
    protected void onPreExecute() {

        // Created on the UI thread before doInBackground starts, so the worker sees it unless it
        // has already been dismissed.
        mProgressDialog = new YGProgressDialog(mActivity, R.layout.progress_air_download);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal both drops the dialog reference and stops the download.
                mProgressDialog = null;
                cancelBackgroundTask();
            }
        });

        mProgressDialog.show();

        // Resets the flag for this run before the background work begins.
        mIsCancelled = false;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {

        // Progress can still be posted after the dialog was dismissed, hence the null check.
        if (mProgressDialog != null)
            mProgressDialog.updateProgress(progress[0]);
    }

}
