/*
 * Builds the About dialog from the dialog_about layout and wires three text links, each of which
 * opens a browser view intent through the dialog's context. The version link and the terms link
 * use fixed addresses. The privacy link goes through openPrivacyPolicy, which is public and static
 * so it can be called without building a dialog.
 */
package com.privolor.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privolor.config.AppConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;

public class AboutDialog extends Dialog {

    public AboutDialog(final Context context) {
        super(context);
        // Window features must be requested before setContentView, which is why these two calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_about);

        TextView WaveTxt = findViewById(R.id.WaveLink);
        WaveTxt.setText(context.getResources().getString(R.string.WaveLink, "4.2.0"));
        WaveTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
                context.startActivity(browserIntent);
            }
        });
        TextView termsTxt = findViewById(R.id.TermsOfService);
        termsTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.termsUrl));
                context.startActivity(browserIntent);
            }
        });
        TextView privacyTxt = findViewById(R.id.PrivacyPolicy);
        privacyTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy(context);
            }
        });

    }

    /**
     * A null context is reported to CrashReporter and no intent is sent. Otherwise the address
     * depends on the package name: one containing "wallpaper" gets AppConfig.privacyUrl, and any
     * other gets the fixed vendor privacy page.
     */
    public static void openPrivacyPolicy(Context context) {
        if (context == null) {
            CrashReporter.logException(new RuntimeException("no context on privacy link!"));
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                context.getPackageName().contains("wallpaper") ? AppConfig.privacyUrl :
                        "http://www.app-vendor.example/privacy-policy"));
        context.startActivity(browserIntent);
    }

}
