/*
 * Password reset screen: it prefills the email from the "email" extra, checks that an email was
 * entered, shows a progress bar for two seconds and then asks Firebase to send the reset email.
 * Success toasts and closes the screen, while failure shows the Firebase message inline and keeps
 * it open.
 */
package com.privolor.feature.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.privolor.livewallpaperpro.R;

public class ForgotPasswordActivity extends AppCompatActivity {

    private ImageView closeButton;
    private EditText emailField;
    private Button recoverButton;
    private TextView signInLink;
    private ProgressBar progressBar;
    private TextView errorMessage;

    private FirebaseAuth firebaseAuth;

    private void setupListeners() {
        closeButton.setOnClickListener(view -> finish());

        recoverButton.setOnClickListener(view -> sendResetEmail());

        signInLink.setOnClickListener(view -> openSignIn());

        // Only a non-empty extra overwrites the field; opening without one leaves it as laid out.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("email"))) {
            emailField.setText(getIntent().getStringExtra("email"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        closeButton = findViewById(R.id.close);
        emailField = findViewById(R.id.email);
        recoverButton = findViewById(R.id.recover_password);
        signInLink = findViewById(R.id.sign_in);
        progressBar = findViewById(R.id.progressBar);
        errorMessage = findViewById(R.id.error_message);

        firebaseAuth = FirebaseAuth.getInstance();

        setupListeners();
    }

    /**
     * Uses the Firebase exception message if the task, exception and message are all non-null,
     * else the generic error string, and inserts it into the HTML error template.
     */
    private void showError(Task<Void> task) {
        String errorToShow;
        if (task != null && task.getException() != null && task.getException().getMessage() != null) {
            errorToShow = task.getException().getMessage();
        } else {
            errorToShow = getString(R.string.error);
        }
        errorMessage.setText(Html.fromHtml(getString(R.string.auth_error_message_template, errorToShow)));
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * An empty field shows the no-email message and stops before any request; the earlier error is
     * hidden first so only the current problem is shown.
     */
    private void sendResetEmail() {
        errorMessage.setVisibility(View.GONE);
        if (emailField.getText().toString().isEmpty()) {
            errorMessage.setText(Html.fromHtml(getString(R.string.auth_error_message_template, getString(R.string.forgot_pass_error_no_email))));
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The delayed task reads the email field when it runs, not when the button was tapped, so
        // edits made during the two seconds are what is sent. The progress bar is hidden before
        // the request starts, and each tap posts its own delayed send.
        new Handler().postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            firebaseAuth.sendPasswordResetEmail(emailField.getText().toString()).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.forgot_password_success), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    showError(task);
                }
            });
        }, 2000);
    }

    /**
     * Closes this screen and starts a new sign-in screen in its place.
     */
    private void openSignIn() {
        finish();
        startActivity(new Intent(this, AuthActivity.class));
    }
}
