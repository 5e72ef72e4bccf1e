/*
 * Shows one download row bound to a DownloadEntry and keeps it in step with the system
 * DownloadManager. A Timer task queries the manager by the entry's download_id and updates the
 * progress bar and size text through post(). When the download completes successfully, it marks
 * the row FINISHED in the database and broadcasts a list update. The refresh button restarts the
 * download and replaces the stored row under the new id, while delete removes both the row and the
 * manager's download. The timer runs until the view is detached from its window.
 */
package com.pe.downloader.view;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pe.downloader.DownloaderApplication;
import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.DownloadStatus;
import com.pe.downloader.tool.ConstantParams;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Row for one queued download. While download_id is positive it polls DownloadManager every 2 s on
 * the Timer thread and shows the result on the main thread. A tap shows or hides the delete box.
 */
public class QueueViewItem extends LinearLayout implements View.OnClickListener {
	private QueueView parent;
	private ProgressBar progressDrawable;
	private TextView tvName;
	private TextView tvTimeLeftRemind;
	private TextView tvDownloadSize;
	private LinearLayout boxDelete;
	private ImageView btnRefresh;
	private ImageView btnDelete;
	/**
	 * Total size from the manager, read on each poll until it is positive and kept after that.
	 */
	private int totalBytes;
	private Context context;
	Timer timer;
	/**
	 * Bytes seen at the previous poll; the progress bar is moved by the difference from this
	 * value.
	 */
	private int lastBytesDownloadedSoFar;
	private DownloadEntry entry;
	private TextView tvSpeed;
	long totalFileDownloaded = 0;
	long secondTotal = 0;

	public QueueViewItem(Context context, final DownloadEntry entry,
			QueueView parent) {
		super(context);
		this.parent = parent;
		this.context = context;
		this.entry = entry;
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.queue_view_item, this, true);
		tvTimeLeftRemind = rootView
				.findViewById(R.id.tvTimeLeftRemind);
		tvDownloadSize = rootView.findViewById(R.id.tvDownloadSize);
		boxDelete = rootView.findViewById(R.id.boxDelete);
		tvSpeed = findViewById(R.id.tvSpeed);
		this.btnRefresh = rootView.findViewById(R.id.btnRefresh);
		this.btnDelete = rootView.findViewById(R.id.btnDelete);
		this.btnRefresh.setOnClickListener(this);
		progressDrawable = rootView
				.findViewById(R.id.progressDrawable);
		tvName = rootView.findViewById(R.id.tvName);
		tvName.setText(new File(entry.file_name).getName());
		// Refresh starts visible only for entries in the DOWNLOADING state; refreshDownload also
		// keeps it shown.
		if (entry.status == DownloadStatus.DOWNLOADING.ordinal()) {
			this.btnRefresh.setVisibility(View.VISIBLE);
		}

		timer = new Timer();

