package net.dorrilin.common;

import android.os.Bundle;

// Shows the extra "url" in a WebViewFragment, titled by the extra "title".
public class PDFViewer extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("address", getIntent().getStringExtra("url"));
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The web view goes back through its history first.
        if (!((WebViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).onBackPressed())
            super.onBackPressed();
    }
}
