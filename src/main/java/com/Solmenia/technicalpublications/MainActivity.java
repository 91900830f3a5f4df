package com.Solmenia.technicalpublications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PRAcroForm;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfCopyFields;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.SimpleBookmark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Main screen. It lists the collections stored on the device for the tab saved under "selectedTab"
 * ("Flight" or "IML") and opens their books. On start it decides whether to show the disclaimer or
 * check for updates.
 */
public class MainActivity extends Activity {
	InputStream license;
	Database db = new Database(this);
	Cursor cursor = null;
	ArrayList<CollectionObject> collections = new ArrayList<CollectionObject>();
	/**
	 * Kept as a field so anonymous listeners, where this is the listener, can still pass the
	 * activity to ServerRequests.
	 */
	Context context = this;
	TextView lbl_Download;
	ListView tbl_Main;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	int ICON_WIDTH = 60;
	int ICON_HEIGHT = 60;
	ScrollView scrollView;
	
	/**
	 * Parsed with Color.parseColor on every use, so it must stay a "#RRGGBB" or "#AARRGGBB"
	 * string; any other form throws IllegalArgumentException when a tab is drawn.
	 */
	String imlColor = "#595959";
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume also runs straight after onCreate, so the list is built again here. On later
		// resumes this picks up collections saved by other screens.
		createList();
		
		refreshTable();
		