		// Polls the download manager for this entry's progress
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// A non-positive id means there is no manager download yet, so the tick does
				// nothing; refreshDownload's background task sets the id later.
				if (entry.download_id > 0) {
					Cursor cursor = null;
					try {
						// Each tick waits 300 ms on the Timer thread before querying, so queries
						// run about 300 ms after each 2 s mark.
						Thread.sleep(300);
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(entry.download_id);
						cursor = DownloaderApplication.getInstance()
								.getDownloadManager().query(q);

						if (cursor.moveToFirst()) {
							// The manager reports -1 while the size is still unknown, so the size
							// is read again on each poll until it is positive.
							if (totalBytes <= 0)
								totalBytes = cursor.getInt(cursor
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							final int bytes_downloaded_so_far = cursor
									.getInt(cursor
											.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							// Completion needs a known positive total equal to bytes so far. Any
							// other state goes to the progress branch below.
							// The views are changed on the main thread, as the timer thread may not
							// touch them.
							if (bytes_downloaded_so_far == totalBytes
									&& totalBytes > 0) {
								post(new Runnable() {
									@Override
									public void run() {
										tvDownloadSize
												.setText("Downloaded: "
														+ Utils.getFileSize(totalBytes));
									}
								});
								int status = cursor
										.getInt(cursor
												.getColumnIndex(DownloadManager.COLUMN_STATUS));
								// This runs on every poll that sees a successful finished
								// download, not only the first, so the database update and
								// broadcast repeat every 2 s while the timer runs and the manager
								// still lists the download.
								if (status == DownloadManager.STATUS_SUCCESSFUL) {
									new AsyncTask<Void, Void, Void>() {

										@Override
										protected Void doInBackground(
												Void... params) {
											DownloaderApplication
													.getInstance()
													.getDb()
													.downloadDao()
													.updateDownloadFinished(
															entry.download_id,
															DownloadStatus.FINISHED
																	.ordinal());
											return null;
										}

										@Override
										protected void onPostExecute(
												Void result) {
											super.onPostExecute(result);
											Intent intent = new Intent();
											intent.setAction(ConstantParams.ACTION_UPDATE_DOWLOAD_LIST);
											// Lets listeners reload the download list after this
											// row is marked FINISHED.
											context.sendBroadcast(intent);
										}

									}.execute();

								}
							} else {
								post(new Runnable() {
									@Override
									public void run() {
										progressDrawable.setMax(totalBytes);
										// Example: the previous value is 0 and the poll sees 500,
										// so progress becomes 500; the next poll sees 1200, so 500
										// + 700 = 1200. Progress therefore tracks the byte count
										// as long as nothing else sets it.
										progressDrawable
												.setProgress(progressDrawable
														.getProgress()
														+ (bytes_downloaded_so_far - lastBytesDownloadedSoFar));
										lastBytesDownloadedSoFar = bytes_downloaded_so_far;
										tvDownloadSize
												.setText(Utils
														.getFileSize(bytes_downloaded_so_far)
														+ "/ "
														+ Utils.getFileSize(totalBytes));
									}
								});
							}
						}
						// Closes the cursor on the normal path; the catch closes it when the query
						// or a read threw.
						cursor.close();
					} catch (Exception e) {
						// Any failure, including a null cursor or an interrupted sleep, skips only
						// this poll; the next tick tries again.
						if (cursor != null) cursor.close();
					}

				}

			}
		}, 0, 2 * 1000);
		rootView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (boxDelete.isSelected()) {
					boxDelete.setVisibility(View.GONE);
				} else {
					boxDelete.setVisibility(View.VISIBLE);
				}
				boxDelete.setSelected(!boxDelete.isSelected());
			}
		});
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The database delete runs off the main thread and its failure is ignored; the
				// manager removal below runs at once on the main thread without waiting for it.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							DownloaderApplication.getInstance().getDb()
									.downloadDao().delete(entry);
						} catch (Exception ex) {
						}
						return null;
					}

				}.execute();
				try {
					DownloaderApplication.getInstance().getDownloadManager()
							.remove(entry.download_id);
				} catch (Exception ex) {

				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRefresh) {
			refreshDownload();
		}
	}

	/**
	 * Clears the speed, time and size text and counters, marks the entry DOWNLOADING and not
	 * running, starts a new download and stores the entry under the returned id.
	 */
	private void refreshDownload() {
		secondTotal = 0;
		tvSpeed.setText("");
		tvTimeLeftRemind.setText("");
		tvDownloadSize.setText("");
		totalFileDownloaded = 0;
		btnRefresh.setVisibility(View.VISIBLE);
		entry.status = DownloadStatus.DOWNLOADING.ordinal();
		entry.is_running = false;
		long id = Utils.startDownload(context, entry);
		saveQueueDownloadToDB(entry, id);

	}

	private void saveQueueDownloadToDB(final DownloadEntry entry,
			final long downloadId) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Deletes the row before download_id is replaced, so the delete sees the entry
				// with its old id; insertAll then stores it with the new one.
				DownloaderApplication.getInstance().getDb().downloadDao()
						.delete(entry);

				// The polling task reads this same field, so it switches to the new download once
				// this line has run.
				entry.download_id = downloadId;

				DownloaderApplication.getInstance().getDb().downloadDao()
						.insertAll(entry);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Intent intent = new Intent();
				intent.setAction(ConstantParams.ACTION_UPDATE_DOWLOAD_LIST);
				context.sendBroadcast(intent);
			}

		}.execute();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancel stops future ticks, and clearing the field makes a second detach do nothing;
		// polling does not restart if the view is attached again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
