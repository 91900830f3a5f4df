/*
 * Keeps the app's collections, books, book sections and section support files in a local SQLite
 * file, one table each, and gives callers insert, delete, query and update methods for them. A
 * caller builds a Database with a Context, calls open to get the connection, then uses the other
 * methods, and calls close at the end. The connection and the helper are static, so every instance
 * shares them. Rows link only through text values: sections and support files carry a book part
 * number, support files also carry a section name, and books list their collection IDs in one text
 * column. No foreign keys are declared, so a delete never reaches another table, and the query
 * methods hand back cursors that the caller must close.
 */
package com.Solmenia.technicalpublications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;

public class Database 
{
	private static final String TAG = "Database";
	
	// Database Field Static Variables
    // $ Collection generic collection class
	private static final String DATABASE_TABLE_COLLECTION = "Collection";
    /**
     * All four tables name their autoincrement primary key "_id", which is the column name
     * Android's CursorAdapter expects when it binds cursors from the query methods.
     */
    public static final String KEY_COLLECTIONAUTOID = "_id";
    public static final String KEY_COLLECTIONBOOKSELECTED = "collectionBookSelected";
    public static final String KEY_COLLECTIONICON = "collectionIcon";
    public static final String KEY_COLLECTIONICONDATE = "collectionIconDate";
    /**
     * The collection's own identifier, separate from _id. deleteCollection(CollectionObject),
     * getCollectionsForID and getBooksWithCollection match on it, and no unique constraint is
     * declared, so several rows may share one value.
     */
    public static final String KEY_COLLECTIONID = "collectionID";
    public static final String KEY_COLLECTIONLINE1 = "collectionLine1";
    public static final String KEY_COLLECTIONLINE2 = "collectionLine2";
    public static final String KEY_COLLECTIONONDEVICE = "collectionOnDevice";
    public static final String KEY_COLLECTIONPAGESELECTED = "collectionPageSelected";
    public static final String KEY_COLLECTIONPDFSELECTED = "collectionPDFSelected";
    public static final String KEY_COLLECTIONTYPE = "collectionType";
    public static final String KEY_COLLECTIONUPDATEAVAILABLE = "collectionUpdateAvailable";
    public static final String KEY_COLLECTIONSUBSCRIPTIONEXPIRED = "collectionSubscriptionExpired";
    /**
     * getAllCollectionsForBook compares this whole column to one part number with plain equality.
     */
    public static final String KEY_COLLECTIONBOOKS = "collectionBooks";
    public static final String KEY_COLLECTIONVIEWED = "collectionViewed";
    
	// $ Book generic book class
    private static final String DATABASE_TABLE_BOOK = "Book";
    public static final String KEY_BOOKAUTOID = "_id";
    public static final String KEY_BOOKINDEX = "bookIndex";
    public static final String KEY_BOOKLONGDESCRIPTION = "bookLongDescription";
    public static final String KEY_BOOKONDEVICE = "bookOnDevice";
    /**
     * The value that Section and SupportFile rows hold to point at a book. deleteBook(BookObject)
     * and getBookWithPartNumber match on it, and it is not declared unique.
     */
    public static final String KEY_BOOKPARTNUMBER = "bookPartNumber";
    /**
     * The argument-list insertBook fills this int column with Date.getTime(), the epoch
     * milliseconds as a long.
     */
    public static final String KEY_BOOKREFRESHDATE = "bookRefreshDate";
    public static final String KEY_BOOKREVDATENUM = "bookRevDateNum";
    public static final String KEY_BOOKSELECTEDPAGE = "bookSelectedPage";
    public static final String KEY_BOOKSELECTEDPDF = "bookSelectedPDF";
    public static final String KEY_BOOKSELECTEDTOCLEVEL = "bookSelectedTOCLevel";
    public static final String KEY_BOOKSELECTEDTOCLINE = "bookSelectedTOCLine";
    public static final String KEY_BOOKSHORTDESCRIPTION = "bookShortDescription";
    public static final String KEY_BOOKSIZE = "bookSize";
    /**
     * Both insertBook(BookObject) and updateBook fill this column from the object's
     * bookSubscriptionExpired field.
     */
    public static final String KEY_BOOKSUBSCRIPTION = "bookSubscription";
    public static final String KEY_BOOKTYPE = "bookType";
    public static final String KEY_BOOKUPDATEAVAILABLE = "bookUpdateAvailable";
    public static final String KEY_BOOKVERSION = "bookVersion";
    public static final String KEY_BOOKVERSIONDATE = "bookVersionDate";
    public static final String KEY_BOOKUPDATING = "bookUpdating";
    public static final String KEY_BOOKURL = "bookURL";
    /**
     * getBooksWithCollection finds a book's collections by a LIKE match on this column, wrapped in
     * ";" on both sides.
     */
    public static final String KEY_BOOKCOLLECTIONS = "bookCollections";
    public static final String KEY_BOOKVIEWED = "bookViewed";
    public static final String KEY_BOOKSTATE = "bookState";
    
