/*
 * Runs an in-app browser that collects candidate download links while pages load and lets the user
 * pick one. The WebViewClient callbacks feed two shared lists: urls holds links offered for
 * download once they pass URLAutoDownloadFileValid and URLBlockChecking, and urlPages holds
 * non-image addresses whose bodies runParseData fetches with OkHttp on a worker thread to find
 * more links. Injected JavaScript adds the source of the page's first video element. The
 * add-download button shows while urls is non-empty; tapping it opens a dialog of deduplicated
 * http links, and picking one hands it to MainTabActivity. Downloads the WebView starts itself go
 * through Utils.startDownload and are stored in the database before the activity finishes.
 */
package com.pe.downloader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pe.downloader.adapter.LinkAdapter;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.DownloadStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

public class BrowserDetectActivityV2 extends AppCompatActivity {
    private static final int CHANGE_FOLDER_REQUEST = 1000;
    WebView webView;
    TextView btnBackToBrowser;
    LinearLayout boxYoutube;
    ImageView btnAddDownload;
    ImageView btnGo;
    ImageView btnClear;
    ImageView btnBack;
    private String mLastUrl;
    EditText txtUrlSearch;
    EditText txtLink;
    EditText txtName;
    private AdView adView;

    private TextView tvAppFolder;
    private String yoHost = "youtube";
    /**
     * Candidate download links. The UI thread, the WebView request thread and the parser thread
     * all write to it, so it is a synchronized list. It is cleared on each page start, each new
     * address, the clear button and when the dialog closes.
     */
    private List<String> urls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Snapshot of urls taken when the dialog opens. It is filtered and deduplicated on a
     * background thread, then handed to the list adapter.
     */
    private List<String> listURLS = new ArrayList<>();
    private long MEMSIZE = 4194304L;
    /**
     * Queue for runParseData: index 0 is fetched, mined for links and then removed, until the
     * queue is empty or parsing is stopped.
     */
    private List<String> urlPages = Collections.synchronizedList(new ArrayList<>());

    /**
     * 0 means no parser loop is running and 1 means one is. It is volatile so the parser thread
     * sees the 0 that shouldOverrideUrlLoading writes; that write ends the loop after its current
     * fetch.
     */
    volatile int isParsingData = 0;
    int countProcessExtractURL = 0;
    /**
     * Guard against opening a second dialog. It is reset when an item is picked, when the dialog
     * is closed, on back press, and by the add-download button before each tap.
     */
    boolean isShowDownloadDialog = false;
    /**
     * Root download folder from PreferenceUtils; every stored file_name is built under it.
     */
    String folderSelected = "";

