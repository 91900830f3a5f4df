/*
 * Signs in through LoginScreen against a local PublicationsService that is started for each test
 * on a temporary copy of its data. The tests check what a successful, a rejected and an
 * unreachable sign-in leave in the preferences, the started activities and the service's traffic
 * log. Sign-in work is held in TestSupport's queue, so each test calls waitFor to step the main
 * looper and the background tasks until an activity starts or an alert shows.
 */
package com.Solmenia.technicalpublications;

import static com.Solmenia.technicalpublications.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign in from the launcher screen against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The service's temporary data folder; stopService deletes it after each test.
	 */
	Path data;

	@Before
	public void startService() throws Exception {
		data = TestSupport.startService();
	}

	@After
	public void stopService() throws Exception {
		TestSupport.stopService(data);
	}

	/**
	 * Fills in the form and presses sign in. Nothing has run yet, because background work waits
	 * for the caller's waitFor.
	 */
	private LoginScreen signIn(String user, String password, boolean auto) {
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.txt_Username)).setText(user);
		((EditText) screen.findViewById(R.id.txt_Password)).setText(password);
		((CheckBox) screen.findViewById(R.id.autosignin)).setChecked(auto);
		((Button) screen.findViewById(R.id.loginButton)).performClick();
		return screen;
	}

	@Test
	public void signInOpensHomeSendsBookViewsAndSignsInByItselfNextTime() throws Exception {
		// Two stored view counts. A successful sign-in sends them to the service, which logs the
		// user, a tab and the entries joined by ";", and then resets trafficSize to 0.
		preferences().edit().putInt("trafficSize", 2).putString("traffic_position0", "CL-900,3")
				.putString("traffic_position1", "FM-100-1,1").commit();

		LoginScreen screen = signIn(USER, PASSWORD, true);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals(GUID, preferences().getString("GUID", null));
		assertEquals(USER, preferences().getString("currentUser", null));
		assertEquals(USER, preferences().getString("lastUser", null));
		assertEquals(PASSWORD, preferences().getString("lastPass", null));
		assertTrue(preferences().getBoolean("autoLogin", false));
		assertEquals(0, preferences().getInt("trafficSize", -1));
		assertEquals(USER + "\tCL-900,3;FM-100-1,1\n", Files.readString(data.resolve("traffic.log")));

		// the next start signs in with the stored user at once
		preferences().edit().remove("GUID").commit();
		// With no GUID but with autoLogin and stored credentials, a new LoginScreen signs in on
		// its own and stores a fresh GUID.
		LoginScreen next = Robolectric.buildActivity(LoginScreen.class).setup().get();
		waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		Intent home = shadowOf(next).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(GUID, preferences().getString("GUID", null));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStaysOnTheForm() {
		// Auto sign-in is ticked, yet a rejected password stores no GUID, no password and no
		// autoLogin.
		LoginScreen screen = signIn(USER, "wrong", true);
		AlertDialog alert = waitForAlert("Sign In Failed");

		assertEquals("Error authenticating user.", shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		assertNull(preferences().getString("GUID", null));
		assertNull(preferences().getString("lastPass", null));
		assertFalse(preferences().getBoolean("autoLogin", false));
	}

	@Test
	public void unreachableServiceGivesAnError() {
		// Nothing is expected to listen on loopback port 1, so the connection fails. authenticate
		// then returns a non-empty error string rather than throwing, and writes no GUID.
		ServerRequests.URL = "http://127.0.0.1:1/PublicationsService.asmx";
		String error = ServerRequests.authenticate(USER, PASSWORD, "1.0", preferences().edit());
		assertTrue(error != null && !error.isEmpty());
		assertNull(preferences().getString("GUID", null));
	}
}