	// $ Section generic section for books
    private static final String DATABASE_TABLE_SECTION= "Section";
    public static final String KEY_SECTIONAUTOID = "_id";
    public static final String KEY_SECTIONISDOWNLOADED = "sectionIsDownloaded";
    public static final String KEY_SECTIONDESCRIPTION = "sectionDescription";
    public static final String KEY_SECTIONINDEX = "sectionIndex";
    public static final String KEY_SECTIONNAME = "sectionName";
    public static final String KEY_SECTIONPAGECOUNT = "sectionPageCount";
    public static final String KEY_SECTIONSIZE = "sectionSize";
    public static final String KEY_SECTIONUPDATEISDOWNLOADED = "sectionUpdateIsDownloaded";
    /**
     * Holds the owning book's part number. getSectionFromBook binds a part number against it, and
     * it is the section's only link to Book.
     */
    public static final String KEY_SECTIONBOOK = "sectionBook";
    public static final String KEY_SECTIONSUPPORTFILES = "sectionSupportFiles";
    
	// $ SupportFile generic supportfile for section for book
    private static final String DATABASE_TABLE_SUPPORTFILE= "SupportFile";
    public static final String KEY_SUPPORTFILEAUTOID = "_id";
    public static final String KEY_SUPPORTFILENAME = "supportFileName";
    /**
     * Part number of the book that owns the file. Together with the section name and file name it
     * identifies a row for deleteSupportFile(SupportfileObject).
     */
    public static final String KEY_SUPPORTFILEBOOK = "supportFileBook";
    public static final String KEY_SUPPORTFILESECTION = "supportFileSection";
    public static final String KEY_SUPPORTFILEDOWNLOADED = "supportFileDownloaded";
    
    // Annotation and bookmark tables are named here but not created
    private static final String DATABASE_TABLE_ANNOTATION = "Annotation";
    private static final String DATABASE_TABLE_BOOKMARK = "Bookmark";
    
    /**
     * The helper uses this file name when it creates or opens through getWritableDatabase. DB_PATH
     * joins it for the existence check and for the direct opens.
     */
    private static final String DATABASE_NAME = "TechPubDB.db";
    /**
     * The helper compares this against the file's stored version only on the getWritableDatabase
     * path, because open skips the helper when the file already exists.
     */
    private static final int DATABASE_VERSION = 1;

    //SQL statments
    private static final String DATABASE_CREATE_COLLECTION =
            "CREATE TABLE IF NOT EXISTS " +  DATABASE_TABLE_COLLECTION + " ("
            + KEY_COLLECTIONAUTOID + " integer primary key autoincrement, "
            + KEY_COLLECTIONBOOKSELECTED + " text, "
            + KEY_COLLECTIONICON + " text, "
            + KEY_COLLECTIONICONDATE + " text, "
            + KEY_COLLECTIONID + " text not null, "
            + KEY_COLLECTIONLINE1 + " text, "
            + KEY_COLLECTIONLINE2 + " text, "
            + KEY_COLLECTIONONDEVICE + " boolean, "
            + KEY_COLLECTIONPAGESELECTED + " int, "
            + KEY_COLLECTIONPDFSELECTED + " text, "
            + KEY_COLLECTIONTYPE + " text, "
            + KEY_COLLECTIONUPDATEAVAILABLE + " text, "
            + KEY_COLLECTIONSUBSCRIPTIONEXPIRED + " text, "
            + KEY_COLLECTIONBOOKS + " text, "
            + KEY_COLLECTIONVIEWED + " boolean);";
    
    /**
     * Like the Collection statement above, the declared types pass through SQLite type affinity.
     * "boolean" gives NUMERIC and holds the 1 or 0 that ContentValues binds for Java booleans, and
     * "double" gives REAL. Types do not restrict values: the String bookIndex from insertBook is
     * stored as integer 12 when it reads "12" and stays text when it is not numeric.
     */
    private static final String DATABASE_CREATE_BOOK =
            "CREATE TABLE IF NOT EXISTS " +  DATABASE_TABLE_BOOK + " ("
            + KEY_BOOKAUTOID + " integer primary key autoincrement, "
            + KEY_BOOKINDEX + " int, "
            + KEY_BOOKLONGDESCRIPTION + " text, "
            + KEY_BOOKONDEVICE + " boolean, "
            + KEY_BOOKPARTNUMBER + " text, "
            + KEY_BOOKREFRESHDATE + " int, "
            + KEY_BOOKREVDATENUM + " text, "
            + KEY_BOOKSELECTEDPAGE + " int, "
            + KEY_BOOKSELECTEDPDF + " text, "
    		+ KEY_BOOKSELECTEDTOCLEVEL + " text, "
            + KEY_BOOKSELECTEDTOCLINE + " text, "
            + KEY_BOOKSHORTDESCRIPTION + " text, "
            + KEY_BOOKSIZE + " double, "
            + KEY_BOOKSUBSCRIPTION + " boolean, "
            + KEY_BOOKTYPE + " text, "
            + KEY_BOOKUPDATEAVAILABLE + " text, "
            + KEY_BOOKVERSION + " text, "
            + KEY_BOOKVERSIONDATE + " text, "
            + KEY_BOOKUPDATING + " boolean, "
            + KEY_BOOKURL + " text, "
            + KEY_BOOKCOLLECTIONS + " text, "
            + KEY_BOOKVIEWED + " boolean, "
            + KEY_BOOKSTATE + " text);";
    
