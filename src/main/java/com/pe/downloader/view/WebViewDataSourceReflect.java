/*
 * Finds the URI of the video a WebView is playing by reading private framework fields through
 * reflection. It goes from WebView.mProvider to the provider's mHTML5VideoViewProxy field, then to
 * the VideoPlayer nested class's mHTML5VideoView, then to that view's mUri. If any class or field
 * along this chain is absent, the error is caught, logged and null is returned.
 */
package com.pe.downloader.view;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Field;

public class WebViewDataSourceReflect {

    private final static String TAG = WebViewDataSourceReflect.class.getSimpleName();
    private WebViewDataSourceReflect() {
        // Blocks instantiation, even through reflection, since the class only offers a static
        // method.
        throw new AssertionError();
    }

    public static String getVideoDataSource(WebView w) {
        if (null == w) {
            return null;
        }
        String url = null;
        try {
            Class<?> wv = WebView.class;
            Field f = wv.getDeclaredField("mProvider");
            f.setAccessible(true);
            Object webViewClassic = f.get(w);
            if (null != webViewClassic) {
                Log.d(TAG, "get provider successfully " + webViewClassic.getClass().getName());
            }
            Class<?> wvc = Class.forName("android.webkit.WebViewClassic");
            Field f2 = wvc.getDeclaredField("mHTML5VideoViewProxy");
            f2.setAccessible(true);
            Object videoViewProxy = f2.get(webViewClassic);
            if (null != videoViewProxy) {
                Log.d(TAG, "get video proxy successfully " + videoViewProxy.getClass().getName());
            }
            Class<?> vvp = Class.forName("android.webkit.HTML5VideoViewProxy");
            Class<?>[] clazzes = vvp.getDeclaredClasses();
            for (Class c : clazzes) {
                if (c.getName().equals("android.webkit.HTML5VideoViewProxy$VideoPlayer")) {
                    Field f3 = c.getDeclaredField("mHTML5VideoView");
                    f3.setAccessible(true);
                    // For a static field the instance argument is ignored, so this reads the
                    // class-wide value; url stays null unless a video view is found.
                    Object videoView = f3.get(new Object());
                    if (null != videoView) {
                        Log.d(TAG, "get video view successfully " + videoView.getClass().getName());
                        Class<?> vv = Class.forName("android.webkit.HTML5VideoView");
                        Field f4 = vv.getDeclaredField("mUri");
                        f4.setAccessible(true);
                        Uri uri = (Uri) f4.get(videoView);
                        url = uri.toString();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url;
    }

}
