/*
 * Opens MainActivity only after a successful sign-in, which runs on a background task. onCreate
 * restores the last user name and the auto sign-in checkbox from the default shared preferences.
 * It wires the button to a new LoginActivity task and starts one at once when the saved flag is on
 * and both a user and a password are stored. The task shows a progress dialog and authenticates
 * with the app's version name. Only on success does it forward the stored traffic entries; back on
 * the UI thread it either shows the error or commits the preferences and finishes.
 */
package com.Solmenia.technicalpublications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Launcher screen. Signs the customer in to the publications service, keeps the user, password
 * and auto sign-in choice in preferences, hands the stored book-view counts on, and opens
 * MainActivity.
 */
public class LoginScreen extends Activity {
	SharedPreferences preferences;
	/**
	 * One editor shared by the activity and every login task; the writes staged through it in
	 * onPostExecute are saved by the commit there.
	 */
	SharedPreferences.Editor editor;
	EditText txt_Username;
	EditText txt_Password;
	CheckBox chk_AutoSignIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_screen);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();

		txt_Username = (EditText) findViewById(R.id.txt_Username);
		txt_Password = (EditText) findViewById(R.id.txt_Password);
		chk_AutoSignIn = (CheckBox) findViewById(R.id.autosignin);
		Button btn_Login = (Button) findViewById(R.id.loginButton);

		// Only the user name and the checkbox are restored; the password field always starts
		// empty.
		txt_Username.setText(preferences.getString("lastUser", ""));
		chk_AutoSignIn.setChecked(preferences.getBoolean("autoLogin", false));

		btn_Login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is built per click because an AsyncTask instance can be executed only
				// once.
				LoginActivity login = new LoginActivity();
				login.execute(txt_Username.getText().toString(), txt_Password.getText().toString());
			}
		});

		//sign in at once with the stored user when auto sign-in is on
		String lastUser = preferences.getString("lastUser", null);
		String lastPass = preferences.getString("lastPass", null);
		// Reads the saved flag rather than the checkbox, and needs both stored values to be
		// present, so a first launch with no saved user never signs in automatically.
		if (preferences.getBoolean("autoLogin", false) && lastUser != null && lastPass != null) {
			LoginActivity login = new LoginActivity();
			login.execute(lastUser, lastPass);
		}
	}

	/*
	 * Task to sign in on the server and send the stored book views
	 */
	private class LoginActivity extends AsyncTask<String, Void, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute whatever the result, so the user
		 * cannot touch the form while a sign-in is running.
		 */
		private final ProgressDialog dialog = new ProgressDialog(LoginScreen.this);
		/**
		 * Kept on the task so onPostExecute saves the credentials that actually authenticated, not
		 * whatever the fields hold by then.
		 */
		String user;
		String pass;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Signing In...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		// runs on a background thread
		protected String doInBackground(final String... credentials) {
			user = credentials[0];
			pass = credentials[1];
			String version = null;
			try {
				// If the package lookup fails, version stays null and authentication is still
				// attempted with it.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.v("aLog", "No version name " + e);
			}
			// A null result means success; any other string is the message shown in the failure
			// alert.
			String error = ServerRequests.authenticate(user, pass, version, editor);
			if (error == null) {
				//hand on the book views counted since the last sign in ("partNumber,count" joined with ";")
				int size = preferences.getInt("trafficSize", 0);
				if (size > 0) {
					StringBuilder traffic = new StringBuilder();
					for (int i = 0; i < size; i++) {
						if (i > 0)
							traffic.append(";");
						traffic.append(preferences.getString("traffic_position" + i, ""));
					}
					// The result of sendTraffic is not checked; the count is reset in
					// onPostExecute after any successful sign-in.
					ServerRequests.sendTraffic(user, traffic.toString());
				}
			}
			return error;
		}

		// can use UI thread here
		protected void onPostExecute(final String error) {
			// Checked first so a dialog that is already gone is not dismissed again.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (error != null) {
				AlertDialog alertDialog = new AlertDialog.Builder(LoginScreen.this).create();
				alertDialog.setTitle("Sign In Failed");
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.setMessage(error);
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			} else {
				editor.putString("lastUser", user);
				editor.putString("lastPass", pass);
				editor.putString("currentUser", user);
				editor.putBoolean("autoLogin", chk_AutoSignIn.isChecked());
				// Zeroing the count stops the same entries being sent at the next sign-in; the
				// traffic_position keys themselves are left in place.
				editor.putInt("trafficSize", 0);
				editor.commit();

				Intent i = new Intent(LoginScreen.this, MainActivity.class);
				startActivity(i);
				// finish takes the sign-in screen off the back stack, so Back from MainActivity
				// does not return here.
				finish();
			}
		}
	}
}
