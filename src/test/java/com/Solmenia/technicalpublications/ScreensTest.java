/*
 * Drives the home, installed-books viewer, settings and help activities under Robolectric, with
 * books written straight into the app database and onto external storage so no sign-in request or
 * download is needed. Each test starts from the signed-in preferences that signIn leaves. It then
 * builds activities, clicks views and dialog buttons, and asserts on the started intents, the
 * dialogs shown, the preferences and the database rows read back. The helpers here (installed,
 * offline, shown, started, home, viewer) are shared by the tests, and the dialog, storage and row
 * helpers come from TestSupport.
 */
package com.Solmenia.technicalpublications;

import static com.Solmenia.technicalpublications.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home, installed books, settings and help, on books already on the device. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs before each test. The lastCheckDate of now is what
	 * theTimedCheckCanWaitAndNeedsTheInternet replaces with an eight-day-old date to bring up the
	 * Updates prompt.
	 */
	@Before
	public void signIn() {
		signedIn();
		preferences().edit().putString("lastCheckDate", new Date().toString()).commit();
	}

	/** A collection on the device with its books, each with two sections and a support file on disk. */
	static void installed(String collectionID, String type, String update, boolean expired, String... partNumbers) throws IOException {
		// Uses a Database connection of its own, opened here and closed after every row is
		// written. A non-null update gives the books an update marker, and expired marks them
		// expired; the home tests read these back as "Update Available" and "Subscription
		// Expired".
		Database db = new Database(MyApplication.getAppContext());
		db.open();
		// The collection is flagged as on the device, and type places it under a tab ("Flight" or
		// "IML"). The icon collectionID + ".png" is never written to disk, and the home test
		// expects R.drawable.noaircraft in its place.
		db.insertCollection(new CollectionObject(null, collectionID + ".png", "1", collectionID, "Model", collectionID, true, 0, null, type, null, null, null, true));
		for (String part : partNumbers) {
			db.insertBook(new BookObject(0, part + " long", true, part, 0, "20260115", -1, null, null, null, part + " short", 2000000,
					expired, type, update, "A", "2026-01-15", false, null, collectionID, true, null));
			// The files go under books()/part as part-1.pdf, part-2.pdf and part-sup.pdf, 1000
			// zero bytes each. For example, part "B2" gives Books/B2/B2-2.pdf, the Uri the viewer
			// test expects in its ACTION_VIEW intent.
			File folder = new File(books(), part);
			folder.mkdirs();
			for (String name : new String[] { "1", "2", "sup" }) {
				try (FileOutputStream out = new FileOutputStream(new File(folder, part + "-" + name + ".pdf"))) {
					out.write(new byte[1000]);
				}
			}
			// The sections take indexes 0 and 1 and point at the two files. The support file is
			// tied to the second section's file name.
			db.insertSection(new SectionObject(true, "Part " + part + " one", 0, part + "-1.pdf", 0, 1000, false, part, null));
			db.insertSection(new SectionObject(true, "Part " + part + " two", 1, part + "-2.pdf", 0, 1000, false, part, null));
			db.insertSupportFile(new SupportfileObject(part + "-sup.pdf", part + "-2.pdf", part, true));
		}
		db.close();
	}

	/**
	 * Clears the shadow ConnectivityManager's active network, so the app sees no connection for
	 * the rest of the test.
	 */
	static void offline() {
		shadowOf((ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Searches every dialog shown so far, not just the latest, because one action can stack
	 * several dialogs. Only a showing AlertDialog with exactly this title matches; otherwise the
	 * test fails.
	 */
	static AlertDialog shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && alertTitle((AlertDialog) d).equals(title)) return (AlertDialog) d;
		}
		throw new AssertionError("no dialog " + title);
	}

	/**
	 * Pops the next started intent from the shadow's queue and returns its class name, or null.
	 * Each call consumes one intent, so calling it without checking the result discards an intent.
	 */
	static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * setup() takes a new MainActivity through create, start and resume. Each call gives a fresh
	 * instance that reads the current database and preferences.
	 */
	static MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static ListView homeList(MainActivity home) {
		return (ListView) home.findViewById(R.id.mainTable);
	}

	@Test
	public void firstRunShowsHelpAndTheDisclaimer() {
		// With showedInitial off, home treats this as a first run: it starts HelpActivity and
		// shows the Disclaimer, and accepting the Disclaimer sets the flag.
		preferences().edit().putBoolean("showedInitial", false).commit();
		MainActivity home = home();
		assertEquals(HelpActivity.class.getName(), started(home));
		click(shown("Disclaimer"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(preferences().getBoolean("showedInitial", false));

		// The second pass declines. autoLogin is set true first so the test can see it cleared
		// along with the stored user, password and the flag itself.
		preferences().edit().putBoolean("showedInitial", false).putBoolean("autoLogin", true).commit();
		MainActivity declined = home();
		// Discards the HelpActivity intent so the next started() call sees the LoginScreen intent.
		started(declined);
		click(shown("Disclaimer"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LoginScreen.class.getName(), started(declined));
		assertNull(preferences().getString("lastUser", null));
		assertNull(preferences().getString("lastPass", null));
		assertNull(preferences().getString("currentUser", null));
		assertFalse(preferences().getBoolean("autoLogin", true));
		assertFalse(preferences().getBoolean("showedInitial", true));
	}

	@Test
	public void theUnsupportedPlatformNoticeClosesTheAppAfterItsDate() {
		// The notice shows on a plain home start. The activity keeps running while the notice is
		// open and is finishing once its neutral button is pressed.
		MainActivity home = home();
		AlertDialog notice = shown("App No Longer Supported");
		assertFalse(home.isFinishing());
		click(notice, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeListsTheTabsCollectionsAndSwitchesTabs() throws IOException {
		// C1 is a Flight collection with an update and C3 is an expired IML collection. Only the
		// selected tab's collections are listed, so the Flight list has one row.
		installed("C1", "Flight", "B", false, "B1");
		installed("C3", "IML", null, true, "M1");
		MainActivity home = home();
		ListView list = homeList(home);
		assertEquals(1, list.getAdapter().getCount());
		TextView info = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.infoTextView);
		assertEquals("Update Available", text(info));
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.aircraftImage);
		assertEquals(R.drawable.noaircraft, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("Model C1", text((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.collectionTitle)));

		// Switching tabs stores selectedTab and refills the same ListView's adapter, which is why
		// the list reference taken earlier now yields C3.
		home.findViewById(R.id.imlButton).performClick();
		assertEquals("IML", preferences().getString("selectedTab", null));
		assertEquals("C3", ((CollectionObject) list.getAdapter().getItem(0)).collectionID);
		info = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.infoTextView);
		assertEquals("Subscription Expired", text(info));

		// A new home reads selectedTab back and opens on IML. The first home is then switched back
		// to check the Flight button.
		ListView again = homeList(home());
		assertEquals("C3", ((CollectionObject) again.getAdapter().getItem(0)).collectionID);
		home.findViewById(R.id.flightButton).performClick();
		assertEquals("Flight", preferences().getString("selectedTab", null));
		assertEquals("C1", ((CollectionObject) list.getAdapter().getItem(0)).collectionID);
	}

	/**
	 * Clicks the first home row and returns the activity it started, or null if a dialog came up
	 * first.
	 */
	private static String openFirst(MainActivity home) {
		ListView list = homeList(home);
		shadowOf(list).performItemClick(0);
		return started(home);
	}

	@Test
	public void openingACollectionGoesThroughItsDialogs() throws IOException {
		// A current, unexpired collection opens the viewer at once. Row 1 is the expired C2: it
		// shows "Subscription Expired" first, and the neutral button still opens the viewer with
		// C2 as the selectedCollectionID extra.
		installed("C1", "Flight", null, false, "B1");
		MainActivity home = home();
		assertEquals(PDFViewerScreen.class.getName(), openFirst(home));

		installed("C2", "Flight", null, true, "B2");
		home = home();
		shadowOf(homeList(home)).performItemClick(1);
		click(shown("Subscription Expired"), DialogInterface.BUTTON_NEUTRAL);
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals("C2", viewer.getStringExtra("selectedCollectionID"));
	}

	@Test
	public void anUpdateOffersDownloadOnlineAndOpensTheBookOffline() throws IOException {
		installed("C1", "Flight", "B", false, "B1");
		MainActivity home = home();
		openFirst(home);
		// The update dialog's neutral button opens the book as it is. Its positive button starts
		// DownloadScreen with showUpdates "YES", and when offline the "Internet Unavailable"
		// notice comes first and its button still opens the viewer.
		click(shown("Update Available"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(PDFViewerScreen.class.getName(), started(home));
		openFirst(home);
		click(shown("Update Available"), DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(home).getNextStartedActivity();
		assertEquals(DownloadScreen.class.getName(), download.getComponent().getClassName());
		assertEquals("YES", download.getStringExtra("showUpdates"));

		offline();
		openFirst(home);
		click(shown("Internet Unavailable"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(PDFViewerScreen.class.getName(), started(home));
	}

	@Test
	public void theTimedCheckCanWaitAndNeedsTheInternet() {
		// 8 × 86400000 ms puts the last check eight days back, which brings up "Updates" on start.
		// Its negative button leaves refreshBooks true.
		preferences().edit().putString("lastCheckDate", new Date(System.currentTimeMillis() - 8L * 86400000).toString()).commit();
		home();
		click(shown("Updates"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(preferences().getBoolean("refreshBooks", false));

		// The same setup offline shows "No Internet" instead, and refreshBooks again ends up true.
		preferences().edit().putBoolean("refreshBooks", false).putString("lastCheckDate", new Date(System.currentTimeMillis() - 8L * 86400000).toString()).commit();
		offline();
		home();
		shown("No Internet");
		assertTrue(preferences().getBoolean("refreshBooks", false));
	}

	@Test
	public void settingsAndDownloadButtons() {
		MainActivity home = home();
		home.findViewById(R.id.settingsButton).performClick();
		assertEquals(SettingsScreen.class.getName(), started(home));
		home.findViewById(R.id.maindownloadButton).performClick();
		assertEquals(DownloadScreen.class.getName(), started(home));
		offline();
		// Offline, the download button starts nothing and shows "No Internet".
		home.findViewById(R.id.maindownloadButton).performClick();
		assertNull(started(home));
		shown("No Internet");
	}

	static PDFViewerScreen viewer(String collectionID) {
		// Builds the viewer the way home opens it, with the collection ID as the
		// selectedCollectionID extra.
		Intent intent = new Intent(MyApplication.getAppContext(), PDFViewerScreen.class).putExtra("selectedCollectionID", collectionID);
		return Robolectric.buildActivity(PDFViewerScreen.class, intent).setup().get();
	}

	@Test
	public void installedBooksOpenSectionsAndSupportFilesAndCountViews() throws IOException {
		installed("C1", "Flight", null, false, "B1", "B2");
		// C12 also begins with "C1", yet the viewer must list only C1's two books, B1 and B2.
		installed("C12", "Flight", null, false, "B3");
		PDFViewerScreen screen = viewer("C1");
		ListView booksList = (ListView) screen.findViewById(R.id.downloadedBooksListView);
		ListView sectionsList = (ListView) screen.findViewById(R.id.downloadedSectionsListView);
		assertEquals(2, booksList.getAdapter().getCount());

		// Row 1 is B2. Its support file brings the "Supplement Files" notice, and dismissing it
		// records showedSupportWarning; the sections list then holds B2's sections.
		shadowOf(booksList).performItemClick(1);
		click(shown("Supplement Files"), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(preferences().getBoolean("showedSupportWarning", false));
		assertEquals("Part B2 two", sectionsList.getAdapter().getItem(1));

		// The first section opened shows "WARNING" before the ACTION_VIEW intent that carries the
		// PDF's file Uri and the application/pdf type.
		shadowOf(sectionsList).performItemClick(1);
		click(shown("WARNING"), DialogInterface.BUTTON_NEUTRAL);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(new File(books(), "B2/B2-2.pdf")), view.getData());

		// With the warning seen, the next section opens at once. Each open adds to a view count
		// per book, stored as "part,count" entries, so B2 reaches 2 after two opens.
		shadowOf(sectionsList).performItemClick(0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		assertEquals(1, preferences().getInt("trafficSize", 0));
		assertEquals("B2,2", preferences().getString("traffic_position0", null));

		// The supplement button toggles a support-file list whose button reads "Close" while the
		// list is open. A file picked there opens like a section, and the second click removes the
		// list from the view tree.
		screen.findViewById(R.id.popoverSuppButton).performClick();
		assertEquals("Close", text((Button) screen.findViewById(R.id.popoverSuppButton)));
		ListView support = (ListView) screen.findViewById(R.id.downloadedSupportfilesListView);
		assertEquals("B2-sup.pdf", support.getAdapter().getItem(0));
		shadowOf(support).performItemClick(0);
		assertEquals(Uri.fromFile(new File(books(), "B2/B2-sup.pdf")), shadowOf(screen).getNextStartedActivity().getData());
		screen.findViewById(R.id.popoverSuppButton).performClick();
		assertNull(screen.findViewById(R.id.downloadedSupportfilesListView));

		// A missing file brings "File Not Found" naming the file, but the view is still counted.
		// The support file and this attempt each add one, taking B2 from 2 to 4.
		new File(books(), "B2/B2-1.pdf").delete();
		shadowOf(sectionsList).performItemClick(0);
		assertEquals("The file B2-1.pdf could not be found.", String.valueOf(shadowOf(shown("File Not Found")).getMessage()));
		assertEquals("B2,4", preferences().getString("traffic_position0", null));
	}

	@Test
	public void viewCountsAreKeptPerBookAndDropMalformedEntries() throws IOException {
		installed("C1", "Flight", null, false, "B1");
		// Three stored entries, where "bad" has no count. showedWarning is set so no WARNING
		// dialog stands between the calls and the counts.
		preferences().edit().putInt("trafficSize", 3).putString("traffic_position0", "A,3").putString("traffic_position1", "bad")
				.putString("traffic_position2", "B1,1").putBoolean("showedWarning", true).commit();
		PDFViewerScreen screen = viewer("C1");
		// The malformed entry is dropped when the list is rewritten: the size goes from 3 to 2, A
		// keeps position 0, and B1 moves to position 1 with its count raised from 1 to 2.
		screen.showSelectedPDF("B1-1.pdf", "B1");
		assertEquals(2, preferences().getInt("trafficSize", 0));
		assertEquals("A,3", preferences().getString("traffic_position0", null));
		assertEquals("B1,2", preferences().getString("traffic_position1", null));
		// A part not yet listed is appended as "C,1". A null file name adds nothing, so the size
		// stays 3.
		screen.showSelectedPDF("C-1.pdf", "C");
		assertEquals("C,1", preferences().getString("traffic_position2", null));
		screen.showSelectedPDF(null, "C");
		assertEquals(3, preferences().getInt("trafficSize", 0));
	}

	@Test
	public void editDeletesBooksAndClosesWhenNoneIsLeft() throws IOException {
		installed("C1", "Flight", null, false, "B1", "B2");
		PDFViewerScreen screen = viewer("C1");
		ListView booksList = (ListView) screen.findViewById(R.id.downloadedBooksListView);
		// Edit mode changes the button label to "Done", and each row's installedbookedit control
		// asks to delete that book. The deletion runs in the background behind a progress dialog.
		screen.findViewById(R.id.editInstalledBooksButton).performClick();
		assertEquals("Done", text((Button) screen.findViewById(R.id.editInstalledBooksButton)));

		booksList.getAdapter().getView(0, null, booksList).findViewById(R.id.installedbookedit).performClick();
		click(shown("Delete B1"), DialogInterface.BUTTON_POSITIVE);
		waitForProgress();
		// After the first deletion, B1's folder is gone, the book and its sections are off the
		// device, one row remains and the viewer stays open.
		assertFalse(new File(books(), "B1").exists());
		assertFalse(book("B1").bookOnDevice);
		assertFalse(sections("B1").get(0).sectionIsDownloaded);
		assertEquals(1, booksList.getAdapter().getCount());
		assertFalse(screen.isFinishing());

		booksList.getAdapter().getView(0, null, booksList).findViewById(R.id.installedbookedit).performClick();
		click(shown("Delete B2"), DialogInterface.BUTTON_POSITIVE);
		waitForProgress();
		// Deleting the last book finishes the viewer and takes the collection off the device, so
		// home lists nothing.
		assertTrue(screen.isFinishing());
		assertFalse(collection("C1").collectionOnDevice);
		assertEquals(0, homeList(home()).getAdapter().getCount());
	}

	@Test
	public void settingsShowTheUserAndSpaceAndStoreChoices() throws IOException {
		installed("C1", "Flight", null, false, "B1", "B2");
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		assertEquals(USER, text((TextView) settings.findViewById(R.id.textViewUser)));
		// 4.0 MB equals two books at 2000000 each; the files installed writes come to only 6000
		// bytes.
		assertEquals("4.0 MB", text((TextView) settings.findViewById(R.id.textViewMBDownloaded)));

		// The month, week and day buttons store updateFrequency 30, 7 and 3. The checkbox click
		// clears askBeforeUpdating from its default of true.
		settings.findViewById(R.id.buttonMonth).performClick();
		assertEquals(30, preferences().getInt("updateFrequency", 0));
		settings.findViewById(R.id.buttonWeek).performClick();
		assertEquals(7, preferences().getInt("updateFrequency", 0));
		settings.findViewById(R.id.buttonDay).performClick();
		assertEquals(3, preferences().getInt("updateFrequency", 0));
		((CheckBox) settings.findViewById(R.id.checkboxUpdate)).performClick();
		assertFalse(preferences().getBoolean("askBeforeUpdating", true));

		settings.findViewById(R.id.helpsettingsButton).performClick();
		assertEquals(HelpActivity.class.getName(), started(settings));
		// Signing out starts LoginScreen and clears currentUser, lastPass and autoLogin.
		settings.findViewById(R.id.buttonSign).performClick();
		assertEquals(LoginScreen.class.getName(), started(settings));
		assertNull(preferences().getString("currentUser", null));
		assertNull(preferences().getString("lastPass", null));
		assertFalse(preferences().getBoolean("autoLogin", true));
	}

	@Test
	public void deleteAllBooksEmptiesTheDevice() throws IOException {
		// One book is installed under each tab, and M1's second section checks the IML side. The
		// deletion runs in the background and ends with "Books Deleted", leaving Books empty,
		// everything off the device and "0.0 MB" shown.
		installed("C1", "Flight", null, false, "B1");
		installed("C3", "IML", null, false, "M1");
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		settings.findViewById(R.id.buttonDelete).performClick();
		click(shown("Delete All Books"), DialogInterface.BUTTON_POSITIVE);
		waitForAlert("Books Deleted");
		assertEquals(0, books().list().length);
		for (BookObject b : allBooks()) assertFalse(b.bookOnDevice);
		for (CollectionObject c : allCollections()) assertFalse(c.collectionOnDevice);
		assertFalse(sections("M1").get(1).sectionIsDownloaded);
		assertEquals("0.0 MB", text((TextView) settings.findViewById(R.id.textViewMBDownloaded)));
	}

	@Test
	public void helpMailsSupportAndCloses() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The support button starts a chooser that wraps an ACTION_SENDTO mailto intent with a
		// fixed address and subject. The close button finishes the activity.
		help.findViewById(R.id.emailsupportButton).performClick();
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@publications.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Document Support Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		help.findViewById(R.id.helpcloseButton).performClick();
		assertTrue(help.isFinishing());
	}
}
