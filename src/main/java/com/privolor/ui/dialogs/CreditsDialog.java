/*
 * Shows an untitled dialog with a transparent background, whose title names the app through the
 * creditsTitle format string and whose WebView loads the third-party license page from a fixed web
 * address.
 */
package com.privolor.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.privolor.livewallpaperpro.R;

public class CreditsDialog extends Dialog {

    public CreditsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_credits);

        TextView title = findViewById(R.id.creditsTitle);
        title.setText(getContext().getString(R.string.creditsTitle, getContext().getString(R.string.app_name)));

        WebView webView = findViewById(R.id.webView);
        // The page is requested when the dialog is constructed, not when it is shown.
        webView.loadUrl("http://www.app-vendor.example/3rd_party_licenses.html");

    }

}
