/*
 * Holds a ProgressBar together with an integer thread id, a mutable pair set through the
 * constructor or setters. The no-argument constructor leaves the bar null and the id 0.
 */
package com.pe.downloader;

import android.widget.ProgressBar;

public class ProgressBarThreadHandler {
	private ProgressBar progressBar;
	private  int threadId;
	
	public ProgressBarThreadHandler(ProgressBar progressBar, int threadId) {
		this.progressBar = progressBar;
		this.threadId = threadId;
	}

	public ProgressBarThreadHandler() {
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
}
