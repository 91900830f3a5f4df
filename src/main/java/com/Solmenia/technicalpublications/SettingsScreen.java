/*
 * Shows and edits the signed-in user's settings: the update interval, the ask-before-updating
 * flag, sign-out, help, and the total size of books marked as on the device. onCreate reads
 * SharedPreferences and the Book table to draw the screen, then sets listeners that write each
 * preference straight back with commit. Delete All runs the DeleteAll task, which walks
 * collections, their books and those books' sections through the cursor helpers at the bottom,
 * removes each book's folder under external storage, and marks the rows as off the device. After a
 * successful run the task sums the sizes of the remaining on-device books again and shows the
 * result in txt_MB.
 */
package com.Solmenia.technicalpublications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public class SettingsScreen extends Activity {

    /**
     * Read in onCreate; the listeners below share this store through the single editor created
     * from it.
     */
    SharedPreferences preferences;
    /**
     * One editor is reused by every listener, and each change is committed as soon as it is made.
     */
    SharedPreferences.Editor editor;
    /**
     * Built with the activity before onCreate runs. onPostExecute and the update paths of
     * getCollections, getBooks and resetSections use this field; onCreate and doInBackground use
     * their own local instances.
     */
    Database db = new Database(this);
    /**
     * Kept as a field so DeleteAll can refresh the size text after deleting.
     */
    TextView txt_MB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_screen);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        TextView txt_User = (TextView) findViewById(R.id.textViewUser);
        Button btn_DeleteAll = (Button) findViewById(R.id.buttonDelete);
        Button btn_SignOut = (Button) findViewById(R.id.buttonSign);
        Button btn_Help = (Button) findViewById(R.id.helpsettingsButton);
        txt_MB = (TextView) findViewById(R.id.textViewMBDownloaded);
        final CheckBox askBeforeUpdating = (CheckBox) findViewById(R.id.checkboxUpdate);
        final Button btn_Month = (Button) findViewById(R.id.buttonMonth);
        final Button btn_Week = (Button) findViewById(R.id.buttonWeek);
        final Button btn_3Day = (Button) findViewById(R.id.buttonDay);


        // A missing key defaults to 3, so a first run highlights the 3-day button. Because of
        // this, the defaults in the later branches are never used. A stored 30 fails this test and
        // the equality test for 7, then passes the greater-than-7 test and highlights Month.
        if (preferences.getInt("updateFrequency", 3)==3) {
            // 3 Days
            btn_Month.setTextColor(Color.BLACK);
            btn_Week.setTextColor(Color.BLACK);
            btn_3Day.setTextColor(Color.WHITE);

            btn_Month.setBackgroundColor(Color.LTGRAY);
            btn_Week.setBackgroundColor(Color.LTGRAY);
            btn_3Day.setBackgroundColor(Color.DKGRAY);

        } else if (preferences.getInt("updateFrequency", 7)==7 ) {
            // 1 Week
            btn_Month.setTextColor(Color.BLACK);
            btn_Week.setTextColor(Color.WHITE);
            btn_3Day.setTextColor(Color.BLACK);

            btn_Month.setBackgroundColor(Color.LTGRAY);
            btn_Week.setBackgroundColor(Color.DKGRAY);
            btn_3Day.setBackgroundColor(Color.LTGRAY);

        } else if (preferences.getInt("updateFrequency", 30)>7) {
            // 1 Month
            btn_Month.setTextColor(Color.WHITE);
            btn_Week.setTextColor(Color.BLACK);
            btn_3Day.setTextColor(Color.BLACK);

            btn_Month.setBackgroundColor(Color.DKGRAY);
            btn_Week.setBackgroundColor(Color.LTGRAY);
            btn_3Day.setBackgroundColor(Color.LTGRAY);

        }



        // Defaults to checked when the preference has never been saved.
        askBeforeUpdating.setChecked(preferences.getBoolean("askBeforeUpdating", true));

        askBeforeUpdating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the checkbox itself rather than isChecked. Both hold the new state, so the
                // stored flag always matches the box.
                if (askBeforeUpdating.isChecked()) {
                    editor.putBoolean("askBeforeUpdating", true);
                } else {
                    editor.putBoolean("askBeforeUpdating", false);
                }
                editor.commit();
            }
        });


        // Shows an empty label when no user is stored.
        txt_User.setText(preferences.getString("currentUser", ""));

        // This local instance hides the db field for the rest of onCreate and is closed once the
        // size has been summed.
        Database db = new Database(this);
        db.open();
        // Get books on device size
        // Sums bookSize over rows with bookOnDevice = 1 and shows it in MB with two decimals. For
        // example, 2,345,678 becomes "2.35 MB", and no rows give "0.0 MB".
        ArrayList<BookObject> list = ServerRequests.getBooks(db.getBooksWithQuery("SELECT * FROM Book WHERE bookOnDevice = 1"));
        double size = 0;
        for (BookObject b : list) {
            size+=b.bookSize;
        }

        db.close();
        // Convert bytes to MB
        txt_MB.setText(round(size/1000000, 2, BigDecimal.ROUND_HALF_UP) + " MB");

        // Delete all books that are on the device
        btn_DeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsScreen.this).create();
                alertDialog.setTitle("Delete All Books");
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setMessage("Are you sure you want to delete all books downloaded on this device?");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Only the positive button starts deleting; Cancel and a touch outside the dialog
                // just dismiss it.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete All", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DeleteAll deleteAll = new DeleteAll();
                        deleteAll.execute();
                    }
                });

                alertDialog.show();
            }
        });



        btn_SignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the saved credentials and turns off auto-login before opening the login
                // screen, so that screen shows no stored user. This activity is not finished and
                // stays on the back stack.
                editor.putString("lastUser", null);
                editor.putString("lastPass", null);
                editor.putString("currentUser", null);
                editor.putBoolean("autoLogin", false);
                editor.commit();
                Intent intent = new Intent(SettingsScreen.this, LoginScreen.class);
                startActivity(intent);
            }
        });

        btn_Help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsScreen.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        btn_Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each interval button stores its number of days (30, 7 or 3) and restyles all
                // three buttons so that only the chosen one is dark with white text, matching the
                // styling onCreate applies from the stored value.
                editor.putInt("updateFrequency", 30);
                editor.commit();

                btn_Month.setTextColor(Color.WHITE);
                btn_Week.setTextColor(Color.BLACK);
                btn_3Day.setTextColor(Color.BLACK);

                btn_Month.setBackgroundColor(Color.DKGRAY);
                btn_Week.setBackgroundColor(Color.LTGRAY);
                btn_3Day.setBackgroundColor(Color.LTGRAY);

            }
        });

        btn_Week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putInt("updateFrequency", 7);
                editor.commit();

                btn_Month.setTextColor(Color.BLACK);
                btn_Week.setTextColor(Color.WHITE);
                btn_3Day.setTextColor(Color.BLACK);

                btn_Month.setBackgroundColor(Color.LTGRAY);
                btn_Week.setBackgroundColor(Color.DKGRAY);
                btn_3Day.setBackgroundColor(Color.LTGRAY);

            }
        });

        btn_3Day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putInt("updateFrequency", 3);
                editor.commit();

                btn_Month.setTextColor(Color.BLACK);
                btn_Week.setTextColor(Color.BLACK);
                btn_3Day.setTextColor(Color.WHITE);

                btn_Month.setBackgroundColor(Color.LTGRAY);
                btn_Week.setBackgroundColor(Color.LTGRAY);
                btn_3Day.setBackgroundColor(Color.DKGRAY);

            }
        });
    }


    /**
     * Clears every downloaded book on a background thread while a progress dialog is shown.
     * doInBackground records a failure in error instead of throwing, and onPostExecute, back on
     * the UI thread, reads error to choose between the success path and the error dialog.
     */
    public class DeleteAll extends AsyncTask<Void, Void, Void> {
        /**
         * Created with the activity as its context when the task is constructed, so the task must
         * be built while the activity is alive.
         */
        private final ProgressDialog dialog = new ProgressDialog(SettingsScreen.this);
        String error = null;
        @Override
        protected void onPreExecute() {
            dialog.setMessage("Deleting Books...");
            // Touching outside the dialog cannot close it, so it stays up until onPostExecute
            // dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }
        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Opens a separate Database on the application context. The helper calls below
                // write through the activity's db field, not through this instance.
                Database db = new Database(MyApplication.getAppContext());
                db.open();
                Cursor c;


                // Get current collections and sub object on the device
                c = db.getAllCollections();
                // With update false this only reads the rows into objects. The same cursor is
                // passed again at the end with update true, and moveToFirst rewinds it.
                ArrayList<CollectionObject> cList = getCollections(c, false);
                for (CollectionObject co : cList) {
                    if (co.collectionID.equals("Test")) {
                        System.out.println(co.collectionID);
                    }
                    // Only collections flagged as on the device have their books visited. Every
                    // collection row is still set to off the device afterwards.
                    if (co.collectionOnDevice == true) {

                        // Get current books for the collection chosen
                        Cursor bCursor = db.getBooksWithCollection(co.collectionID);
                        ArrayList<BookObject> bList = getBooks(bCursor, false);
                        for (BookObject book : bList) {
                            // Delete the sections for the current book on the device
                            if (book.bookOnDevice) {
                                // Sections are reset only for books flagged as on the device.
                                // deleteFiles runs for every book in the collection and does
                                // nothing when the book's path does not exist.
                                Cursor sCursor = db.getSectionFromBook(book.bookPartNumber);
                                resetSections(sCursor);
                                sCursor.close();
                            }

                            // delete files from book
                            deleteFiles(book);
                        }
                        // Mark the collection's books as no longer on the device
                        getBooks(bCursor, true);
                        bCursor.close();

                    }
                }
                // Rewinds the collection cursor and writes collectionOnDevice false to every row,
                // including collections that were not on the device.
                getCollections(c, true);
                c.close();
                db.close();
            } catch(Exception e) {
                // An exception without a message is still reported as an error.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            dialog.dismiss();
            // Catch errors
            if (error == null) {
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsScreen.this).create();
                alertDialog.setTitle("Books Deleted");
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setMessage("All books were successfully deleted.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.show();

                // Reopens the activity's db field and repeats the size sum from onCreate, so the
                // label reflects only rows still flagged as on the device. On a full success this
                // is 0.0 MB.
                db.open();
                Cursor c = db.getBooksWithQuery("SELECT * FROM Book WHERE bookOnDevice = 1");
                ArrayList<BookObject> booksInstalled = ServerRequests.getBooks(c);
                double size = 0;
                for (BookObject b : booksInstalled) {
                    size+= b.bookSize;
                }

                c.close();
                db.close();

                txt_MB.setText(round(size/1000000, 2, BigDecimal.ROUND_HALF_UP) + " MB");


            } else {
                Log.v("aLog", error);

                // Visual error
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsScreen.this).create();
                alertDialog.setTitle("Delete Error");
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setMessage("There was an error deleting all books. " + error);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }



        }
    }


    /**
     * Builds the path as the external storage root plus /Books/ plus the part number. For example,
     * a part number of ABC123 gives <root>/Books/ABC123, which is then removed with its contents.
     */
    public void deleteFiles(BookObject book) {
        String fileLocation = Environment.getExternalStorageDirectory().toString();
        fileLocation += "/Books/";
        File fdelete = new File(fileLocation + book.bookPartNumber);
        DeleteRecursive(fdelete, true);
    }

    /**
     * A file is deleted directly. For a directory, each child first gets a plain delete, which
     * succeeds for files and empty folders. The recursive call then empties any non-empty child
     * folder and removes it, because deleteParent is passed down unchanged. Finally the directory
     * itself is deleted when deleteParent is true.
     */
    private void DeleteRecursive(File fileOrDirectory, boolean deleteParent) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                DeleteRecursive(child, deleteParent);
            }
        }

        if (!fileOrDirectory.isDirectory())
            fileOrDirectory.delete();
        else if (deleteParent) {
            fileOrDirectory.delete();
        }
    }


    /**
     * Rounds to precision decimal places using an int rounding mode such as
     * BigDecimal.ROUND_HALF_UP. For example, 2.345678 with precision 2 gives 2.35.
     */
    public static double round(double unrounded, int precision, int roundingMode)
    {
        // The BigDecimal(double) constructor keeps the exact binary value of the double. Scaling
        // then rounds that exact value rather than its printed decimal form.
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, roundingMode);
        return rounded.doubleValue();
    }


    // Read collection objects from a cursor, or mark them as not on the device when updating
    public ArrayList<CollectionObject> getCollections(Cursor c, boolean update) {
        // To hold return values
        ArrayList<CollectionObject> cList = new ArrayList<CollectionObject>();

        // Each row gets a fresh object; the variable only carries it to the add or update step.
        CollectionObject newCollection = null;

        // A null or empty cursor skips the loop and returns an empty list.
        if (c != null && c.moveToFirst()) {
            do {
                // Build collection from the current row
                newCollection = new CollectionObject(
                        c.getString(c.getColumnIndex("collectionBookSelected")),
                        c.getString(c.getColumnIndex("collectionIcon")),
                        c.getString(c.getColumnIndex("collectionIconDate")),
                        c.getString(c.getColumnIndex("collectionID")),
                        c.getString(c.getColumnIndex("collectionLine1")),
                        c.getString(c.getColumnIndex("collectionLine2")),
                        c.getInt(c.getColumnIndex("collectionOnDevice")) > 0,
                        c.getInt(c.getColumnIndex("collectionPageSelected")),
                        c.getString(c.getColumnIndex("collectionPDFSelected")),
                        c.getString(c.getColumnIndex("collectionType")),
                        c.getString(c.getColumnIndex("collectionUpdateAvailable")),
                        c.getString(c.getColumnIndex("collectionSubscriptionExpired")),
                        c.getString(c.getColumnIndex("collectionBooks")),
                        c.getInt(c.getColumnIndex("collectionViewed")) > 0
                );
                // In update mode every row is written back with collectionOnDevice set to false,
                // keyed by its _id column, and nothing is added to the list. The returned list is
                // therefore always empty in this mode.
                if (update) {
                    newCollection.collectionOnDevice = false;
                    long _rowIndex = c.getInt(c.getColumnIndex("_id"));
                    // Update db
                    db.updateCollection("" + _rowIndex, newCollection);
                } else {
                    cList.add(newCollection);
                }

            } while (c.moveToNext());
        }
        return cList;
    }

    // Read book objects from a cursor, or mark them as not on the device when updating
    public ArrayList<BookObject> getBooks(Cursor c, boolean update) {
        // To hold return values
        ArrayList<BookObject> bList = new ArrayList<BookObject>();

        BookObject newBook = null;

        // A null or empty cursor returns an empty list. Every row is read whatever its
        // bookOnDevice value.
        if (c != null && c.moveToFirst()) {
            do {
                // Build book from the current row
                newBook = new BookObject(
                        c.getInt(c.getColumnIndex("bookIndex")),
                        c.getString(c.getColumnIndex("bookLongDescription")),
                        c.getInt(c.getColumnIndex("bookOnDevice")) > 0,
                        c.getString(c.getColumnIndex("bookPartNumber")),
                        c.getInt(c.getColumnIndex("bookRefreshDate")),
                        c.getString(c.getColumnIndex("bookRevDateNum")),
                        c.getInt(c.getColumnIndex("bookSelectedPage")),
                        c.getString(c.getColumnIndex("bookSelectedPDF")),
                        c.getString(c.getColumnIndex("bookSelectedTOCLevel")),
                        c.getString(c.getColumnIndex("bookSelectedTOCLine")),
                        c.getString(c.getColumnIndex("bookShortDescription")),
                        c.getDouble(c.getColumnIndex("bookSize")),
                        c.getInt(c.getColumnIndex("bookSubscription")) > 0,
                        c.getString(c.getColumnIndex("bookType")),
                        c.getString(c.getColumnIndex("bookUpdateAvailable")),
                        c.getString(c.getColumnIndex("bookVersion")),
                        c.getString(c.getColumnIndex("bookVersionDate")),
                        c.getInt(c.getColumnIndex("bookUpdating")) > 0,
                        c.getString(c.getColumnIndex("bookURL")),
                        c.getString(c.getColumnIndex("bookCollections")),
                        c.getInt(c.getColumnIndex("bookViewed")) > 0,
                        c.getString(c.getColumnIndex("bookState"))

                );
                // In update mode each row is written back unchanged except that bookOnDevice
                // becomes false. The list stays empty, so callers in this mode ignore the result.
                if (update) {
                    long _rowIndex = c.getInt(c.getColumnIndex("_id"));
                    newBook.bookOnDevice = false;
                    // Update db
                    db.updateBook("" + _rowIndex, newBook);
                } else {
                    bList.add(newBook);
                }

            } while (c.moveToNext());
        }
        return bList;
    }

    /**
     * Writes each section row from the cursor back through db.updateSection with
     * sectionIsDownloaded set to false and every other field as read. A null or empty cursor does
     * nothing.
     */
    public void resetSections(Cursor c) {

        SectionObject newSection = null;
        if (c != null && c.moveToFirst()) {
            do {
                newSection = new SectionObject (
                        c.getInt(c.getColumnIndex("sectionIsDownloaded")) > 0,
                        c.getString(c.getColumnIndex("sectionDescription")),
                        c.getInt(c.getColumnIndex("sectionIndex")),
                        c.getString(c.getColumnIndex("sectionName")),
                        c.getInt(c.getColumnIndex("sectionPageCount")),
                        c.getDouble(c.getColumnIndex("sectionSize")),
                        c.getInt(c.getColumnIndex("sectionUpdateIsDownloaded")) > 0,
                        c.getString(c.getColumnIndex("sectionBook")),
                        c.getString(c.getColumnIndex("sectionSupportFiles"))
                );
                newSection.sectionIsDownloaded = false;
                long _rowIndex = c.getInt(c.getColumnIndex("_id"));
                db.updateSection("" + _rowIndex, newSection);

            } while (c.moveToNext());
        }
    }
}
