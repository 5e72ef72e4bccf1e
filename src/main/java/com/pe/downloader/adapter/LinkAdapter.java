/*
 * Lists download links, one row per URL, showing the file name taken from the URL, a type icon and
 * a size fetched in the background. Each bind starts a thread that opens an HTTP connection to the
 * link. When that request returns 200 with a positive content length, the size is posted back
 * through the Activity's UI thread. The context must be an Activity because of that cast.
 */
package com.pe.downloader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pe.downloader.DownloaderApplication;
import com.pe.downloader.R;
import com.pe.downloader.Utils;
import com.pe.downloader.enums.FileType;

import java.net.HttpURLConnection;
import java.net.URL;

public class LinkAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each element is cast to String when bound, so the array must hold URL strings.
     */
    private Object[] urls;

    public LinkAdapter(Context context, Object[] urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        if (urls != null) return urls.length;
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return urls[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of zero.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.link_item, parent, false);
            holder = new Holder();
            holder.tvURL = view.findViewById(R.id.tvURL);
            holder.imgFileType = view.findViewById(R.id.imgFileType);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Records which position this row currently shows, so the background result can check the
        // row was not reused.
        holder.position = position;
        final String fileName = Utils.getFileNameFromURL((String) urls[position]);
        FileType fileType = Utils.getFileType(fileName);

        holder.imgFileType.setImageResource(DownloaderApplication.imgTypeResources[fileType.ordinal()]);
        String finalFileName = fileName;
        // A link named videoplayback gets an mp4 suffix and the video icon whatever type the name
        // lookup gave.
        if (fileName.equals("videoplayback")) {
            finalFileName = "videoplayback.mp4";
            holder.imgFileType.setImageResource(R.drawable.video_ico);
        }
        holder.tvURL.setText(finalFileName + "\nFileSize: Calculating...");
        String shownFileName = finalFileName;
        // A new thread and connection start on every bind, including rebinds of the same row while
        // scrolling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpURLConnection conn = (HttpURLConnection) new URL((String) urls[position]).openConnection();
                    conn.connect();

                    // getContentLength returns -1 when the server sends no length, so such links
                    // keep the Calculating placeholder.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && conn.getContentLength() > 0) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A row recycled for another link in the meantime keeps its text.
                                if (holder.position == position)
                                    holder.tvURL.setText(shownFileName + "\nFileSize: " + Utils.getFileSize(conn.getContentLength()));
                            }
                        });
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

        return view;
    }

    /**
     * Caches a row's views and its last bound position in the view's tag.
     */
    private class Holder {
        int position;
        TextView tvURL;
        ImageView imgFileType;
    }
}
