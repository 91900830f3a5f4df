/*
 * Lists the manuals of the selected tab that are missing from the device or have updates, lets the
 * user filter them by model or part number, and downloads one book or a queue of books file by
 * file. Loading runs in AsyncTasks: StartActivity reads the local database, while
 * CheckForUpdatesActivity first asks ServerRequests to refresh it; both then call getBooks and
 * getListOfModels, the refresh only when the server call succeeds. A download is a chain driven by
 * database flags: startDownload picks the first section or support file not yet marked downloaded,
 * Download asks the SOAP service for its URL, the UI-thread downloadBook starts DownloadFile, and
 * finishedDownload marks the file and calls startDownload again. When nothing is left, an update's
 * temp folder and rows replace the old book, the book is marked on device, and the next queued
 * book starts. currentBookDownloading, downloadCanceled, the two section counters and the single
 * mProgressDialog are shared along the whole chain.
 */
package com.Solmenia.technicalpublications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The View.OnClickListener half is attached only to the model button, where it opens the model
 * popover; the DialogInterface listener and the popover delegate methods have empty bodies.
 */
public class DownloadScreen extends Activity implements DialogInterface.OnClickListener,
		PopoverView.PopoverViewDelegate, View.OnClickListener {
	/**
	 * One helper shared by every method; each caller opens it before its queries and closes it
	 * afterwards, and callers run on both worker threads and the UI thread.
	 */
	Database db = new Database(this);
	ListView tbl_Books;
	TextView lbl_bookinfo;
	/**
	 * Model names for the popover list. "Select Model" goes in first and each name goes in only
	 * once; the list is added to but never cleared, so names from earlier refreshes remain.
	 */
	ArrayList<String> models = new ArrayList<String>();
	/**
	 * One entry per pair of model name and book part number found through the books' collections;
	 * rebuilt by each getListOfModels call and read by searchBooks to match a chosen model.
	 */
	ArrayList<ModelObject> array_collectionIDs = new ArrayList<ModelObject>();
	Button btn_AllBooks;
	Button btn_Updates;
	/**
	 * Master list filled by getBooks; the all-books view, the updates filter, the search and the
	 * model list are all derived from it.
	 */
	ArrayList<BookObject> booksToDownload = new ArrayList<BookObject>();
	/**
	 * Result of the latest search, cleared at the start of each searchBooks call.
	 */
	ArrayList<BookObject> array_searchedBooks = new ArrayList<BookObject>();
	/**
	 * Books waiting to download, in order. The start button and startDownload take from the head;
	 * cancelling a transfer or leaving select-multiple mode empties it. addToQueue does not check
	 * for duplicates.
	 */
	ArrayList<BookObject> array_queuedBooks = new ArrayList<BookObject>();
	EditText txt_PartNumber;
	Button btn_selectModel;
	/**
	 * Support files of the book in progress, reloaded from the database on every startDownload
	 * call.
	 */
	ArrayList<SupportfileObject> array_Supportingfiles = new ArrayList<SupportfileObject>();
	boolean checkedSuppFiles = false;
	PopoverView popoverView;
	
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    ProgressDialog mProgressDialog;
    /**
     * The book whose files are being fetched. finishedDownload resumes with it, and for an update
     * startDownload swaps in the row stored under the part number plus "temp".
     */
    BookObject currentBookDownloading;
    
    /**
     * True when the launching intent carries any "showUpdates" extra, whatever its value.
     * StartActivity then shows only books with updates, and refreshTable sets it back to false
     * whenever it shows a non-empty list.
     */
    boolean showUpdates = false;
    /**
     * Position shown in the progress text. getSectionNameToDownload sets both counters for
     * sections; the support-file loop then counts support files instead. Example: sections A done,
     * B and C not, gives "File 2 of 3".
     */
    int numCurrentSection = 0;
    int numTotalSections = 0;
    
    boolean selectMultiple = false;
    /**
     * Set by the cancel button and by a failed transfer, read by DownloadFile on its worker
     * thread and by downloadBook, and reset by startDownload.
     */
    boolean downloadCanceled;
    
    Date currentDate = null;
    /**
     * Grey used for the top bar on both tabs and for dividers and text on the Flight tab.
     */
    String imlColor = "#595959";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_screen);
		preferences = PreferenceManager.getDefaultSharedPreferences(this); 
        editor = preferences.edit();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Only presence matters: an extra whose value is "false" also turns updates mode on.
        String shouldShowUpdates = getIntent().getStringExtra("showUpdates");
		if(shouldShowUpdates != null)
			showUpdates = true;
		else
			showUpdates = false;
        
		lbl_bookinfo = (TextView) findViewById(R.id.infobooksTextView);
		View backgroundView = findViewById(R.id.backgroundView);
		View topView = findViewById(R.id.topDark);
	    TextView lbl_lastRefresh = (TextView) findViewById(R.id.lastrefreshTextView);
	    // The literal string "null" is the default and marks that no refresh has been recorded
	    // yet.
	    final String lastrefresh = preferences.getString("lastCheckDate", "null");
	    TextView txt_BookType = (TextView) findViewById(R.id.booktypeTextView);
	    final Button btn_SelectMultiple = (Button) findViewById(R.id.downloadMultipleButton);
	    final Button btn_StartDownload = (Button) findViewById(R.id.startdownloadButton);
	    
	    btn_StartDownload.setVisibility(View.INVISIBLE);
	    
	    tbl_Books = (ListView) findViewById(R.id.downloadbooksListView);
	    topView.setBackgroundColor(Color.parseColor(imlColor));
	    // The Flight tab gets a white background with grey dividers and text; any other tab value
	    // gets a dark background with white dividers and text.
	    if(preferences.getString("selectedTab", "Flight").equals("Flight"))
	    {
	    	tbl_Books.setDivider(new ColorDrawable(Color.parseColor(imlColor)));
	    	tbl_Books.setDividerHeight(1);
	    	txt_BookType.setText("Flight Manuals");
	    	lbl_bookinfo.setTextColor(Color.parseColor(imlColor));
	    	backgroundView.setBackgroundColor(Color.parseColor("#FFFFFF"));
	    }
	    else
	    {
	    	tbl_Books.setDivider(new ColorDrawable(Color.parseColor("#FFFFFF")));
	    	tbl_Books.setDividerHeight(1);
	    	txt_BookType.setText("IML Documents");
	    	lbl_bookinfo.setTextColor(Color.parseColor("#FFFFFF"));
	    	backgroundView.setBackgroundColor(Color.parseColor("#2c2c2c"));
	    }
	    
	    Date lastRefreshDate = null;
		// The pattern matches the text of Date.toString(), which is what the Refresh button stores
		// under lastCheckDate, so a stored value parses back. Locale.US keeps the English day and
		// month names parseable on devices set to other languages.
		String dateFormat = "EEE MMM d HH:mm:ss zzz yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		Calendar cal = Calendar.getInstance();
		// Formatting and reparsing drops the milliseconds. currentDate is the time the screen
		// opened until a Refresh tap records the time of that tap.
		String defaultDate = sdf.format(cal.getTime());
		try {
			currentDate = sdf.parse(defaultDate);
	 	} catch (ParseException e1) {
	 		e1.printStackTrace();
	 	}
		if(!lastrefresh.equals("null"))
		{
			try {
				lastRefreshDate = sdf.parse(lastrefresh);
			} catch (android.net.ParseException e1) {
				Log.v("aLog","Error parsing string to date:"+e1);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		else
		{
			// With no stored refresh, the label shows the time the screen opened.
			try {
				lastRefreshDate = sdf.parse(defaultDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		lbl_lastRefresh.setText("Last Refresh:"+lastRefreshDate.toString());
	    txt_PartNumber = (EditText) findViewById(R.id.searchnumberEditText);
	    final Button btn_Search = (Button) findViewById(R.id.searchButton);
	    Button btn_Refresh = (Button) findViewById(R.id.refreshButton);
		btn_AllBooks = (Button) findViewById(R.id.allbooksButton);
		btn_Updates = (Button) findViewById(R.id.updatesButton);
		final Button btn_Clear = (Button) findViewById(R.id.clearsearchButton);
		btn_Clear.setVisibility(View.INVISIBLE);
		final TextView lbl_resultsShowing = (TextView) findViewById(R.id.currentlysearchingTextView);
		lbl_resultsShowing.setVisibility(View.INVISIBLE);
	    btn_selectModel = (Button) findViewById(R.id.selectmodelButton);
	    btn_selectModel.setOnClickListener(this);
	    
	    // The darker grey marks the active view and the lighter grey the inactive one; All Books
	    // starts active.
	    btn_AllBooks.setBackgroundColor(Color.parseColor("#6c6c6c"));
	    btn_Updates.setBackgroundColor(Color.parseColor("#9c9c9c"));
	    
	    // One-shot flag: it is cleared and committed before the server refresh starts, so a single
	    // request is consumed by a single opening of this screen.
	    if(preferences.getBoolean("refreshBooks", false) == true)
	    {
	    	editor.putBoolean("refreshBooks", false);
	    	editor.commit();
	    	CheckForUpdatesActivity refresh = new CheckForUpdatesActivity();
	    	refresh.execute();
	    }
	    else
	    {
	    	// StartActivity only reads the database, and it starts a server refresh itself when it
	    	// finds no books.
	    	StartActivity start = new StartActivity();
	    	start.execute();
	    }
	    
	    // Toggles queue mode. Leaving the mode drops any queued picks; in both directions the
	    // table is rebuilt so the rows match the new mode.
	    btn_SelectMultiple.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				//toggle multiple select mode
				if(!selectMultiple)
				{
					btn_StartDownload.setVisibility(View.VISIBLE);
					btn_SelectMultiple.setText("Cancel");
					selectMultiple = true;
				}
				else
				{
					array_queuedBooks.clear();
					btn_StartDownload.setVisibility(View.INVISIBLE);
					btn_SelectMultiple.setText("Download Multiple");
					selectMultiple = false;
				}
				refreshTable(booksToDownload);
			}
	    });
	    
	    btn_StartDownload.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Only the head of the queue is started here; each finished book takes the next
				// one inside startDownload, so the queue drains one book at a time.
				if(array_queuedBooks.size() > 0)
				{
					BookObject b = array_queuedBooks.get(0);
					array_queuedBooks.remove(0);
					startDownload(b);
				}
				else
				{
					AlertDialog alertDialog = new AlertDialog.Builder(DownloadScreen.this).create();
        			alertDialog.setTitle("No Books Selected");
        			alertDialog.setCanceledOnTouchOutside(true);
        			alertDialog.setMessage("Please select books to download.");
        			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) 
        				{
        				} 
        			}); 
        			alertDialog.show();
				}
			}
	    });
	
	    btn_AllBooks.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// refreshTable resets these colors only for a non-empty list, so they are set here
				// as well to mark All Books active when the list is empty.
				btn_AllBooks.setBackgroundColor(Color.parseColor("#6c6c6c"));
        		btn_Updates.setBackgroundColor(Color.parseColor("#9c9c9c"));
				refreshTable(booksToDownload);
			}
	    });
	    
	    btn_Updates.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Filtering is local and makes no server call. An empty result shows an alert and
				// leaves the table as it was.
				ArrayList<BookObject> list = getBooksWithUpdates();
				if(list.size() == 0)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(DownloadScreen.this).create();
        			alertDialog.setTitle("No Updates");
        			alertDialog.setCanceledOnTouchOutside(true);
        			alertDialog.setMessage("No updates are available for download.");
        			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) 
        				{
        				} 
        			}); 
        			alertDialog.show();
				}
				else
				{
					refreshTable(list);
					// refreshTable resets the colors to All Books, so the Updates colors must be
					// set after it, as here.
					btn_Updates.setBackgroundColor(Color.parseColor("#6c6c6c"));
	        		btn_AllBooks.setBackgroundColor(Color.parseColor("#9c9c9c"));
				}
			}
	    });
	    
	    btn_Search.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The model filter is whatever the model button shows, and "Select Model" means no
				// model filter. When nothing matches, searchBooks shows its own alert and the full
				// list.
				boolean haveSearchedBooks = searchBooks(btn_selectModel.getText().toString(), txt_PartNumber.getText().toString());
				//show a clear search button and label showing currently searching.
				if(haveSearchedBooks)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txt_PartNumber.getWindowToken(), 0);
					btn_Clear.setVisibility(View.VISIBLE);
					lbl_resultsShowing.setVisibility(View.VISIBLE);
				}
				else
				{
					btn_Clear.setVisibility(View.INVISIBLE);
					lbl_resultsShowing.setVisibility(View.INVISIBLE);
				}
			}
	    });   
	    
	    btn_Clear.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Clearing restores both filter inputs to their neutral values and shows the full
				// list.
				btn_Clear.setVisibility(View.INVISIBLE);
				lbl_resultsShowing.setVisibility(View.INVISIBLE);
				btn_selectModel.setText("Select Model");
				txt_PartNumber.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txt_PartNumber.getWindowToken(), 0);
				refreshTable(booksToDownload);
			}
	    });
	    
	    btn_Refresh.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The refresh runs in the background, but the timestamp is taken and stored at tap
				// time, whether or not the refresh later succeeds. It is stored through
				// Date.toString so onCreate's pattern can parse it.
				CheckForUpdatesActivity refresh = new CheckForUpdatesActivity();
	            refresh.execute();
	            currentDate = Calendar.getInstance().getTime();
	            editor.putString("lastCheckDate", currentDate.toString());
				editor.commit();
				lbl_lastRefresh.setText("Last Refresh:"+currentDate.toString());
			}
	    });
	}

	
	public void downloadCellButtonClicked(View v)
	{
		int id = v.getId();
		if(id == R.id.downloadbookButton)
		{
			System.out.println("DOIAjsdf");
		}
	}
	
	/**
	 * Must run after getBooks, since it walks booksToDownload. Each book's bookCollections holds
	 * IDs separated by semicolons; for example, "12;15" gives two lookups. Each returned
	 * collection row adds a pair to array_collectionIDs and, if new, adds its collectionLine2 name
	 * to models. Books with null collections are skipped.
	 */
	public void getListOfModels()
	{
		db.open();
		array_collectionIDs.clear();
		if(!models.contains("Select Model"))
			models.add("Select Model");
		for (BookObject book : booksToDownload)
		{
			if(book.bookCollections != null)
			{
				String [] array = book.bookCollections.split(";");
				for (String collID : array)
		    	{
		    		Cursor collectionsCursor = db.getCollectionsForID(collID);
		        	if(collectionsCursor != null)
		        	{
		        		if(collectionsCursor.moveToFirst())
		        		{
		        			do
		        			{
		        				ModelObject modelObj = new ModelObject();
		        				modelObj.modelBookPartNumber = book.bookPartNumber;
		        				modelObj.modelName = collectionsCursor.getString(collectionsCursor.getColumnIndex("collectionLine2"));
		        				array_collectionIDs.add(modelObj); //add each collectionID's modelName and book PN
		        				if(!models.contains(collectionsCursor.getString(collectionsCursor.getColumnIndex("collectionLine2"))))
			        			{
			        				models.add(collectionsCursor.getString(collectionsCursor.getColumnIndex("collectionLine2"))); //add full list of models
			        			}
		        			} while(collectionsCursor.moveToNext());
		        		}
		        		collectionsCursor.close();
		        	}
		    	}
			}
		}
		db.close();
	}
	
	/**
	 * Appends one BookObject per cursor row without clearing the list, so getBooks clears it
	 * first. Integer flag columns become booleans by testing for values above zero. A null or
	 * empty cursor adds nothing.
	 */
	public void getListOfBooks(Cursor c)
	{
		if(c != null)
    	{
    		if(c.moveToFirst())
    		{
    			do
    			{
    				BookObject newBook = new BookObject(c.getInt(c.getColumnIndex("bookIndex")), 
		    				  c.getString(c.getColumnIndex("bookLongDescription")), 
		    				  c.getInt(c.getColumnIndex("bookOnDevice"))>0, 
		    				  c.getString(c.getColumnIndex("bookPartNumber")), 
		    				  c.getInt(c.getColumnIndex("bookRefreshDate")), 
		    				  c.getString(c.getColumnIndex("bookRevDateNum")), 
		    				  c.getInt(c.getColumnIndex("bookSelectedPage")), 
		    				  c.getString(c.getColumnIndex("bookSelectedPDF")), 
		    				  c.getString(c.getColumnIndex("bookSelectedTOCLevel")), 
		    				  c.getString(c.getColumnIndex("bookSelectedTOCLine")), 
		    				  c.getString(c.getColumnIndex("bookShortDescription")), 
		    				  c.getDouble(c.getColumnIndex("bookSize")), 
		    				  c.getInt(c.getColumnIndex("bookSubscription"))>0, 
		    				  c.getString(c.getColumnIndex("bookType")), 
		    				  c.getString(c.getColumnIndex("bookUpdateAvailable")), 
		    				  c.getString(c.getColumnIndex("bookVersion")), 
		    				  c.getString(c.getColumnIndex("bookVersionDate")),
		    				  c.getInt(c.getColumnIndex("bookUpdating"))>0,
		    				  c.getString(c.getColumnIndex("bookURL")),
		    				  c.getString(c.getColumnIndex("bookCollections")),
		    				  c.getInt(c.getColumnIndex("bookViewed"))>0,
		    				  c.getString(c.getColumnIndex("bookState")));
    				booksToDownload.add(newBook);
    			} while (c.moveToNext());
    		}
    	}
	}
	
	public void getBooks() {
		db.open();
		booksToDownload.clear();
		// Selects books that are not on the device or that have a non-empty update marker, whose
		// type matches the selected tab ignoring case, and excludes part numbers ending in "temp",
		// which hold update copies. In SQL a NULL bookUpdateAvailable fails the <> '' test, so
		// such a row appears only when bookOnDevice is 0.
		Cursor cursor = db.getBooksWithQuery("SELECT * FROM Book WHERE ( bookOnDevice = 0 OR bookUpdateAvailable <> '' ) AND LOWER(bookType) = '"+preferences.getString("selectedTab", "Flight").toLowerCase()+"' AND NOT ( bookPartNumber LIKE '%temp' ) ;");
		getListOfBooks(cursor);
		cursor.close();
		// This method is also called from StartActivity's worker thread, so the table work is
		// handed to the UI thread; when already on the UI thread, runOnUiThread runs it at once.
		runOnUiThread(new Runnable() {
			public void run()
			{
				//show the null book message.
    	    	if(refreshTable(booksToDownload))
    	    		lbl_bookinfo.setVisibility(View.INVISIBLE);
            	else
            		lbl_bookinfo.setVisibility(View.VISIBLE);
            }
    	});
		db.close();
	}
	
	/**
	 * Builds a fresh adapter for the list. selectMultiple is passed at construction, so toggling
	 * it needs a rebuild. An empty list leaves the table empty and returns false, which callers
	 * use to show the no-books label. A non-empty list also resets the tab colors to all books
	 * and clears showUpdates.
	 */
	public boolean refreshTable(ArrayList<BookObject> array)
	{
		boolean returnValue = false;
		DownloadBooksListAdapter adapter = new DownloadBooksListAdapter(DownloadScreen.this, R.layout.downloadbookitem, db, preferences.getString("selectedTab", "Flight").equals("Flight"), selectMultiple);
		tbl_Books.setAdapter(adapter);
		if(array.size() > 0)
    	{
			int bookPos = 0;
    		while (bookPos<array.size ()) {
    			BookObject b = array.get(bookPos);
    			adapter.add(b);
    			bookPos++;
    		}
    		showUpdates = false;
    		btn_AllBooks.setBackgroundColor(Color.parseColor("#6c6c6c"));
    	    btn_Updates.setBackgroundColor(Color.parseColor("#9c9c9c"));
    		returnValue = true; //books are shown, hide the no books label.
    	}
		return returnValue;
	}
	
	/**
	 * UI-thread half of a download. It reuses one ProgressDialog for the whole chain, updates its
	 * message per file, and starts DownloadFile. A cancel tapped while the file's URL was being
	 * fetched stops the chain here.
	 */
	public boolean downloadBook(String _url, String _path, String _filename, boolean isSupport) {
		if(downloadCanceled)
		{
			refreshTable(booksToDownload);
			return false;
		}
		// Created once and reused. Each call replaces the message and the Cancel listener on the
		// same dialog, which DownloadFile shows in onPreExecute, so the dialog must exist before
		// the task starts.
		if(mProgressDialog == null)
			mProgressDialog = new ProgressDialog(DownloadScreen.this);
		if(isSupport)
			mProgressDialog.setMessage("Downloading Support File: "+_filename+"\n\n Supporting File "+numCurrentSection+" of "+numTotalSections);
		else
			mProgressDialog.setMessage("Downloading "+_filename+"\n\n File "+numCurrentSection+" of "+numTotalSections);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		// Cancel sets the flag that DownloadFile checks between 1 KB reads, drops the rest of the
		// queue and closes the dialog; the file being written stops after its current chunk.
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() 
        { 
            public void onClick(DialogInterface dialog, int which) 
            { 
            	downloadCanceled = true;
            	array_queuedBooks.clear();
                dialog.dismiss(); 
            } 
        });  
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// execute this when the downloader must be fired
		final DownloadFile downloadFile = new DownloadFile();
		downloadFile._Name = _filename;
		downloadFile._Path = _path;
		downloadFile._isSupport = isSupport;
		downloadFile.execute(_url);
		return true;
	}

	public double getSectionSize() {
		return 0;
	}
	
	/**
	 * Moves support file rows to another book. Each row is rebuilt with every field kept except
	 * the book, which becomes oldPartNum, and is written back by its _id. Used when an update's
	 * temp rows take over the base part number.
	 */
	public void updateSupportFiles(Cursor c, String oldPartNum) {
        if (c != null) {
        	if(c.moveToFirst()){
                do {
                	SupportfileObject file = new SupportfileObject(c.getString(c.getColumnIndex("supportFileName")),
                												   c.getString(c.getColumnIndex("supportFileSection")),
                												   c.getString(c.getColumnIndex("supportFileBook")),
                												   c.getInt(c.getColumnIndex("supportFileDownloaded"))>0);
                	long item_id = c.getInt(c.getColumnIndex("_id"));
                	file.supportfileBook = oldPartNum;
                    db.updateSupportFile(""+item_id, file);
                } while (c.moveToNext()); //move to next line
        	}
        }
	}
	
	/**
	 * The same reassignment for section rows; the rewritten sections are also returned so the
	 * caller can find each section's support files.
	 */
	public ArrayList<SectionObject> updateSections(Cursor sect, String oldPartNum) {
		ArrayList<SectionObject> list = new ArrayList<SectionObject>();
        if (sect != null) {
        	if(sect.moveToFirst()){
                do {
                	SectionObject newSection = new SectionObject(sect.getInt(sect.getColumnIndex("sectionIsDownloaded"))>0,
                												 sect.getString(sect.getColumnIndex("sectionDescription")),
                												 sect.getInt(sect.getColumnIndex("sectionIndex")),
                				                                 sect.getString(sect.getColumnIndex("sectionName")),
                				                                 sect.getInt(sect.getColumnIndex("sectionPageCount")),
                				                                 sect.getDouble(sect.getColumnIndex("sectionSize")),
                				                                 sect.getInt(sect.getColumnIndex("sectionUpdateIsDownloaded"))>0,
                				                                 sect.getString(sect.getColumnIndex("sectionBook")),
                				                                 sect.getString(sect.getColumnIndex("sectionSupportFiles")));
                	long item_id = sect.getInt(sect.getColumnIndex("_id"));
                	newSection.sectionBook = oldPartNum;
                    db.updateSection(""+item_id, newSection);
                	list.add(newSection);
                } while (sect.moveToNext()); //move to next line
        	}
        }
        return list;
	}

	/**
	 * Read-only: builds SectionObjects from the cursor rows in cursor order; a null or empty
	 * cursor gives an empty list.
	 */
	public ArrayList<SectionObject> getSections(Cursor sect) {
		ArrayList<SectionObject> list = new ArrayList<SectionObject>();
        if (sect != null) {
        	if(sect.moveToFirst()){
                do {
                	SectionObject newSection = new SectionObject(sect.getInt(sect.getColumnIndex("sectionIsDownloaded"))>0,
                												 sect.getString(sect.getColumnIndex("sectionDescription")),
                												 sect.getInt(sect.getColumnIndex("sectionIndex")),
                				                                  sect.getString(sect.getColumnIndex("sectionName")),
                				                                  sect.getInt(sect.getColumnIndex("sectionPageCount")),
                				                                  sect.getDouble(sect.getColumnIndex("sectionSize")),
                				                                  sect.getInt(sect.getColumnIndex("sectionUpdateIsDownloaded"))>0,
                				                                  sect.getString(sect.getColumnIndex("sectionBook")),
                				                                  sect.getString(sect.getColumnIndex("sectionSupportFiles")));
                	list.add(newSection);
                } while (sect.moveToNext()); //move to next line
        	}
        }
        return list;
	}
	
	/**
	 * Any non-null bookUpdateAvailable counts, including an empty string; books keep their order
	 * from booksToDownload.
	 */
	public ArrayList<BookObject> getBooksWithUpdates() {
		ArrayList<BookObject> list = new ArrayList<BookObject>();
		for (BookObject book : booksToDownload)
    	{
        	if(book.bookUpdateAvailable != null)
        		list.add(book);
    	}
		return list;
	}
	
	/**
	 * The result is the union of two filters. A non-empty part number matches any book whose part
	 * number contains it, ignoring case; for example, "12" matches "AB-1234". A chosen model adds
	 * each book whose part number is paired with that model in array_collectionIDs, skipping books
	 * already in the results. With an empty part number and "Select Model", nothing matches, so
	 * the alert shows, the full list returns and the result is false.
	 */
	public boolean searchBooks(String model, String partNumber) {
		boolean returnValue = true;
		array_searchedBooks.clear(); // clear out the last searched books.
		if(partNumber != null && partNumber.length() > 0)
		{
			for (BookObject book : booksToDownload)
    		{
    			String bookPart = book.bookPartNumber.toLowerCase();
    			if(bookPart.contains(partNumber.toLowerCase()))
    			{
    				array_searchedBooks.add(book); // book is found, add to array.
    			}
    		}
		}
		// "Select Model" is the placeholder text on the button, so it means no model was picked.
		if(model != null && (model.equals("Select Model") == false))
		{
			for (ModelObject obj : array_collectionIDs)
    		{
    			for (BookObject book : booksToDownload)
    	    	{
    				if(obj.modelName.equals(model))
    				{
    					if(obj.modelBookPartNumber.equals(book.bookPartNumber))
	    	    		{
    						boolean found = false; //to ensure that we don't remove books that were added using part number.
    						for(BookObject b:array_searchedBooks)
    						{
    							if(b.bookPartNumber.equals(book.bookPartNumber))
    							{
    								found = true;
    							}
    						}
    						if(!found)
    							array_searchedBooks.add(book); // book is found, add to array, if its not already there.
	    	    		}
    				}
    	    	}
    		}
		}
    	if (array_searchedBooks.size() > 0) {
    		refreshTable(array_searchedBooks); //give us the seached books in the table view.
    	} else {
    			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    			alertDialog.setTitle("No Results");
    			alertDialog.setCanceledOnTouchOutside(true);
    			alertDialog.setMessage("No books were found with the search criteria.");
    			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

    				public void onClick(DialogInterface dialog, int which) {
    				} 
    			}); 
    			alertDialog.show();
    			refreshTable(booksToDownload);
				returnValue = false;
    	}	
		return returnValue;
	}

	public void popoverViewWillShow(PopoverView view) {  
	}
	public void popoverViewDidShow(PopoverView view) {  
	} 
	public void popoverViewWillDismiss(PopoverView view)  {  
	}
	public void popoverViewDidDismiss(PopoverView view)  {  
	} 
	
	/**
	 * Opens a 320 by 340 popover anchored at the tapped button and lists the models in it. Picking
	 * a row only sets the button text and closes the popover; the search button is what applies
	 * it.
	 */
	public void onClick(View v) {
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootlayout);
		 popoverView = new PopoverView(this, R.layout.popover_showed_view);
		 popoverView.setContentSizeForViewInPopover(new Point(320, 340));  
		 popoverView.onTouch(rootView, null);
		 popoverView.setDelegate(this);
		 popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v), 1, true);
		 
		 ListView tbl_modelList = (ListView) findViewById(R.id.modelListView);
		 ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, models);
		 tbl_modelList.setAdapter(itemsAdapter);
		 
		 tbl_modelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				   btn_selectModel.setText((String) parent.getItemAtPosition(position));
				   popoverView.dismiss();
			   }
		 });
	}


	public void onClick(DialogInterface arg0, int arg1) {
	}
	
	/**
	 * Each call starts at most one transfer and returns, and the return value is always null.
	 * finishedDownload calls it again after every file, so progress through a book lives in the
	 * database flags rather than in this method.
	 */
	public String startDownload(BookObject _bookToDownload) {
		String returnString = null;
		currentBookDownloading = _bookToDownload;
		// An earlier cancel or failure does not stop this download.
		downloadCanceled = false;
		db.open();
		
		// For an update, the files belong to the copy stored as the part number plus "temp".
		// currentBookDownloading is replaced with that row, so sections, folder and the later
		// steps all use the temp part number. A part number that already ends in "temp" is used as
		// it is.
		if(currentBookDownloading.bookUpdateAvailable != null)
		{
			Cursor bookWithUpdate;
			if(!currentBookDownloading.bookPartNumber.endsWith("temp"))
				bookWithUpdate = db.getBookWithPartNumber(currentBookDownloading.bookPartNumber + "temp");
			else
				bookWithUpdate = db.getBookWithPartNumber(currentBookDownloading.bookPartNumber);
			currentBookDownloading = getBookFromCursor(bookWithUpdate); //get the updated book object.
			bookWithUpdate.close();
    		//get the section to download.
    		Cursor sectionsToDownload = db.getSectionFromBook(currentBookDownloading.bookPartNumber);
        	returnString = getSectionNameToDownload(sectionsToDownload);
        	sectionsToDownload.close();
		}
		else
		{
			Cursor sectionsToDownload = db.getSectionFromBook(currentBookDownloading.bookPartNumber);
        	returnString = getSectionNameToDownload(sectionsToDownload);
        	sectionsToDownload.close();
		}
		
	  	// Support files are looked up by the part number originally passed in, not by the temp
	  	// row's part number.
	  	Cursor filesC = db.getSupportFileFromBook(_bookToDownload.bookPartNumber);
	  	array_Supportingfiles = ServerRequests.getSupportFiles(filesC);
	  	filesC.close();
	  	db.close();
	  	
  		// null means every section of the book is marked downloaded, so support files come next.
  		if(returnString == null)
  		{
  			//download support files, check for array count, checks if downloaded.
			boolean supportDownloading = false;
	    	// The loop stops at the first support file not marked downloaded by pushing suppInt
	    	// past the end, so only one transfer runs at a time. Example: with three files and the
	    	// first already downloaded, the counter reaches 2 at the second file, giving
	    	// "Supporting File 2 of 3".
	    	for(int suppInt = 0; suppInt < array_Supportingfiles.size(); suppInt++)
	        {
				numTotalSections = array_Supportingfiles.size();
				SupportfileObject suppFile = array_Supportingfiles.get(suppInt);
				numCurrentSection += 1;
	    		if(!suppFile.supportfileDownloaded)
	    		{
					Download d = new Download();
					d.bookPartNumber = currentBookDownloading.bookPartNumber;
					d.supportfileToDownload = suppFile.supportfileName;
					d.execute();
					supportDownloading = true;
					suppInt = array_Supportingfiles.size();
				}
			}
	    	// Every section and support file is present, so the book is finished.
	    	if(!supportDownloading)
	    	{
	    		checkedSuppFiles = false;
		  			if(currentBookDownloading != null)
		  			{  //update the current book downloaded to reflect its on device.
		  				if(currentBookDownloading.bookUpdateAvailable != null)
		  				{ //move the files from temp folder to standard folder, reset content manager fields to reflect new files and update book accordingly.
		  					// For an update, the temp folder and rows replace the old book first;
		  					// then the book and its collections are marked on device.
		  					moveUpdateToStandardFolder(currentBookDownloading); //this will get sections and switch names.
		  					setBookOnDevice(currentBookDownloading);//update it and set as on device.
		  					setCollectionAsDownloaded(currentBookDownloading.bookCollections);
		  					}
		  				else
		  				{
		  					setBookOnDevice(currentBookDownloading);
		  					setCollectionAsDownloaded(currentBookDownloading.bookCollections);
		  				}
		  			}
		    		// The next queued book starts in the same progress dialog after the list is
		    		// reloaded; the return skips the completion dialog for this book.
		    		if(array_queuedBooks.size() > 0)
		    		{
		    			getBooks(); //refresh tableview.
		    			currentBookDownloading = array_queuedBooks.get(0);
		    			array_queuedBooks.remove(0);
		    			startDownload(currentBookDownloading);
		    			return null;
		    		}
		  			else
		  			{
		  				// Reached only when the queue is empty after a finished book.
		  				mProgressDialog.dismiss();
		  				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		        			alertDialog.setTitle("Download Complete");
		        			alertDialog.setCanceledOnTouchOutside(true);
		        			alertDialog.setMessage("All books have been downloaded successfully.");
		        			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) 
		        				{
		        				}
		        			}); 
		        			alertDialog.show();
		        			getBooks(); //refresh tableview.
		  			}
	    	}
	    	return null;
  		}
  		//download the next section of the book.
  		Download d = new Download();
  		if(currentBookDownloading.bookUpdateAvailable != null)
  			d.isUpdate = true;
  		d.bookPartNumber = currentBookDownloading.bookPartNumber;
  		d.sectionToDownload = returnString;
  		d.execute();
		return null;
	}
	
	// *********************************** DOWNLOAD A BOOK WITH URL **********************************************
	// *********************************** RETURNS AN ERROR WHEN FAILED **********************************************
	public String downloadBook(String _username, final String _pass, String _GUID, String _partNum, final String _filename, boolean isUpdate, final boolean isSupport)
	{
		final String SOAP_ACTION = ServerRequests.NAMESPACE+"GetDocumentURL";
		SoapObject Request = new SoapObject(ServerRequests.NAMESPACE, "GetDocumentURL");
		Request.addProperty("Username", _username);
		Request.addProperty("EncryptedPassword", _pass);
		Request.addProperty("CustomerID", _GUID);
		Request.addProperty("PartNumber", _partNum);
		Request.addProperty("PDFFileName", _filename);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet switches ksoap2 to the encoding that .NET SOAP services expect, and debug must be
		// on for responseDump to hold the raw reply read below.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);
		HttpTransportSE transport = new HttpTransportSE(ServerRequests.URL);
		transport.debug = true;
		try
		{
			transport.call(SOAP_ACTION, envelope);
			System.out.println(transport.responseDump);
			String serverres = transport.responseDump;
			// The URL is the text between the first "GetDocumentURLResult>" and the next "</".
			// Example: a reply containing <GetDocumentURLResult>a b.pdf</GetDocumentURLResult>
			// gives "a b.pdf", which is sent on as "a%20b.pdf". A reply without the marker makes
			// the array index throw, and the catch returns that as an error.
			final String bookURL = serverres.split("GetDocumentURLResult>")[1].split("</")[0];
			final String docPath = createFolder(_partNum, isUpdate);
			  //send the URL to download task
			runOnUiThread(new Runnable() {
				public void run()
				{
					downloadBook(bookURL.replace(" ", "%20"), docPath, _filename, isSupport);
				}
			});
			return null;
		}
		catch (Exception e)
		{
			Log.v("aLog","Failed "+e);
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	/**
	 * One lookup-and-start step of a download. Exactly one of sectionToDownload and
	 * supportfileToDownload is set, and a set section wins. Success needs no follow-up here,
	 * because doInBackground starts the transfer through runOnUiThread; onPostExecute only reports
	 * errors.
	 */
	public class Download extends AsyncTask<Void, Void, Void> {
		boolean isUpdate = false;
		String bookPartNumber = null;
		String sectionToDownload = null;
		String supportfileToDownload = null;
		String error = null;
		
		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final Void... args) 
		{
			error = null;
			if(sectionToDownload != null)
			{
				// Credentials come from the lastUser, lastPass and GUID preferences.
				error = downloadBook(preferences.getString("lastUser", null), preferences.getString("lastPass", null),
						preferences.getString("GUID", null), bookPartNumber, sectionToDownload, isUpdate, false);
			}
			else
			{
				error = downloadBook(preferences.getString("lastUser", null), preferences.getString("lastPass", null),
						preferences.getString("GUID", null), bookPartNumber, supportfileToDownload, isUpdate, true);
			}
			return null;
		}
		
		// can use UI thread here
		protected void onPostExecute(final Void unused) {
			// error holds the message returned by downloadBook; null means the URL was found and
			// the transfer was handed to the UI thread.
			if(error != null)
			{
				Log.v("aLog",error);
				AlertDialog alertDialog = new AlertDialog.Builder(DownloadScreen.this).create();
    			alertDialog.setTitle("Download Error");
    			alertDialog.setCanceledOnTouchOutside(true);
    			alertDialog.setMessage("There was an error downloading book. "+error);
    			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

    				public void onClick(DialogInterface dialog, int which) {
    				} 
    			}); 
    			alertDialog.show();
			}
		}
	}
	
	/**
	 * Streams one file to disk on a worker thread while updating the shared progress dialog.
	 * downloadBook sets its fields before execute, and _Path must end with a separator, as
	 * createFolder's result does.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

	    public String                  _Name;
	    public String                  _Path;
	    public boolean                 _isSupport;
	    String showError = null;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // we will show the progress dialog.
	        mProgressDialog.show();
	    }


	    @Override
	    protected void onProgressUpdate(final Integer... progress) {
	        super.onProgressUpdate(progress);
	        mProgressDialog.setProgress(progress[0]);
	    }


	    @Override
	    protected void onPostExecute(final String result) {
	        super.onPostExecute(result);
	        // A clean finish advances the chain. A cancel or a failure, both of which set
	        // downloadCanceled, ends it: the caught error is shown if there is one, and the full
	        // list is restored.
	        if (downloadCanceled == false) {
	        	//just finished a section download pass the isSupport to it so it knows its a support file finished.
	            finishedDownload(_Name, _isSupport);
	        } else {
	        	if(showError != null)
	        	{
	        		AlertDialog alertDialog = new AlertDialog.Builder(DownloadScreen.this).create();
        			alertDialog.setTitle("Download Error");
        			alertDialog.setCanceledOnTouchOutside(true);
        			alertDialog.setMessage(showError);
        			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) 
        				{
        				} 
        			}); 
        			alertDialog.show();
	        	}
	            mProgressDialog.dismiss();
	            refreshTable(booksToDownload);
	        }
	    }


	    @Override
	    protected String doInBackground(final String... sUrl) {
	        int count;
	        try {
	            final File target = new File(_Path + _Name);
	            // A file name from the server that would resolve outside the book folder is
	            // rejected before any connection is made.
	            if (!isInsideFolder(new File(_Path), target)) {
	                throw new IOException("Invalid file name: " + _Name);
	            }
	            final URL url = new URL(sUrl[0]);
	            // This first connection is opened only to read the content length; the bytes are
	            // then read through a second stream from url.openStream().
	            final URLConnection connection = url.openConnection();
	            connection.connect();
	            final int fileLength = connection.getContentLength();
	            final InputStream input = new BufferedInputStream(url.openStream());
	            final OutputStream output = new FileOutputStream(target);
	            final byte data[] = new byte[1024];
	            long total = 0;
	            while ((count = input.read(data)) != -1) {
	                // A cancel leaves the loop after the chunk already read; the partial file is
	                // still flushed, closed and left on disk.
	                if (downloadCanceled == true) {
	                    break;
	                }
	                total += count;
	                // Percent done from the bytes read so far: 524288 of 2097152 bytes gives 25. A
	                // server that sends no length gives -1, and the value goes negative; a length
	                // of 0 makes the long division throw, and the catch treats that as a failure.
	                publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	            }
	            output.flush();
	            output.close();
	            input.close();
	            return null;
	        } catch (Exception e) {
	        	System.out.println(e.getMessage());
	        	// Any failure is handled like a cancel, so onPostExecute stops the chain, and the
	        	// message is kept for its alert.
	        	downloadCanceled = true;
	        	showError = e.getMessage();
	        }
	        return null;
	    }
	}
	
	//returns the name of the first section not yet downloaded, or null if all sections are downloaded.
	public String getSectionNameToDownload(Cursor sect)
	{
		// Both counters restart at zero on each scan. Every row adds one to the total, and the
		// first row not yet downloaded fixes the current number at its 1-based position. Example:
		// rows done, not done, not done give current 2, total 3 and the second row's name. A null
		// cursor returns null with both counters at zero.
		numTotalSections = 0;
		numCurrentSection = 0;
		String sectionToDownload = null;
        if (sect != null) {
        	if(sect.moveToFirst()){
                do {
                	SectionObject newSection = new SectionObject(sect.getInt(sect.getColumnIndex("sectionIsDownloaded"))>0,
                												 sect.getString(sect.getColumnIndex("sectionDescription")),
                												 sect.getInt(sect.getColumnIndex("sectionIndex")),
                				                                  sect.getString(sect.getColumnIndex("sectionName")),
                				                                  sect.getInt(sect.getColumnIndex("sectionPageCount")),
                				                                  sect.getDouble(sect.getColumnIndex("sectionSize")),
                				                                  sect.getInt(sect.getColumnIndex("sectionUpdateIsDownloaded"))>0,
                				                                  sect.getString(sect.getColumnIndex("sectionBook")),
                				                                  sect.getString(sect.getColumnIndex("sectionSupportFiles")));
                	numTotalSections += 1;
                	if(!newSection.sectionIsDownloaded && sectionToDownload == null)
                	{
                		numCurrentSection = numTotalSections;
                		sectionToDownload = newSection.sectionName;
                	}
                } while (sect.moveToNext()); //move to next line
           }
        }
      	return sectionToDownload;
	}
	
	/**
	 * True when the system download list activity resolves; false below Gingerbread or if the
	 * package query throws.
	 */
	public boolean isDownloadManagerAvailable(Context context) 
	{
	    try 
	    {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	            return false;
	        }
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
	        return list.size() > 0;
	    } 
	    catch (Exception e) 
	    {
	        return false;
	    }
	}  
	
	// *********************************** CREATES THE BOOK FOLDER UNDER /Books/ *****************************
	// ************************************* RETURNS THE PATH OF THE FOLDER  ************************************* 
	public String createFolder(String _folderName, boolean isUpdate) {
		String fileLocation = Environment.getExternalStorageDirectory().toString()+"/Books/";
		String folderPath = null;
    	if (_folderName != null) {
	        File mkPath = new File(fileLocation);
	        File mkFolder = null;
	        if (!mkPath.exists()) {
	            try {
	                mkPath.mkdirs();
	            } catch (Exception e) {}
	            // The base is rewritten from its absolute path only when Books had to be created;
	            // it still names the same folder.
	            fileLocation = mkPath.getAbsolutePath() + File.separator;
	        }
	        // The folder name is appended to the base and checked before anything is created under
	        // it.
	        mkFolder = new File(fileLocation + _folderName);
	        if (!isInsideFolder(mkPath, mkFolder)) {
	            return null;
	        }
	        if (!mkFolder.exists()) {
	            try {
	                mkFolder.mkdirs();
	            } catch (Exception e) {
	            	Log.v("aLog", e.getMessage());
	            }
	        }
	        folderPath = mkFolder.getAbsolutePath() + File.separator;
    	}
    	return folderPath;
    }
	
	/**
	 * Marks the finished file by name, as a support file or a section, then calls startDownload,
	 * which rescans the flags and picks the next file. With no current book, it only closes the
	 * dialog, reports completion and reloads the list.
	 */
	public void finishedDownload(String sectionName, boolean _isSupport)
	{
		if(currentBookDownloading != null)
		{
			if(_isSupport)
				setSupportfileAsDownloaded(sectionName);
			else
				setSectionAsDownloaded(sectionName);
			startDownload(currentBookDownloading);
		}
		else
		{
			mProgressDialog.dismiss();
    	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Download Finished");
    		alertDialog.setCanceledOnTouchOutside(true);
    		alertDialog.setMessage("Download has finished.");
    		alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) 
    			{
    			}
    		}); 
    		alertDialog.show();
    		getBooks();
		}
	}
	
	public void addToQueue(BookObject _bookToDownload)
	{
		array_queuedBooks.add(_bookToDownload);
	}
	
	/**
	 * Removes the first queued entry equal to the given book; nothing happens if the book is not
	 * queued.
	 */
	public void removeFromQueue(BookObject _bookToDownload)
	{
		array_queuedBooks.remove(_bookToDownload);
	}
	
	/**
	 * Marks every collection row returned for each semicolon-separated ID as on device, rewriting
	 * the other fields unchanged by _id. A null string does nothing.
	 */
	public void setCollectionAsDownloaded(String collections)
	{
		if(collections != null)
		{
			String [] array = collections.split(";");
			db.open();
			for (String collectionName : array)
			{
				Cursor c = db.getCollectionsForID(collectionName);
		        if (c != null) {
		        	if(c.moveToFirst()){
		                do {
		                	CollectionObject newCollection = new CollectionObject(c.getString(c.getColumnIndex("collectionBookSelected")),
		                												 c.getString(c.getColumnIndex("collectionIcon")),
		                												 c.getString(c.getColumnIndex("collectionIconDate")),
		                				                                  c.getString(c.getColumnIndex("collectionID")),
		                				                                  c.getString(c.getColumnIndex("collectionLine1")),
		                				                                  c.getString(c.getColumnIndex("collectionLine2")),
		                				                                  c.getInt(c.getColumnIndex("collectionOnDevice"))>0,
		                				                                  c.getInt(c.getColumnIndex("collectionPageSelected")),
		                				                                  c.getString(c.getColumnIndex("collectionPDFSelected")),
		                				                                  c.getString(c.getColumnIndex("collectionType")),
		                				                                  c.getString(c.getColumnIndex("collectionUpdateAvailable")),
		                				                                  c.getString(c.getColumnIndex("collectionSubscriptionExpired")),
		                				                                  c.getString(c.getColumnIndex("collectionBooks")),
		                				                                  c.getInt(c.getColumnIndex("collectionViewed"))>0);
		                	long item_id = c.getInt(c.getColumnIndex("_id"));
		                	//this collection must then be on device.
		                	newCollection.collectionOnDevice = true;
		                    db.updateCollection(""+item_id, newCollection);
		                } while (c.moveToNext()); //move to next line
		        	}
		        	c.close();
		        }
			}
			db.close();
		}
	}
	
	/**
	 * Every row the name lookup returns is rebuilt with its fields unchanged, flagged downloaded
	 * and written back by its _id.
	 */
	public void setSupportfileAsDownloaded(String sectionName)
	{
		db.open();
		Cursor c = db.getSupportFile(sectionName);
        if (c != null) {
        	if(c.moveToFirst()){
                do {
                	SupportfileObject newSupport = new SupportfileObject(c.getString(c.getColumnIndex("supportFileName")),
							    		  c.getString(c.getColumnIndex("supportFileSection")), 
							    		  c.getString(c.getColumnIndex("supportFileBook")),
							    		  c.getInt(c.getColumnIndex("supportFileDownloaded"))>0);
                	newSupport.supportfileDownloaded = true;
                	long rowid = c.getInt(c.getColumnIndex("_id"));
                    db.updateSupportFile(""+rowid, newSupport);
                } while (c.moveToNext()); //move to next line
           }
           c.close();
        }
        db.close();
	}
	
	/**
	 * The same for sections: each row the name lookup returns is rebuilt, flagged downloaded and
	 * written back by _id.
	 */
	public void setSectionAsDownloaded(String sectionName)
	{
		db.open();
		Cursor sect = db.getSectionBasedOnName(sectionName);
        if (sect != null) {
        	if(sect.moveToFirst()){
                do {
                	SectionObject newSection = new SectionObject(sect.getInt(sect.getColumnIndex("sectionIsDownloaded"))>0,
                												 sect.getString(sect.getColumnIndex("sectionDescription")),
                												 sect.getInt(sect.getColumnIndex("sectionIndex")),
          				                                  sect.getString(sect.getColumnIndex("sectionName")),
          				                                  sect.getInt(sect.getColumnIndex("sectionPageCount")),
          				                                  sect.getDouble(sect.getColumnIndex("sectionSize")),
          				                                  sect.getInt(sect.getColumnIndex("sectionUpdateIsDownloaded"))>0,
          				                                  sect.getString(sect.getColumnIndex("sectionBook")),
          				                                  sect.getString(sect.getColumnIndex("sectionSupportFiles")));
                	newSection.sectionIsDownloaded = true;
                	long rowid = sect.getInt(sect.getColumnIndex("_id"));
                    db.updateSection(""+rowid, newSection);
                } while (sect.moveToNext()); //move to next line
           }
           sect.close();
        }
        db.close();
	}
	
	/**
	 * Every row with the book's part number gets bookOnDevice true and a null update marker, which
	 * takes it out of getBooks' query.
	 */
	public void setBookOnDevice(BookObject b)
	{
		db.open();
		Cursor c = db.getBookWithPartNumber(b.bookPartNumber);
        if (c != null) {
        	if(c.moveToFirst()){
                do {
                	BookObject newBook = new BookObject(c.getInt(c.getColumnIndex("bookIndex")), 
   		    				  c.getString(c.getColumnIndex("bookLongDescription")), 
   		    				  c.getInt(c.getColumnIndex("bookOnDevice"))>0, 
   		    				  c.getString(c.getColumnIndex("bookPartNumber")), 
   		    				  c.getInt(c.getColumnIndex("bookRefreshDate")), 
   		    				  c.getString(c.getColumnIndex("bookRevDateNum")), 
   		    				  c.getInt(c.getColumnIndex("bookSelectedPage")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedPDF")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedTOCLevel")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedTOCLine")), 
   		    				  c.getString(c.getColumnIndex("bookShortDescription")), 
   		    				  c.getDouble(c.getColumnIndex("bookSize")), 
   		    				  c.getInt(c.getColumnIndex("bookSubscription"))>0, 
   		    				  c.getString(c.getColumnIndex("bookType")), 
   		    				  c.getString(c.getColumnIndex("bookUpdateAvailable")), 
   		    				  c.getString(c.getColumnIndex("bookVersion")), 
   		    				  c.getString(c.getColumnIndex("bookVersionDate")),
   		    				  c.getInt(c.getColumnIndex("bookUpdating"))>0,
   		    				  c.getString(c.getColumnIndex("bookURL")),
   		    				  c.getString(c.getColumnIndex("bookCollections")),
   		    				  c.getInt(c.getColumnIndex("bookViewed"))>0,
   		    				  c.getString(c.getColumnIndex("bookState")));
                	long item_id = c.getInt(c.getColumnIndex("_id"));
                	newBook.bookOnDevice = true;
                	newBook.bookUpdateAvailable = null;
                    db.updateBook(""+item_id, newBook);
                } while (c.moveToNext()); //move to next line
           }
           c.close();
        }
        db.close();
	}
	
	public void moveUpdateToStandardFolder(BookObject currentBook)
	{
		String fileLocation = Environment.getExternalStorageDirectory().toString()+"/Books/";
		File tempbookFolder;
		File bookFolder;
		// Two layouts exist. A part number ending in "temp" is itself the update copy; for
		// example, "ABC123temp" moves into "ABC123". Otherwise the copy is the part number plus
		// "temp". replace drops every "temp" in the name, not only the suffix.
		if(currentBook.bookPartNumber.endsWith("temp"))
		{//this update book has temp book object in it, we need to remove temp and move into new bpn
			tempbookFolder = new File(fileLocation + currentBook.bookPartNumber);
			bookFolder = new File(fileLocation + currentBook.bookPartNumber.replace("temp", ""));
		}
		else
		{//this update book is part of a main book, we need to move it out of the temp folder.
			tempbookFolder = new File(fileLocation + currentBook.bookPartNumber + "temp");
			bookFolder = new File(fileLocation + currentBook.bookPartNumber);
		}
		try {
			File baseFolder = new File(fileLocation);
			if (!isInsideFolder(baseFolder, tempbookFolder) || !isInsideFolder(baseFolder, bookFolder)) {
				throw new IOException("Invalid book folder: " + currentBook.bookPartNumber);
			}
			// Order: empty the old folder's files, copy the temp folder over it, delete the temp
			// folder, then swap the database rows. The rows are swapped only when all three file
			// steps succeed; an IOException shows an alert instead.
			DeleteRecursive(bookFolder, false);
			copyDirectory(tempbookFolder, bookFolder);
			DeleteRecursive(tempbookFolder, true);
			//update the book object as well.
			deleteOldBookFromDatabase(currentBook);
		} catch (IOException e) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
  			alertDialog.setTitle("Copy Failed");
  			alertDialog.setCanceledOnTouchOutside(true);
  			alertDialog.setMessage("There was an error copying old files to new folder. Fatal error:" + e.getLocalizedMessage());
  			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) 
  				{
  				} 
  			}); 
  			alertDialog.show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so ".." and links are resolved and a
	 * sibling such as Books2 does not count as inside Books, while the base itself does. Example:
	 * Books/../x resolves outside Books and gives false. Any IOException gives false.
	 */
	private boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return (target.getCanonicalPath() + File.separator).startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	//deletes all files below the given folder; folders themselves are only deleted when deleteFolder is set.
	private void DeleteRecursive(File fileOrDirectory, boolean deleteFolder) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	// child.delete() runs first and at once removes a file or an already empty folder;
	        	// the recursive call then empties folders that still hold entries.
	        	child.delete();
	            DeleteRecursive(child, deleteFolder);
	        }
	    }
	    	//if its a folder, we dont want to delete it!
	    if(!fileOrDirectory.isDirectory())
	    	fileOrDirectory.delete();
	    else
	    {
	    	if(deleteFolder)
	    		fileOrDirectory.delete();
	    }
	}
	
	/**
	 * Recreates the tree at the target: folders with mkdir, since each parent is made before its
	 * children, and files in 1 KB chunks, overwriting any file already there. Extra files already
	 * at the target are left alone.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation) throws IOException {
	    if (sourceLocation.isDirectory()) {
	        if (!targetLocation.exists()) {
	            targetLocation.mkdir();
	        }
	        String[] children = sourceLocation.list();
	        for (int i=0; i<children.length; i++) {
	            copyDirectory(new File(sourceLocation, children[i]),
	                    new File(targetLocation, children[i]));
	        }
	    } else {

	        InputStream in = new FileInputStream(sourceLocation);
	        OutputStream out = new FileOutputStream(targetLocation);

	        // Copy the bits from input stream to output stream
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
	    }
	}
	
	/**
	 * Swaps an update in for the old book in the database. The old book's collections are read
	 * before its rows are deleted; then its sections and their support files are deleted; only
	 * then are the temp book, sections and support files renamed to the base part number. Deleting
	 * before renaming keeps the old-section lookup from also catching the new rows.
	 */
	public void deleteOldBookFromDatabase(BookObject b) {
		db.open();
		String oldPartNum = b.bookPartNumber.replace("temp", "");
		String collectionString = null;
		//retrieve collections before wiping out the old book with its sections and files.
		Cursor c = db.getBookWithPartNumber(oldPartNum);
        if (c != null) {
        	if(c.moveToFirst()){
                do {
                	BookObject newBook = new BookObject(c.getInt(c.getColumnIndex("bookIndex")), 
   		    				  c.getString(c.getColumnIndex("bookLongDescription")), 
   		    				  c.getInt(c.getColumnIndex("bookOnDevice"))>0, 
   		    				  c.getString(c.getColumnIndex("bookPartNumber")), 
   		    				  c.getInt(c.getColumnIndex("bookRefreshDate")), 
   		    				  c.getString(c.getColumnIndex("bookRevDateNum")), 
   		    				  c.getInt(c.getColumnIndex("bookSelectedPage")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedPDF")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedTOCLevel")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedTOCLine")), 
   		    				  c.getString(c.getColumnIndex("bookShortDescription")), 
   		    				  c.getDouble(c.getColumnIndex("bookSize")), 
   		    				  c.getInt(c.getColumnIndex("bookSubscription"))>0, 
   		    				  c.getString(c.getColumnIndex("bookType")), 
   		    				  c.getString(c.getColumnIndex("bookUpdateAvailable")), 
   		    				  c.getString(c.getColumnIndex("bookVersion")), 
   		    				  c.getString(c.getColumnIndex("bookVersionDate")),
   		    				  c.getInt(c.getColumnIndex("bookUpdating"))>0,
   		    				  c.getString(c.getColumnIndex("bookURL")),
   		    				  c.getString(c.getColumnIndex("bookCollections")),
   		    				  c.getInt(c.getColumnIndex("bookViewed"))>0,
   		    				  c.getString(c.getColumnIndex("bookState")));
                	collectionString = newBook.bookCollections;
                	// Every row under the base part number is deleted; if there are several, the
                	// last one's collections are kept.
                	db.deleteBook(newBook); // delete old book from database.
                } while (c.moveToNext()); //move to next line
           }
        }
        //now we have to delete the sections and files for the old book.
        c = db.getSectionFromBook(oldPartNum);
        // Each section's support files are deleted before the section row itself.
        ArrayList<SectionObject> sections = getSections(c);
        for(SectionObject sect:sections)
        {
        	Cursor filec = db.getSupportFileFromSection(sect.sectionName, oldPartNum);
            ArrayList<SupportfileObject> files = ServerRequests.getSupportFiles(filec);
            for(SupportfileObject file:files)
            {
            	db.deleteSupportFile(file);
            }
            db.deleteSection(sect);
        }
        //now we must replace the update book object and sections, etc.
        c = db.getBookWithPartNumber(b.bookPartNumber); //retrieve the update book, which is temp, with oldPartNumber.
        if (c != null) {
        	if(c.moveToFirst()){
                do {
                	BookObject newBook = new BookObject(c.getInt(c.getColumnIndex("bookIndex")), 
   		    				  c.getString(c.getColumnIndex("bookLongDescription")), 
   		    				  c.getInt(c.getColumnIndex("bookOnDevice"))>0, 
   		    				  c.getString(c.getColumnIndex("bookPartNumber")), 
   		    				  c.getInt(c.getColumnIndex("bookRefreshDate")), 
   		    				  c.getString(c.getColumnIndex("bookRevDateNum")), 
   		    				  c.getInt(c.getColumnIndex("bookSelectedPage")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedPDF")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedTOCLevel")), 
   		    				  c.getString(c.getColumnIndex("bookSelectedTOCLine")), 
   		    				  c.getString(c.getColumnIndex("bookShortDescription")), 
   		    				  c.getDouble(c.getColumnIndex("bookSize")), 
   		    				  c.getInt(c.getColumnIndex("bookSubscription"))>0, 
   		    				  c.getString(c.getColumnIndex("bookType")), 
   		    				  c.getString(c.getColumnIndex("bookUpdateAvailable")), 
   		    				  c.getString(c.getColumnIndex("bookVersion")), 
   		    				  c.getString(c.getColumnIndex("bookVersionDate")),
   		    				  c.getInt(c.getColumnIndex("bookUpdating"))>0,
   		    				  c.getString(c.getColumnIndex("bookURL")),
   		    				  c.getString(c.getColumnIndex("bookCollections")),
   		    				  c.getInt(c.getColumnIndex("bookViewed"))>0,
   		    				  c.getString(c.getColumnIndex("bookState")));
                	long item_id = c.getInt(c.getColumnIndex("_id"));
                	newBook.bookCollections = collectionString; //replace collections of update with old book collections, they are now a part of the book.
                	newBook.bookOnDevice = true;
                	newBook.bookUpdateAvailable = null;
                	newBook.bookPartNumber = newBook.bookPartNumber.replace("temp", "");
                    db.updateBook(""+item_id, newBook);
                } while (c.moveToNext()); //move to next line
           }
        }
        //now need to retrieve the new book sections, which are currently temp.
        c = db.getSectionFromBook(oldPartNum+"temp");
        // The temp sections move to the base part number, and the returned list drives the support
        // file moves below.
        ArrayList<SectionObject> sectionsupdate = updateSections(c, oldPartNum);
        //now we must take care of the section files
        for(SectionObject sect:sectionsupdate)
        {
        	// Support files are looked up under the temp part number because updateSupportFiles
        	// has not moved them yet.
        	Cursor filec = db.getSupportFileFromSection(sect.sectionName, oldPartNum+"temp");
            updateSupportFiles(filec, oldPartNum);
        }
        db.close();
	}
	
	/**
	 * Returns the first book that ServerRequests.getBooks builds from the cursor, or null when
	 * there is none.
	 */
	public BookObject getBookFromCursor(Cursor c)
	{
		ArrayList<BookObject> list = ServerRequests.getBooks(c);
		if(list.size() > 0)
			return list.get(0);
		else
			return null;
	}
	
	/**
	 * Server refresh behind a spinner. The request sends the selected tab and the GUID and
	 * currentUser preferences from the worker thread. Any non-null result counts as a failure and
	 * shows the parse error alert; otherwise the lists are reloaded on the UI thread.
	 */
	private class CheckForUpdatesActivity extends AsyncTask <Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(DownloadScreen.this);
        boolean showDialog = false;

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Refreshing Books...");
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
       }

        protected Void doInBackground(final Void... unused) {
	        String error = ServerRequests.requestBooks(preferences.getString("selectedTab", "Flight"),
	        		   		     preferences.getString("GUID", null), 
	        		   		     preferences.getString("currentUser", null));
	        if(error != null)
	        	showDialog = true;
            return null;
        }
	        
        // can use UI thread here
        protected void onPostExecute(final Void unused) {
        	if (this.dialog.isShowing()) {
        		this.dialog.dismiss();
	        }
        	if(showDialog)
        	{
	        	AlertDialog alertDialog = new AlertDialog.Builder(DownloadScreen.this).create();
	    		alertDialog.setTitle("XML Error");
	    		alertDialog.setCanceledOnTouchOutside(true);
	    		alertDialog.setMessage("There was an error parsing the XML.");
	    		alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
	    			} 
	    		}); 
	    		alertDialog.show();
        	}
        	else
        	{
	        	getBooks();
	            getListOfModels();
	        }
        }
    }
	
	/**
	 * Local load behind a spinner. The lists are built on the worker thread, and the UI decisions
	 * are stored in flags for onPostExecute. With no books at all, it starts a server refresh.
	 */
	private class StartActivity extends AsyncTask <Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(DownloadScreen.this);
        boolean noBooks = false;
        boolean showNoUpdatesAlert = false;
        boolean changecolor = false;

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Loading...");
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
       }

        protected Void doInBackground(final Void... unused) {
	        if(showUpdates)
	        {
	        	getBooks();
	            getListOfModels();
	            // In updates mode, the updates-only table refresh is posted after the one inside
	            // getBooks, so it is the one shown. onPostExecute runs after both and marks the
	            // Updates button active again, since refreshTable had reset it.
	            final ArrayList<BookObject> list = getBooksWithUpdates();
	        	if (list.size() == 0)
		    	{
		    		showNoUpdatesAlert = true;
		    		// An empty update list with no books at all also triggers the server refresh,
		    		// after the no-updates alert is queued.
		    		if(booksToDownload.size() == 0)
		    			noBooks = true;
		    	}
		    	else
		    	{
		    		changecolor = true;
		    		runOnUiThread(new Runnable() {
						public void run()
						{
				    		if(refreshTable(list)) //show it the "no books here message" if no updates to show.
						    	lbl_bookinfo.setVisibility(View.INVISIBLE);
						    else
						    	lbl_bookinfo.setVisibility(View.VISIBLE);
			    		}
			    	});
		    	}
	        }
	        else
	        {
	        	getBooks();
	            getListOfModels();
	        	if(booksToDownload.size() == 0)
	        		noBooks = true;
	        }
            return null;
        }
	        
        // can use UI thread here
        protected void onPostExecute(final Void unused) {
        	if (this.dialog.isShowing()) {
        		this.dialog.dismiss();
	        }
        	if(noBooks)
        	{
        		CheckForUpdatesActivity refresh = new CheckForUpdatesActivity();
   	            refresh.execute();
        	}
        	if(changecolor)
        	{
        		btn_Updates.setBackgroundColor(Color.parseColor("#6c6c6c"));
				btn_AllBooks.setBackgroundColor(Color.parseColor("#9c9c9c"));
        	}
        	if(showNoUpdatesAlert)
	    	{
	    		AlertDialog alertDialog = new AlertDialog.Builder(DownloadScreen.this).create();
    			alertDialog.setTitle("No Updates");
    			alertDialog.setCanceledOnTouchOutside(true);
    			alertDialog.setMessage("No updates are available for download.");
    			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) 
    				{
    				} 
    			}); 
    			alertDialog.show();
	    	}
        }
    }
}
