/*
 * Shows the package names from the my_products string array in a plain list, and a tap opens that
 * package's store page. openStore first tries a market: link and falls back to the web store
 * address when no app handles it.
 */
package com.pe.downloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the maker's apps by package name and opens the tapped one's store page.
 */
public class MyProductActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarColor(this);
        setContentView(R.layout.my_product_activity);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Final so the click lambda can index it by the tapped position.
        final String[] packages = getResources().getStringArray(R.array.my_products);
        ListView lvFile = findViewById(R.id.lvFile);
        lvFile.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, packages));
        lvFile.setOnItemClickListener((parent, view, position, id) -> openStore(packages[position]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloaderApplication.getInstance().trackScreenView("My Product Screen");
    }

    private void openStore(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
