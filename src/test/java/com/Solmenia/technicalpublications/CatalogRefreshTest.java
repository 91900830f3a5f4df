/*
 * Robolectric tests of the catalog download and refresh, run against a local service whose data
 * files the tests edit between refreshes. Each test starts the service on a fresh data directory
 * with a signed-in user. It then drives DownloadScreen or MainActivity and reads the stored
 * collections, books, sections and support files back through the TestSupport helpers. The static
 * helpers openDownloadScreen, refresh and row are shared with DownloadTest. refresh waits for the
 * list adapter to be replaced, so it relies on every refresh installing a new adapter.
 */
package com.Solmenia.technicalpublications;

import static com.Solmenia.technicalpublications.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The catalog refresh, from the download screen and from Home's update check. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRefreshTest {
	Path data;

	@Before
	public void startService() throws Exception {
		data = TestSupport.startService();
		signedIn();
	}

	@After
	public void stopService() throws Exception {
		TestSupport.stopService(data);
	}

	/**
	 * Waits until the list holds exactly the given number of books, so callers go on only after
	 * the first catalog load has finished.
	 */
	static DownloadScreen openDownloadScreen(int books) {
		DownloadScreen screen = Robolectric.buildActivity(DownloadScreen.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.downloadbooksListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == books);
		return screen;
	}

	static void refresh(DownloadScreen screen) {
		ListView list = (ListView) screen.findViewById(R.id.downloadbooksListView);
		ListAdapter before = list.getAdapter();
		((Button) screen.findViewById(R.id.refreshButton)).performClick();
		// Identity comparison: a refresh counts as done only when a new adapter object is set, not
		// when the contents change.
		waitFor(() -> list.getAdapter() != before);
	}

	/**
	 * Builds each row through the adapter instead of reading visible children, so rows off screen
	 * are found too; returns null when no row has that part number.
	 */
	static View row(DownloadScreen screen, String partNumber) {
		ListView list = (ListView) screen.findViewById(R.id.downloadbooksListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text((TextView) row.findViewById(R.id.partnumberTextView)).equals(partNumber)) return row;
		}
		return null;
	}

	@Test
	public void firstOpenOfTheDownloadScreenStoresTheTabsCatalogAndIcons() {
		// With the Flight tab selected, the IML collection C300 and the IML icon are expected not
		// to be stored.
		preferences().edit().putString("selectedTab", "Flight").commit();
		openDownloadScreen(3);

		assertEquals(2, allCollections().size());
		assertEquals("Skylark", collection("C100").collectionLine2);
		assertNull(collection("C300"));
		assertEquals("C100;C200", book("CL-900").bookCollections);
		assertEquals(2911.0, book("FM-100-1").bookSize, 0);
		assertEquals(3, sections("FM-100-1").size());
		assertEquals("Section 6 Weight and Balance", sections("FM-100-1").get(2).sectionDescription);
		assertEquals(2, sections("FM-100-1").get(2).sectionIndex);
		assertEquals("fm1001-weight.pdf", supportFiles("FM-100-1").get(0).supportfileSection);
		File icons = new File(Environment.getExternalStorageDirectory(), "AircraftImages");
		assertNotNull(BitmapFactory.decodeFile(new File(icons, "skylark.png").getPath()));
		assertNotNull(BitmapFactory.decodeFile(new File(icons, "kestrel.png").getPath()));
		assertFalse(new File(icons, "skylark-iml.png").exists());
	}

	@Test
	public void catalogChangesReachTheDeviceOnRefresh() throws Exception {
		DownloadScreen screen = openDownloadScreen(3);
		BookObject handbook = book("FM-100-1");
		// Marking the handbook and its collections as on the device first makes the version change
		// below count as an update rather than as a new book.
		screen.setBookOnDevice(handbook);
		screen.setCollectionAsDownloaded(handbook.bookCollections);

		// Changing the version from A to B should keep the stored book at A with
		// bookUpdateAvailable B, and store the new issue under the part number with a temp suffix.
		edit(data, "catalog.xml", "PartNumber=\"FM-100-1\" Version=\"A\"", "PartNumber=\"FM-100-1\" Version=\"B\"");
		refresh(screen);
		assertEquals("B", book("FM-100-1").bookUpdateAvailable);
		assertEquals("A", book("FM-100-1").bookVersion);
		assertEquals("B", book("FM-100-1temp").bookVersion);
		assertEquals(3, sections("FM-100-1temp").size());
		assertEquals("Update", text((Button) row(screen, "FM-100-1").findViewById(R.id.downloadbookButton)));
		assertEquals("Update Available", homeInfo());

		// Cutting the user's list to C300 should mark the downloaded C100 expired and remove C200,
		// which was never downloaded, along with its book FM-200-1.
		edit(data, "users.txt", ";C100,C200,C300", ";C300");
		refresh(screen);
		assertEquals("Expired", collection("C100").collectionSubscriptionExpired);
		assertNull(collection("C200"));
		assertNull(book("FM-200-1"));
		assertTrue(book("FM-100-1").bookSubscriptionExpired);
		assertEquals("Subscription Expired", homeInfo());

		// Restoring the full list should clear the expiry again and bring C200 back.
		edit(data, "users.txt", ";C300", ";C100,C200,C300");
		refresh(screen);
		assertNull(collection("C100").collectionSubscriptionExpired);
		assertNotNull(collection("C200"));
		assertFalse(book("FM-100-1").bookSubscriptionExpired);
	}

	/** The info text of Home's first collection. */
	private static String homeInfo() {
		// A fresh MainActivity is built on each call, so the info text reflects the database after
		// the latest refresh.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.mainTable);
		return text((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.infoTextView));
	}

	@Test
	public void homeAsksBeforeTheTimedUpdateCheckAndRunsItOnYes() {
		// A last check 8 × 86400000 ms (eight days) ago makes the timed check due; nothing should
		// be stored until the prompt is answered.
		preferences().edit().putString("lastCheckDate", new Date(System.currentTimeMillis() - 8L * 86400000).toString()).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog prompt = waitForAlert("Updates");
		assertTrue(allCollections().isEmpty());

		click(prompt, DialogInterface.BUTTON_POSITIVE);
		waitForProgress();
		assertEquals(2, allCollections().size());
		assertEquals(3, allBooks().size());
	}

	@Test
	public void homeUpdatesWithoutAskingForTheIMLTab() {
		// With askBeforeUpdating off there is no prompt, and the IML tab loads only C300 and its
		// single book.
		preferences().edit().putString("selectedTab", "IML").putBoolean("askBeforeUpdating", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitForProgress();
		assertEquals(1, allCollections().size());
		assertEquals("C300", allCollections().get(0).collectionID);
		assertEquals("IML-100-1", allBooks().get(0).bookPartNumber);
	}

	@Test
	public void publicCallsReachTheService() throws Exception {
		// Expects webServiceURL to return the URL and namespace that MyApplication copied from
		// resources.
		assertArrayEquals(new String[] { ServerRequests.URL, ServerRequests.NAMESPACE }, ServerRequests.webServiceURL());
		ServerRequests.sendTraffic(USER, "CL-900,2");
		// Each traffic call should add one line to the service log: the user, a tab, then the
		// traffic text.
		assertEquals(USER + "\tCL-900,2\n", Files.readString(data.resolve("traffic.log")));
		assertTrue(ServerRequests.isInternetAvailable(MyApplication.getAppContext()));
	}
}
