/*
 * Tracks a system DownloadManager job for a vector map, raster map or database, whose id is kept
 * in MyPreferencesManager under a per-type key. startProgress launches a background thread that
 * polls the job once a second and posts percent updates to the UI thread until the job succeeds,
 * has no row, or stopProgress clears the shared volatile flag. isDownloading makes a one-off check
 * of the same job.
 */
package com.beldario.appid910.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid910.menu.DownloadButton;

public class ProgressManager {
	final String LOG_TAG = "ShowProgress";
	/**
	 * Written by stopProgress and by the polling thread and read by the loop on another thread,
	 * hence volatile.
	 */
	public volatile boolean downloading = false;
	MyPreferencesManager myPreferencesManager;
	Activity activity;
	DownloadManager dm;
	
	public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager){
		this.activity = activity;
		dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
		this.myPreferencesManager = myPreferencesManager;
	}
	
	public void stopProgress(){
		downloading = false;
	}
	
	/**
	 * Only STATUS_RUNNING gives true; pending, paused, failed, finished or unknown ids all give
	 * false.
	 */
	public boolean isDownloading(int typeOfDownload){
		DownloadManager.Query query = new DownloadManager.Query();
        long enqueue = getEnqueue(typeOfDownload);
        Log.d(LOG_TAG, "enqueue = " + enqueue);
        
        query.setFilterById(enqueue);
        Cursor cursor = dm.query(query);
        if(cursor.moveToFirst()){
        	int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        	
        	int status = cursor.getInt(statusIndex);
        	if (status == DownloadManager.STATUS_RUNNING){
        		cursor.close();
        		return true;
        	}
        }
        cursor.close();
		
		return false;
	}

	
	public void startProgress(final ProgressBar progressBar, final TextView textProgress, final DownloadButton button, final int typeOfDownload){
		// Set before the thread starts so its first loop check passes.
		downloading = true;
		Thread progressThread = new Thread(new Runnable() {
		
			@Override
			public void run() {
				
				
					while(downloading)
				{
					// Sleeps before the first query, so the first update appears about a second
					// after start and stopProgress takes effect up to a second late.
					SystemClock.sleep(1000);
					DownloadManager.Query query = new DownloadManager.Query();
					long enqueue = getEnqueue(typeOfDownload);
					Log.d(LOG_TAG, "enqueue = " + enqueue);

					query.setFilterById(enqueue);
					
					Cursor c = dm.query(query);
					
					if (c != null && c.moveToFirst()) {
						final int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						final int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
							downloading = false;			
						}
						
						// Total size is 0 while it is still unknown; skipping avoids division by
						// zero and keeps polling.
						if (bytes_total == 0) {
							c.close();
							continue;
						}
						
						// Multiplies in long to avoid int overflow: 30,000,000 of 120,000,000
						// bytes gives 3,000,000,000 / 120,000,000 = 25.
						final int dl_progress = (int) (bytes_downloaded * 100L / bytes_total);
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Views are left as they are when downloaded equals total, so a
								// finished job does not show 100% here.
								if (button != null && bytes_downloaded != bytes_total)
									button.setType("cancel", dl_progress, false, false);
								if (progressBar != null && bytes_downloaded != bytes_total)
									progressBar.setProgress(dl_progress);
								if (textProgress != null && bytes_downloaded != bytes_total)
									textProgress.setText(dl_progress + "%");
								
							}
						});
						
						
					}
					else {
						// No row for the stored id means the job is gone or was never queued, so
						// polling stops.
						downloading = false;				
						
					}
					if (c != null)
					{
						c.close();
					}
				}
					
			}
		});
		progressThread.start();
	}

	// 0 - vector map, 1 - raster map, anything else - database
	private long getEnqueue(int typeOfDownload){
		if(typeOfDownload == 0)
			return myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
		else if(typeOfDownload == 1)
			return myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
		return myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
	}
}
