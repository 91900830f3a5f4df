/*
 * Robolectric tests of DownloadScreen's list, search, filters and book downloads, run against a
 * local service whose catalog and document files each test can change. Setup starts the service,
 * signs in and opens the screen once its three books are listed. Downloads are driven by clicking
 * row buttons and then waiting for the "Download Complete" alert. The cancel tests press the
 * progress dialog's negative button in the middle of a transfer and wait for the list to be
 * rebuilt. Results are checked on screen, through the stored sections and books, and through the
 * files under the books folder.
 */
package com.Solmenia.technicalpublications;

import static com.Solmenia.technicalpublications.CatalogRefreshTest.openDownloadScreen;
import static com.Solmenia.technicalpublications.CatalogRefreshTest.refresh;
import static com.Solmenia.technicalpublications.CatalogRefreshTest.row;
import static com.Solmenia.technicalpublications.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The download screen's list and downloading books from the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	Path data;
	DownloadScreen screen;

	@Before
	public void open() throws Exception {
		data = TestSupport.startService();
		signedIn();
		screen = openDownloadScreen(3);
	}

	@After
	public void stopService() throws Exception {
		TestSupport.stopService(data);
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.downloadbooksListView);
	}

	private List<String> listed() {
		List<String> parts = new ArrayList<>();
		// Reads part numbers from the adapter's items, so every book in the list counts, whether
		// or not it is on screen.
		for (int i = 0; i < list().getAdapter().getCount(); i++) parts.add(((BookObject) list().getAdapter().getItem(i)).bookPartNumber);
		return parts;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Idling the main looper runs the UI work the click posted, such as alerts and adapter
		// swaps, before the assertions read it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void download(String partNumber) {
		row(screen, partNumber).findViewById(R.id.downloadbookButton).performClick();
		// The completion alert is taken as the end of the whole chain of sections and support
		// files.
		waitForAlert("Download Complete");
	}

	private String progressMessage() {
		// The message names the file in transfer; cancelDuring polls it so Cancel is pressed only
		// while the chosen file is in flight.
		return String.valueOf(shadowOf(screen.mProgressDialog).getMessage());
	}

	private void cancelDuring(String fileName) {
		waitFor(() -> screen.mProgressDialog != null && screen.mProgressDialog.isShowing() && progressMessage().contains(fileName));
		ListAdapter before = list().getAdapter();
		screen.mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The cancel counts as handled once the screen installs a new adapter.
		waitFor(() -> list().getAdapter() != before);
	}

	private int background(int id) {
		// Expects a ColorDrawable background; any other drawable makes the cast throw
		// ClassCastException.
		return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void listSearchAndRefresh() {
		View fm100 = row(screen, "FM-100-1");
		assertEquals("Skylark Pilot's Operating Handbook, original issue", text((TextView) fm100.findViewById(R.id.descriptionTextView)));
		assertEquals("Size: 0.0 MB", text((TextView) fm100.findViewById(R.id.sizetextView)));
		assertEquals("20260115", text((TextView) fm100.findViewById(R.id.revdateTextView)));
		assertEquals(View.INVISIBLE, fm100.findViewById(R.id.percentagetextView).getVisibility());

		// With nothing on the device, the updates filter finds nothing and shows the "No Updates"
		// alert.
		click(R.id.updatesButton);
		assertEquals("No Updates", alertTitle(latestAlert()));

		((EditText) screen.findViewById(R.id.searchnumberEditText)).setText("cl-");
		click(R.id.searchButton);
		assertEquals(List.of("CL-900"), listed());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.clearsearchButton).getVisibility());

		click(R.id.clearsearchButton);
		assertEquals(3, listed().size());
		click(R.id.selectmodelButton);
		ListView models = (ListView) screen.findViewById(R.id.modelListView);
		assertEquals(3, models.getAdapter().getCount());
		assertEquals("Kestrel", models.getAdapter().getItem(2));
		// Picking an item should close the model list and put the model's name on the button.
		models.performItemClick(null, 2, 2);
		assertNull(screen.findViewById(R.id.modelListView));
		assertEquals("Kestrel", text((Button) screen.findViewById(R.id.selectmodelButton)));
		// A book matches on either its part number or its model, so the Kestrel book FM-200-1
		// joins CL-900 here.
		click(R.id.searchButton);
		assertEquals(List.of("CL-900", "FM-200-1"), listed());

		((EditText) screen.findViewById(R.id.searchnumberEditText)).setText("zzz");
		((Button) screen.findViewById(R.id.selectmodelButton)).setText("Select Model");
		// An unmatched query with the model reset shows "No Results", keeps the full list and
		// hides the clear button.
		click(R.id.searchButton);
		assertEquals("No Results", alertTitle(latestAlert()));
		assertEquals(3, listed().size());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.clearsearchButton).getVisibility());

		refresh(screen);
		// The label and the stored lastCheckDate both use Date.toString of the same date.
		assertEquals("Last Refresh:" + screen.currentDate, text((TextView) screen.findViewById(R.id.lastrefreshTextView)));
		assertEquals(screen.currentDate.toString(), preferences().getString("lastCheckDate", null));

		// Reopening under a German default locale checks that the label shows the stored string as
		// it is, not a reformatted date.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			DownloadScreen again = openDownloadScreen(3);
			assertEquals("Last Refresh:" + preferences().getString("lastCheckDate", null), text((TextView) again.findViewById(R.id.lastrefreshTextView)));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void searchMatchesPartNumbersAndModelsWithoutDuplicates() {
		// searchBooks returns whether anything matched and fills array_searchedBooks; a book that
		// matches both the text and the model is listed once.
		assertTrue(screen.searchBooks("Kestrel", "cl-9"));
		assertEquals(List.of("CL-900", "FM-200-1"), partNumbers(screen.array_searchedBooks));
		// "Select Model" means no model filter, so only the text FM applies.
		assertTrue(screen.searchBooks("Select Model", "FM"));
		assertEquals(List.of("FM-100-1", "FM-200-1"), partNumbers(screen.array_searchedBooks));
		// The model must match in full: a partial name with empty text finds nothing and returns
		// false.
		assertFalse(screen.searchBooks("Kestre", ""));
	}

	private static List<String> partNumbers(List<BookObject> books) {
		List<String> parts = new ArrayList<>();
		for (BookObject b : books) parts.add(b.bookPartNumber);
		return parts;
	}

	@Test
	public void oneBookDownloadsItsSectionsThenSupportFilesAndShowsOnHome() throws Exception {
		download("CL-900");

		File folder = new File(books(), "CL-900");
		// A byte-for-byte comparison with the served file shows the section is stored unchanged
		// under books/partNumber.
		assertArrayEquals(Files.readAllBytes(data.resolve("docs/CL-900/cl900-landing.pdf")),
				Files.readAllBytes(new File(folder, "cl900-landing.pdf").toPath()));
		assertTrue(new File(folder, "cl900-preflight.pdf").exists());
		assertTrue(new File(folder, "cl900-card.pdf").exists());
		assertTrue(book("CL-900").bookOnDevice);
		for (SectionObject s : sections("CL-900")) assertTrue(s.sectionIsDownloaded);
		assertTrue(supportFiles("CL-900").get(0).supportfileDownloaded);
		// CL-900 belongs to both C100 and C200, so downloading it marks both collections as on the
		// device.
		assertTrue(collection("C100").collectionOnDevice);
		assertTrue(collection("C200").collectionOnDevice);
		// Books on the device leave the download list.
		assertEquals(List.of("FM-100-1", "FM-200-1"), listed());

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(2, ((ListView) home.findViewById(R.id.mainTable)).getAdapter().getCount());
		// The viewer for C200 should list only the installed books of that collection.
		Intent intent = new Intent(MyApplication.getAppContext(), PDFViewerScreen.class).putExtra("selectedCollectionID", "C200");
		PDFViewerScreen viewer = Robolectric.buildActivity(PDFViewerScreen.class, intent).setup().get();
		ListView installed = (ListView) viewer.findViewById(R.id.downloadedBooksListView);
		assertEquals(1, installed.getAdapter().getCount());
		assertEquals("CL-900", ((BookObject) installed.getAdapter().getItem(0)).bookPartNumber);
	}

	@Test
	public void severalBooksDownloadOneAfterAnother() {
		// Multiple mode shows a checkbox on each row; starting with none checked gives the "No
		// Books Selected" alert.
		click(R.id.downloadMultipleButton);
		click(R.id.startdownloadButton);
		assertEquals("No Books Selected", alertTitle(latestAlert()));

		for (String part : new String[] { "FM-100-1", "FM-200-1" }) {
			CheckBox box = (CheckBox) row(screen, part).findViewById(R.id.checkboxSelect);
			assertEquals(View.VISIBLE, box.getVisibility());
			box.setPressed(true);
			box.performClick();
		}
		click(R.id.startdownloadButton);
		waitForAlert("Download Complete");

		assertTrue(book("FM-100-1").bookOnDevice);
		assertTrue(book("FM-200-1").bookOnDevice);
		assertFalse(book("CL-900").bookOnDevice);
		// Four files in all: FM-100-1's three sections plus its one support file.
		assertEquals(4, new File(books(), "FM-100-1").list().length);
		assertEquals(List.of("CL-900"), listed());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cancelStopsTheChainAndDownloadResumesWhereItStopped() throws Exception {
		// a large second section keeps its transfer going while Cancel is pressed
		Files.write(data.resolve("docs/FM-200-1/big.pdf"), new byte[4000000]);
		// The second section of FM-200-1 now points at the 4000000-byte file; the version bump
		// comes with the change so refresh picks it up.
		edit(data, "catalog.xml", "Filename=\"fm2001-procedures.pdf\"", "Filename=\"big.pdf\"");
		edit(data, "catalog.xml", "PartNumber=\"FM-200-1\" Version=\"A\"", "PartNumber=\"FM-200-1\" Version=\"B\"");
		refresh(screen);

		row(screen, "FM-200-1").findViewById(R.id.downloadbookButton).performClick();
		cancelDuring("big.pdf");

		assertTrue(sections("FM-200-1").get(0).sectionIsDownloaded);
		assertFalse(sections("FM-200-1").get(1).sectionIsDownloaded);
		assertFalse(book("FM-200-1").bookOnDevice);
		View pausedRow = row(screen, "FM-200-1");
		TextView paused = (TextView) pausedRow.findViewById(R.id.percentagetextView);
		assertEquals(View.VISIBLE, paused.getVisibility());
		// The expected text is downloaded over total, each divided by 1000000, times 100, printed
		// as a raw double: 965 over 1943 gives about 49.67.
		assertEquals("Paused \n " + ((965.0 / 1000000) / (1943.0 / 1000000)) * 100, text(paused));
		// Measuring the row at the list's width checks that the part number still fits on one line
		// while the percentage is visible.
		pausedRow.measure(View.MeasureSpec.makeMeasureSpec(list().getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(1, ((TextView) pausedRow.findViewById(R.id.partnumberTextView)).getLineCount());

		row(screen, "FM-200-1").findViewById(R.id.downloadbookButton).performClick();
		waitFor(() -> screen.mProgressDialog.isShowing());
		// Resuming should start at file 2 of 2, the one that was cancelled, not at the first file
		// again.
		assertTrue(progressMessage(), progressMessage().contains("big.pdf\n\n File 2 of 2"));
		waitForAlert("Download Complete");
		assertTrue(book("FM-200-1").bookOnDevice);
		assertEquals(4000000, new File(books(), "FM-200-1/big.pdf").length());
	}

	@Test
	public void cancelBetweenTwoFilesStopsTheChain() {
		row(screen, "CL-900").findViewById(R.id.downloadbookButton).performClick();
		// the first file is in and the second file's address is being asked for
		waitFor(() -> screen.numCurrentSection == 2);
		ListAdapter before = list().getAdapter();
		screen.mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> list().getAdapter() != before);
		assertFalse(screen.mProgressDialog.isShowing());
		assertTrue(sections("CL-900").get(0).sectionIsDownloaded);
		assertFalse(sections("CL-900").get(1).sectionIsDownloaded);
		// cl900-landing.pdf, the second section, is never written when Cancel comes before its
		// transfer starts.
		assertFalse(new File(books(), "CL-900/cl900-landing.pdf").exists());
	}

	@Test
	public void anUpdateReplacesTheOldBook() throws Exception {
		download("FM-100-1");
		edit(data, "catalog.xml", "PartNumber=\"FM-100-1\" Version=\"A\"", "PartNumber=\"FM-100-1\" Version=\"B\"");
		Path newIssue = data.resolve("docs/FM-200-1/fm2001-general.pdf");
		// The served general section is swapped for different bytes, so the test can prove the
		// update really fetched the new issue.
		Files.copy(newIssue, data.resolve("docs/FM-100-1/fm1001-general.pdf"), StandardCopyOption.REPLACE_EXISTING);
		refresh(screen);
		// Refreshed twice; the row should still offer Update after the second refresh.
		refresh(screen);
		assertEquals("Update", text((Button) row(screen, "FM-100-1").findViewById(R.id.downloadbookButton)));
		// Passing FM-100-1's row as the convertView for CL-900 checks that the adapter resets the
		// button text instead of keeping "Update".
		View recycled = list().getAdapter().getView(listed().indexOf("CL-900"), row(screen, "FM-100-1"), list());
		assertEquals("Download", text((Button) recycled.findViewById(R.id.downloadbookButton)));
		click(R.id.updatesButton);
		assertEquals(List.of("FM-100-1"), listed());
		// The active filter button is expected to have the darker background.
		assertEquals(Color.parseColor("#6c6c6c"), background(R.id.updatesButton));
		assertEquals(Color.parseColor("#9c9c9c"), background(R.id.allbooksButton));

		download("FM-100-1");
		File folder = new File(books(), "FM-100-1");
		// The new issue's bytes should replace the old file, and the temp folder and temp book
		// record should be gone afterwards.
		assertArrayEquals(Files.readAllBytes(newIssue), Files.readAllBytes(new File(folder, "fm1001-general.pdf").toPath()));
		assertTrue(new File(folder, "fm1001-supplement.pdf").exists());
		assertFalse(new File(books(), "FM-100-1temp").exists());
		BookObject updated = book("FM-100-1");
		assertEquals("B", updated.bookVersion);
		assertTrue(updated.bookOnDevice);
		assertNull(updated.bookUpdateAvailable);
		assertNull(book("FM-100-1temp"));
		assertEquals(3, sections("FM-100-1").size());
		assertTrue(supportFiles("FM-100-1").get(0).supportfileDownloaded);
		assertFalse(listed().contains("FM-100-1"));
	}

	@Test
	public void anUpdateRowShowsHowFarTheUpdateGot() throws Exception {
		download("CL-900");
		Files.write(data.resolve("docs/CL-900/big.pdf"), new byte[4000000]);
		edit(data, "catalog.xml", "Filename=\"cl900-landing.pdf\"", "Filename=\"big.pdf\"");
		edit(data, "catalog.xml", "PartNumber=\"CL-900\" Version=\"A\"", "PartNumber=\"CL-900\" Version=\"B\"");
		refresh(screen);
		assertEquals(View.INVISIBLE, row(screen, "CL-900").findViewById(R.id.percentagetextView).getVisibility());

		row(screen, "CL-900").findViewById(R.id.downloadbookButton).performClick();
		cancelDuring("big.pdf");
		TextView paused = (TextView) row(screen, "CL-900").findViewById(R.id.percentagetextView);
		assertEquals(View.VISIBLE, paused.getVisibility());
		// Same formula as the other paused row: 955 over 1912 gives about 49.95.
		assertEquals("Paused \n " + ((955.0 / 1000000) / (1912.0 / 1000000)) * 100, text(paused));
	}

	@Test
	public void aRefusedTransferShowsDownloadErrorAndStops() throws Exception {
		// Deleting the served file for the second section makes its transfer fail; the first
		// section stays recorded and the book stays off the device.
		Files.delete(data.resolve("docs/CL-900/cl900-landing.pdf"));
		row(screen, "CL-900").findViewById(R.id.downloadbookButton).performClick();
		AlertDialog error = waitForAlert("Download Error");
		assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith("There was an error downloading book."));
		assertTrue(sections("CL-900").get(0).sectionIsDownloaded);
		assertFalse(sections("CL-900").get(1).sectionIsDownloaded);
		assertFalse(book("CL-900").bookOnDevice);
	}

	@Test
	public void theChainTakesTheFirstSectionNotYetDownloaded() {
		// getSectionNameToDownload skips sections already downloaded and sets the counters: with
		// the first of three done, it returns the second and records 2 of 3.
		screen.setSectionAsDownloaded("fm1001-general.pdf");
		Database db = new Database(screen);
		db.open();
		assertEquals("fm1001-limitations.pdf", screen.getSectionNameToDownload(db.getSectionFromBook("FM-100-1")));
		db.close();
		assertEquals(2, screen.numCurrentSection);
		assertEquals(3, screen.numTotalSections);
	}
}