    /**
     * Inserts the entry on a background thread, then finishes the activity from onPostExecute on
     * the main thread. The screen therefore closes only after the row is written, unlike
     * saveDownloadEntryToDb, which leaves the activity open.
     */
    private void saveQueueDownloadToDB(DownloadEntry entry) {
        // save download object into db
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DownloaderApplication.getInstance().getDb()
                        .downloadDao().insertAll(entry);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                finish();
            }
        };
        asyncTask.execute();
    }
    /**
     * Expects the launching intent to carry a "url" string extra. An empty value opens the Google
     * home page, a value starting with http is loaded as given, and anything else becomes a Google
     * search query.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_detect_activity);

        btnBackToBrowser = findViewById(R.id.btnBackToBrowser);
        boxYoutube = findViewById(R.id.boxYoutube);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        folderSelected = PreferenceUtils.getRootFolder(this);

        adView = findViewById(R.id.adView);
        // Ads and the footer are hidden for paid users. Any exception while setting up the ad is
        // swallowed, so setup of the browser continues.
        try {
            if(Utils.isPaid(BrowserDetectActivityV2.this)){
                System.out.println("BrowserDetectActivityV2: paid");

                adView.setVisibility(View.GONE);
                findViewById(R.id.boxFooter).setVisibility(View.GONE);
            } else {
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            }

        } catch (Exception e){

        }
        webView = findViewById(R.id.webView);
        btnAddDownload = findViewById(R.id.btnAddDownload);
        btnGo = findViewById(R.id.btnGo);
        btnClear = findViewById(R.id.btnClear);
        btnBack = findViewById(R.id.btnBack);
        txtUrlSearch = findViewById(R.id.txtURLSearch);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Multiple windows plus script-opened windows route pop-ups and target=_blank links to
        // onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        try {
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    // No new window is created. The touched link's address from the hit test is
                    // loaded in this same WebView, and returning false tells the WebView that no
                    // window was supplied for resultMsg.
                    WebView.HitTestResult result = view.getHitTestResult();
                    String data = result.getExtra();
                    Log.d("HitTestResult", "HitTestResult = "+data);
                    view.loadUrl(data);
                    return false;
                }
            });

        } catch (Exception e){

        }

        // Files the page itself downloads bypass the link dialog. The URL's cookies and the user
        // agent go to Utils.startDownload with the MIME type, and the entry is recorded as
        // DOWNLOADING.
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) ->{
                String cookies = CookieManager.getInstance().getCookie(downloadUrl);
                String fileName = Utils.getFileNameFromURL(downloadUrl);

                DownloadEntry entry = new DownloadEntry();
                entry.status = DownloadStatus.DOWNLOADING.ordinal();
                entry.url = downloadUrl;
                // A millisecond prefix keeps two downloads of the same name apart. For example,
                // folderSelected "/sdcard/Download" and name "a.mp4" at time 1234 give
                // "/sdcard/Download/1234_a.mp4".
                entry.file_name = folderSelected + "/" + System.currentTimeMillis() + "_"+ fileName ;
                // The key is the decimal text of String.hashCode, so it can be negative; for
                // example "abc" hashes to 96354 and is stored as "96354".
                entry.hash_url = String.valueOf(downloadUrl.hashCode());
                entry.file_type = Utils.getFileType(fileName).ordinal();
                // download_id comes back from startDownload and is set before the row is inserted,
                // so the stored row carries it.
                entry.download_id = Utils.startDownload(BrowserDetectActivityV2.this, entry, cookies, userAgent, mimetype);
                // This save also finishes the activity once the insert is done.
                saveQueueDownloadToDB(entry);

                Toast.makeText(getApplicationContext(), "Downloading File: " + mimetype, Toast.LENGTH_LONG).show();
        });
        MyWebViewClient myWebViewClient = new MyWebViewClient();

        webView.setWebViewClient(myWebViewClient);
        try{
            // A null url extra throws here; the catch then leaves the WebView without a page.
            if(url.equals("")){
                txtUrlSearch.setText("https://www.google.com");
                webView.loadUrl("https://www.google.com");
            } else {
                if (url.startsWith("http")) {
                    txtUrlSearch.setText(url);
                    webView.loadUrl(url);
                } else {
                    // The query is not copied into the address bar here; onPageStarted writes the
                    // loaded address there anyway.
                    webView.loadUrl("https://www.google.com/#q=" + url);
                }
            }
        } catch (Exception e){

        }


        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoURL();
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also drops every collected download candidate.
                urls.clear();
                txtUrlSearch.setText("");
                btnClear.setVisibility(View.GONE);
            }
        });
        btnAddDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the guard first means every tap reaches the dialog code.
                isShowDownloadDialog = false;
                processExtractURL();
            }
        });
        /*
         * Go key on the keyboard opens the URL or searches Google
         * */
        txtUrlSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    gotoURL();
                    return true;
                }
                return false;
            }
        });
        txtUrlSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible exactly while the field holds text.
                if (txtUrlSearch.getText().toString().equals("")) {
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, which steps back in WebView history before leaving
                // the screen.
                onBackPressed();
            }
        });
        boxYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // A View holds one click listener, so this replaces the one set above.
        boxYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boxYoutube.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Extracts URLs from the given HTML on a background thread and appends to urls those that are
     * downloadable and not blocked. Unlike the WebView callbacks, it does not check for links
     * already in urls.
     */
    class DetectLinkAsyncTask extends AsyncTask<Void, Void, Void> {
        private String html = "";

        public DetectLinkAsyncTask(String html) {
            this.html = html;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                List<String> tempUrls = Utils.extractUrls(html);
                for (String dUrl : tempUrls) {
                    if(URLAutoDownloadFileValid.validate(dUrl))
                        if (!URLBlockChecking.validate(dUrl))
                            urls.add(dUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Opening the dialog is the whole extraction step; the links were gathered while pages loaded.
     */
    private void processExtractURL() {
        showDownloadDialog();
    }

//region Action
    private void gotoURL() {
        DialogUtils.showLoadingProgress(BrowserDetectActivityV2.this, true);
        Utils.hideKeyboard(BrowserDetectActivityV2.this, txtUrlSearch);
        urls.clear();
        try {
            if(Utils.isValidURL(txtUrlSearch.getText().toString())){
                webView.loadUrl(txtUrlSearch.getText().toString());

            } else {
                webView.loadUrl("http://www.google.com/#q="+txtUrlSearch.getText().toString().replace(" ", "+"));
            }
        } catch (Exception e){

        }
    }
//endregion

    private void showDownloadDialog() {
        if (!isShowDownloadDialog) {
            isShowDownloadDialog = true;
            try {
                // Full-screen dialog whose layout supplies lvFile and btnClose; the window is
                // centred and stretched to match the parent in both directions.
                final Dialog dialog = new Dialog(this, R.style.full_screen_dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.file_download_dialog);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.CENTER;
                window.setAttributes(wlp);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.show();
                final ListView lvFile = dialog.findViewById(R.id.lvFile);
                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                lvFile.setOnItemClickListener((parent, view, position, id) -> {
                    // The item is the URL string the adapter was built from. downloadFile finishes
                    // the activity, and the shared lists and guard are reset so nothing stale
                    // carries over.
                    String url = (String) parent.getItemAtPosition(position);
                    downloadFile(url);

                    dialog.dismiss();
                    urls.clear();
                    listURLS.clear();
                    urlPages.clear();
                    isShowDownloadDialog = false;
                });
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        urls.clear();
                        listURLS.clear();
                        isShowDownloadDialog = false;
                        // Closing also hides the add button until a later callback finds links
                        // again.
                        btnAddDownload.setVisibility(View.GONE);

                        urlPages.clear();
                    }
                });
                // A copy, so links that callbacks add to urls meanwhile do not change the list
                // being filtered.
                listURLS = new ArrayList<>(urls);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (int i = 0; i < listURLS.size(); i++) {

                            String url = listURLS.get(i);
                            System.out.println("fileExt: url: " + url);
                            if (!url.startsWith("http")) {
                                listURLS.remove(i);
                                i--;
                            }
                        }

                        // The HashSet removes duplicates but loses order, so the dialog lists
                        // links in hash order, not discovery order.
                        Set<String> options = new HashSet<>();
                        options.addAll(listURLS);

                        listURLS.clear();

                        listURLS.addAll(options);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // Built on the UI thread after filtering ends; an empty list only shows a
                        // toast and leaves the dialog open.
                        LinkAdapter adapter = new LinkAdapter(BrowserDetectActivityV2.this, listURLS.toArray());
                        lvFile.setAdapter(adapter);
                        if (adapter.getCount() == 0) {
                            Toast.makeText(BrowserDetectActivityV2.this, getString(R.string.no_link_to_download), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Passes the chosen link as intent data to MainTabActivity. CLEAR_TOP brings an existing
     * instance forward and removes activities above it; this screen then finishes.
     */
    private void downloadFile(final String url) {
        Intent intent = new Intent(BrowserDetectActivityV2.this, MainTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        finish();
    }

    /**
     * Manual start path: the URL must pass Utils.verifyURL. The name is used without the timestamp
     * prefix that the download listener adds, and the row is saved without closing the screen.
     */
    private void startLinkToDownload(String URL, String name) {

        if (Utils.verifyURL(URL) == null) {
            Toast.makeText(BrowserDetectActivityV2.this, "Invalid Download URL", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadEntry entry = new DownloadEntry();
        entry.status = DownloadStatus.DOWNLOADING.ordinal();
        entry.url = URL;
        entry.file_name = folderSelected + "/" + name ;
        entry.hash_url = String.valueOf(URL.hashCode());
        entry.file_type = Utils.getFileType(name).ordinal();
        entry.download_id = Utils.startDownload(BrowserDetectActivityV2.this, entry);
        saveDownloadEntryToDb(entry);
    }

    /**
     * Background insert with no follow-up, so the activity stays open.
     */
    private void saveDownloadEntryToDb(final DownloadEntry entry) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DownloaderApplication.getInstance().getDb()
                        .downloadDao().insertAll(entry);
                return null;
            }
        };
        asyncTask.execute();
    }

    private boolean checkExists(String url) {
        // Holds the synchronized list's own lock for the whole scan, so other threads cannot add
        // or clear between size() and get(i).
        synchronized (urls) {
            for (int i = 0; i < urls.size(); i++) {
                String urlItem = urls.get(i);
                if (urlItem.equals(url)) {
                    return true;
                }
            }
        }

        return false;
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Sees every request the page makes, including subresources. Downloadable, unblocked, new
         * links go to urls, and non-image addresses are queued in urlPages. It returns the default
         * response, so no request is actually intercepted.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request URL accessors exist only from Lollipop onward, so older releases collect
            // nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if(request.getUrl().toString().startsWith("http")){
                    if (URLAutoDownloadFileValid.validate(request.getUrl().toString())) {
                        System.out.println("httpLink: " + request.getUrl());
                        if (checkExists(request.getUrl().toString()) == false)
                            if (!URLBlockChecking.validate(request.getUrl().toString()))
                                urls.add(request.getUrl().toString());
                    }
                    if (!URLImageValid.validate(request.getUrl().toString().toLowerCase()))
                        urlPages.add(request.getUrl().toString());
                }

            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            txtUrlSearch.setText(url);
            urls.clear();
            urlPages.clear();
            if (URLAutoDownloadFileValid.validate(url)) {
                System.out.println("httpLink: " + url);
                if (checkExists(url) == false)
                    if (!URLBlockChecking.validate(url))
                      urls.add(url);
            }
            // show the download button only when links were found
            if (urls.size() > 0) {
                if (btnAddDownload.getVisibility() == View.GONE)
                    btnAddDownload.setVisibility(View.VISIBLE);
            } else {

                if (btnAddDownload.getVisibility() == View.VISIBLE)
                    btnAddDownload.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DialogUtils.hideLoadingProgress();

            if (url.startsWith("http")) {
                if (URLAutoDownloadFileValid.validate(url)) {
                    System.out.println("httpLink: " + url);
                    if (checkExists(url) == false)
                        if (!URLBlockChecking.validate(url))
                            urls.add(url);
                }
                if (!URLImageValid.validate(url.toLowerCase()))
                    urlPages.add(url);
                addJavascriptExtractVideo();
            }
            txtUrlSearch.setText(url);
            // show the download button only when links were found
            if (urls.size() > 0) {
                if (btnAddDownload.getVisibility() == View.GONE)
                    btnAddDownload.setVisibility(View.VISIBLE);


            } else {

                if (btnAddDownload.getVisibility() == View.VISIBLE)
                    btnAddDownload.setVisibility(View.GONE);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            urlPages.clear();
            isParsingData = 0;
            try {
                if (url.startsWith("http")) {
                    txtUrlSearch.setText(url);


                    if (URLAutoDownloadFileValid.validate(url)) {
                        if (checkExists(url) == false) {
                            if (!URLBlockChecking.validate(url))
                               urls.add(url);

                        }
                    } else {
                        // The address bar was set to url above, so this tests that URL's host. A
                        // host containing yoHost is not loaded: Google opens instead and the
                        // boxYoutube notice is shown. A malformed URL throws, and the catch skips
                        // straight to the button update.
                        if (!new URL(txtUrlSearch.getText().toString()).getHost().contains(yoHost)) {

                            // Addresses containing "videoplayback" are taken as downloads without
                            // the URLAutoDownloadFileValid test.
                            if(url.contains("videoplayback")){
                                if (checkExists(url) == false) {
                                    if (!URLBlockChecking.validate(url))
                                        urls.add(url);

                                }
                            } else {

                                if (!URLImageValid.validate(url.toLowerCase()))
                                    urlPages.add(url);
                            }

                        } else {
                            // Loads Google over plain http while leaving the original navigation
                            // to the default handling returned below.
                            txtUrlSearch.setText("http://www.google.com");
                            webView.loadUrl("http://www.google.com");
                            boxYoutube.setVisibility(View.VISIBLE);
                        }
                    }

                }
            } catch (Exception ex) {
            }

            if (urls.size() > 0) {
                if (btnAddDownload.getVisibility() == View.GONE)
                    btnAddDownload.setVisibility(View.VISIBLE);
            } else {
                if (btnAddDownload.getVisibility() == View.VISIBLE)
                    btnAddDownload.setVisibility(View.GONE);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            try {


                System.out.println("httpLinkonLoadResource: " + url);
                if (url.startsWith("http")) {
                    // Unlike shouldOverrideUrlLoading, this is a substring test on the whole
                    // address bar text, not on the host.
                    if (!txtUrlSearch.getText().toString().contains(yoHost)) {
                        if(url.contains("videoplayback")){
                            if (checkExists(url) == false) {
                                if (!URLBlockChecking.validate(url))
                                    urls.add(url);
                            }

                        }else {
                            if (URLAutoDownloadFileValid.validate(url)) {
                                System.out.println("httpLinkonLoadResourceValid: " + url);
                                if (checkExists(url) == false) {
                                    if (!URLBlockChecking.validate(url))
                                       urls.add(url);
                                }
                            }else {

                                if (!URLImageValid.validate(url.toLowerCase())) {
                                    if(!URLAdsContentValid.validate(url)){
                                        urlPages.add(url);
                                        if (!URLBlockChecking.validate(url))
                                            urls.add(url);
                                        System.out.println("httpLinkonLoadResourceValid_Parse: " + url);

                                        if (urls.size() > 0) {
                                            if (btnAddDownload.getVisibility() == View.GONE)
                                                btnAddDownload.setVisibility(View.VISIBLE);
                                        } else {
                                            if (btnAddDownload.getVisibility() == View.VISIBLE)
                                                btnAddDownload.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                        // Starts at most one parser: runParseData sets the flag to 1 before its
                        // thread starts, so later callbacks see 1 and skip.
                        if (isParsingData == 0) {
                            runParseData();
                        }


                    }
                }
            } catch (Exception ex) {
            }

        }
    }

    private void runParseData() {
        // The Handler is built on the calling thread's looper, so its callback runs on that
        // thread. That lets the worker request a button update without touching views itself.
        Handler handlerButtonDownload = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (urls.size() > 0) {
                    if (btnAddDownload.getVisibility() == View.GONE)
                        btnAddDownload.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is 0 when no parser is running and 1 while one is. Only onLoadResource
                // starts a thread, and only when it sees 0; the flag is set before the start.
                if (isParsingData == 0) isParsingData = 1;
                try {
                    // Drains urlPages from the head with blocking calls on the shared OkHttp
                    // client. The loop condition rereads the flag on each pass.
                    while (urlPages.size() > 0 && (isParsingData == 1)) {

                        String urlPage = urlPages.get(0);
                        Request request = new Request.Builder().url(urlPage).build();

                        Response response = DownloaderApplication.okHttpClient.newCall(request)
                                .execute();

                        String contentType = response.header("Content-Type");


                        if (contentType != null) {
                            contentType = contentType.toLowerCase();
                            // Only textual bodies are read and mined for links. The header is
                            // lowercased first, so "Text/HTML; charset=UTF-8" matches html. A
                            // video response makes the fetched page address itself a candidate.
                            if (contentType.contains("html") || contentType.contains("json") || contentType.contains("css") || contentType.contains("javascript")) {
                                BufferedReader r = new BufferedReader(new InputStreamReader(response.body().byteStream()), 1024);
                                StringBuilder total = new StringBuilder();
                                // Lines are joined with no separator between them.
                                for (String line; (line = r.readLine()) != null; ) {
                                    total.append(line);
                                }
                                r.close();
                                String text = total.toString();

                                if (!text.equals("")) {

                                    List<String> tempUrls = Utils.extractUrls(text);
                                    // Only absolute http links that pass the downloadable,
                                    // duplicate and block tests are added.
                                    if (tempUrls != null) {
                                        for (int j = 0; j < tempUrls.size(); j++) {
                                            String dUrl = tempUrls.get(j);
                                            System.out.println("tempUrls.get(j): " + tempUrls.get(j));
                                            if (tempUrls.get(j).startsWith("http")) {
                                                if (URLAutoDownloadFileValid.validate(dUrl)) {
                                                    if (checkExists(dUrl) == false) {
                                                        if (!URLBlockChecking.validate(dUrl))
                                                            urls.add(tempUrls.get(j));

                                                    }
                                                }

                                            }

                                        }
                                        tempUrls.clear();
                                    }
                                }


                            } else if (contentType.contains("video")) {
                                if (checkExists(urlPage) == false)
                                    if (!URLBlockChecking.validate(urlPage))
                                        urls.add(urlPage);
                            }
                        }


                        // Empty message that asks the UI-thread handler to show the button when
                        // urls is non-empty.
                        handlerButtonDownload.sendEmptyMessage(0);
                        // Removes the head only after it is processed. An exception leaves that
                        // head in place and ends the loop, because the catch is outside it.
                        urlPages.remove(0);

                        response.close();

                        System.out.println("urlPagesSize: " + urlPages.size());

                    }
                } catch (Exception ex) {
                }
                // Only a 1 is cleared back to 0; if shouldOverrideUrlLoading already wrote 0, the
                // value stays 0.
                if (isParsingData == 1) isParsingData = 0;
                System.out.println("urlPagesSizeFinished: " + urlPages.size());
                if (urlPages.size() > 0) {
                    System.out.println("urlPagesSizeFinished: " + urlPages.get(0));
                }
            }
        });
        // Set before start so the flag is already 1 when the next onLoadResource call checks it.
        isParsingData = 1;
        thread.start();
    }

    private void addJavascriptExtractVideo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The script returns the src of the first source child of the first video element,
            // falling back to that video's own src. Any error yields no value.
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:try{");
            sb.append("var video  = document.getElementsByTagName('video'); ");
            sb.append("var currentSrc=''; ");
            sb.append("try{ ");
            sb.append("var sources  = video[0].getElementsByTagName('source');");
            sb.append("currentSrc = sources[0].src ;");
            sb.append("}catch(error1){} ");
            sb.append("if(!currentSrc){");
            sb.append("currentSrc = video[0].src ;");
            sb.append("}");


            sb.append(" return currentSrc;");
            sb.append("}catch(error){}");


            // The body is wrapped in an immediately invoked function so its return statement
            // becomes the result. The callback receives that result JSON-encoded, for example a
            // quoted string.
            webView.evaluateJavascript(
                    "(function() { "
                            + sb.toString() + " })();",
                    new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String html) {
                            addVideoLink(html);
                        }
                    });
        }
    }

    /**
     * Receives the JSON-encoded result: "null" means no value was returned. An empty source
     * arrives as a pair of quotes and ends up as "", which the dialog's http filter later drops.
     */
    private void addVideoLink(String html){
        if(html!= null)
            if(!html.equals("null")) {
                String url = html.replace("\"", "");
                System.out.println("URLVIDEO: " + url);
                   if (!URLBlockChecking.validate(url))
                        urls.add(url);

                    if (urls.size() > 0) {
                        if (btnAddDownload.getVisibility() == View.GONE)
                            btnAddDownload.setVisibility(View.VISIBLE);
                    }
            }

    }

    @Override
    public void onBackPressed() {
        // Resets the dialog guard and stops any load. It then steps back in page history, or
        // leaves the screen when there is none or the WebView call throws.
        isShowDownloadDialog = false;

        try {
            webView.stopLoading();
        } catch (Exception e){

        }
        try{
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }

        } catch (Exception e){
            super.onBackPressed();
        }


    }

    @Override
    protected void onDestroy() {
        try {
            // Tears the WebView down: stops and pauses it, clears history and cache, blanks the
            // page, destroys it and drops the reference. Errors are swallowed so super.onDestroy
            // always runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.stopLoading();
                webView.onPause();
                webView.clearHistory();
                webView.clearCache(true); //clear cache
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.removeAllViews();
                webView.destroy();
                webView = null;

            }
        }catch (Exception e){

        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view each time the activity returns to the foreground.
        DownloaderApplication.getInstance().trackScreenView( "Browser Screen Screen");
    }
}
