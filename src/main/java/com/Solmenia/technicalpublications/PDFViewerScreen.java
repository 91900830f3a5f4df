/*
 * Lists the on-device books of one collection, shows the sections and support files of the book
 * the user picks, and opens a picked file in an external PDF viewer. The collection ID comes from
 * the launching intent and drives a Database query whose rows getBooks turns into array_Books. A
 * book tap loads its sections and support files into array_Sections and array_Supportfiles; a
 * section or support-file tap then goes through showSelectedPDF, which also keeps a per-book view
 * counter in SharedPreferences. Deletion runs as DeleteBook off the UI thread, then reloads the
 * lists and finishes the activity once the collection has no installed book left. The db field is
 * opened and closed around each group of queries, and one preferences editor is shared by the
 * one-time warnings and the counters.
 */
package com.Solmenia.technicalpublications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The View.OnClickListener role serves only the support-files button, which toggles the popover;
 * the DialogInterface.OnClickListener role has an empty body, and of the popover delegate
 * callbacks only the did-dismiss one acts.
 */
public class PDFViewerScreen extends Activity implements DialogInterface.OnClickListener, View.OnClickListener, PopoverView.PopoverViewDelegate {
	
	/**
	 * Both lists describe the currently selected book and are replaced by new lists on each
	 * selection, so list positions in the views index straight into them.
	 */
	ArrayList<SectionObject> array_Sections = new ArrayList<SectionObject>();
	ArrayList<SupportfileObject> array_Supportfiles = new ArrayList<SupportfileObject>();
	
	/**
	 * Null until a book is selected, either by a tap or by the single-book auto-selection in
	 * onCreate; the section and support-file taps read its part number.
	 */
	BookObject selectedBook;
	
	/**
	 * Non-null exactly while the support-files popover is open; onClick uses the null check to
	 * decide between opening and closing it.
	 */
	PopoverView popoverView;
	
	/**
	 * Position in array_Books of the last selected book.
	 */
	int selectedItem;
	
	Button btn_Supportfiles;
	Button editButton;
	
	/**
	 * Built on the activity context; each use opens it and closes it again, and
	 * DeleteBook.onPostExecute may swap in a new instance.
	 */
	Database db = new Database(this);
	
	/**
	 * Read from the intent extra "selectedCollectionID" and reused after a deletion to reload the
	 * book list.
	 */
	String selectedcollection;
	
	ListView tbl_Sections;
	ListView tbl_Books;
	ListView tbl_Supportfiles;
	
	SharedPreferences preferences;
	/**
	 * Shared by the two one-time warnings and the traffic counters; each writer calls commit so
	 * the values are on disk before the next step.
	 */
	SharedPreferences.Editor editor;
	
	/**
	 * Holds only rows whose bookOnDevice flag is set, because the one-argument getBooks filters
	 * out the rest.
	 */
	ArrayList<BookObject> array_Books;
	
	boolean viewingSections = false;
	
