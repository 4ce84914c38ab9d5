/*
 * Account creation screen: it prefills the email from the "email" extra, checks that all three
 * fields are filled and the two passwords match, then creates the Firebase account. On success it
 * toasts, sets RESULT_OK and closes; when opened from the sign-in screen, which forwards its
 * result slot here, that result reaches the sign-in screen's caller. Failures show the Firebase
 * message inline and keep the screen open.
 */
package com.privolor.feature.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.privolor.livewallpaperpro.R;

public class RegisterActivity extends AppCompatActivity {

    private ImageView closeButton;
    private EditText emailField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private Button registerButton;
    private TextView signInLink;
    private TextView errorMessage;

    private FirebaseAuth firebaseAuth;

    /**
     * Wires the three click handlers and copies a non-empty "email" extra into the email field; an
     * absent or empty extra leaves the field as laid out.
     */
    private void setupListeners() {
        closeButton.setOnClickListener(view -> finish());

        registerButton.setOnClickListener(view -> register());

        signInLink.setOnClickListener(view -> openSignIn());

        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("email"))) {
            emailField.setText(getIntent().getStringExtra("email"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        closeButton = findViewById(R.id.close);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        repeatPasswordField = findViewById(R.id.repeat_password);
        registerButton = findViewById(R.id.register);
        signInLink = findViewById(R.id.sign_in);
        errorMessage = findViewById(R.id.error_message);

        firebaseAuth = FirebaseAuth.getInstance();

        setupListeners();
    }

    /**
     * Checks run in order and stop at the first failure: an empty field is reported before a
     * mismatch, so password "a" with an empty repeat shows the fill-all-fields message. The
     * comparison is exact with no trimming, so "pass" and "pass " count as different.
     */
    private void register() {
        errorMessage.setVisibility(View.GONE);

        if (emailField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty() ||
                repeatPasswordField.getText().toString().isEmpty()) {
            errorMessage.setText(Html.fromHtml(getString(R.string.auth_error_message_template,
                    getString(R.string.register_error_fill_all_fields))));
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        if (!passwordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
            errorMessage.setText(Html.fromHtml(getString(R.string.auth_error_message_template,
                    getString(R.string.register_error_passwords_dont_match))));
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        firebaseAuth.createUserWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Firebase signs the new account in as part of creating it, so
                        // getCurrentUser returns that user here.
                        onRegistered(firebaseAuth.getCurrentUser());
                    } else {
                        showError(task);
                        // Passing null leaves the screen open with the error showing.
                        onRegistered(null);
                    }
                });
    }

    /**
     * Closes this screen and starts a new sign-in screen; the one that opened registration had
     * already finished.
     */
    private void openSignIn() {
        finish();
        startActivity(new Intent(this, AuthActivity.class));
    }

    /**
     * Acts only on a non-null user; null is ignored so the failure branch can make the same call
     * without closing the screen.
     */
    private void onRegistered(@Nullable FirebaseUser user) {
        if (user != null) {
            Toast.makeText(RegisterActivity.this, getString(R.string.register_success), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Uses the Firebase exception message if the task, exception and message are all non-null,
     * else the generic error string, and shows it inline through the HTML error template.
     */
    private void showError(Task<AuthResult> task) {
        String errorToShow;
        if (task != null && task.getException() != null && task.getException().getMessage() != null) {
            errorToShow = task.getException().getMessage();
        } else {
            errorToShow = getString(R.string.error);
        }
        errorMessage.setText(Html.fromHtml(getString(R.string.auth_error_message_template, errorToShow)));
        errorMessage.setVisibility(View.VISIBLE);
    }
}
