/*
 * Runs catalog XML through the app's XMLParser as a SAX content handler for a chosen tab, then
 * reads the database back through TestSupport to check the merge rules. The rules cover new items
 * being stored, same versions being kept, and newer versions of on-device books being staged as a
 * "temp" book. They also cover other tabs being left alone, missing items being expired or
 * removed, stored selections surviving, and icons being replaced. Each test builds its catalog
 * with the collection and book helpers and calls onDevice between syncs to mark downloads.
 */
package com.Solmenia.technicalpublications;

import static com.Solmenia.technicalpublications.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules of the catalog sync: new, same-version, new-version, other-tab and missing items. */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	/** Feeds a catalog to XMLParser the way ServerRequests.requestBooks does. */
	static void sync(String tab, String collections) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace-aware parsing gives the handler local element names apart from the default
		// namespace declared on Result.
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		xr.setContentHandler(new XMLParser(MyApplication.getAppContext(), tab));
		// Wraps the fragment in Result and Collections; an empty string yields a catalog with no
		// collections.
		xr.parse(new InputSource(new StringReader("<Result xmlns=\"http://publications.example/\"><Collections>" + collections + "</Collections></Result>")));
	}

	static String collection(String id, String type, String books) {
		// Each collection gets fixed titles, an icon named after its ID and IconDate 1.
		return "<Collection CollectionID=\"" + id + "\" Line1Title=\"Model\" Line2Title=\"" + id + "\" Icon=\"" + id + ".png\" IconDate=\"1\" CollectionType=\"" + type + "\">" + books + "</Collection>";
	}

	static String book(String partNumber, String version, String type) {
		// Every book has two sections, and the second one carries a support file. For example,
		// "B1" gives B1-1.pdf, B1-2.pdf and B1-s.pdf.
		return "<Book PartNumber=\"" + partNumber + "\" Version=\"" + version + "\" Type=\"" + type + "\" BookSize=\"300\">"
				+ "<Section Filename=\"" + partNumber + "-1.pdf\" Name=\"One\" SectionSize=\"100\"/>"
				+ "<Section Filename=\"" + partNumber + "-2.pdf\" Name=\"Two\" SectionSize=\"200\"><Supportfile Filename=\"" + partNumber + "-s.pdf\"/></Section></Book>";
	}

	/** Marks a book and a collection on the device, as a finished download does. */
	static void onDevice(String partNumber, String collectionID) {
		Database db = new Database(MyApplication.getAppContext());
		db.open();
		// get(0) needs the book and the collection to exist already, so a sync must come first.
		// Each row is read, its flag is set, and it is written back under the same _id.
		Cursor c = db.getBookWithPartNumber(partNumber);
		BookObject b = ServerRequests.getBooks(c).get(0);
		b.bookOnDevice = true;
		c.moveToFirst();
		// moveToFirst positions the cursor on the row whose _id the update targets.
		db.updateBook("" + c.getInt(c.getColumnIndex("_id")), b);
		c.close();
		c = db.getCollectionsForID(collectionID);
		CollectionObject co = ServerRequests.getCollections(c).get(0);
		co.collectionOnDevice = true;
		c.moveToFirst();
		db.updateCollection("" + c.getInt(c.getColumnIndex("_id")), co);
		c.close();
		db.close();
	}

	@Test
	public void newItemsAreStoredAndTheSameVersionIsKept() throws Exception {
		// B1 appears in two collections but is stored once, with both IDs joined by ";" in feed
		// order.
		String feed = collection("C1", "Flight", book("B1", "1", "Flight")) + collection("C2", "Flight", book("B1", "1", "Flight"));
		sync("Flight", feed);
		assertEquals("C1;C2", TestSupport.book("B1").bookCollections);
		assertEquals(2, sections("B1").size());
		assertEquals(1, sections("B1").get(1).sectionIndex);
		assertEquals("B1-2.pdf", supportFiles("B1").get(0).supportfileSection);
		assertFalse(TestSupport.collection("C1").collectionOnDevice);

		// After onDevice, an identical sync keeps one row, the on-device flag and no update
		// marker.
		onDevice("B1", "C1");
		sync("Flight", feed);
		assertEquals(1, allBooks().size());
		assertTrue(TestSupport.book("B1").bookOnDevice);
		assertNull(TestSupport.book("B1").bookUpdateAvailable);
		assertTrue(TestSupport.collection("C1").collectionOnDevice);
		assertEquals(2, sections("B1").size());
	}

	@Test
	public void aNewVersionOnTheDeviceGetsOneTempCopyAndOffTheDeviceReplacesTheBook() throws Exception {
		sync("Flight", collection("C1", "Flight", book("B1", "1", "Flight") + book("B2", "1", "Flight")));
		// Only B1 is on the device when version 2 arrives.
		onDevice("B1", "C1");

		String feed = collection("C1", "Flight", book("B1", "2", "Flight") + book("B2", "2", "Flight"));
		sync("Flight", feed);
		// The feed is synced twice to show the temp copy is made only once: the 3 rows are B1,
		// B1temp and B2. B1 keeps version 1 with bookUpdateAvailable "2", and B1temp holds version
		// 2 with its own sections and support file. B2 is off the device and is updated in place.
		sync("Flight", feed);
		assertEquals("2", TestSupport.book("B1").bookUpdateAvailable);
		assertEquals("1", TestSupport.book("B1").bookVersion);
		assertEquals("2", TestSupport.book("B1temp").bookVersion);
		assertEquals(2, sections("B1temp").size());
		assertEquals("B1temp", supportFiles("B1temp").get(0).supportfileBook);
		assertEquals(3, allBooks().size());
		assertEquals("2", TestSupport.book("B2").bookVersion);
		assertNull(TestSupport.book("B2").bookUpdateAvailable);
	}

	@Test
	public void anotherTabsItemsAreLeftAlone() throws Exception {
		sync("Flight", collection("C1", "Flight", book("B1", "1", "Flight")));
		// The IML sync lists B1 at version 2, yet the Flight book stays at version 1 and C1 stays.
		// C3 and M1 are added, giving two collections.
		sync("IML", collection("C3", "IML", book("B1", "2", "Flight") + book("M1", "1", "IML")));
		assertEquals("1", TestSupport.book("B1").bookVersion);
		assertNotNull(TestSupport.collection("C1"));
		assertNotNull(TestSupport.book("M1"));
		assertEquals(2, allCollections().size());
	}

	@Test
	public void missingItemsExpireOnTheDeviceAndAreDroppedOtherwise() throws Exception {
		sync("Flight", collection("C1", "Flight", book("B1", "1", "Flight")) + collection("C2", "Flight", book("B2", "1", "Flight")));
		onDevice("B1", "C1");

		// An empty catalog marks the on-device C1 and B1 as expired and deletes C2 and B2, which
		// were never downloaded.
		sync("Flight", "");
		assertEquals("Expired", TestSupport.collection("C1").collectionSubscriptionExpired);
		assertTrue(TestSupport.book("B1").bookSubscriptionExpired);
		assertNull(TestSupport.collection("C2"));
		assertNull(TestSupport.book("B2"));

		// Listing C1 and B1 again clears both expiry marks.
		sync("Flight", collection("C1", "Flight", book("B1", "1", "Flight")));
		assertNull(TestSupport.collection("C1").collectionSubscriptionExpired);
		assertFalse(TestSupport.book("B1").bookSubscriptionExpired);
	}

	@Test
	public void booksAndCollectionsKeepTheirLinksAndStoredFields() throws Exception {
		sync("Flight", collection("C12", "Flight", book("B1", "1", "Flight")) + collection("C1", "Flight", book("B1", "1", "Flight")));
		// bookCollections keeps feed order, so C12 comes before C1.
		assertEquals("C12;C1", TestSupport.book("B1").bookCollections);

		Database db = new Database(MyApplication.getAppContext());
		db.open();
		Cursor c = db.getCollectionsForID("C1");
		CollectionObject stored = ServerRequests.getCollections(c).get(0);
		// Values set on the device (selected book, PDF and page 4) must survive a sync of the same
		// collection.
		stored.collectionBookSelected = "B1";
		stored.collectionPDFSelected = "B1-2.pdf";
		stored.collectionPageSelected = 4;
		c.moveToFirst();
		db.updateCollection("" + c.getInt(c.getColumnIndex("_id")), stored);
		c.close();
		db.close();
		sync("Flight", collection("C1", "Flight", book("B1", "1", "Flight")));
		assertEquals("B1", TestSupport.collection("C1").collectionBookSelected);
		assertEquals("B1-2.pdf", TestSupport.collection("C1").collectionPDFSelected);
		assertEquals(4, TestSupport.collection("C1").collectionPageSelected);

		// a book on the device listed outside any collection
		onDevice("B1", "C1");
		// B1 listed on its own outside any Collection stays unexpired on the device, while C1,
		// absent from this catalog, expires.
		sync("Flight", book("B1", "1", "Flight"));
		assertTrue(TestSupport.book("B1").bookOnDevice);
		assertFalse(TestSupport.book("B1").bookSubscriptionExpired);
		assertEquals("Expired", TestSupport.collection("C1").collectionSubscriptionExpired);
	}

	@Test
	public void aNewIconOrIconDateReplacesTheStoredIcon() throws Exception {
		// A collection with neither Icon nor IconDate.
		String noIcon = "<Collection CollectionID=\"C1\" Line1Title=\"Model\" Line2Title=\"C1\" CollectionType=\"Flight\"/>";
		sync("Flight", noIcon);
		// An icon file already present in AircraftImages, with the name the next syncs use.
		File icon = new File(Environment.getExternalStorageDirectory(), "AircraftImages/k(2).png");
		icon.getParentFile().mkdirs();
		Files.write(icon.toPath(), new byte[1]);

		// The same name with IconDate 1 leaves the file in place. The later IconDate 2 deletes it
		// and stores the new date.
		sync("Flight", noIcon.replace("/>", " Icon=\"k(2).png\" IconDate=\"1\"/>"));
		assertEquals("k(2).png", TestSupport.collection("C1").collectionIcon);
		assertTrue(icon.exists());

		sync("Flight", noIcon.replace("/>", " Icon=\"k(2).png\" IconDate=\"2\"/>"));
		assertEquals("2", TestSupport.collection("C1").collectionIconDate);
		assertFalse(icon.exists());
	}
}