	/**
	 * Passed to InstalledBooksListAdapter whenever the book list is rebuilt, so changing it only
	 * shows after refreshBooksList(true).
	 */
	boolean editBooks = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.pdfviewer_screen);
        
        btn_Supportfiles = (Button) findViewById(R.id.popoverSuppButton);
        btn_Supportfiles.setOnClickListener(this);
        // Stays hidden until a selected book turns out to have at least one support file.
        btn_Supportfiles.setVisibility(View.INVISIBLE);
        
        Intent intent = getIntent();
        selectedcollection = intent.getStringExtra("selectedCollectionID");
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        
        db.open();
        Cursor c = db.getBooksWithCollection(selectedcollection);
        db.close();
        
        // A null cursor or a collection without installed books gives an empty list, which the
        // size checks below and in DeleteBook rely on.
        array_Books = getBooks(c);
        if (c != null) c.close();
        
        tbl_Books = (ListView)findViewById(R.id.downloadedBooksListView);
        tbl_Sections = (ListView)findViewById(R.id.downloadedSectionsListView);
        
        editButton = (Button)findViewById(R.id.editInstalledBooksButton);
        // Flips edit mode and rebuilds the book adapter so the new flag reaches it; the label
        // names the action the next press takes, "Done" while editing.
        editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(editBooks) {
					editBooks = false;
					editButton.setText("Edit");
				}
				else {
					
					editBooks = true;
					
					editButton.setText("Done");
					
				}
				
				refreshBooksList(true);
				
			}
		});
        
        // The book list must exist before the single-book branch below, which rebuilds only the
        // section list.
        refreshBooksList(true);
        
        // With exactly one installed book, the sections and support files are loaded without a
        // tap, as if row 0 had been chosen; unlike the tap path, no support-file notice is shown
        // here.
        if(array_Books.size() == 1) {
        	
        	for(int i = 0; i < tbl_Books.getChildCount(); i++) {
        		tbl_Books.getChildAt(i).setBackgroundColor(Color.LTGRAY);
        	}
        	selectedBook = array_Books.get(0);
            db.open();
            Cursor sectc = db.getSectionFromBook(array_Books.get(0).bookPartNumber);
            
            array_Sections.clear();
            // getSections returns a fresh list, so the reference is replaced; the clear only
            // empties the old list.
            array_Sections = getSections(sectc);
            
            Cursor suppFilesCursor = db.getSupportFileFromBook(array_Books.get(0).bookPartNumber);
            array_Supportfiles = ServerRequests.getSupportFiles(suppFilesCursor);
            sectc.close();
            suppFilesCursor.close();
            
            if(array_Supportfiles.size() > 0) {
            	
            	btn_Supportfiles.setVisibility(View.VISIBLE);
            	
            }
            else {
            	
            	btn_Supportfiles.setVisibility(View.INVISIBLE);
            	
            }
            
            db.close();
            
            // Passing false rebuilds only the section list from the array_Sections just loaded.
            refreshBooksList(false);
            
            selectedItem = 0;
            
        }
        
        // A book tap resets the background of every visible row, loads that book's sections and
        // support files, shows the support-file notice once, and highlights the tapped row.
        tbl_Books.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				for(int i = 0; i < tbl_Books.getChildCount(); i++) {
					
	        		tbl_Books.getChildAt(i).setBackgroundColor(Color.WHITE);
	        		
	        	}
				
				// The adapter was filled from array_Books in the same order, so the tapped
				// position indexes the same book.
				selectedBook = array_Books.get(position);
				
				db.open();
				
	            Cursor c = db.getSectionFromBook(array_Books.get(position).bookPartNumber);
	            
	            array_Sections.clear();
	            
	            array_Sections = getSections(c);
	            
	            Cursor suppFilesCursor = db.getSupportFileFromBook(array_Books.get(position).bookPartNumber);
	            
	            array_Supportfiles = ServerRequests.getSupportFiles(suppFilesCursor);
	            c.close();
	            suppFilesCursor.close();
	            
	            if(array_Supportfiles.size() > 0) {
	            	
	            	// The flag is written only from the OK button, so if the notice is closed
	            	// another way it shows again on the next tap of a book with support files.
	            	if (preferences.getBoolean("showedSupportWarning", false) == false) {
	                	
	                	AlertDialog alertDialog = new AlertDialog.Builder(PDFViewerScreen.this).create();

	                	alertDialog.setTitle("Supplement Files");
	                	alertDialog.setCanceledOnTouchOutside(false);
	                	alertDialog.setMessage("This book contains supplement files. To view these files, click the button in the top right corner.");
	                	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	            			
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				
	            				editor.putBoolean("showedSupportWarning", true);
	            	            editor.commit();
	            			}
	            		});
	                	
	                	alertDialog.show();
	                	
	                }
	            	
	            	// The button is shown whether or not the notice appeared this time.
	            	btn_Supportfiles.setVisibility(View.VISIBLE);
	            }
	            else {
	            	btn_Supportfiles.setVisibility(View.INVISIBLE);
	            }
	            
	            db.close();
	            
	            
	            
	            refreshBooksList(false);
	            
	            selectedItem = position;
	            
	            // The highlight is applied after refreshBooksList(false), which rebuilds only the
	            // section adapter, so the tapped book row keeps its color.
	            view.setBackgroundColor(Color.LTGRAY);
	            
			}
        	
        });
        
        // A section tap opens the PDF directly once the warning has been acknowledged; before
        // that, the PDF opens only from the warning's OK button. position is final so the dialog
        // callback can use it.
        tbl_Sections.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (preferences.getBoolean("showedWarning", false) == true) {
	            	// sectionName is the file name inside the book's folder, while the list shows
	            	// sectionDescription at the same position.
	            	showSelectedPDF(array_Sections.get(position).sectionName, selectedBook.bookPartNumber);
	            }
	            else {
	            	
	            	AlertDialog alertDialog = new AlertDialog.Builder(PDFViewerScreen.this).create();

                	alertDialog.setTitle("WARNING");
                	alertDialog.setCanceledOnTouchOutside(false);
                	alertDialog.setMessage("All personal annotations and bookmarks will be removed when updates are downloaded.");
                	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            			
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				
            				editor.putBoolean("showedWarning", true);
            	            editor.commit();
            	            
            	            // The flag is committed before opening, so the warning is skipped from
            	            // the next section tap on.
            	            showSelectedPDF(array_Sections.get(position).sectionName, selectedBook.bookPartNumber);
            			}
            		});
                	
                	alertDialog.show();
	            	
	            }

				
			}
    		
    	});

	}
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pdfviewer_screen, menu);
        return true;
    }
    
	/**
	 * Only the support-files button calls this. The first press builds a popover from
	 * R.layout.popover_books, sized to the display and anchored to the button's frame inside the
	 * root layout, then fills its list; the next press closes it.
	 */
	@Override
	public void onClick(View v) {
	
		if(popoverView == null) {
			
			btn_Supportfiles.setText("Close");
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			
			LinearLayout rootView = (LinearLayout) findViewById(R.id.test);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.pdfrootlayout);
			popoverView = new PopoverView(PDFViewerScreen.this, R.layout.popover_books);
			// Full display width, and the display height less 20 pixels.
			popoverView.setContentSizeForViewInPopover(new Point(width,  height-20));
			popoverView.onTouch(rootView, null);
			popoverView.setDelegate(this);
			
			popoverView.showPopoverFromRectInViewGroup(rootView, PopoverView.getFrameForView(v), 1, true);
            
            // The list lives in the popover layout and is looked up through the activity only
            // after the popover has been shown inside the root view.
            tbl_Supportfiles = (ListView)findViewById(R.id.downloadedSupportfilesListView);
            
            // The adapter is rebuilt on every open from array_Supportfiles, so it always matches
            // the book selected at that moment.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            
            for (int supportfilePos = 0; supportfilePos < this.array_Supportfiles.size(); supportfilePos++) {
                adapter.add(array_Supportfiles.get(supportfilePos).supportfileName);
                
            }
            
            tbl_Supportfiles.setAdapter(adapter);
            
            tbl_Supportfiles.setOnItemClickListener(new OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    			
    				// Support files are opened like sections, by file name inside the selected
    				// book's folder.
    				showSelectedPDF(array_Supportfiles.get(position).supportfileName, selectedBook.bookPartNumber);
                    
    			}
                	
            });
            
		}
		else {
			// Closing through the button; popoverViewDidDismiss sets the same label and clears the
			// same reference.
			btn_Supportfiles.setText("Sup. Files");
			popoverView.dismiss();
			popoverView = null;
		}
	}

	public void popoverViewWillShow(PopoverView view) {
		
	}

	public void popoverViewDidShow(PopoverView view) {
		
	}

	public void popoverViewWillDismiss(PopoverView view) {
		
	}

	/**
	 * When the popover reports its dismissal, the reference is cleared so the next button press
	 * builds a new one rather than trying to close this one.
	 */
	public void popoverViewDidDismiss(PopoverView view) {
		
		popoverView = null;
		
		btn_Supportfiles.setText("Sup. Files");
		
	}
	
	/**
	 * Asks for confirmation first; Cancel does nothing, and Delete starts a DeleteBook task that
	 * gets only the part number and reads the book rows again itself.
	 */
	public void deleteSelectedBook(final BookObject book) {
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

    	alertDialog.setTitle("Delete " + book.bookPartNumber);
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.setMessage("Are you sure you want to delete the " + book.bookPartNumber + " book?");
    	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	
    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				DeleteBook deleteBook = new DeleteBook();
				 
                deleteBook._bookPartNum = book.bookPartNumber;
                 
                deleteBook.execute();
				
			}
		});
    	
    	alertDialog.show();
		
	}
	
	/**
	 * A null name returns without doing anything. Otherwise the view counter for the book is
	 * updated first, and only then is the file looked for, so a missing file still counts as a
	 * view.
	 */
	public void showSelectedPDF(String sectionName, String bookPartNumber) {
		
		if(sectionName != null) {
		
			// Files are expected at <external storage>/Books/<bookPartNumber>/<sectionName>.
			String fileLocation = Environment.getExternalStorageDirectory().toString()+"/Books/";
			File file = new File(fileLocation + bookPartNumber + "/" + sectionName);
			
			ArrayList<TrafficObject> trafficItems = new ArrayList<TrafficObject>();
			
			// Counters are stored as "trafficSize" plus keys "traffic_position0" onward, each
			// holding "partNumber,count", e.g. trafficSize 2 with "A1,3" and "B2,1".
			int size = preferences.getInt("trafficSize", 0);
			int i = 0;
	    	for(i=0; i < size; i++) {
	    		TrafficObject newTraf = new TrafficObject();
	    		
	    		String traffic = preferences.getString("traffic_position"+i, "");
	    		String[] stringarray = traffic.split(",");
	    		
	    		// An entry without a comma, including a missing key read as "", is skipped; the
	    		// count part must parse as an int.
	    		if(stringarray.length > 1) {
	    			newTraf.trafficPartNumber = stringarray[0];
	    			newTraf.trafficNumberOfViews = Integer.parseInt(stringarray[1]);
	    		
	    			trafficItems.add(newTraf);
	    		}
	    	
	    	}
	    	
	    	Boolean found = false;
	    	
	    	// Every entry with a matching part number is incremented, e.g. opening B2 turns "B2,1"
	    	// into "B2,2".
	    	for(TrafficObject traf : trafficItems) {
	    		
	    		if(traf.trafficPartNumber.equals(bookPartNumber)) {
	    			found = true;
	    			traf.trafficNumberOfViews += 1;
	    		}
	    		
	    	}
	    	
	    	// A part number not seen before is appended as a new entry with one view added, e.g.
	    	// C3 goes to traffic_position2 and trafficSize becomes 3.
	    	if(found == false) {
	    		
	    		TrafficObject newTraffic = new TrafficObject();
	    		newTraffic.trafficPartNumber = bookPartNumber;
	    		newTraffic.trafficNumberOfViews += 1;
	    		
	    		trafficItems.add(newTraffic);
	    		
	    	}
	    	
	    	// Entries are rewritten from index 0 in list order, so entries skipped while reading
	    	// close up and trafficSize matches the number written.
	    	for(i=0;i < trafficItems.size(); i++) {
	    		
	    		TrafficObject tempTraff = trafficItems.get(i);
	    		
	    		editor.putString("traffic_position"+i, tempTraff.trafficPartNumber + "," + tempTraff.trafficNumberOfViews);
	    		
	    		System.out.println("Traffic: " + tempTraff.trafficPartNumber + "," + tempTraff.trafficNumberOfViews);
	    	}
	    	
	    	editor.putInt("trafficSize", trafficItems.size());
	    	
	    	editor.commit();
			
			// The viewer gets a file Uri with the PDF MIME type; when no installed app can handle
			// it, a toast is shown in place of the crash startActivity would cause.
			if(file.exists()){
				
				Uri path = Uri.fromFile(file);
	             Intent intent = new Intent(Intent.ACTION_VIEW);
	             intent.setDataAndType(path, "application/pdf");
	             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				 try
				    {
				             startActivity(intent);
				    } 
				    catch (ActivityNotFoundException e) 
				    {
				        Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				    }
				
			}
			else {
				
				// A missing file gives a dialog naming the file; its OK button only closes it.
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	
	        	alertDialog.setTitle("File Not Found");
	        	alertDialog.setCanceledOnTouchOutside(true);
	        	alertDialog.setMessage("The file " + sectionName + " could not be found.");
	        	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				
	    				
	    			}
	    		});
	        	
	        	alertDialog.show();
				
			}
			
		}
		
	}
	
	/**
	 * true rebuilds the book list from array_Books with the current editBooks flag; false rebuilds
	 * the section list from array_Sections. Each call builds a new adapter, so the list always
	 * shows the array's current contents.
	 */
	public void refreshBooksList(boolean booksOrSections) {
		
		if(booksOrSections) {

			InstalledBooksListAdapter adapter = new InstalledBooksListAdapter(this, R.layout.installedbookitem, editBooks);
	        
	        for (int bookPos = 0; bookPos < this.array_Books.size(); bookPos++) {
	            adapter.add(array_Books.get(bookPos));
	            
	        }
	        
	        tbl_Books.setAdapter(adapter);
	        
		}
        else {
        	
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            
            for (int sectionPos = 0; sectionPos < this.array_Sections.size(); sectionPos++) {
                // Descriptions are shown, and taps map the position back to array_Sections, so the
                // adapter must keep the array's order.
                adapter.add(array_Sections.get(sectionPos).sectionDescription);
                
            }
            
            tbl_Sections.setAdapter(adapter);
        }
		
	}
	
	 /**
	  * Reads every row into a BookObject, turning integer flags into booleans with > 0, and
	  * returns only books whose bookOnDevice is set. A null or empty cursor gives an empty list;
	  * the cursor is left open for the caller to close.
	  */
	 public ArrayList<BookObject> getBooks(Cursor c) {
	       
	        ArrayList<BookObject> list = new ArrayList<BookObject>();

	        if ( c != null ) {
	        	
	            if (c.moveToFirst()) {
	            	
	                do {
	                    int _bookIndex = c.getInt(c.getColumnIndex("bookIndex"));
	                    String _bookLongDescription = c.getString(c.getColumnIndex("bookLongDescription"));
	                    int _bookOnDevice = c.getInt(c.getColumnIndex("bookOnDevice"));
	                    String _bookPartNumber = c.getString(c.getColumnIndex("bookPartNumber"));
	                    int _bookRefreshDate = c.getInt(c.getColumnIndex("bookRefreshDate"));
	                    String _bookRevDateNum = c.getString(c.getColumnIndex("bookRevDateNum"));
	                    int _bookSelectedPage = c.getInt(c.getColumnIndex("bookSelectedPage"));
	                    String _bookSelectedPDF = c.getString(c.getColumnIndex("bookSelectedPDF"));
	                    String _bookSelectedTOCLevel = c.getString(c.getColumnIndex("bookSelectedTOCLevel"));
	                    String _bookSelectedTOCLine = c.getString(c.getColumnIndex("bookSelectedTOCLine"));
	                    String _bookShortDescription = c.getString(c.getColumnIndex("bookShortDescription"));
	                    double _bookSize = c.getDouble(c.getColumnIndex("bookSize"));
	                    int _bookSubscription = c.getInt(c.getColumnIndex("bookSubscription"));
	                    String _bookType = c.getString(c.getColumnIndex("bookType"));
	                    String _bookUpdateAvailable = c.getString(c.getColumnIndex("bookUpdateAvailable"));
	                    String _bookVersion = c.getString(c.getColumnIndex("bookVersion"));
	                    String _bookVersionDate = c.getString(c.getColumnIndex("bookVersionDate"));
	                    int _bookUpdating = c.getInt(c.getColumnIndex("bookUpdating"));
	                    String _bookURL = c.getString(c.getColumnIndex("bookURL"));
	                    String _bookCollections = c.getString(c.getColumnIndex("bookCollections"));
	                    int _bookViewed = c.getInt(c.getColumnIndex("bookViewed"));
	                    String _bookState = c.getString(c.getColumnIndex("bookState"));
	                    
	                    BookObject newBook = new BookObject(_bookIndex,
	                    		_bookLongDescription,
	                    		_bookOnDevice > 0 ? true : false,
	                    		_bookPartNumber,
	                    		_bookRefreshDate,
	                    		_bookRevDateNum,
	                    		_bookSelectedPage,
	                    		_bookSelectedPDF,
	                    		_bookSelectedTOCLevel,
	                    		_bookSelectedTOCLine,
	                    		_bookShortDescription,
	                    		_bookSize,
	                    		_bookSubscription > 0 ? true : false,
	                    		_bookType,
	                    		_bookUpdateAvailable,
	                    		_bookVersion,
	                    		_bookVersionDate,
	                    		_bookUpdating > 0 ? true : false,
	                    		_bookURL,
	                    		_bookCollections,
	                    		_bookViewed > 0 ? true : false,
	                    		_bookState);
	                    
	                    if(newBook.bookOnDevice) list.add(newBook);

	                } while (c.moveToNext());
	            }

	        }
	        return list;
	    }
	 
	 /**
	  * Same mapping for section rows, with no filter: every row becomes a SectionObject, in cursor
	  * order.
	  */
	 public ArrayList<SectionObject> getSections(Cursor sect) {
	       
	        ArrayList<SectionObject> list = new ArrayList<SectionObject>();

	        if ( sect != null ) {

	            if (sect.moveToFirst()) {
	                do {

	                    int _sectionIsDownloaded = sect.getInt(sect.getColumnIndex("sectionIsDownloaded"));
	                    String _sectionDescription = sect.getString(sect.getColumnIndex("sectionDescription"));
	                    int _sectionIndex = sect.getInt(sect.getColumnIndex("sectionIndex"));
	                    String _sectionName = sect.getString(sect.getColumnIndex("sectionName"));
	                    int _sectionPageCount = sect.getInt(sect.getColumnIndex("sectionPageCount"));
	                    double _sectionSize = sect.getDouble(sect.getColumnIndex("sectionSize"));
	                    int _sectionUpdateIsDownloaded = sect.getInt(sect.getColumnIndex("sectionUpdateIsDownloaded"));
	                    String _sectionBook = sect.getString(sect.getColumnIndex("sectionBook"));
	                    String _sectionSupportFiles = sect.getString(sect.getColumnIndex("sectionSupportFiles"));


	                    SectionObject newSection = new SectionObject(_sectionIsDownloaded > 0 ? true : false,
	                    		_sectionDescription,
	                    		_sectionIndex,
	                    		_sectionName,
	                    		_sectionPageCount,
	                    		_sectionSize,
	                    		_sectionUpdateIsDownloaded > 0 ? true : false,
	                    		_sectionBook,
	                    		_sectionSupportFiles);
	                    list.add(newSection);

	                } while (sect.moveToNext());
	            }
	        }
	        return list;
	    }
	 
	 @Override
    public void onClick(DialogInterface dialog, int button) {

		 
	 }
	 
	 /**
	  * Removes the book's whole folder, <external storage>/Books/<bookPartNumber>, with everything
	  * inside it.
	  */
	 public void deleteFiles(BookObject book) {

			String fileLocation = Environment.getExternalStorageDirectory().toString()+"/Books/";
			File bookFolder = new File(fileLocation+book.bookPartNumber);
			
			DeleteRecursive(bookFolder, true);
		
	}
	
	/**
	 * Deletes depth-first: each child of a directory is deleted and then recursed into, because
	 * File.delete fails on a non-empty directory, so a child directory is only removed by its own
	 * recursive call once emptied. The directory itself is removed last when deleteFolder is true.
	 */
	private void DeleteRecursive(File fileOrDirectory, boolean deleteFolder) {
		
			if (fileOrDirectory.isDirectory()) {
				
			    for (File child : fileOrDirectory.listFiles()) {
			    	child.delete();
			    	DeleteRecursive(child, deleteFolder);
			    }
			    	
			}
				
			if(!fileOrDirectory.isDirectory()) {
				fileOrDirectory.delete();
			}
				
			else {
					if(deleteFolder) fileOrDirectory.delete();
			}
			
	}
	 
	/**
	 * Needs db to be open. Reads every collection row the cursor holds, then for each collection
	 * queries its books; when none of them is on the device, including when the collection has no
	 * books, the collection row is marked not on device.
	 */
	public void getBooksFromCollectionsOnDevice(Cursor c) {
		
		boolean bookInstalled = false;
		
		ArrayList<CollectionObject> list = new ArrayList<CollectionObject>();

        if ( c != null ) {

            if (c.moveToFirst()) {
                do {

                    String _collectionBookSelected = c.getString(c.getColumnIndex("collectionBookSelected"));
                    String _collectionIcon = c.getString(c.getColumnIndex("collectionIcon"));
                    String _collectionIconDate = c.getString(c.getColumnIndex("collectionIconDate"));
                    String _collectionID = c.getString(c.getColumnIndex("collectionID"));
                    String _collectionLine1 = c.getString(c.getColumnIndex("collectionLine1"));
                    String _collectionLine2 = c.getString(c.getColumnIndex("collectionLine2"));

                    int _collectionOnDevice = c.getInt(c.getColumnIndex("collectionOnDevice"));
                    int _collectionPageSelected = c.getInt(c.getColumnIndex("collectionPageSelected"));
                    String _collectionPDFSelected = c.getString(c.getColumnIndex("collectionPDFSelected"));

                    String _collectionType = c.getString(c.getColumnIndex("collectionType"));
                    String _collectionUpdateAvailable = c.getString(c.getColumnIndex("collectionUpdateAvailable"));
                    String _collectionSubscriptionExpired = c.getString(c.getColumnIndex("collectionSubscriptionExpired"));
                    String _collectionBooks = c.getString(c.getColumnIndex("collectionBooks"));
                    int _collectionViewed = c.getInt(c.getColumnIndex("collectionViewed"));
                    
                    CollectionObject newCollection = new CollectionObject(_collectionBookSelected, 
	                    	   _collectionIcon, 
	                    	   _collectionIconDate,
	                    	   _collectionID,
	                    	   _collectionLine1,
	                    	   _collectionLine2,
	                    	   _collectionOnDevice > 0 ? true : false,
	                    	   _collectionPageSelected,
	                    	   _collectionPDFSelected,
	                    	   _collectionType,
	                    	   _collectionUpdateAvailable,
	                    	   _collectionSubscriptionExpired,
	                    	   _collectionBooks,
	                    	   _collectionViewed > 0 ? true : false);
                    
                    list.add(newCollection);

                } while (c.moveToNext());
            }

        }
        
        for(CollectionObject coll : list) {
        	Cursor bookCursor = db.getBooksWithCollection(coll.collectionID);
        	ArrayList<BookObject> bookList = ServerRequests.getBooks(bookCursor);
        	// Reset for each collection so one with installed books does not carry over to the
        	// next.
        	bookInstalled = false;
        	for(BookObject book : bookList) {
        		if(book.bookOnDevice == true) {
            		bookInstalled = true;
            	}
	        }
	        
	        if(bookInstalled == false) {
	        	setCollectionNotOnDevice(coll.collectionID);
	        }        	
        }

	}
	
	/**
	 * Every row with the given collection ID is rebuilt as a CollectionObject, its
	 * collectionOnDevice set to false, and written back by its _id; the other fields keep their
	 * stored values.
	 */
	public void setCollectionNotOnDevice(String collectionIDToChange) {
		
		long rowId = 0;
		
		CollectionObject newCollection;
		
		Cursor c = db.getCollectionsForID(collectionIDToChange);
		
		if ( c != null ) {

            if (c.moveToFirst()) {
                do {

                	rowId = c.getInt(c.getColumnIndex("_id"));
                    String _collectionBookSelected = c.getString(c.getColumnIndex("collectionBookSelected"));
                    String _collectionIcon = c.getString(c.getColumnIndex("collectionIcon"));
                    String _collectionIconDate = c.getString(c.getColumnIndex("collectionIconDate"));
                    String _collectionID = c.getString(c.getColumnIndex("collectionID"));
                    String _collectionLine1 = c.getString(c.getColumnIndex("collectionLine1"));
                    String _collectionLine2 = c.getString(c.getColumnIndex("collectionLine2"));

                    int _collectionOnDevice = c.getInt(c.getColumnIndex("collectionOnDevice"));
                    int _collectionPageSelected = c.getInt(c.getColumnIndex("collectionPageSelected"));
                    String _collectionPDFSelected = c.getString(c.getColumnIndex("collectionPDFSelected"));

                    String _collectionType = c.getString(c.getColumnIndex("collectionType"));
                    String _collectionUpdateAvailable = c.getString(c.getColumnIndex("collectionUpdateAvailable"));
                    String _collectionSubscriptionExpired = c.getString(c.getColumnIndex("collectionSubscriptionExpired"));
                    String _collectionBooks = c.getString(c.getColumnIndex("collectionBooks"));
                    int _collectionViewed = c.getInt(c.getColumnIndex("collectionViewed"));
                    
                    newCollection = new CollectionObject(_collectionBookSelected, 
	                    	   _collectionIcon, 
	                    	   _collectionIconDate,
	                    	   _collectionID,
	                    	   _collectionLine1,
	                    	   _collectionLine2,
	                    	   _collectionOnDevice > 0 ? true : false,
	                    	   _collectionPageSelected,
	                    	   _collectionPDFSelected,
	                    	   _collectionType,
	                    	   _collectionUpdateAvailable,
	                    	   _collectionSubscriptionExpired,
	                    	   _collectionBooks,
	                    	   _collectionViewed > 0 ? true : false);
                    
                    newCollection.collectionOnDevice = false;
                    
                    db.updateCollection(rowId+"", newCollection);

                } while (c.moveToNext());
            }

        }
		
	}
	
	/**
	 * With update false, returns every row as a BookObject, without the on-device filter of the
	 * one-argument overload. With update true, writes each row back by _id with bookOnDevice false
	 * and returns an empty list. moveToFirst rewinds the cursor, so DeleteBook can run both passes
	 * on one cursor.
	 */
	public ArrayList<BookObject> getBooks(Cursor c, boolean update) {
		       
	        ArrayList<BookObject> list = new ArrayList<BookObject>();

	        if ( c != null ) {
	        	
	            long rowId = 0;
	            
	            if (c.moveToFirst()) {
	            	
	                do {
	                    int _bookIndex = c.getInt(c.getColumnIndex("bookIndex"));
	                    String _bookLongDescription = c.getString(c.getColumnIndex("bookLongDescription"));
	                    int _bookOnDevice = c.getInt(c.getColumnIndex("bookOnDevice"));
	                    String _bookPartNumber = c.getString(c.getColumnIndex("bookPartNumber"));
	                    int _bookRefreshDate = c.getInt(c.getColumnIndex("bookRefreshDate"));
	                    String _bookRevDateNum = c.getString(c.getColumnIndex("bookRevDateNum"));
	                    int _bookSelectedPage = c.getInt(c.getColumnIndex("bookSelectedPage"));
	                    String _bookSelectedPDF = c.getString(c.getColumnIndex("bookSelectedPDF"));
	                    String _bookSelectedTOCLevel = c.getString(c.getColumnIndex("bookSelectedTOCLevel"));
	                    String _bookSelectedTOCLine = c.getString(c.getColumnIndex("bookSelectedTOCLine"));
	                    String _bookShortDescription = c.getString(c.getColumnIndex("bookShortDescription"));
	                    double _bookSize = c.getDouble(c.getColumnIndex("bookSize"));
	                    int _bookSubscription = c.getInt(c.getColumnIndex("bookSubscription"));
	                    String _bookType = c.getString(c.getColumnIndex("bookType"));
	                    String _bookUpdateAvailable = c.getString(c.getColumnIndex("bookUpdateAvailable"));
	                    String _bookVersion = c.getString(c.getColumnIndex("bookVersion"));
	                    String _bookVersionDate = c.getString(c.getColumnIndex("bookVersionDate"));
	                    int _bookUpdating = c.getInt(c.getColumnIndex("bookUpdating"));
	                    String _bookURL = c.getString(c.getColumnIndex("bookURL"));
	                    String _bookCollections = c.getString(c.getColumnIndex("bookCollections"));
	                    int _bookViewed = c.getInt(c.getColumnIndex("bookViewed"));
	                    String _bookState = c.getString(c.getColumnIndex("bookState"));
	                    
	                    BookObject newBook = new BookObject(_bookIndex,
	                    		_bookLongDescription,
	                    		_bookOnDevice > 0 ? true : false,
	                    		_bookPartNumber,
	                    		_bookRefreshDate,
	                    		_bookRevDateNum,
	                    		_bookSelectedPage,
	                    		_bookSelectedPDF,
	                    		_bookSelectedTOCLevel,
	                    		_bookSelectedTOCLine,
	                    		_bookShortDescription,
	                    		_bookSize,
	                    		_bookSubscription > 0 ? true : false,
	                    		_bookType,
	                    		_bookUpdateAvailable,
	                    		_bookVersion,
	                    		_bookVersionDate,
	                    		_bookUpdating > 0 ? true : false,
	                    		_bookURL,
	                    		_bookCollections,
	                    		_bookViewed > 0 ? true : false,
	                    		_bookState);
	                    
	                    if(update) {
	                    	
		                    rowId = c.getInt(c.getColumnIndex("_id"));

		                    newBook.bookOnDevice = false;
		                    
		                    db.updateBook(rowId+"", newBook);
                    
	                    }
	                    else {
	                    	list.add(newBook);
	                    }
	                    

	                } while (c.moveToNext());
	            }

	        }
	        return list;
	    }
	
	/**
	 * Marks every section row in the cursor as not downloaded, keeping the other stored fields,
	 * and writes it back by its _id.
	 */
	public void resetSections(Cursor c) {
		
		SectionObject newSection;
		
		long rowId = 0;
		
		if ( c != null ) {

            if (c.moveToFirst()) {
                do {

                    int _sectionIsDownloaded = c.getInt(c.getColumnIndex("sectionIsDownloaded"));
                    String _sectionDescription = c.getString(c.getColumnIndex("sectionDescription"));
                    int _sectionIndex = c.getInt(c.getColumnIndex("sectionIndex"));
                    String _sectionName = c.getString(c.getColumnIndex("sectionName"));
                    int _sectionPageCount = c.getInt(c.getColumnIndex("sectionPageCount"));
                    double _sectionSize = c.getDouble(c.getColumnIndex("sectionSize"));
                    int _sectionUpdateIsDownloaded = c.getInt(c.getColumnIndex("sectionUpdateIsDownloaded"));
                    String _sectionBook = c.getString(c.getColumnIndex("sectionBook"));
                    String _sectionSupportFiles = c.getString(c.getColumnIndex("sectionSupportFiles"));
                    
                    newSection = new SectionObject(_sectionIsDownloaded > 0 ? true : false,
		                    		_sectionDescription,
		                    		_sectionIndex,
		                    		_sectionName,
		                    		_sectionPageCount,
		                    		_sectionSize,
		                    		_sectionUpdateIsDownloaded > 0 ? true : false,
		                    		_sectionBook,
		                    		_sectionSupportFiles);
	                    
	                    newSection.sectionIsDownloaded = false;
	                    
	                    rowId = c.getInt(c.getColumnIndex("_id"));
	                    
	                    db.updateSection(rowId+"", newSection);

                } while (c.moveToNext());
            }

        }
		
	}
	
	/**
	 * Deletes one book off the UI thread behind a progress dialog: section rows reset, folder
	 * removed, book rows marked not on device. On the UI thread it then reloads the lists and may
	 * finish the activity. _bookPartNum must be set before execute.
	 */
	public class DeleteBook extends AsyncTask<Void, Void, Void> {
		 
	    String _bookPartNum = null;
	     
	    private final ProgressDialog dialog = new ProgressDialog(PDFViewerScreen.this);
	    
	    String error = null;
	 
	    @Override
	    protected void onPreExecute() {
	        // update display
	        this.dialog.setMessage("Deleting Books...");
	        this.dialog.setCanceledOnTouchOutside(false);
	        this.dialog.show();
	    }
	 
	    @Override
	    protected Void doInBackground(Void... unused) {
	    	
	        try {
	        	
	            // A separate Database instance on the application context handles the lookup by
	            // part number.
	            Database db = new Database(MyApplication.getAppContext());

	            db.open();
	            final ArrayList<BookObject> checkedBooksToDelete = new ArrayList<BookObject>();
	            
	            Cursor bCursor = db.getBookWithPartNumber(_bookPartNum);
	            
                // The unfiltered overload is used, so every row with this part number gets its
                // folder deleted, while only rows flagged on device get their sections reset.
                ArrayList<BookObject> checkedList = getBooks(bCursor, false);
                
                Cursor sCursor;
                
                for(BookObject book : checkedList) {
                	
                	if(book.bookOnDevice) {
                		sCursor = db.getSectionFromBook(book.bookPartNumber);
                		resetSections(sCursor);
                		sCursor.close();
                	}
                	
                	deleteFiles(book);
                	
                }

                // The second pass over the same cursor writes bookOnDevice false into each book
                // row.
                getBooks(bCursor,true);
                bCursor.close();
	            db.close();
               

	        } catch (Exception e) {
	        	// Any failure ends the work at that point, and the message is reported in
	        	// onPostExecute on the UI thread, also for an exception without a message.
	        	error = e.getMessage() != null ? e.getMessage() : e.toString();
	            
	        }
	        return null;
	    }
	 
	    @Override
	    protected void onPostExecute(Void result) {
	        dialog.dismiss();
	        
	        // An error is shown, but the reload below still runs, so the lists show whatever state
	        // the database reached.
	        if(error != null) {
	        	
	        		Log.v("aLog", error);
	        	
		        	AlertDialog alertDialog = new AlertDialog.Builder(PDFViewerScreen.this).create();
	
		        	alertDialog.setTitle("Delete Error");
		        	alertDialog.setCanceledOnTouchOutside(true);
		        	alertDialog.setMessage("There was an error deleting all books. " + error);
		        	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				
		    				
		    			}
		    		});
		        	
		        	alertDialog.show();
	        	
	        }
	        
	        // The book list is reloaded from the database instead of removing the entry locally,
	        // so it reflects exactly what the background work wrote.
	        db.open();
            Cursor c = db.getBooksWithCollection(selectedcollection);
            db.close();
            
            array_Books = getBooks(c);
            if (c != null) c.close();
	        
	        refreshBooksList(true);
	        
	        // The sections shown may belong to the deleted book, so the section list is emptied.
	        array_Sections.clear();
	        
	        refreshBooksList(false);
	        
	        // With no installed books left in this collection, the collection flags are updated
	        // through getBooksFromCollectionsOnDevice and the activity closes, returning to
	        // whatever started it.
	        if(array_Books.size() == 0) {
	        	db = new Database(MyApplication.getAppContext());
	        	db.open();
	        	
	        	Cursor collectioncursor = db.getCollectionsOnDevice();
		        getBooksFromCollectionsOnDevice(collectioncursor);
		        collectioncursor.close();
	            
	            db.close();
	            
	            
	        	finish();
	        }
	    }
	 
	}

}
