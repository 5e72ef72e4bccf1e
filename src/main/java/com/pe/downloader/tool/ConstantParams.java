/*
 * Shared constants: size values and the broadcast action that FinishedView sends once a re-queued
 * download is saved.
 */
package com.pe.downloader.tool;

public class ConstantParams {
    public static final int MIN_DOWNLOAD_SIZE = 1024 * 100 * 32;
    public static final String ACTION_UPDATE_DOWLOAD_LIST = "intent.action.ACTION_UPDATE_DOWLOAD_LIST";
    public static final int BUFFER_SIZE = 1024 * 32;
    public static final int BLOCK_SIZE = 1024 * 32;
}
