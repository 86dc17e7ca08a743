/*
 * Routes the app's launch: stored credentials send the user straight to MainActivity, otherwise
 * RegistrationActivity is started for a result and that result decides between the main screen and
 * closing. On a re-creation with saved state nothing is started, so the registration screen is not
 * launched a second time.
 */
package com.calravel.activity;

import android.content.Intent;
import android.os.Bundle;

import com.calravel.App;
import com.calravel.app.BaseActivity;
import com.calravel.pra.registration.app.RegistrationActivity;

/**
 * Launcher: registration first while no creds are stored, then the main screen.
 */
public class InitialActivity extends BaseActivity {

    private static final int RC_REGISTRATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // the registration result arrives in onActivityResult
        }
        if (App.ctx().model().registration().getCreds().isPresent()) {
            openMain();
        } else {
            startActivityForResult(new Intent(this, RegistrationActivity.class), RC_REGISTRATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_REGISTRATION) {
            return;
        }
        if (resultCode == RESULT_OK) {
            openMain();
        } else {
            // A registration that does not return RESULT_OK closes the launcher instead of opening
            // the main screen.
            finish();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the launcher off the back stack, so Back from the main screen does not
        // land here.
        finish();
    }
}
