/*
 * Hosts the registration form and implements the view side for PresenterImpl. onCreate inflates
 * the form without showing it, wires the listeners, creates the presenter and starts the initial
 * login check. The form becomes the content view only when displayForm is called. The button, the
 * Enter key and IME Done all record the email and then call onSubmitForm, while the Google and
 * Facebook helpers report through onUserFound. The activity finishes with RESULT_OK on success and
 * sets RESULT_CANCELED on back.
 */
package com.calravel.pra.registration.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.registration.Registration;
import com.calravel.utils.DialogUtils;

public class RegistrationActivity extends BaseActivity implements Registration.View, View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener,
		SignInHelperCallback {

	private static final String TAG = RegistrationActivity.class.getSimpleName();

	private TextView mFirstName;
	private TextView mLastName;
	private TextView mEmail;
	private TextView mPassword;

	private Registration.Presenter mPresenter;

	/**
	 * Email inserted into the reset-password dialog text; it stays null until a submit or a
	 * third-party result sets it.
	 */
	private String mLastSubmittedEmail;

	private View mForm;
	private View mLoginButton;
	private View mSkip;

	private View mLoginGoogleBtn;
	private View mLoginFbBtn;

	private GoogleSignInHelper mGoogleSignInHelper;
	private FacebookSignInHelper mFacebookSignInHelper;

	private ProgressDialog mProgress;

	/**
	 * Request code given to the Google helper so it can recognise its own activity result.
	 */
	private static final int RC_SIGN_IN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		// The form is inflated detached, so nothing but the progress dialog appears until
		// displayForm attaches it.
		mForm = View.inflate(this, R.layout.registration__activity_registration, null);

		mFirstName = Ui.find(mForm, R.id.first_name);
		mLastName = Ui.find(mForm, R.id.last_name);
		mEmail = Ui.find(mForm, R.id.email);
		mPassword = Ui.find(mForm, R.id.password);
		mLoginButton = Ui.find(mForm, R.id.login);
		mLoginGoogleBtn = Ui.find(mForm, R.id.login_with_google);
		mLoginFbBtn = Ui.find(mForm, R.id.login_with_facebook);
		mSkip = Ui.find(mForm, R.id.skip);

		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setOnEditorActionListener(this);
		mPassword.setOnKeyListener(this);
		mLoginButton.setOnClickListener(this);
		mSkip.setOnClickListener(this);
		// The Facebook helper exists only when the SDK is initialized; otherwise it stays null.
		if (FacebookSdk.isInitialized()) {
			mFacebookSignInHelper = new FacebookSignInHelper(mLoginFbBtn, this);
		}
		mPresenter = new PresenterImpl(this);
		mPresenter.initialize();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both helpers are created conditionally, so each one is null-checked before forwarding
		// the result.
		if (mGoogleSignInHelper != null) {
			mGoogleSignInHelper.onActivityResult(requestCode, resultCode, data);
		}

		if (mFacebookSignInHelper != null) {
			mFacebookSignInHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void displayForm(Registration.FormConfig config) {
		setContentView(mForm);
		Ui.setVisibility(mSkip, config.skippable);
		Ui.setDisplaying(mLoginGoogleBtn, config.hasGoogleSignIn);
		if (config.hasGoogleSignIn) {
			// The Google helper is created only when the server config enables Google sign-in.
			mGoogleSignInHelper = new GoogleSignInHelper(this, mLoginGoogleBtn, RC_SIGN_IN, this, true);
		}
		initHideKeyboardAction();
	}

	@Override
	public String getFirstName() {
		return mFirstName.getText().toString().trim();
	}

	@Override
	public String getLastName() {
		return mLastName.getText().toString().trim();
	}

	@Override
	public String getEmail() {
		return mEmail.getText().toString().trim();
	}

	@Override
	public String getPassword() {
		// Leading and trailing spaces are stripped before the presenter's length check.
		return mPassword.getText().toString().trim();
	}

	@Override
	public void showEmailError(String message) {
		// The message argument is not used: the field shows the same localized string for both the
		// empty and the invalid email case.
		mEmail.setError(getString(R.string.registration__error_invalid_email));
	}

	@Override
	public void showPasswordError(String message) {
		mPassword.setError(message);
	}

	@Override
	public void showResetPasswordPrompt() {
		// The dialog text is formatted as HTML with the last submitted email.
		Spanned message = Html.fromHtml(getString(R.string.registration__reset_password_dialog, mLastSubmittedEmail));

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.registration__error_login_failure))
				.setMessage(message)
				.setPositiveButton(getString(R.string.registration__reset_password), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPresenter.onResetPassword();
					}
				})
				.setNegativeButton(getString(R.string.popup_cancel), null)
				.show();
	}

	@Override
	public void gotoResetPasswordScreen() {
		// Opens the reset-request web page through an ACTION_VIEW intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/user/reset_request"));
		startActivity(intent);
	}

	@Override
	public void goSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void showErrorServiceUnavailable() {
		DialogUtils.showErrorDialog(this, R.string.registration_service_unavailable);
	}

	@Override
	public void showProgress() {
		// Any current dialog is dismissed first, so only the newest dialog is referenced and can
		// later be hidden.
		hideProgress();
		mProgress = DialogUtils.showProgressDialog(this);
	}

	@Override
	public void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login:
				mLastSubmittedEmail = getEmail();
				mPresenter.onSubmitForm();
				break;

			case R.id.skip:
				mPresenter.onSkip();
				break;
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		if (view.getId() == R.id.password) {
			// Only ACTION_DOWN submits, so one Enter press does not submit again on key up.
			// Returning false leaves the event to default handling.
			if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				mLastSubmittedEmail = getEmail();
				mPresenter.onSubmitForm();
			}
		}

		return false;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		if (view.getId() == R.id.password) {
			// Returning false lets the IME perform its default Done behaviour as well.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				mLastSubmittedEmail = getEmail();
				mPresenter.onSubmitForm();
			}
		}

		return false;
	}

	@Override
	public void onUserFound(String email, String firstName, String lastName) {
		// The email is recorded even when null. A null email means the provider gave none, so an
		// error is shown instead of registering.
		mLastSubmittedEmail = email;
		if (email != null) {
			Registration.FormData data = new Registration.FormData();
			data.firstName = firstName;
			data.lastName = lastName;
			data.email = email;
			mPresenter.onThirdPartySubmit(data);
		} else {
			showErrorServiceUnavailable();
		}
	}

	private void initHideKeyboardAction() {
		// Tapping the form background hides the soft keyboard for each field's window.
		mForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mLastName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
			}
		});
	}
}