    private static final String DATABASE_CREATE_SECTION =
            "CREATE TABLE IF NOT EXISTS " +  DATABASE_TABLE_SECTION + " ("
            + KEY_SECTIONAUTOID + " integer primary key autoincrement, "
            + KEY_SECTIONISDOWNLOADED + " boolean, "
            + KEY_SECTIONDESCRIPTION + " text, "
            + KEY_SECTIONINDEX + " int, "
            + KEY_SECTIONNAME + " text, "
            + KEY_SECTIONPAGECOUNT + " int, "
            + KEY_SECTIONSIZE + " double, "
            + KEY_SECTIONUPDATEISDOWNLOADED + " boolean, "
            + KEY_SECTIONBOOK + " text, "
            + KEY_SECTIONSUPPORTFILES + " text);";
 
    private static final String DATABASE_CREATE_SUPPORTFILE =
            "CREATE TABLE IF NOT EXISTS " +  DATABASE_TABLE_SUPPORTFILE + " ("
            + KEY_SUPPORTFILEAUTOID + " integer primary key autoincrement, "
            + KEY_SUPPORTFILENAME + " text, "
            + KEY_SUPPORTFILESECTION + " text, "
            + KEY_SUPPORTFILEBOOK + " text, "
            + KEY_SUPPORTFILEDOWNLOADED + " boolean);";
    
    /**
     * Fixed location used by checkDataBase and by the direct opens in open and openDataBase.
     * getWritableDatabase puts the file wherever the helper chooses for DATABASE_NAME.
     */
    private static String DB_PATH = "/data/data/com.Solmenia.technicalpublications/databases/";
	/**
	 * Assigned only by createDataBase and read by dbDidExist, so it stays false until
	 * createDataBase has run.
	 */
	private static boolean dbExists = false;
	/**
	 * The single connection that every insert, delete, query and update method uses. It is null
	 * until open, openDataBase or createDataBase assigns it, so one of them must run first or
	 * those methods throw NullPointerException.
	 */
	private static SQLiteDatabase db;
    private final Context context;

    /**
     * Static, so each new Database replaces the helper for all instances, including ones built
     * earlier.
     */
    private static DatabaseHelper DBHelper;
    
    
    /**
     * Binds a fresh shared helper to ctx but opens nothing; open must still be called before any
     * data method.
     */
    public Database(Context ctx) 
    {
    	context = ctx;
        DBHelper = new DatabaseHelper(context);
        DBHelper.helperContext = ctx;
    }
    
    /**
     * Creates the four tables when SQLiteOpenHelper makes a new file. It also provides the
     * path-based existence check and direct open that the outer class relies on.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	private Context helperContext;
    	
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            
        }
		
		/**
		 * Runs only when the helper creates a new file through getWritableDatabase. IF NOT EXISTS
		 * turns each statement into a no-op for a table that is already there.
		 */
		@Override
        public void onCreate(SQLiteDatabase db) 
		{
			Log.v("aLog","onCreate Database...");
			db.execSQL(DATABASE_CREATE_COLLECTION);
			db.execSQL(DATABASE_CREATE_BOOK);
			db.execSQL(DATABASE_CREATE_SECTION);
			db.execSQL(DATABASE_CREATE_SUPPORTFILE);
        }
		
		/**
		 * Assigns the shared static db by opening the fixed path read-write.
		 * SQLiteDatabase.openDatabase throws an SQLiteException when no usable file is there, so
		 * checkDataBase should report true first.
		 */
		public void openDataBase() throws SQLException
	   {
			String myPath = DB_PATH + DATABASE_NAME;
	       db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

	   }
        
        /**
         * Reports the result of the last createDataBase check, not the current state of the file.
         */
        public boolean dbDidExist()
        {
        	return dbExists;
        }
        
        /**
         * Records whether the file existed, then resets db to null. When the file was already
         * there db stays null, so open or openDataBase must follow before any data method. When it
         * was missing, getWritableDatabase has already run onCreate, and the repeated CREATE
         * statements are no-ops because of IF NOT EXISTS.
         */
        public void createDataBase() throws IOException
        {
        	
	      	   dbExists = checkDataBase();
	      	   db = null;
	      	   if(!dbExists)
	      	   {
	      		   //Opening the writable database creates the file; the tables are then created explicitly.
	      		   db = DBHelper.getWritableDatabase();
	      		 Log.v("aLog","onCreate Database...");
	      		 db.execSQL(DATABASE_CREATE_COLLECTION);
	      		db.execSQL(DATABASE_CREATE_BOOK);
				db.execSQL(DATABASE_CREATE_SECTION);
				db.execSQL(DATABASE_CREATE_SUPPORTFILE);

	      	   }
        }
        
