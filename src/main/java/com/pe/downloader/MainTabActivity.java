/*
 * Main screen of a download manager: it shows a queue page and a finished page in a pager, fills
 * both from the app's database on background tasks, and routes taps from the header, the
 * right-hand drawer and the edit bar. New downloads come from an add dialog, opened by a button or
 * by the launch intent's data URI. The dialog hands each entry to Utils.startDownload and stores
 * it with DOWNLOADING status. A registered receiver later marks the row FINISHED and reloads the
 * queue. Shared state includes the file-type filter used by every reload, the selected folder and
 * the dialog's text fields, which onActivityResult updates when the folder picker returns.
 * initData, run from onResume, must fill myPages before any reload finishes, because each reload's
 * onPostExecute casts entries 0 and 1.
 */
package com.pe.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pe.downloader.adapter.TabPageAdapter;
import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.enums.DownloadStatus;
import com.pe.downloader.enums.FileType;
import com.pe.downloader.enums.TabType;
import com.pe.downloader.tool.ConstantParams;
import com.pe.downloader.view.FinishedView;
import com.pe.downloader.view.ITabView;
import com.pe.downloader.view.QueueView;
import com.pe.downloader.zbar.ZBarConstants;
import com.pe.downloader.zbar.ZBarScannerActivity;

