/*
 * Runs Google sign-in: onCreate builds a client that asks for the account's email, signIn launches
 * the sign-in screen, and onActivityResult matches RC_SIGN_IN, stores the email and display name
 * in MyFitBBPrefs, then opens ProfileActivity when weight_val or height_val is missing and
 * DashboardActivity otherwise.
 */
package hk.torratix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import hk.torratix.profile.ProfileActivity;

/**
 * The tracker's start: signs in with the device's Google account, keeps its email and name, and
 * opens the profile on the first run, else the dashboard.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult compares against, so results of other launched activities
     * are ignored.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().build();
        // Built once in onCreate; in this class it is only used to produce the sign-in intent.
        apiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, options).build();
    }

    public void signIn(View view) {
        // The View parameter gives this the signature a layout onClick handler needs.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // A failed or cancelled sign-in keeps the user here with a failure message and stores
        // nothing.
        if (!result.isSuccess()) {
            ((TextView) findViewById(R.id.sign_in_status)).setText(R.string.sign_in_failed);
            return;
        }
        GoogleSignInAccount account = result.getSignInAccount();
        SharedPreferences prefs = getSharedPreferences("MyFitBBPrefs", 0);
        prefs.edit().putString("user_email", account.getEmail())
            .putString("user_name", account.getDisplayName()).apply();
        // The first run has no weight or height yet: the profile asks for them.
        boolean firstRun = prefs.getString("weight_val", null) == null || prefs.getString("height_val", null) == null;
        startActivity(new Intent(this, firstRun ? ProfileActivity.class : DashboardActivity.class));
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return to sign-in.
        finish();
    }
}
