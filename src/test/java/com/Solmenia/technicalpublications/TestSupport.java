/*
 * Holds the helpers the Robolectric tests share. They start and stop the local PublicationsService
 * on a temporary copy of its data, and hold the app's AsyncTask work in a queue that is stepped
 * together with the main looper. They also find and click dialogs, and read rows back through
 * Database and the ServerRequests cursor readers. holdBackgroundWork must run before anything is
 * queued (startService and signedIn both call it), and waitFor is the only place queued work is
 * run.
 */
package com.Solmenia.technicalpublications;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import publications.PublicationsService;

/** Shared steps of the tests: the service stand-in on a copy of its data, waiting, and dialogs. */
final class TestSupport {
	/**
	 * The sign-in tests expect the service to return GUID for USER and PASSWORD. signedIn writes
	 * the same values directly.
	 */
	static final String USER = "pilot";
	static final String PASSWORD = "wings123";
	static final String GUID = "7f9c2a4e-1b3d-4c5e-8f60-a1b2c3d4e5f6";

	private TestSupport() {
	}

	/** Starts the stand-in on a fresh copy of stubs/service/data, which a test may then edit. */
	static Path startService() throws IOException {
		// A relative path, resolved against the test JVM's working directory.
		Path source = Path.of("stubs/service/data");
		Path data = Files.createTempDirectory("publications");
		try (Stream<Path> files = Files.walk(source)) {
			// walk visits a directory before its contents, so each folder exists before files are
			// copied into it. traffic.log is skipped so every test starts with an empty log, which
			// SignInTest reads back whole.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = data.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else if (!p.getFileName().toString().equals("traffic.log")) Files.copy(p, target);
			}
		}
		// service is static, and stopService stops whichever instance was started last, so each
		// start needs its own stop.
		service = PublicationsService.start(data);
		holdBackgroundWork();
		return data;
	}

	private static PublicationsService service;

	static void stopService(Path data) throws IOException {
		service.stop();
		try (Stream<Path> files = Files.walk(data)) {
			// Reverse order puts each path's contents ahead of it, so every folder is already
			// empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * queued holds AsyncTask work until waitFor starts it. running is true while one task executes
	 * on thread, which keeps waitFor from stepping the looper or starting another task in the
	 * meantime.
	 */
	private static final Queue<Runnable> queued = new ConcurrentLinkedQueue<>();
	private static final AtomicBoolean running = new AtomicBoolean();
	private static ExecutorService thread;

	/**
	 * Queues the app's AsyncTask work for waitFor, which runs it one task after another on a
	 * thread of its own, as the default serial executor does. Called before each test.
	 */
	static void holdBackgroundWork() {
		// Clearing drops tasks left over from an earlier test, and each call creates a new
		// single-thread executor.
		queued.clear();
		thread = Executors.newSingleThreadExecutor();
		// From here on, Robolectric's paused AsyncTask hands every task to queued.add instead of
		// running it.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
	}

	/**
	 * Runs the main looper's tasks one at a time and the queued background work in between, never
	 * both at once (the app's database connection is shared), until the condition holds, so that
	 * a test can act between two steps of a chain.
	 */
	static void waitFor(BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 20000 ms deadline makes a stuck chain fail the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("timed out");
			// Looper tasks come first. A background task starts only when the looper is idle and
			// no task is running, and the loop then sleeps in 5 ms steps until the task ends. For
			// example, a sign-in task is started, waited out, and only then is the result it
			// posted run on the looper.
			if (!running.get() && !looper.isIdle()) {
				looper.runOneTask();
			} else if (!running.get() && !queued.isEmpty()) {
				Runnable work = queued.poll();
				// running is set before the task is handed over, so the next pass neither starts a
				// second task nor steps the looper. finally clears it even if the task throws.
				running.set(true);
				thread.execute(() -> {
					try {
						work.run();
					} finally {
						running.set(false);
					}
				});
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	}

	/** A signed-in customer, as LoginScreen leaves the preferences. */
	static void signedIn() {
		// Activities built later in the test may queue tasks, so the queue is reset here too.
		// showedInitial true keeps home out of its first-run flow.
		holdBackgroundWork();
		preferences().edit().putString("GUID", GUID).putString("currentUser", USER).putString("lastUser", USER)
				.putString("lastPass", PASSWORD).putBoolean("showedInitial", true).commit();
	}

	/**
	 * Returns null when the latest dialog is some other kind, such as a ProgressDialog.
	 */
	static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
	}

	static String alertTitle(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** Waits until the progress dialog shown last is closed, as a task's onPostExecute does. */
	static void waitForProgress() {
		// Must follow right after the action that shows the progress dialog, and fails at once if
		// the latest dialog is anything else.
		Dialog progress = ShadowDialog.getLatestDialog();
		if (!(progress instanceof ProgressDialog)) throw new AssertionError("no progress shown");
		waitFor(() -> !progress.isShowing());
	}

	/** Waits for an alert with the title and returns it. */
	static AlertDialog waitForAlert(String title) {
		// latestAlert is read again on every pass, because a newer dialog can take its place while
		// work runs.
		waitFor(() -> latestAlert() != null && latestAlert().isShowing() && alertTitle(latestAlert()).equals(title));
		return latestAlert();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs whatever the click posted, so a following dialog or started
		// activity can be checked at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File books() {
		// The tests build the app's book paths from this folder: part folders and file Uris under
		// Books.
		return new File(Environment.getExternalStorageDirectory(), "Books");
	}

	/** Reads rows through the app's Database and ServerRequests, closing the cursor. */
	static <T> ArrayList<T> read(Function<Database, Cursor> query, Function<Cursor, ArrayList<T>> rows) {
		// Each call opens and closes its own Database connection. rows gets the cursor as it is,
		// and the cursor is closed afterwards only when it is non-null.
		Database db = new Database(MyApplication.getAppContext());
		db.open();
		Cursor cursor = query.apply(db);
		ArrayList<T> list = rows.apply(cursor);
		if (cursor != null) cursor.close();
		db.close();
		return list;
	}

	static ArrayList<BookObject> allBooks() {
		return read(Database::getAllBooks, ServerRequests::getBooks);
	}

	static BookObject book(String partNumber) {
		// Linear search over every stored book; returns null when no book has the part number.
		for (BookObject b : allBooks()) if (b.bookPartNumber.equals(partNumber)) return b;
		return null;
	}

	static ArrayList<CollectionObject> allCollections() {
		return read(Database::getAllCollections, ServerRequests::getCollections);
	}

	static CollectionObject collection(String id) {
		for (CollectionObject c : allCollections()) if (c.collectionID.equals(id)) return c;
		return null;
	}

	static ArrayList<SectionObject> sections(String partNumber) {
		return read(db -> db.getSectionFromBook(partNumber), ServerRequests::getSections);
	}

	static ArrayList<SupportfileObject> supportFiles(String partNumber) {
		return read(db -> db.getSupportFileFromBook(partNumber), ServerRequests::getSupportFiles);
	}

	/** Replaces text in a file of the stand-in's data folder. */
	static void edit(Path data, String file, String from, String to) throws IOException {
		// Fails when the text is absent, so a test cannot edit nothing by mistake. Otherwise every
		// occurrence is replaced.
		Path p = data.resolve(file);
		String text = Files.readString(p);
		if (!text.contains(from)) throw new AssertionError(from + " not in " + file);
		Files.writeString(p, text.replace(from, to));
	}

	static String text(TextView view) {
		return view.getText().toString();
	}
}
