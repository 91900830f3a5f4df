/*
 * Tests MainActivity's static merge helpers and doMerge on PDFs that iText builds in a temporary
 * folder. The page order and text of each result are checked with PdfReader and PdfTextExtractor.
 * The PDFFrag test hosts the fragment in a bare activity and writes a section file under the books
 * folder. It checks that selecting that file starts a chooser around a PDF view intent, while an
 * unknown or null section starts nothing.
 */
package com.Solmenia.technicalpublications;

import static com.Solmenia.technicalpublications.TestSupport.books;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.itextpdf.text.Chapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.SimpleBookmark;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's PDF merging calls and the PDFFrag viewer fragment. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A PDF with one chapter (and so one bookmark) a page, each page saying "name page n". */
	private String pdf(String name, int pages) throws Exception {
		File file = folder.newFile(name + ".pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (int i = 1; i <= pages; i++) {
			// Numbering the chapter i makes each page its own chapter, so a file of n pages
			// carries n bookmarks.
			document.add(new Chapter(new Paragraph(name + " page " + i), i));
		}
		document.close();
		return file.getPath();
	}

	private static void assertPages(String merged, String... texts) throws Exception {
		PdfReader reader = new PdfReader(merged);
		assertEquals(texts.length, reader.getNumberOfPages());
		for (int i = 0; i < texts.length; i++) {
			// PdfReader numbers pages from 1, hence i + 1.
			assertTrue(PdfTextExtractor.getTextFromPage(reader, i + 1).contains(texts[i]));
		}
		reader.close();
	}

	@Test
	public void mergeMyFilesKeepsPagesInOrderWithTheirBookmarks() throws Exception {
		String merged = folder.getRoot() + "/merged.pdf";
		// mergeMyFiles returns null on success and an error string on failure.
		assertNull(MainActivity.mergeMyFiles(new String[] { pdf("one", 2), pdf("two", 3) }, merged));
		assertPages(merged, "one page 1", "one page 2", "two page 1", "two page 2", "two page 3");
		List<HashMap<String, Object>> bookmarks = SimpleBookmark.getBookmark(new PdfReader(merged));
		assertEquals(5, bookmarks.size());
		assertTrue(bookmarks.get(3).get("Title").toString().contains("two page 2"));
		// The bookmark's Page entry begins with its page number: "two page 2" follows the two
		// pages of "one", so it must point at page 2 + 2 = 4.
		assertTrue(bookmarks.get(3).get("Page").toString().startsWith("4 "));
	}

	@Test
	public void mergeMyFilesReportsAMissingInput() throws Exception {
		String error = MainActivity.mergeMyFiles(new String[] { pdf("one", 2), folder.getRoot() + "/missing.pdf" }, folder.getRoot() + "/m.pdf");
		assertNotNull(error);
		// The error must name the input that could not be read.
		assertTrue(error, error.contains("missing.pdf"));
	}

	@Test
	public void concatPDFFilesWritesTheMergedFile() throws Exception {
		String merged = folder.getRoot() + "/merged.pdf";
		// concatPDFFiles reports success as a boolean instead of an error string.
		assertTrue(MainActivity.concatPDFFiles(List.of(pdf("one", 2), pdf("two", 2)), merged));
		assertPages(merged, "one page 1", "one page 2", "two page 1", "two page 2");
	}

	@Test
	public void doMergeCopiesEveryPageOfTheStreams() throws Exception {
		String merged = folder.getRoot() + "/merged.pdf";
		try (InputStream one = new FileInputStream(pdf("one", 2)); InputStream two = new FileInputStream(pdf("two", 3))) {
			// The activity is only built, not set up, before doMerge is called on it; the try
			// block closes both input streams afterwards.
			Robolectric.buildActivity(MainActivity.class).get().doMerge(List.of(one, two), new FileOutputStream(merged));
		}
		assertPages(merged, "one page 1", "one page 2", "two page 1", "two page 2", "two page 3");
	}

	@Test
	public void pdfFragShowsItsViewerAndOpensAnExistingSection() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PDFFrag viewer = new PDFFrag();
		// commitNow attaches the fragment at once, so getView is ready on the next line.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, viewer).commitNow();
		assertEquals("Select a section to view it.", ((TextView) viewer.getView().findViewById(R.id.textSample)).getText().toString());

		File section = new File(books(), "PN-1/s.pdf");
		section.getParentFile().mkdirs();
		Files.write(section.toPath(), new byte[10]);
		// An existing file under books/PN-1 should open through a chooser wrapping an ACTION_VIEW
		// intent with the file's Uri and the PDF type.
		viewer.updateSelectedPDF("s.pdf", "PN-1");
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(section), view.getData());

		viewer.updateSelectedPDF("other.pdf", "PN-1");
		// A file that does not exist and a null name must each start no activity.
		viewer.updateSelectedPDF(null, "PN-1");
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