		//If we don't have books
		if(collections.size() == 0){
			lbl_Download.setVisibility(View.VISIBLE);
		}
		else //if we have books
		{
			lbl_Download.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        	// The no-title request above must come before setContentView; Android refuses window
        	// features once content has been set.
        	setContentView(R.layout.main_activity);

        // Must be assigned before createList, which reads the saved tab from these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	    editor = preferences.edit();
    	    

		Button btn_Settings = (Button) findViewById(R.id.settingsButton);
		final Button btn_Download = (Button) findViewById(R.id.maindownloadButton);
		// Assigned before createList because refreshTable puts the adapter on it.
		tbl_Main = (ListView) findViewById(R.id.mainTable);
		lbl_Download = (TextView) findViewById(R.id.downloadTextView);
		final Button btn_Flight = (Button) findViewById(R.id.flightButton);
		final Button btn_IML = (Button) findViewById(R.id.imlButton);
		final View backgroundView = findViewById(R.id.imlBackgroundView);
		scrollView = (ScrollView) findViewById(R.id.mainScrollView);
		final ImageView lightTop = (ImageView) findViewById(R.id.lightTop);
		final ImageView lightBottom = (ImageView) findViewById(R.id.lightBottom);
		
	    	//Construct the list
	    	createList();
	    
		//Hide download template if we have downloaded guides
		if(collections.size() == 0){
			lbl_Download.setVisibility(View.VISIBLE);
		}
		else
		{
			lbl_Download.setVisibility(View.INVISIBLE);
		}
		
		// Default to Flight menu
		if(preferences.getString("selectedTab", "Flight").equals("Flight"))
		{
			// Set light colors
			lightTop.setBackgroundResource(R.drawable.graylight);
			lightBottom.setBackgroundResource(R.drawable.graylight);
			
			//Change button colors
			btn_Flight.setBackgroundColor(Color.WHITE);
			btn_IML.setBackgroundColor(Color.parseColor(imlColor));
			btn_Flight.setTextColor(Color.BLACK);
			btn_IML.setTextColor(Color.WHITE);
			backgroundView.setBackgroundColor(Color.WHITE);
			
			//Change text color
			lbl_Download.setTextColor(Color.DKGRAY);
		}
		else //Make the IML tab the active tab
		{
			// Button colours match the Flight branch; only the lights, the label text colour and
			// the background mark the IML tab.
			lightTop.setBackgroundResource(R.drawable.redlight);
			lightBottom.setBackgroundResource(R.drawable.redlight);
			btn_Flight.setBackgroundColor(Color.WHITE);
			btn_IML.setBackgroundColor(Color.parseColor(imlColor));
			btn_Flight.setTextColor(Color.BLACK);
			btn_IML.setTextColor(Color.WHITE);
			
			//change text color
			lbl_Download.setTextColor(Color.LTGRAY);
			backgroundView.setBackgroundColor(Color.parseColor(imlColor));
		}
		
		// Unsupported-platform notice; OK closes the app once the cutoff date has passed
		AlertDialog deathDialog = new AlertDialog.Builder(this).create();
		deathDialog.setTitle("App No Longer Supported");
		// Outside taps cannot dismiss it, but Back still can, and that path skips the date check.
		deathDialog.setCanceledOnTouchOutside(false);
		deathDialog.setMessage("This app will no longer be supported on this platform on September 1, 2017. Please install Harbor Aero Suite for iOS");
		
		deathDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// SimpleDateFormat numeric fields accept a single digit, so the one-digit month
				// and day in the cutoff string still parse under MM/dd. The result is local
				// midnight at the start of that day.
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
				String deathDate = "9/1/2017";
				Date expDate;
				try {
					expDate = formatter.parse(deathDate);
					//Current date
					Calendar currentTime = Calendar.getInstance();
					Date currentDate = currentTime.getTime();
					 
					// Negative only when the cutoff is strictly before now. Until then OK just
					// closes the dialog and the app keeps running.
					if(expDate.compareTo(currentDate) < 0)
					{
						finish();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Shown on every onCreate, including recreation after rotation.
		deathDialog.show();
		
		//non-scrolling collections list item click handler
		refreshTable();
		tbl_Main.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				//get item that has been clicked
				final CollectionObject collection = (CollectionObject)parent.getItemAtPosition(position);
				
				//if we have no updates available just run the book
				if(collection.collectionUpdateAvailable == null && collection.collectionSubscriptionExpired == null)
				{
					//open that pdf
					Intent i = new Intent(MainActivity.this,PDFViewerScreen.class);
					
					//Pass information needed to open the book to the pdf screen
					i.putExtra("selectedCollectionID", collection.collectionID);
					
					startActivity(i);
				}
				//if we have an expired subscription
				else if(collection.collectionSubscriptionExpired != null){
					// Expiry is checked before updates, so a collection flagged both ways gets
					// this notice and never the update offer. OK still opens the book.
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle("Subscription Expired");
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.setMessage("The current subscription does not include all downloaded books, therefore books will no longer receive updates. Please visit www.northwind.example to renew the subscription.");
					
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//open that pdf
							Intent i = new Intent(MainActivity.this,PDFViewerScreen.class);
							
							//Pass information needed to open the book to the pdf screen
							i.putExtra("selectedCollectionID", collection.collectionID);
							
							startActivity(i);
						}		    	
					});
					
					alertDialog.show();
				}
				//if we have an update available
				else
				{
					//show are you sure dialog first
					//do you want to sync now?
					
					if(ServerRequests.isInternetAvailable(context))
					{
						// Not Now opens the current copy. Only Download leaves the book unopened
						// and goes to DownloadScreen instead.
						AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
						alertDialog.setTitle("Update Available");
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.setMessage("There is an update available for one of the books in this collection. Do you want to update it now?");
						
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Not Now", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//open that pdf
								Intent i = new Intent(MainActivity.this,PDFViewerScreen.class);
								
								//Pass information needed to open the book to the pdf screen
								i.putExtra("selectedCollectionID", collection.collectionID);
								
								startActivity(i);
							}
						});
						
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Download", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The flag is passed as the string "YES", not as a boolean extra.
								Intent i = new Intent(MainActivity.this,DownloadScreen.class);
	        		
								//ask the download screen to show the available updates
								i.putExtra("showUpdates", "YES");
	        						
								startActivity(i);
							}
						});
						
						alertDialog.show();
					}
					else
					{
						// Offline, the alert still ends by opening the copy already on the device.
						AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
						alertDialog.setTitle("Internet Unavailable");
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.setMessage("Please enable internet to download an update to a book.");
						
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//open that pdf
								Intent i = new Intent(MainActivity.this,PDFViewerScreen.class);
								
								//Pass information needed to open the book to the pdf screen
								i.putExtra("selectedCollectionID", collection.collectionID);
								
								startActivity(i);
							}
						});
						
						alertDialog.show();
					}
				}
				
			}
		});
		
 		//Settings button
 		btn_Settings.setOnClickListener(new View.OnClickListener() {

 	         @Override
 	         public void onClick(View v) {
 	        	 	Intent i = new Intent(MainActivity.this,SettingsScreen.class);
 	        		startActivity(i);
 	         }

 	    });
 		
 		//Download button
 		btn_Download.setOnClickListener(new View.OnClickListener() {

 	         @Override
 	         public void onClick(View v) {
 	        	 	// Checked here so DownloadScreen is only entered while a connection is
 	        	 	// reported.
 	        	 	if(ServerRequests.isInternetAvailable(context))
 	        	 	{
 	        	 		Intent i = new Intent(MainActivity.this,DownloadScreen.class);
 	        	 		startActivity(i);
 	        	 	}
 	        	 	else
 	        	 	{
 	        	 		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
 	        	 		alertDialog.setTitle("No Internet");
 	        	 		alertDialog.setCanceledOnTouchOutside(true);
 	        	 		alertDialog.setMessage("Please enable Wifi or cellular data and try again.");
 	        	 		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
 	        	 			@Override
 	        	 			public void onClick(DialogInterface dialog, int which) {
 	        	 				
 	        	 			}
 	        	 		});
 	        	 		
 	        	 		alertDialog.show();
 	        	 	}
 	         }

 	    });
 		
 		//change list in the mode based on what tab has been selected
		btn_Flight.setOnClickListener(new View.OnClickListener() {
 	         @Override
 	         public void onClick(View v) {
 	        	    //set light colors
 	        	    lightTop.setBackgroundResource(R.drawable.graylight);
 	    		lightBottom.setBackgroundResource(R.drawable.graylight);
 	    		
 	        	    //Change button colors
 	    		btn_Flight.setBackgroundColor(Color.WHITE);
 	    		btn_IML.setBackgroundColor(Color.parseColor(imlColor));
 	    		btn_Flight.setTextColor(Color.BLACK);
 	    		btn_IML.setTextColor(Color.WHITE);
 	    		lbl_Download.setTextColor(Color.DKGRAY);
 	    		backgroundView.setBackgroundColor(Color.WHITE);
 	    		
 	        	    //Show flight manual
 	    		editor.putString("selectedTab", "Flight");
 	    	    	// commit writes synchronously, so createList below reads the tab just chosen.
 	    	    	editor.commit();

        	    	    //Construct the list
        	    	    createList();
        	    	    
        	    	    //Hide download template if we have downloaded guides
        	    	    if(collections.size() == 0){
        	    	    	lbl_Download.setVisibility(View.VISIBLE);
        	    	    }
        	    	    else
        	    	    {
        	    	    	lbl_Download.setVisibility(View.INVISIBLE);
        	    	    }
 	         }
 	    });
		
		//change list in the mode based on what tab has been selected
		btn_IML.setOnClickListener(new View.OnClickListener() {
			
 	         @Override
 	         public void onClick(View v) {
 	        	    //set light colors
 	        	   	lightTop.setBackgroundResource(R.drawable.redlight);
 	        	    	lightBottom.setBackgroundResource(R.drawable.redlight);
 	        	   	
				//Change button colors
 	    		btn_Flight.setBackgroundColor(Color.WHITE);
 	    		btn_IML.setBackgroundColor(Color.parseColor(imlColor));
 	    		btn_Flight.setTextColor(Color.BLACK);
 	    		btn_IML.setTextColor(Color.WHITE);
 	    		lbl_Download.setTextColor(Color.WHITE);
 	    		backgroundView.setBackgroundColor(Color.parseColor(imlColor));
 	    		
 	        	    //Show maintenance manual
 	    		editor.putString("selectedTab", "IML");
 	    	    	// Same order as the Flight tab: save the tab first, then rebuild the list.
 	    	    	editor.commit();
 	    	    	
 	    	    	//Construct the list
 	    	    	createList();
 	    	    	
 	    	    	//Hide download template if we have downloaded guides
 	    	    	if(collections.size() == 0){
 	    	    		lbl_Download.setVisibility(View.VISIBLE);
 	    	    	}
 	    	    	else
 	    	    	{
 	    	    		lbl_Download.setVisibility(View.INVISIBLE);
 	    	    	}
 	         }
 	    });

 		//only check for updates if enough days have passed since the last check
 		Date d = null;
 		Date currentDate = null;
 		// The saved value is written with Date.toString in the sync branch below, and this pattern
 		// follows that layout. A single "d" also reads two-digit days.
 		SimpleDateFormat dateParser = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
		// "null" is the literal default used as the no-saved-date marker; it is compared as a
		// string, never as a Java null.
		String savedvariable = preferences.getString("lastCheckDate", "null");
		// Formatting then parsing the current time drops the milliseconds. For example,
		// 10:15:30.750 becomes 10:15:30.000, so both dates compared below have whole-second
		// precision.
		String tempDate = dateParser.format(Calendar.getInstance().getTime());
		
		//First Convert current date to a date the app can work with
		try {
			currentDate = dateParser.parse(tempDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		//Check on the last time the app checked for updates
		if(!savedvariable.equals("null")){
			try {
				d = dateParser.parse(savedvariable);
			} catch (android.net.ParseException e) {
				Log.v("aLog","Error parsing string to date:" + e);
			} catch (ParseException e) {
				// An unreadable saved date is treated as now, giving a zero-day gap, and the key
				// is dropped.
				d = currentDate;
				// Putting null removes the key, so the next launch reads the "null" default again.
				editor.putString("lastCheckDate", null);
	    			editor.commit();
				try {
					d = dateParser.parse(tempDate);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		else //If at this point we have null last date
		{
			//Set the last date to the current date
			try {
				// With no saved date the gap is zero days, so only the second condition of the
				// sync test can start a check.
				d = dateParser.parse(tempDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		
		
		//If we already showed the terms, just show the screen/ if we have an update again
		if(preferences.getBoolean("showedInitial", false) == false)
		{
			//Show welcome/tutorial screen
			Intent i = new Intent(MainActivity.this,HelpActivity.class);
			// On first run the help screen and disclaimer take the place of the update check. The
			// check is not tried until a later onCreate.
			startActivity(i);
			
			//Show disclaimer alert
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Disclaimer");
			alertDialog.setCanceledOnTouchOutside(false);
    			// Neither Back nor outside taps dismiss it, so the user must choose Accept or
    			// Decline.
    			alertDialog.setCancelable(false);
			alertDialog.setMessage("This electronic manual is a pdf version of the FAA approved paper manual. For airplanes that have not been approved for electronic flight manual operation, this electronic manual is to be used ONLY for information/training purposes and should NOT be used to operate an aircraft. If used with an Electronic Flight Bag (EFB), it is the responsibility of the owner/operator to ensure any and all certifications and regulations have been complied with and approved by the applicable regulatory agency.  Northwind Aero does not imply or warrant that the manual is approved for EFB use.  The information contained herein may not have been approved yet by foreign regulatory agencies and non-FAA regulated countries should not use the electronic manual for flight operation.  To determine approval status, view our web page at http://pubs.northwind.example and perform a search for the hard copy manual.  Any information pending foreign regulatory agency approval will be listed in the description of the manual.");
			
			//Decline button pressed
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Decline", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Decline leaves showedInitial false so the disclaimer returns next launch. It
					// also removes the stored login keys and turns off autoLogin before moving to
					// LoginScreen.
					editor.putBoolean("showedInitial", false);
					editor.putString("lastUser", null);
					editor.putString("lastPass", null);
					editor.putString("currentUser", null);
					editor.putBoolean("autoLogin", false);
					editor.commit();
					
					//Move user to login screen
					Intent i = new Intent(MainActivity.this,LoginScreen.class);
					startActivity(i);
					finish();
				}
			});
			
			//Accept button pressed
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Set flag that the disclaimer has been shown
					editor.putBoolean("showedInitial", true);
					editor.commit();
				}
			});
			
			alertDialog.show();
		}
		//check to see if we should try to sync
		else if(TimeUnit.MILLISECONDS.toDays(currentDate.getTime()  - d.getTime()) >= preferences.getInt("updateFrequency", 7) || (savedvariable.equals("null") && lbl_Download.isShown() != true))
		{
			//check internet reachability
			if(ServerRequests.isInternetAvailable(this))
			{
				//check if we should ask before updating
				if(preferences.getBoolean("askBeforeUpdating", true) == true)
				{
					//set current date as last check date
					editor.putString("lastCheckDate", currentDate.toString());
					// The sync test uses toDays, which truncates, so a gap of 6 days 23 hours
					// counts as 6 and does not reach the default frequency of 7. A check also runs
					// when no date is saved and the empty-list label is not showing. The date is
					// saved before the user answers, so Not Now still restarts the interval.
					editor.commit();
					
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("Updates");
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setMessage("Do you want to check for updates?");
					
					//No haven't checked for updates
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    		editor.putBoolean("refreshBooks", true);
					    		editor.commit();
					    }
					});
					
					//Yes Check for updates
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    		// A new task is built for each run because an AsyncTask instance
					    		// can only be executed once.
					    		CheckForUpdatesActivity checkActivity = new CheckForUpdatesActivity();
					    		checkActivity.execute();
					    }
				    });
					
					//show alert
					alertDialog.show();
				}
				else //update and don't ask
				{
					//download missing books or update books
					CheckForUpdatesActivity checkActivity = new CheckForUpdatesActivity();
					checkActivity.execute();
				}
			}
			else
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("No Internet");
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.setMessage("Please turn on Wifi or cellular data to check for updates.");
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		
				    	}
				});
		    	
				alertDialog.show();
				
				//Next time they are forced online we should check for updates
				editor.putBoolean("refreshBooks", true);
				editor.commit();
			}
		}
    }
	
	/**
	 * Reloads collections for the saved tab and rebuilds the table; preferences and tbl_Main must
	 * already be assigned.
	 */
	public void createList(){
		//Construct the list
		db.open();
		
		//empty the collections array
		collections.clear();
		
		//Get all the books on the device and load them into the list
		cursor = db.getCollectionsOnDeviceWithTab(preferences.getString("selectedTab", "Flight"));
		// The returned list replaces the field, so the clear above only empties the previous list
		// object.
		collections = ServerRequests.getCollections(cursor);
		
		// close db and cursor
		db.close();
		cursor.close();

		//Refresh the table
		refreshTable();
	}
	
	//Reconstructs the list
	public void refreshTable(){
		//assign the adapter to the table
		CollectionListAdapter adapter = new CollectionListAdapter(this,R.layout.collectionslistitem,preferences.getString("selectedTab", "Flight"));
		// A fresh adapter on each call keeps repeated refreshes from stacking duplicate rows.
		tbl_Main.setAdapter(adapter);
		
		//add all the books to the table
		for(int i = 0; i < collections.size(); i++)
			adapter.add(collections.get(i));
	}
	
	/**
	 * Copies every page of every stream, in list order, onto pages of the default Document size
	 * (A4). Each page is drawn at 0,0, so larger source pages are cropped. The output stream is
	 * closed here; the input streams are left open.
	 */
	public void doMerge(List<InputStream> list, FileOutputStream outputStream) throws DocumentException, IOException
	{
		Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
     
        document.open();
        PdfContentByte cb = writer.getDirectContent();
     
        for (InputStream in : list) {
            PdfReader reader = new PdfReader(in);
            // PdfReader numbers pages from 1, so the loop runs 1..n inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // A new page before each import keeps one source page per output page.
                document.newPage();
                // import the page from source pdf
                PdfImportedPage page = writer.getImportedPage(reader, i);
                // add the page to the destination pdf
                cb.addTemplate(page, 0, 0);
            }
        }
     
        outputStream.flush();
        document.close();
        outputStream.close();
	}
	
	/*
	 * Merge PDF files
	 */
	
	public static boolean concatPDFFiles(List<String> listOfFiles, String outputfilepath)  
            throws FileNotFoundException, DocumentException {  
          // An IOException on one input ends the loop and gives false, though close() still
          // writes the files copied so far. Otherwise success is judged by a non-empty output file.
          boolean fileCreated = false;
		PdfCopyFields copy = null;  
		try {
			copy = new PdfCopyFields(new FileOutputStream(outputfilepath));
		} catch (DocumentException ex) {
			System.out.println(ex.getMessage());
		} // Save merged file here
        
        try {
			for (String fileName : listOfFiles) {  
			      PdfReader reader1 = new PdfReader(fileName);  
			      copy.addDocument(reader1);  
			}
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
			return false;
		} finally {
			copy.close();
		}  
          
          
        // The merge succeeded if a non-empty output file exists
        if(new File(outputfilepath).exists() && new File(outputfilepath).length() != 0)
        	fileCreated = true;
          return fileCreated;  
          
    }
	
	// Merges the files keeping bookmarks and form fields; returns the error message or null on success
	public static String mergeMyFiles(String[] filesToBeMerged, String mergedFileLocation) {

		System.out.println("Starting To Merge Files...");
		System.out.println("Total Number Of Files To Be Merged..."+ filesToBeMerged.length +"\n");
        try {
            //we create a reader for a certain document
            int pageOffset = 0;
            ArrayList master = new ArrayList();
            Document document = null;
			PdfCopy writer = null;
			for (int f = 0; f < filesToBeMerged.length; f++) {
				PdfReader reader = new PdfReader(filesToBeMerged[f]);
				System.out.println("Reading File -" + filesToBeMerged[f]);
                //we retrieve the total number of pages
                reader.consolidateNamedDestinations();
                int n = reader.getNumberOfPages();
                System.out.println("Checking for bookmarks...");
                List bookmarks = SimpleBookmark.getBookmark(reader);
                if (bookmarks != null) {
                    if (pageOffset != 0){
                        SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);}
                    master.addAll(bookmarks);
                    System.out.println("Bookmarks found and storing...");
                }else{
                    System.out.println("No bookmarks in this file...");
                  }
                pageOffset += n;

                // The document and writer are created once, from the first file; its first page,
                // with rotation, gives the document's initial page size.
                if (f == 0) {
                    //step 1: creation of a document-object
                    document = new Document(reader.getPageSizeWithRotation(1));
                    //step 2: we create a writer that listens to the document
                    System.out.println("Creating an empty PDF...");
                    writer = new PdfCopy(document, new FileOutputStream(mergedFileLocation));
                    //step 3: we open the document
                    document.open();
                }
                System.out.println("Merging File: " + filesToBeMerged[f]);
                //step 4: we add content
                PdfImportedPage page;
                // i is incremented before use, so imported pages run 1..n as PdfReader expects.
                for (int i = 0; i < n; ) {
                    ++i;
                    page = writer.getImportedPage(reader, i);
                    writer.addPage(page);
                }
                System.out.println("Checking for Acroforms");
                PRAcroForm form = reader.getAcroForm();
                if (form != null) {
                    writer.copyAcroForm(reader);
                    System.out.println("Acroforms found and copied");
                }else{
                    System.out.println("Acroforms not found for this file");
                }

				System.out.println();

            }

  
                if (!master.isEmpty()) {
                    // Outlines are set once, after all files are copied and before close, which
                    // writes them with the document.
                    writer.setOutlines(master);
                    System.out.println("All bookmarks combined and added");
                }else{
                    System.out.println("No bookmarks to add in the new file");
                }
            //step 5: we close the document and writer
            document.close();
            System.out.println("File has been merged and written to-" + mergedFileLocation);
        } catch (Exception e) {

            e.printStackTrace();
            // Any failure is reported only through the returned message; output already written is
            // left in place.
            return e.getMessage();
        }
        return null;

    }

	/*
	 * Task to check for updates on the server and download them if we want to
	 */
	private class CheckForUpdatesActivity extends AsyncTask<Void, Void, Void> {
		/**
		 * Built on the UI thread together with the task object, before execute is called.
		 */
		private final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		boolean showDialog = false;
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Downloading Updates...");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		// runs on a background thread
		protected Void doInBackground(final Void... unused) {

			String newBookXML = ServerRequests.requestBooks(preferences.getString("selectedTab", "Flight"),preferences.getString("GUID", null),preferences.getString("currentUser", null));
			if(newBookXML != null)
			{
				// Set on the background thread and read in onPostExecute; AsyncTask makes this
				// write visible there. A non-null response is what raises the XML error alert.
				showDialog = true;
			}
			return null;
		}

		// can use UI thread here
		protected void onPostExecute(final Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(showDialog){
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setTitle("XML Error");
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.setMessage("There was an error parsing the XML.");
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				alertDialog.show();
			}

		}
	}


}