	      /**
	       * Checks only that a file exists at DB_PATH + DATABASE_NAME, not that it holds the
	       * tables. An empty file there still counts as present and sends open down its
	       * direct-open branch.
	       */
	      private boolean checkDataBase()
	      {
	    	  boolean checkDB = false;

	    	  try
	    	  {
	    		  String myPath = DB_PATH + DATABASE_NAME;
	    		  File dbfile = new File(myPath);
	    		  checkDB = dbfile.exists();
	    	  }
	    	  catch(SQLiteException e)
	    	  {
	    		  
	    	  }

	    	  return checkDB;
	      }
        
        
        
        
		/**
		 * Drops a table named titles if one exists and reruns onCreate. Because of IF NOT EXISTS,
		 * any of the four tables that already exist keep their rows.
		 */
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }    
    }    

    //DB FUNCTIONS	
   
	
    public Database open() throws SQLException 
    {
    	String myPath = DB_PATH + DATABASE_NAME;
    	
    	// When the file already exists, it is opened directly by path and the helper is bypassed,
    	// so onCreate and onUpgrade never run on this branch. Only a missing file goes through
    	// getWritableDatabase and gets its tables from onCreate.
    	if (DBHelper.checkDataBase())
    	{
    		db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	}
    	else
    	{
    		db = DBHelper.getWritableDatabase();
    	}
    	
        // Returning this lets construction and opening chain, as in new Database(ctx).open().
        return this;
        
    }

    /**
     * Closes the shared connection and then the helper. Both are static, so this ends database
     * access for every instance until open runs again. db must already be set, or the first call
     * throws NullPointerException.
     */
    public void close() 
    {
        db.close();
        DBHelper.close();
    }
    // $ CREATE

    public long insertCollection(String cBookSelected, String cIcon, String cIconDate, String cID, String cLine1, String cLine2 , boolean cOnDevice , int cPageSelected , String cPDFSelected , String cType , String cUpdateAvailable, String cSubscriptionExpired, String cBooks,  boolean cViewed) 
    {
        // Each argument goes into the matching Collection column. db.insert returns the new _id,
        // or -1 when the insert fails instead of throwing; for example, a null cID breaks the
        // not-null rule on collectionID.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_COLLECTIONBOOKSELECTED, cBookSelected);
        initialValues.put(KEY_COLLECTIONICON, cIcon);
        initialValues.put(KEY_COLLECTIONICONDATE, cIconDate);
        initialValues.put(KEY_COLLECTIONID, cID);
        initialValues.put(KEY_COLLECTIONLINE1, cLine1);
        initialValues.put(KEY_COLLECTIONLINE2, cLine2);
        initialValues.put(KEY_COLLECTIONONDEVICE, cOnDevice);
        initialValues.put(KEY_COLLECTIONPAGESELECTED, cPageSelected);
        initialValues.put(KEY_COLLECTIONPDFSELECTED, cPDFSelected );
        initialValues.put(KEY_COLLECTIONTYPE, cType);
        initialValues.put(KEY_COLLECTIONUPDATEAVAILABLE,cUpdateAvailable);
        initialValues.put(KEY_COLLECTIONSUBSCRIPTIONEXPIRED,cSubscriptionExpired);
        initialValues.put(KEY_COLLECTIONBOOKS,cBooks);
        initialValues.put(KEY_COLLECTIONVIEWED,cViewed);
        
        return db.insert(DATABASE_TABLE_COLLECTION, null, initialValues);
    }
    
    /**
     * Uses the same column mapping as the argument version, read from the object's fields. Nothing
     * checks for an existing row with the same collectionID, so calling it twice adds two rows.
     */
    public long insertCollection(CollectionObject _collection)
    {
    	
    	ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_COLLECTIONBOOKSELECTED, _collection.collectionBookSelected);
        initialValues.put(KEY_COLLECTIONICON, _collection.collectionIcon);
        initialValues.put(KEY_COLLECTIONICONDATE, _collection.collectionIconDate);
        initialValues.put(KEY_COLLECTIONID, _collection.collectionID);
        initialValues.put(KEY_COLLECTIONLINE1, _collection.collectionLine1);
        initialValues.put(KEY_COLLECTIONLINE2, _collection.collectionLine2);
        initialValues.put(KEY_COLLECTIONONDEVICE, _collection.collectionOnDevice);
        initialValues.put(KEY_COLLECTIONPAGESELECTED, _collection.collectionPageSelected);
        initialValues.put(KEY_COLLECTIONPDFSELECTED, _collection.collectionPDFSelected );
        initialValues.put(KEY_COLLECTIONTYPE, _collection.collectionType);
        initialValues.put(KEY_COLLECTIONUPDATEAVAILABLE,_collection.collectionUpdateAvailable);
        initialValues.put(KEY_COLLECTIONSUBSCRIPTIONEXPIRED,_collection.collectionSubscriptionExpired);
        initialValues.put(KEY_COLLECTIONBOOKS,_collection.collectionBooks);
        initialValues.put(KEY_COLLECTIONVIEWED,_collection.collectionViewed);
    	
    	return db.insert(DATABASE_TABLE_COLLECTION, null, initialValues);
    }

    /**
     * bookrefreshDate must not be null because getTime is called on it, and the column stores its
     * epoch milliseconds. The int booksize goes into the REAL bookSize column, where affinity
     * turns 5 into 5.0.
     */
    public long insertBook(String bookIndex, String bookLongDesc, boolean bookOnDevice, String bookPartNum, Date bookrefreshDate, String bookRevDateNum, int bookselectedpage, String bookselectedpdf, String bookselectedtoclevel, String bookselectedtocline, String shortdesc,  int booksize, boolean booksubcription, String booktype, String updateavailable, String bookversion, String bookversiondate, boolean bookupdating, String bookurl, String bookcollections, boolean viewed, String bookstate) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOOKINDEX, bookIndex);
        initialValues.put(KEY_BOOKLONGDESCRIPTION, bookLongDesc);
        initialValues.put(KEY_BOOKONDEVICE, bookOnDevice);
        initialValues.put(KEY_BOOKPARTNUMBER, bookPartNum);
        initialValues.put(KEY_BOOKREFRESHDATE, bookrefreshDate.getTime());
        initialValues.put(KEY_BOOKREVDATENUM, bookRevDateNum);
        initialValues.put(KEY_BOOKSELECTEDPAGE, bookselectedpage);
        initialValues.put(KEY_BOOKSELECTEDPDF, bookselectedpdf);
        initialValues.put(KEY_BOOKSELECTEDTOCLEVEL, bookselectedtoclevel);
        initialValues.put(KEY_BOOKSELECTEDTOCLINE, bookselectedtocline);
        initialValues.put(KEY_BOOKSHORTDESCRIPTION, shortdesc );
        initialValues.put(KEY_BOOKSIZE, booksize );
        initialValues.put(KEY_BOOKSUBSCRIPTION, booksubcription );
        initialValues.put(KEY_BOOKTYPE, booktype);
        initialValues.put(KEY_BOOKUPDATEAVAILABLE,updateavailable );
        initialValues.put(KEY_BOOKVERSION, bookversion );
        initialValues.put(KEY_BOOKVERSIONDATE, bookversiondate);
        initialValues.put(KEY_BOOKUPDATING, bookupdating );
        initialValues.put(KEY_BOOKURL, bookurl );
        initialValues.put(KEY_BOOKCOLLECTIONS, bookcollections );
        initialValues.put(KEY_BOOKVIEWED, viewed );
        initialValues.put(KEY_BOOKSTATE, bookstate );
        
        return db.insert(DATABASE_TABLE_BOOK, null, initialValues);
    }
    
    /**
     * Returns the new _id or -1. bookRefreshDate is stored as the object holds it, not converted
     * from a Date as in the argument version.
     */
    public long insertBook(BookObject _book)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOOKINDEX, _book.bookIndex);
        initialValues.put(KEY_BOOKLONGDESCRIPTION, _book.bookLongDescription);
        initialValues.put(KEY_BOOKONDEVICE, _book.bookOnDevice);
        initialValues.put(KEY_BOOKPARTNUMBER, _book.bookPartNumber);
        initialValues.put(KEY_BOOKREFRESHDATE, _book.bookRefreshDate);
        initialValues.put(KEY_BOOKREVDATENUM, _book.bookRevDateNum);
        initialValues.put(KEY_BOOKSELECTEDPAGE, _book.bookSelectedPage);
        initialValues.put(KEY_BOOKSELECTEDPDF, _book.bookSelectedPDF);
        initialValues.put(KEY_BOOKSELECTEDTOCLEVEL, _book.bookSelectedTOCLevel);
        initialValues.put(KEY_BOOKSELECTEDTOCLINE, _book.bookSelectedTOCLine);
        initialValues.put(KEY_BOOKSHORTDESCRIPTION, _book.bookShortDescription );
        initialValues.put(KEY_BOOKSIZE, _book.bookSize );
        initialValues.put(KEY_BOOKSUBSCRIPTION, _book.bookSubscriptionExpired );
        initialValues.put(KEY_BOOKTYPE, _book.bookType);
        initialValues.put(KEY_BOOKUPDATEAVAILABLE,_book.bookUpdateAvailable );
        initialValues.put(KEY_BOOKVERSION, _book.bookVersion );
        initialValues.put(KEY_BOOKVERSIONDATE, _book.bookVersionDate);
        initialValues.put(KEY_BOOKUPDATING, _book.bookUpdating );
        initialValues.put(KEY_BOOKURL, _book.bookURL );
        initialValues.put(KEY_BOOKCOLLECTIONS, _book.bookCollections );
        initialValues.put(KEY_BOOKVIEWED, _book.bookViewed );
        initialValues.put(KEY_BOOKSTATE, _book.bookState );
        
        return db.insert(DATABASE_TABLE_BOOK, null, initialValues);
    	
    }
    
    /**
     * getSectionFromBook finds this row only when sectionBook equals the part number it is given,
     * and deleteSection(SectionObject) needs both sectionName and sectionBook to match.
     */
    public long insertSection(SectionObject _section)
    {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_SECTIONBOOK, _section.sectionBook);
    	initialValues.put(KEY_SECTIONDESCRIPTION, _section.sectionDescription);
    	initialValues.put(KEY_SECTIONNAME, _section.sectionName);
    	initialValues.put(KEY_SECTIONINDEX, _section.sectionIndex);
    	initialValues.put(KEY_SECTIONISDOWNLOADED, _section.sectionIsDownloaded);
    	initialValues.put(KEY_SECTIONPAGECOUNT, _section.sectionPageCount);
    	initialValues.put(KEY_SECTIONSIZE, _section.sectionSize);
    	initialValues.put(KEY_SECTIONUPDATEISDOWNLOADED, _section.sectionUpdateIsDownloaded);
    	initialValues.put(KEY_SECTIONSUPPORTFILES, _section.sectionSupportFiles);
    	
    	return db.insert(DATABASE_TABLE_SECTION, null, initialValues);
    }

    /**
     * Returns the new _id or -1. The book, section and name values stored here are the three that
     * deleteSupportFile(SupportfileObject) later has to match.
     */
    public long insertSupportFile(SupportfileObject _supportfile)
    {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_SUPPORTFILEBOOK, _supportfile.supportfileBook);
    	initialValues.put(KEY_SUPPORTFILENAME, _supportfile.supportfileName);
    	initialValues.put(KEY_SUPPORTFILESECTION, _supportfile.supportfileSection);
    	initialValues.put(KEY_SUPPORTFILEDOWNLOADED, _supportfile.supportfileDownloaded);
    	
    	return db.insert(DATABASE_TABLE_SUPPORTFILE, null, initialValues);
    }
    // $ DELETE
    
    public boolean deleteCollection(long rowId) 
    {
    	// rowId is a long, so the concatenated condition holds only digits and maybe a minus sign.
    	// The result is true when a row with that _id was removed and false when none had it.
    	return db.delete(DATABASE_TABLE_COLLECTION, KEY_COLLECTIONAUTOID + " = " + rowId+ " ;", null) > 0;
    }
    
    public boolean deleteCollection(CollectionObject collection)
    {
    	// Removes every row that shares this collectionID. Books whose bookCollections text lists
    	// the ID keep it.
    	return db.delete(DATABASE_TABLE_COLLECTION, KEY_COLLECTIONID + " = ? ;", new String[] { String.valueOf(collection.collectionID) }) > 0;
    }
    
    public boolean deleteBook(long rowId) 
    {
    	
        // Removes only the Book row. Section and SupportFile rows that carry its part number stay
        // in their tables.
        return db.delete(DATABASE_TABLE_BOOK, KEY_BOOKAUTOID + " = " + rowId+ " ;", null) > 0;
    }

    public boolean deleteBook(BookObject book) 
    {
    	
        // Removes every Book row with this part number. Their sections and support files stay, as
        // in the _id version.
        return db.delete(DATABASE_TABLE_BOOK, KEY_BOOKPARTNUMBER + " = ? ;", new String[] { String.valueOf(book.bookPartNumber) }) > 0;
    }
    
    public boolean deleteSupportFile(long rowId) 
    {
    	return db.delete(DATABASE_TABLE_SUPPORTFILE, KEY_SUPPORTFILEAUTOID + " = " + rowId+ " ;", null) > 0;
    }
    
    public boolean deleteSupportFile(SupportfileObject file) 
    {
    	// A row is removed only when name, book and section all match. A file with the same name
    	// under another section or book stays.
    	return db.delete(DATABASE_TABLE_SUPPORTFILE,  
    			KEY_SUPPORTFILENAME + " = ? AND " + 
    					KEY_SUPPORTFILEBOOK + " = ? AND " + KEY_SUPPORTFILESECTION + " = ? ;",
    			new String[] { String.valueOf(file.supportfileName), String.valueOf(file.supportfileBook), String.valueOf(file.supportfileSection) }) > 0;
    	
    }
    
    public boolean deleteSection(long rowId) 
    {
    	return db.delete(DATABASE_TABLE_SECTION, KEY_SECTIONAUTOID + " = " + rowId+ " ;", null) > 0;
    }
    
    public boolean deleteSection(SectionObject section) 
    {
    	// Name and book must both match, so a section with the same name in another book stays.
    	// The section's SupportFile rows are not touched.
    	return db.delete(DATABASE_TABLE_SECTION,  
    			KEY_SECTIONNAME + " = ? AND " + KEY_SECTIONBOOK + " = ? ;",
    			new String[] { String.valueOf(section.sectionName), String.valueOf(section.sectionBook) }) > 0;
    	
    }
    // $ READ
    
    public Cursor getSectionFromBook(String _bookPartNumber)
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_SECTION + " WHERE " + KEY_SECTIONBOOK + " = ? ;";
		// String.valueOf on a null String gives the text "null". A null part number therefore
		// matches only rows that hold that literal text, with no exception.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(_bookPartNumber) });
        
        // moveToFirst puts the cursor on row 0 when there are matches. On an empty result it
        // returns false, which is ignored here, so callers must test getCount before reading
        // columns; the same applies to every query method below.
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getSupportFileFromSection(String _sectName, String _bookPartNumber)
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_SUPPORTFILE + " WHERE " 
    			+ KEY_SUPPORTFILESECTION + " = ? AND " 
    			+ KEY_SUPPORTFILEBOOK + " = ? ;";
    	
		// Both values must match, so support files from a section with the same name in another
		// book are excluded.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(_sectName), String.valueOf(_bookPartNumber) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getSupportFileFromBook(String _bookPartNumber)
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_SUPPORTFILE + " WHERE " 
    			+ KEY_SUPPORTFILEBOOK + " = ? ;";
    	
		// Returns the support files of every section of the book in one cursor.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(_bookPartNumber) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getAllCollections() 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_COLLECTION + " ;";
		// There is no WHERE or ORDER BY, so every collection row comes back in whatever order
		// SQLite yields.
		Cursor mCursor = db.rawQuery(queryString, null);
        

        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        

        
        return mCursor;
    }
    
    public Cursor getCollectionsOnDevice()
    {
    	// Booleans are stored as 1 or 0, so comparing with 1 keeps only rows saved with
    	// collectionOnDevice true. Rows holding 0 or NULL are left out.
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_COLLECTION + " WHERE " + KEY_COLLECTIONONDEVICE + " = 1 ;";
		Cursor mCursor = db.rawQuery(queryString, null);
		
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		
		return mCursor;
    }
    
    public Cursor getCollectionsOnDeviceWithTab(String selectedTab)
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_COLLECTION + " WHERE " + KEY_COLLECTIONONDEVICE + " = 1 AND " + "LOWER( " + KEY_COLLECTIONTYPE + ") = ? ;";
		// Both sides are lowercased, so the match ignores case. For example, the tab "Manuals"
		// becomes "manuals" and matches a stored type "MANUALS". SQLite LOWER folds only ASCII
		// letters, and a null selectedTab throws NullPointerException from toLowerCase.
		Cursor mCursor = db.rawQuery(queryString, new String[] { selectedTab.toLowerCase() });
		
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}
		
		return mCursor;
    }
    
    public Cursor getAllCollectionsWithTab(String selectedTab) 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_COLLECTION + " WHERE " + "LOWER( " + KEY_COLLECTIONTYPE + ") = ? ;";
		// Uses the same case-insensitive type match as above, without the on-device filter.
		Cursor mCursor = db.rawQuery(queryString, new String[] { selectedTab.toLowerCase() });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }

    public Cursor getAllCollectionsForBook(String bookPartNum) throws SQLException 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_COLLECTION + " WHERE " + KEY_COLLECTIONBOOKS + " = ? ;";
		// Exact equality: a row whose collectionBooks text holds anything besides this one part
		// number is not returned.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(bookPartNum) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
  
    public Cursor getCollectionsForID(String collID) 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_COLLECTION + " WHERE " + KEY_COLLECTIONID + " = ? ;";
		// Can return several rows, because collectionID has no unique constraint.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(collID) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getAllBooks() 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_BOOK + " ;";
		// Every book row, unfiltered and in no guaranteed order.
		Cursor mCursor = db.rawQuery(queryString, null);
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getBooksWithQuery(String query)
    {
    	// Runs the SQL text exactly as passed, with no bound arguments, so any values must already
    	// be inside the string. The method name does not limit it to the Book table.
    	Cursor mCursor = db.rawQuery(query, null);
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getBookWithPartNumber(String bookPartNum) throws SQLException
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_BOOK + " WHERE " + KEY_BOOKPARTNUMBER + " = ? ;";
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(bookPartNum) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getBooksWithCollection(String collection) throws SQLException
    {
    	CollectionObject coll;
    	Cursor mCursor = null;
    	ArrayList<CollectionObject> list;
    	String queryString;
    	
    	// getCollectionsForID has already moved c to its first row when it is handed to
    	// ServerRequests.getCollections.
    	Cursor c = getCollectionsForID(collection);
    	list = ServerRequests.getCollections(c);
    	
    	// When no collection has this ID, the method returns null rather than an empty cursor, so
    	// callers must test for null.
    	if (list.size() > 0)
    	{
    		//the first matching collection supplies the book type
    		coll = list.get(0);
    		// The stored collections text is a ";"-separated list. Wrapped in ";" on both sides,
    		// it holds ";C1;" only when "C1" is one of its entries, so "C12" does not match "C1".
    		queryString = "SELECT * FROM " + DATABASE_TABLE_BOOK + " WHERE (';' || " + KEY_BOOKCOLLECTIONS + " || ';' LIKE " + " ?)" + 
    		" AND (" + KEY_BOOKTYPE + " = ?) ;";
    		// Example: collection "C1" of type "manual" and a book whose bookCollections is
    		// "A;C1". The wrapped text ";A;C1;" matches "%;C1;%", and bookType must also equal
    		// "manual" exactly, since "=" compares case-sensitively. LIKE ignores ASCII case, so
    		// "c1" in bookCollections would match too, and "_" or "%" inside a collection ID act
    		// as wildcards.
    		mCursor = db.rawQuery(queryString, new String[] { "%;" + collection + ";%", String.valueOf(coll.collectionType) });
            if (mCursor != null) 
            {
                mCursor.moveToFirst();
            }
    	}
    	
        
        return mCursor;
    }
    
    public Cursor getSectionBasedOnName(String sectionname) throws SQLException 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_SECTION + " WHERE " + KEY_SECTIONNAME + " = ? ;";
		// Matches on the name alone, so sections with the same name in different books all come
		// back.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(sectionname) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getSupportFile(String supportName) throws SQLException 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_SUPPORTFILE + " WHERE " + KEY_SUPPORTFILENAME + " = ? ;";
		// Matches on the file name alone, across every section and book.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(supportName) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    
    public Cursor getSupportFileBasedOnSection(String sectionName) throws SQLException 
    {
    	String queryString = "SELECT * FROM " + DATABASE_TABLE_SUPPORTFILE + " WHERE " + KEY_SUPPORTFILESECTION + " = ? ;";
		// Matches on the section name alone, so same-named sections in different books contribute
		// their files together.
		Cursor mCursor = db.rawQuery(queryString, new String[] { String.valueOf(sectionName) });
        
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        
        return mCursor;
    }
    // $ UPDATE
    
    public boolean updateCollection(String rowId, CollectionObject _collection) 
    {
       
    	// Every column is rewritten from the object, including collectionID, so the row is
    	// replaced rather than merged. A field left null in the object overwrites the stored value
    	// with NULL.
    	ContentValues args = new ContentValues();
        args.put(KEY_COLLECTIONLINE1, _collection.collectionLine1);
        args.put(KEY_COLLECTIONBOOKSELECTED, _collection.collectionBookSelected);
        args.put(KEY_COLLECTIONICON,_collection.collectionIcon);
        args.put(KEY_COLLECTIONICONDATE, _collection.collectionIconDate);
        args.put(KEY_COLLECTIONID, _collection.collectionID);
        args.put(KEY_COLLECTIONLINE2, _collection.collectionLine2);
        args.put(KEY_COLLECTIONONDEVICE, _collection.collectionOnDevice);
        args.put(KEY_COLLECTIONPAGESELECTED, _collection.collectionPageSelected);
        args.put(KEY_COLLECTIONPDFSELECTED, _collection.collectionPDFSelected);
        args.put(KEY_COLLECTIONTYPE, _collection.collectionType);
        args.put(KEY_COLLECTIONBOOKS, _collection.collectionBooks);
        args.put(KEY_COLLECTIONUPDATEAVAILABLE, _collection.collectionUpdateAvailable );
        args.put(KEY_COLLECTIONSUBSCRIPTIONEXPIRED, _collection.collectionSubscriptionExpired );
        args.put(KEY_COLLECTIONVIEWED, _collection.collectionViewed );

        // The text rowId is compared with the integer _id column. SQLite gives the text numeric
        // affinity, so "5" matches _id 5, while a null rowId becomes "null", matches nothing, and
        // the method returns false.
        return db.update(DATABASE_TABLE_COLLECTION, args, KEY_COLLECTIONAUTOID + "=?", new String[] { String.valueOf(rowId) }) > 0;
    }
    
    public boolean updateBook(String rowId, BookObject book) 
    {
       
    	// Replaces the whole Book row found by _id. As in insertBook(BookObject), the
    	// bookSubscription column takes the object's bookSubscriptionExpired value.
    	ContentValues args = new ContentValues();
        args.put(KEY_BOOKINDEX, book.bookIndex);
        args.put(KEY_BOOKLONGDESCRIPTION, book.bookLongDescription);
        args.put(KEY_BOOKONDEVICE,book.bookOnDevice);
        args.put(KEY_BOOKPARTNUMBER, book.bookPartNumber);
        args.put(KEY_BOOKREFRESHDATE, book.bookRefreshDate);
        args.put(KEY_BOOKREVDATENUM, book.bookRevDateNum);
        args.put(KEY_BOOKSELECTEDPAGE, book.bookSelectedPage);
        args.put(KEY_BOOKSELECTEDPDF, book.bookSelectedPDF);
        args.put(KEY_BOOKSELECTEDTOCLEVEL, book.bookSelectedTOCLevel);
        args.put(KEY_BOOKSELECTEDTOCLINE, book.bookSelectedTOCLine);
        args.put(KEY_BOOKSHORTDESCRIPTION, book.bookShortDescription );
        args.put(KEY_BOOKSIZE, book.bookSize);
        args.put(KEY_BOOKSUBSCRIPTION,book.bookSubscriptionExpired);
        args.put(KEY_BOOKTYPE, book.bookType);
        args.put(KEY_BOOKUPDATEAVAILABLE,book.bookUpdateAvailable );
        args.put(KEY_BOOKVERSION, book.bookVersion );
        args.put(KEY_BOOKVERSIONDATE, book.bookVersionDate);
        args.put(KEY_BOOKUPDATING, book.bookUpdating);
        args.put(KEY_BOOKURL, book.bookURL );
        args.put(KEY_BOOKCOLLECTIONS, book.bookCollections );
        args.put(KEY_BOOKVIEWED, book.bookViewed );
        args.put(KEY_BOOKSTATE, book.bookState );

        
        return db.update(DATABASE_TABLE_BOOK, args, KEY_BOOKAUTOID + "=?", new String[] { String.valueOf(rowId) }) > 0;
    }
    
    public boolean updateSection(String rowId, SectionObject section) 
    {
       
    	// Replaces the whole Section row found by _id. Changing sectionName or sectionBook here
    	// leaves the matching SupportFile rows pointing at the old values.
    	ContentValues args = new ContentValues();
        args.put(KEY_SECTIONBOOK, section.sectionBook);
        args.put(KEY_SECTIONDESCRIPTION, section.sectionDescription);
        args.put(KEY_SECTIONNAME,section.sectionName);
        args.put(KEY_SECTIONINDEX, section.sectionIndex);
        args.put(KEY_SECTIONISDOWNLOADED, section.sectionIsDownloaded );
        args.put(KEY_SECTIONPAGECOUNT, section.sectionPageCount);
        args.put(KEY_SECTIONSIZE, section.sectionSize);
        args.put(KEY_SECTIONUPDATEISDOWNLOADED,section.sectionUpdateIsDownloaded );
        args.put(KEY_SECTIONSUPPORTFILES, section.sectionSupportFiles );
        
        return db.update(DATABASE_TABLE_SECTION, args, KEY_SECTIONAUTOID + "=?", new String[] { String.valueOf(rowId) }) > 0;
    }
    
    public boolean updateSupportFile(String rowId, SupportfileObject file)
    {
    	// Replaces the whole SupportFile row found by _id and returns true only when a row had
    	// that id.
    	ContentValues args = new ContentValues();
        args.put(KEY_SUPPORTFILEBOOK, file.supportfileBook);
        args.put(KEY_SUPPORTFILENAME, file.supportfileName);
        args.put(KEY_SUPPORTFILESECTION,file.supportfileSection);
        args.put(KEY_SUPPORTFILEDOWNLOADED, file.supportfileDownloaded);
        
        return db.update(DATABASE_TABLE_SUPPORTFILE, args, KEY_SUPPORTFILEAUTOID + "=?", new String[] { String.valueOf(rowId) }) > 0;
    }
}
