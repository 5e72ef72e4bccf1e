/*
 * Settings screen that loads the current values from PreferenceUtils into two seek bars, their
 * labels, a file-type field and a folder label, then saves each change as it happens. A new folder
 * is picked in FileExplorerActivity, and the result comes back through onActivityResult, where it
 * is stored and displayed. On resume the screen records a view and either loads a banner ad or,
 * when Utils.isPaid says so, hides the ad and footer.
 */
package com.pe.downloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends Activity implements View.OnClickListener{
	/**
	 * Request code that ties the folder picker's result in onActivityResult to the call that
	 * started it.
	 */
	private static final int CHANGE_FOLDER_REQUEST = 1000;
	private static final String payloadSec = "PAYLOAD_SECRET_PLACEHOLDER";
	
	private SeekBar sbMaxDownloadFiles, sbMaxThread;
	TextView tvMaxThread, tvMaxDownload, tvAppFolder;
	private EditText txtFileTypes;
	private ImageView btnChangeFolder;
	ImageView btnBack;
	private AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from API 21, hence the version guard. The flag lets the
		// window paint the status bar colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.getResources().getColor(R.color.bg_color));
		}
		setContentView(R.layout.setting_activity);
		tvMaxThread = findViewById(R.id.tvMaxThread);
		tvMaxDownload = findViewById(R.id.tvMaxDownload);
		tvAppFolder = findViewById(R.id.tvAppFolder);
		
		sbMaxThread = findViewById(R.id.sbMaxThread);
		sbMaxDownloadFiles = findViewById(R.id.sbMaxDownloadFiles);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		txtFileTypes = findViewById(R.id.txtFileTypes);
		btnChangeFolder = findViewById(R.id.btnChangeFolder);
		adView = findViewById(R.id.adView);
		
		// The initial values are set before the listeners below are attached, so filling in the
		// screen writes nothing back to preferences. parseInt needs the stored text to be numeric,
		// which holds for the "4" default and for values saved by this screen.
		sbMaxThread.setProgress(Integer.parseInt(PreferenceUtils.getMaxDownloadThread(SettingActivity.this)));
		sbMaxDownloadFiles.setProgress(Integer.parseInt(PreferenceUtils.getMaxDownloadFile(SettingActivity.this)));
		tvMaxDownload.setText(PreferenceUtils.getMaxDownloadFile(SettingActivity.this));
		tvMaxThread.setText(PreferenceUtils.getMaxDownloadThread(SettingActivity.this));
		// The label is the resource prefix, then the stored path, then a trailing slash.
		// onActivityResult rebuilds it the same way.
		tvAppFolder.setText(getString(R.string.download_folder) + PreferenceUtils.getRootFolder(SettingActivity.this) + "/");
		txtFileTypes.setText(PreferenceUtils.getAutoDownloadFileTypes(SettingActivity.this));
		
		sbMaxThread.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Position 0 is ignored, so the label and the stored value keep the last non-zero
				// position. Dragging from 3 down to 0 leaves "3".
				if(progress != 0){
					tvMaxThread.setText(Integer.toString(progress));
					PreferenceUtils.setMaxDownloadThread(SettingActivity.this, Integer.toString(progress));
				}
			}
		});
		
		sbMaxDownloadFiles.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same rule as the thread bar: position 0 neither updates the label nor is saved.
				if(progress != 0){
					tvMaxDownload.setText(Integer.toString(progress));
					PreferenceUtils.setMaxDownloadFile(SettingActivity.this, Integer.toString(progress));
				}
			}
		});
		
		txtFileTypes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable edit) {
				// Saves after every edit, upper-cased. Typing "mp3 zip" stores "MP3 ZIP", while
				// the field keeps the typed case.
				PreferenceUtils.setAutoDownloadFileTypes(SettingActivity.this, txtFileTypes.getText().toString().toUpperCase());
			}
		});
		
		findViewById(R.id.btnReview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String appPackageName = getPackageName();
				try {
				    // Tries the store app through the market: scheme. If no activity handles it,
				    // the ActivityNotFoundException leads to the web page instead.
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		
		btnChangeFolder.setOnClickListener(new View.OnClickListener() {
			private String m_chosenDir = "";
			private boolean m_newFolderEnabled = true;
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, FileExplorerActivity.class);
				// The chosen folder arrives later in onActivityResult under CHANGE_FOLDER_REQUEST.
				startActivityForResult(intent, CHANGE_FOLDER_REQUEST);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, and it closes the screen.
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DownloaderApplication.getInstance().trackScreenView("Setting Screen");
		
		try {
			// Any exception from the paid check or the ad request is caught here, so resuming the
			// screen continues without ads or hidden views.
			if(!Utils.isPaid(this)){
				AdRequest adRequest = new AdRequest.Builder().build();
		        adView.loadAd(adRequest);
			}else{
				setupViewPaid();
			}
		} catch (Exception e) {
		} 
	}
	
	private void setupViewPaid() {
		try {
			// For paid users, removes both the banner and its footer container from the layout.
			adView.setVisibility(View.GONE);
			findViewById(R.id.boxFooter).setVisibility(View.GONE);
		} catch (Exception e) {
		} 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled results and other request codes are ignored.
        if(requestCode == CHANGE_FOLDER_REQUEST && resultCode==RESULT_OK)
        {
            // The path comes from the "FOLDER_PATH" extra, and a null path leaves the stored
            // folder unchanged.
            String path = data.getExtras().getString("FOLDER_PATH");
            
            if(path != null)
            {
            	// store the chosen folder and show it
            	PreferenceUtils.setRootFolder(SettingActivity.this, path);
            	// Reads back the value just committed, so the label matches what onCreate would
            	// show next time.
            	tvAppFolder.setText(getString(R.string.download_folder) + PreferenceUtils.getRootFolder(SettingActivity.this) + "/");
                System.out.println("Callback_folderSelected: " + path);
            }
        }
    }
}
