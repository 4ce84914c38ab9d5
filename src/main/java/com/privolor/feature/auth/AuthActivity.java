/*
 * Sign-in screen that offers Google, Facebook and email/password login, each ending in a Firebase
 * Auth sign-in. onCreate binds the views and then calls setupListeners, which also creates the
 * Google client and the Facebook callback manager that later calls depend on. Google results come
 * back through onActivityResult under RC_SIGN_IN, Facebook results are passed to the callback
 * manager from the same method, and email sign-in completes through a task listener. Every
 * successful path goes through onSignedIn, which sets RESULT_OK and closes; onStart does the same
 * when a user is already signed in, so the screen closes at once for a signed-in user.
 */
package com.privolor.feature.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.privolor.livewallpaperpro.R;

import java.util.Arrays;

public class AuthActivity extends AppCompatActivity {

    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to send the result
     * to firebaseAuthWithGoogle.
     */
    private final static int RC_SIGN_IN = 100;
    private ImageView closeButton;
    private ConstraintLayout googleButton;
    private ConstraintLayout facebookButton;
    private TextView showEmailLoginButton;
    /**
     * Group holding the email form widgets; it is shown when the show-email button is tapped,
     * which also hides that button.
     */
    private Group emailLoginLayout;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private TextView registerLink;
    private TextView forgotPasswordLink;
    private TextView errorMessage;

    private FirebaseAuth firebaseAuth;

    // Google Auth
    private GoogleSignInClient googleSignInClient;

    // Facebook Auth
    private CallbackManager callbackManager;

    /**
     * Wires the click handlers and creates googleSignInClient and callbackManager. Both fields
     * stay null until this runs, so it must come before any sign-in button is used or
     * onActivityResult reaches callbackManager.
     */
    private void setupListeners() {
        closeButton.setOnClickListener(view -> finish());

        showEmailLoginButton.setOnClickListener(view -> {
            showEmailLoginButton.setVisibility(View.GONE);
            emailLoginLayout.setVisibility(View.VISIBLE);
        });

        loginButton.setOnClickListener(view -> signInWithEmail());

        registerLink.setOnClickListener(view -> openRegister());

        forgotPasswordLink.setOnClickListener(view -> openForgotPassword());

        // The ID token requested with the web client id is what firebaseAuthWithGoogle exchanges
        // for a Firebase credential; without requestIdToken the account's token would be null.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_cloud_web_client_id)).requestEmail().build());

        googleButton.setOnClickListener(view -> signInWithGoogle());

        callbackManager = CallbackManager.Factory.create();

        facebookButton.setOnClickListener(view -> signInWithFacebook());
    }

    /**
     * Handles results from both social flows. A Google result is unpacked with
     * getResult(ApiException.class), which throws when sign-in failed or was cancelled, and the
     * catch shows the social error toast. Any result with non-null data is also handed to
     * callbackManager, which is how the callback registered in signInWithFacebook gets called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                firebaseAuthWithGoogle(task.getResult(ApiException.class));
            } catch (Throwable e) {
                e.printStackTrace();
                Toast.makeText(AuthActivity.this, getString(R.string.sign_in_error_social), Toast.LENGTH_LONG).show();
            }
        }

        // Not limited to a request code; callbackManager decides from the request code whether the
        // result belongs to the Facebook login.
        if (data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        closeButton = findViewById(R.id.close);
        googleButton = findViewById(R.id.google_button);
        facebookButton = findViewById(R.id.facebook_button);
        showEmailLoginButton = findViewById(R.id.show_email_login);
        emailLoginLayout = findViewById(R.id.email_login_layout);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        registerLink = findViewById(R.id.register);
        forgotPasswordLink = findViewById(R.id.forgot_password);
        errorMessage = findViewById(R.id.error_message);

        firebaseAuth = FirebaseAuth.getInstance();

        setupListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in, non-null  update UI accordingly
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        onSignedIn(currentUser);
    }

    /**
     * Starts the Facebook login and registers the callback on the shared LoginManager; the result
     * arrives later through onActivityResult and callbackManager. Success exchanges the access
     * token for a Firebase sign-in; cancel does nothing and leaves the screen open.
     */
    private void signInWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(AuthActivity.this, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                Toast.makeText(AuthActivity.this, getString(R.string.sign_in_error_social), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Launches the Google account picker; the outcome returns under RC_SIGN_IN in
     * onActivityResult.
     */
    private void signInWithGoogle() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Opens registration, passing any typed email as the "email" extra so the form is prefilled.
     * FLAG_ACTIVITY_FORWARD_RESULT together with finish hands this screen's result slot to
     * RegisterActivity, so its RESULT_OK reaches whoever started this screen.
     */
    private void openRegister() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        registerIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        if (!emailField.getText().toString().isEmpty()) {
            registerIntent.putExtra("email", emailField.getText().toString());
        }
        startActivity(registerIntent);
        finish();
    }

    /**
     * Common end of all sign-in paths. With a user it toasts, sets RESULT_OK and finishes; with
     * null it does nothing, so failure callbacks that pass null leave the screen open.
     */
    private void onSignedIn(@Nullable FirebaseUser user) {
        if (user != null) {
            Toast.makeText(AuthActivity.this, getString(R.string.sign_in_success), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Uses the Firebase exception message, or the generic error string when the task, its
     * exception or the message is null, fills the error template with it and shows it. The
     * template is rendered with Html.fromHtml, so the message text ends up inside markup.
     */
    private void showAuthError(Task<AuthResult> task) {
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
     * Exchanges the Google ID token (with no access token) for a Firebase credential and signs in;
     * failure shows a toast rather than the inline error text that email sign-in uses.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                onSignedIn(firebaseAuth.getCurrentUser());
            } else {
                Toast.makeText(AuthActivity.this, getString(R.string.sign_in_error_social), Toast.LENGTH_LONG).show();
                onSignedIn(null);
            }
        });
    }

    /**
     * The old error is hidden first so a stale message does not stay over a new attempt. Both
     * fields must be non-empty, otherwise the inline error is shown and no request is made.
     */
    private void signInWithEmail() {
        errorMessage.setVisibility(View.GONE);
        if (emailField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty()) {
            String errorToShow = getString(R.string.register_error_fill_all_fields);
            errorMessage.setText(Html.fromHtml(getString(R.string.auth_error_message_template, errorToShow)));
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        firebaseAuth.signInWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        onSignedIn(firebaseAuth.getCurrentUser());
                    } else {
                        showAuthError(task);
                        onSignedIn(null);
                    }
                });
        // Runs as soon as the request is issued, not on completion; the password was already read
        // into the call, so clearing it does not affect the attempt, but after a failure it must
        // be typed again.
        passwordField.setText(null);
    }

    /**
     * Turns the Facebook access token string into a Firebase credential and signs in, with the
     * same toast-on-failure handling as the Google path.
     */
    private void firebaseAuthWithFacebook(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                onSignedIn(firebaseAuth.getCurrentUser());
            } else {
                Toast.makeText(AuthActivity.this, getString(R.string.sign_in_error_social), Toast.LENGTH_LONG).show();
                onSignedIn(null);
            }
        });
    }

    /**
     * Opens password reset, prefilling any typed email. No forward-result flag is set, so this
     * screen finishes without passing a result on from the reset screen.
     */
    private void openForgotPassword() {
        Intent forgotIntent = new Intent(this, ForgotPasswordActivity.class);
        if (!emailField.getText().toString().isEmpty()) {
            forgotIntent.putExtra("email", emailField.getText().toString());
        }
        finish();
        startActivity(forgotIntent);
    }
}