import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends Activity implements View.OnClickListener {
    private ImageView btnBrowser, btnDeleteSelected, btnCancelDeteled, btnQaScanner;
    private DrawerLayout mDrawerLayout;
    private ViewPager viewPager;
    private TabPageAdapter tabPageAdapter;
    /**
     * Once initData has run, index 0 holds a QueueView and index 1 a FinishedView. The casts in
     * the reload, cancel and delete methods depend on that order.
     */
    private List<ITabView> myPages = new ArrayList<>();
    private View lineTab1, lineTab2;
    private LinearLayout boxCommand;
    private View menuRight;
    private LinearLayout btnAll, btnCompressed, btnVideo, btnDocument, btnMusic, btnPrograms, btnImage, btnOthers, btnReview
            , btnBrowserMenu, btnQueueTab, btnFinishedTab, btnFileManager, btnMyProduct, btnBarScanner;
    /**
     * Null means all file types. Only filterData changes it, and every list reload reads it.
     */
    private FileType fileTypeFillter = null;
    /**
     * Registered in onCreate and unregistered in onDestroy. It handles only the system
     * download-complete action and the app's own list-update action.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // If the broadcast has no id extra, the DAO update receives 0.
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
                // The database write runs off the main thread. The queue reload waits until
                // onPostExecute, so it reads the row after it has been set to FINISHED and the
                // entry drops out of the DOWNLOADING-only queue list.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // A failed update is swallowed, but onPostExecute still reloads the list.
                        try {
                            DownloaderApplication.getInstance().getDb().downloadDao()
                                    .updateDownloadFinished(downloadId, DownloadStatus.FINISHED.ordinal());
                        } catch (Exception e) {

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Only the queue page is refreshed here. The finished page reloads when
                        // page 1 is selected, on resume, or when a filter is chosen.
                        loadDownloadList(fileTypeFillter);
                    }
                }.execute();

            } else {
                if (ConstantParams.ACTION_UPDATE_DOWLOAD_LIST.equals(action)) {
                    loadDownloadList(fileTypeFillter);
                }
            }
        }
    };

    private AdView adView;
    /**
     * The two request codes differ from CHANGE_FOLDER_REQUEST (1000) and from the storage request
     * code 1, so the result callbacks can tell the requests apart.
     */
    private static final int ZBAR_SCANNER_REQUEST = 1001;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(ConstantParams.ACTION_UPDATE_DOWLOAD_LIST);
        // Registering before the layout is built means a broadcast can arrive whenever the
        // activity exists, not only while it is resumed.
        registerReceiver(broadcastReceiver, intentFilter);

        // Host name assembled from separate string resources
        yoHost = getString(R.string.yo_string)
                + getString(R.string.u_string)
                + getString(R.string.tu_string)
                + getString(R.string.be_string);

        // On API 23+ this may show the storage permission prompt. Its boolean is ignored here, and
        // the answer arrives under request code 1, which the permission callback passes to its
        // default branch.
        isStoragePermissionGranted();
        setContentView(R.layout.main_tab_activity);
        adView = findViewById(R.id.adView);

        // setStatusBarColor exists only from API 21, hence the version check. The
        // draws-system-bar-backgrounds flag is needed for the colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.bg_color));
        }
        btnBrowser = findViewById(R.id.btnBrowser);
        btnBrowser.setOnClickListener(this);

        btnCancelDeteled = findViewById(R.id.btnCancelDeteled);
        btnCancelDeteled.setOnClickListener(this);
        boxCommand = findViewById(R.id.boxCommand);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.btnAddDownload).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);

        menuRight = findViewById(R.id.menuRight);

        btnDeleteSelected = findViewById(R.id.btnDeleteSelected);
        btnDeleteSelected.setOnClickListener(this);

        btnQaScanner = findViewById(R.id.btnQaScanner);
        btnQaScanner.setOnClickListener(this);

        btnAll = findViewById(R.id.btnAll);
        btnCompressed = findViewById(R.id.btnCompressed);
        btnDocument = findViewById(R.id.btnDocument);
        btnVideo = findViewById(R.id.btnVideo);
        btnMusic = findViewById(R.id.btnMusic);
        btnPrograms = findViewById(R.id.btnPrograms);
        btnImage = findViewById(R.id.btnImage);
        btnOthers = findViewById(R.id.btnOthers);
        btnReview = findViewById(R.id.btnReview);
        btnBrowserMenu = findViewById(R.id.btnBrowserMenu);
        btnQueueTab = findViewById(R.id.btnQueueTab);
        btnFinishedTab = findViewById(R.id.btnFinishedTab);
        btnFileManager = findViewById(R.id.btnFileManager);
        btnMyProduct = findViewById(R.id.btnMyProduct);
        btnBarScanner = findViewById(R.id.btnBarScanner);

        findViewById(R.id.btnMenuTop).setOnClickListener(this);

        lineTab1 = findViewById(R.id.lineTab1);
        lineTab2 = findViewById(R.id.lineTab2);
        viewPager = findViewById(R.id.viewPager);
        // With only two pages, a limit of 2 keeps both page views alive while the other one is
        // shown.
        viewPager.setOffscreenPageLimit(2);

        btnAll.setOnClickListener(this);
        btnCompressed.setOnClickListener(this);
        btnDocument.setOnClickListener(this);
        btnVideo.setOnClickListener(this);
        btnMusic.setOnClickListener(this);
        btnPrograms.setOnClickListener(this);
        btnImage.setOnClickListener(this);
        btnOthers.setOnClickListener(this);
        btnReview.setOnClickListener(this);
        btnQueueTab.setOnClickListener(this);
        btnFinishedTab.setOnClickListener(this);
        btnBrowserMenu.setOnClickListener(this);
        btnFileManager.setOnClickListener(this);
        btnMyProduct.setOnClickListener(this);
        btnBarScanner.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // The page index is used directly as a TabType ordinal, so position 0 must map
                    // to Queue. switchTab then moves the indicator lines and requests the page
                    // that is already selected.
                    switchTab(TabType.values()[position]);
                    // Reloading on each visit to page 1 picks up downloads that finished while the
                    // queue page was shown.
                    if (position == 1)
                        loadFinishedList(fileTypeFillter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        try {
            // When the activity is launched with a data URI, the add dialog opens with that URI's
            // string as the link.
            if (getIntent().getData() != null) {
                showPopup(getIntent().getData().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.barMenuRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCloseMenu();
            }
        });
    }

    /**
     * Runs on every onResume. It discards and rebuilds both pages and the adapter, so anything a
     * page held in memory is lost on each resume. It then starts both list loads.
     */
    private void initData() {
        switchTab(TabType.Queue);
        myPages.clear();
        myPages.add(new QueueView(this));
        myPages.add(new FinishedView(this));
        tabPageAdapter = new TabPageAdapter(this, myPages);
        viewPager.setAdapter(tabPageAdapter);
        // Every touch on the pager is copied with MotionEvent.obtain and passed to the finished
        // page. Returning false lets the pager still handle swipes.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            private MotionEvent tempEvent;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    tempEvent = MotionEvent.obtain(event);
                    myPages.get(1).onTouchEvent(tempEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Both loads are asynchronous. Their results reach the freshly created pages on the main
        // thread.
        loadDownloadList(fileTypeFillter);
        loadFinishedList(fileTypeFillter);
    }

    /**
     * The status list holds only the DOWNLOADING ordinal. When a type is given, the DAO filters by
     * its ordinal as well. The entries go to QueueView.addQueueList in onPostExecute.
     */
    private void loadDownloadList(final FileType fileType) {
        final List<Integer> downloadStatus = new ArrayList<>();
        downloadStatus.add(DownloadStatus.DOWNLOADING.ordinal());
        new AsyncTask<Void, Void, Void>() {
            List<DownloadEntry> downloadEntries;

            @Override
            protected Void doInBackground(Void... voids) {
                if (fileType == null)
                    downloadEntries = DownloaderApplication.getInstance().getDb().downloadDao().loadAllDownloading(downloadStatus);
                else
                    downloadEntries = DownloaderApplication.getInstance().getDb().downloadDao().loadAllDownloadingWithFileType(downloadStatus, fileType.ordinal());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((QueueView) myPages.get(0)).addQueueList(downloadEntries);
            }
        }.execute();
    }

    /**
     * Asks the system DownloadManager for downloads matching the given STATUS_* value and collects
     * their COLUMN_ID values as ints. It returns an empty list when nothing matches.
     */
    private List<Integer> getDownloadByStatus(int status) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(status);
        DownloadManager downloadManager = DownloaderApplication.getInstance().getDownloadManager();
        Cursor c = downloadManager.query(query);
        List<Integer> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        return rows;
    }

    /**
     * Loads FINISHED rows, narrowed by the type's ordinal when one is given, and hands them to
     * FinishedView.initData on the main thread.
     */
    private void loadFinishedList(final FileType fileType) {
        new AsyncTask<Void, Void, Void>() {
            List<DownloadEntry> downloadEntries;

            @Override
            protected Void doInBackground(Void... voids) {
                if (fileType == null)
                    downloadEntries = DownloaderApplication.getInstance().getDb().downloadDao().loadAllFinished(DownloadStatus.FINISHED.ordinal());
                else
                    downloadEntries = DownloaderApplication.getInstance().getDb().downloadDao().loadAllFinishedWithFileType(DownloadStatus.FINISHED.ordinal(), fileType.ordinal());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((FinishedView) myPages.get(1)).initData(downloadEntries);
            }
        }.execute();
    }

    /**
     * Dispatches by view id. The two scanner buttons share one branch, and the drawer items
     * usually toggle the drawer after acting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSetting:
                openSettingScreen();
                break;
            case R.id.btnAddDownload:
                DownloaderApplication.getInstance().trackEvent("MainScreen", "ShowPopupAdd", "btnAddDownload");
                // An empty link gives an empty link field and a file name taken from
                // Utils.getFileNameFromURL("").
                showPopup("");
                break;
            case R.id.btnAll:
                // Passing null clears the filter so the finished list shows every type.
                filterData(null);
                break;
            case R.id.btnCompressed:
                filterData(FileType.Compressed);
                break;
            case R.id.btnDocument:
                filterData(FileType.Document);
                break;
            case R.id.btnVideo:
                filterData(FileType.Video);
                break;
            case R.id.btnMusic:
                filterData(FileType.Music);
                break;
            case R.id.btnPrograms:
                filterData(FileType.Programs);
                break;
            case R.id.btnImage:
                filterData(FileType.Image);
                break;
            case R.id.btnOthers:
                filterData(FileType.Others);
                break;
            case R.id.btnReview:
                openAppreview();
                break;
            case R.id.btnMenuTop:
                openCloseMenu();
                break;
            case R.id.btnBrowser:
                showBrowser("");
                break;
            case R.id.btnBrowserMenu:
                showBrowser("");
                // This differs from btnBrowser only in that it also toggles the drawer.
                openCloseMenu();
                break;
            case R.id.btnQueueTab:
                switchTab(TabType.Queue);
                break;
            case R.id.btnFinishedTab:
                switchTab(TabType.Finished);
                break;
            case R.id.btnCancelDeteled:
                cancelDeleted();
                break;
            case R.id.btnDeleteSelected:
                deleteSelected();
                break;
            case R.id.btnFileManager:
                openFileManager();
                break;
            case R.id.btnMyProduct:
                openMyProduct();
                break;
            case R.id.btnQaScanner:
            case R.id.btnBarScanner:
                openBarScanner();
                break;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * yields false. For an installed package, the result is the application's enabled flag.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    /**
     * On API 23+ without the CAMERA permission, it only requests the permission and returns. The
     * scanner is then launched from onRequestPermissionsResult if the permission is granted.
     */
    private void openBarScanner() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }
        }


        Intent startScan = new Intent(this, ZBarScannerActivity.class);
        startActivityForResult(startScan, ZBAR_SCANNER_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only one permission is requested under this code, so index 0 holds its result.
                // A cancelled request delivers no results and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    Intent startScan = new Intent(this, ZBarScannerActivity.class);
                    startActivityForResult(startScan, ZBAR_SCANNER_REQUEST);
                    // The drawer is toggled here because the scanner was launched from the
                    // permission result, not through the normal path.
                    openCloseMenu();
                } else {
                    // Permission Denied
                    Toast.makeText(MainTabActivity.this, "CAMERA Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                // The storage permission request (code 1) lands here.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openMyProduct() {
        startActivity(new Intent(this, MyProductActivity.class));
        openCloseMenu();
    }

    private void openFileManager() {
        startActivity(new Intent(this, FileManagerActivity.class));
        openCloseMenu();
    }

    /**
     * Tries the store app's market: scheme first. If no activity handles it, it opens the web
     * listing instead. Either way the drawer is then toggled.
     */
    private void openAppreview() {
        final String appPackageName = getPackageName(); // getPackageName() from Context
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        openCloseMenu();
    }

    /**
     * The url extra may be empty. CLEAR_TOP brings an existing browser instance forward and clears
     * activities above it, and NEW_TASK lets it start in its own task if declared so.
     */
    private void showBrowser(String url) {
        Intent i = new Intent(this, BrowserDetectActivityV2.class);
        i.putExtra("url", url);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Acts on whichever page is showing and always hides the command bar. deleteSelected, by
     * contrast, leaves the bar's visibility alone.
     */
    private void cancelDeleted() {
        if (viewPager.getCurrentItem() == 0)
            ((QueueView) myPages.get(0)).cancelSelected();
        else
            ((FinishedView) myPages.get(1)).cancelSelected();
        boxCommand.setVisibility(View.GONE);
    }

    private void deleteSelected() {
        if (viewPager.getCurrentItem() == 0)
            ((QueueView) myPages.get(0)).deleteSelected();
        else
            ((FinishedView) myPages.get(1)).deleteSelected();
    }

    private void openSettingScreen() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Stores the filter but reloads only the finished list. The queue list uses the new filter
     * only at its next reload.
     */
    private void filterData(FileType fileType) {
        fileTypeFillter = fileType;
        loadFinishedList(fileTypeFillter);
        openCloseMenu();
    }

    /**
     * Any value other than Queue is treated as Finished. The indicator line under the active tab
     * is shown and the other is made invisible, so the layout keeps its space.
     */
    private void switchTab(TabType tabType) {
        if (tabType == TabType.Queue) {
            lineTab1.setVisibility(View.VISIBLE);
            lineTab2.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(0, true);
        } else {
            lineTab1.setVisibility(View.INVISIBLE);
            lineTab2.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(1, true);
        }
    }

    /**
     * If menuRight is not a drawer child of this DrawerLayout, the library throws. That exception,
     * like any other, is swallowed here.
     */
    public void openCloseMenu() {
        try {
            if (!mDrawerLayout.isDrawerOpen(menuRight))
                mDrawerLayout.openDrawer(menuRight);
            else
                mDrawerLayout.closeDrawer(menuRight);
        } catch (Exception e) {
        }
    }

    /**
     * Each opening resets folderSelected from preferences and stores the dialog's views in
     * activity fields, so a folder picked later can update tvAppFolder. The default name comes
     * from the URL. For a link Utils.isTube accepts, the name is yoHost plus "_video_", the
     * current millis and ".mp4"; for example, millis 12345 gives yoHost + "_video_12345.mp4".
     */
    public void showPopup(String url) {
        folderSelected = PreferenceUtils.getRootFolder(MainTabActivity.this);
        final Dialog dialog = new Dialog(MainTabActivity.this, R.style.full_screen_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        final TextView btnStart = dialog.findViewById(R.id.btnStart);
        final TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        final TextView btnAdd = dialog.findViewById(R.id.btnAdd);
        final ImageView btnChangeFolder = dialog.findViewById(R.id.btnChangeFolder);

        txtName = dialog.findViewById(R.id.txtName);
        txtLink = dialog.findViewById(R.id.txtLink);
        tvAppFolder = dialog.findViewById(R.id.tvAppFolder);
        tvAppFolder.setText(getString(R.string.download_folder) + folderSelected + "/");
        txtLink.setText(url);
        String name = Utils.getFileNameFromURL(url);
        if (Utils.isTube(url))
            name = yoHost+ "_video" + "_" + System.currentTimeMillis() + ".mp4";
        // Only the exact name "videoplayback" gets ".mp4" here. The text watcher below does not
        // repeat this step.
        if (name.equals("videoplayback")) {
            name = "videoplayback.mp4";
        }
        txtName.setText(name);
        txtLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Utils.isTube(txtLink.getText().toString()))
                    txtName.setText(yoHost+ "_video" + "_" + System.currentTimeMillis() + ".mp4");
                else
                    txtName.setText(Utils.getFileNameFromURL(txtLink.getText().toString()));
            }
        });

        // Add and Start both reject an empty name and then dismiss the dialog. Both build, start
        // and store the entry the same way. The add path alone also falls back to a name derived
        // from the URL.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!txtName.getText().toString().equals("")) {
                    String url = txtLink.getText().toString();
                    addLinkToDownload(url, txtName.getText().toString());
                    dialog.dismiss();
                } else {
                    Toast.makeText(MainTabActivity.this, getString(R.string.please_enter_download_file_name), Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!txtName.getText().toString().equals("")) {
                    startLinkToDownload(txtLink.getText().toString(), txtName.getText().toString());
                    dialog.dismiss();
                } else {
                    Toast.makeText(MainTabActivity.this, getString(R.string.please_enter_download_file_name), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The dialog stays open while the picker runs. Its result arrives in onActivityResult
        // under CHANGE_FOLDER_REQUEST and rewrites folderSelected and tvAppFolder.
        btnChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainTabActivity.this, FileExplorerActivity.class);
                startActivityForResult(intent, CHANGE_FOLDER_REQUEST);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a confirmation dialog. Start opens the in-app browser at the captured url and closes
     * the dialog; Cancel just closes it.
     */
    public void showPopupBrowser(String url) {
        final Dialog dialog = new Dialog(MainTabActivity.this, R.style.full_screen_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.browser_confirm_connect);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        final TextView btnStart = dialog.findViewById(R.id.btnStart);
        final TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        btnStart.setOnClickListener(view -> {
            showBrowser(url);
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * If Utils.verifyURL returns null, only a toast is shown and nothing is stored. file_name
     * joins folder and title, so "Download" and "a.zip" give "Download/a.zip". hash_url is the
     * decimal text of String.hashCode of the URL. The download is started before the row is saved,
     * so download_id holds Utils.startDownload's return value.
     */
    private void startLinkToDownload(String url, String fileTitle) {
        if (Utils.verifyURL(url) == null) {
            Toast.makeText(MainTabActivity.this, getString(R.string.invalid_download_url), Toast
                    .LENGTH_SHORT).show();
            return;
        }
        final DownloadEntry entry = new DownloadEntry();
        entry.status = DownloadStatus.DOWNLOADING.ordinal();
        entry.url = url;
        entry.file_name = folderSelected + "/" + fileTitle;
        entry.hash_url = String.valueOf(url.hashCode());
        entry.file_type = Utils.getFileType(fileTitle).ordinal();
        entry.download_id = Utils.startDownload(this, entry);
        saveQueueDownloadToDB(entry);
    }

    /**
     * Inserts on a background task and then reloads the queue, so the new entry appears only after
     * the insert completes.
     */
    private void saveQueueDownloadToDB(final DownloadEntry entry) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                DownloaderApplication.getInstance().getDb().downloadDao().insertAll(entry);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                loadDownloadList(fileTypeFillter);
            }
        }.execute();
    }


    /**
     * Same flow as startLinkToDownload, except that an empty title is first replaced by the name
     * Utils derives from the URL.
     */
    private void addLinkToDownload(String url, String fileTitle) {
        if (Utils.verifyURL(url) == null) {
            Toast.makeText(MainTabActivity.this, getString(R.string.invalid_download_url), Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileTitle.equals(""))
            fileTitle = Utils.getFileNameFromURL(url);
        final DownloadEntry entry = new DownloadEntry();
        entry.status = DownloadStatus.DOWNLOADING.ordinal();
        entry.url = url;
        entry.file_name = folderSelected + "/" + fileTitle;
        entry.hash_url = String.valueOf(url.hashCode());
        entry.file_type = Utils.getFileType(fileTitle).ordinal();
        entry.download_id = Utils.startDownload(this, entry);
        saveQueueDownloadToDB(entry);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Request code for the folder picker launched from the add dialog.
     */
    private static final int CHANGE_FOLDER_REQUEST = 1000;
    /**
     * Filled from preferences each time the add dialog opens, and replaced by the picker's
     * FOLDER_PATH. It prefixes every stored file_name.
     */
    String folderSelected = "";
    private TextView tvAppFolder;
    /**
     * These stay null until showPopup first runs, and then point at the most recently opened
     * dialog's views.
     */
    EditText txtLink;
    EditText txtName;
    /**
     * Built in onCreate and used as the prefix of the names generated for links Utils.isTube
     * accepts.
     */
    private String yoHost;

    /**
     * Animates to the queue page without touching the tab indicator lines.
     */
    public void showDownloadTab() {
        viewPager.setCurrentItem(0, true);
    }

    /**
     * Both changes are posted to boxCommand, so they run on the UI thread after the current
     * message, even if the caller is on another thread.
     */
    public void showEditMode(boolean b) {
        if (b) {
            boxCommand.post(new Runnable() {
                @Override
                public void run() {
                    boxCommand.setVisibility(View.VISIBLE);
                }
            });

        } else {
            boxCommand.post(new Runnable() {
                @Override
                public void run() {
                    boxCommand.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Returns true at once below API 23 or when already granted. Otherwise it logs, starts the
     * request with code 1 and returns false before the user answers.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("MainActivity", "Permission is granted");
                return true;
            } else {
                Log.v("MainActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("MainActivity", "Permission is granted");
            return true;
        }
    }

    /**
     * An open drawer is closed first. Otherwise, an unpaid user with a loaded interstitial sees
     * the ad and finish happens in the ad's onAdClosed. In every other case the activity finishes
     * directly, and exceptions are swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mDrawerLayout.isDrawerOpen(menuRight))
                mDrawerLayout.closeDrawer(menuRight);
            else {
                if (!Utils.isPaid(this)) {
                    if (mInterstitialAd != null) {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else
                    finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Recreated on every onResume for unpaid users. For paid users it stays null, or keeps the ad
     * from an earlier resume.
     */
    InterstitialAd mInterstitialAd;

    /**
     * The folder picker result updates the open dialog's folder. The scanner result closes the
     * drawer and, when the scan succeeded, opens its text in the browser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHANGE_FOLDER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A missing data intent or extras bundle throws and is caught, leaving the
                    // shown folder as it was.
                    folderSelected = data.getExtras().getString("FOLDER_PATH");
                    tvAppFolder.setText(this.getString(R.string.download_folder) + folderSelected + "/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ZBAR_SCANNER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    mDrawerLayout.closeDrawer(menuRight);
                } catch (Exception e) {
                }
                // The scanned text is passed to the browser as a URL without any checks.
                String scanResult = data.getStringExtra(ZBarConstants.SCAN_RESULT);
                System.out.println("scanResult: "+scanResult);
                showBrowser(scanResult);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    mDrawerLayout.closeDrawer(menuRight);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each resume rebuilds the pages and reloads both lists, so changes made in other screens
     * appear. It then sets up ads depending on paid status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
        DownloaderApplication.getInstance().trackScreenView("Download Home Screen");
        try {
            // For paid users the banner and its footer are hidden and no ad is requested.
            if (!Utils.isPaid(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            else {
                adView.setVisibility(View.GONE);
                findViewById(R.id.boxFooter).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        try {
            if (!Utils.isPaid(this)) {
                // A new interstitial is loaded on each resume. Closing it ends the activity, which
                // completes the back-press flow.
                mInterstitialAd = new InterstitialAd(DownloaderApplication.getContext());
                mInterstitialAd.setAdUnitId(getString(R.string.ad_id_home_interstitial));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                // Create ad request
                AdRequest adRequest = new AdRequest.Builder().build();
                // Begin loading your interstitial
                mInterstitialAd.loadAd(adRequest);
            }
        } catch (Exception e) {
        }
    }
}
