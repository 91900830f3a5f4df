package com.Solmenia.technicalpublications;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that syncs a catalog XML into the local database. Rows are first marked unviewed,
 * each element seen in the feed is marked viewed or re-inserted, and at the end of Collections
 * anything still unviewed for the selected tab is expired or deleted.
 */
public class XMLParser extends DefaultHandler {
    
	//xml parse variables
	public boolean 					_inBook;
	public boolean 					_inCollection;
	public boolean 					_inSection;
	public boolean 					_inSupportfile;
	private BookObject 				_book;
	private CollectionObject 		_collection;
	private SectionObject 			_section;
	private SupportfileObject 		_supportfile;
	public int						index;
	public Database 				db;
	/**
	 * Collection icon images are kept in this folder under external storage.
	 */
	String 							fileLocation = Environment.getExternalStorageDirectory().toString() + "/AircraftImages";
	boolean 						bookHasUpdate = false;
	String 							tabSelected = null;
	ArrayList<String>     			picturesToDownload = new ArrayList<String>();
	ArrayList<SupportfileObject>	array_supportfiles = new ArrayList<SupportfileObject>();
	ArrayList<SectionObject>	    array_sections = new ArrayList<SectionObject>();
	ArrayList<String>			 	array_IconImages = new ArrayList<String>();
	
	/**
	 * The database opens here and closes in endDocument, so each instance handles one document.
	 * resetViewed must run before parsing so that only items seen in this feed end up viewed.
	 */
	public XMLParser(Context c, String tab) {
		
		// The tab is compared case-insensitively with book and collection types, e.g. "Manuals"
		// matches "manuals".
		tabSelected = tab;
		
		//clear global arrays
		array_supportfiles.clear();
		array_sections.clear();
		array_IconImages.clear();
		
		db = new Database(c);
		db.open();
		resetViewed();
	}
	
	/**
	 * Section indexes start again from 0 for each document.
	 */
	@Override
	public void startDocument() throws SAXException {
		
		//used for designating index of sections
		index = 0;
	}

	/**
	 * The database opened in the constructor is closed here, so the instance cannot parse a second
	 * document.
	 */
	@Override
	public void endDocument() throws SAXException {

		//close database
		db.close();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		if (localName.equals("Collection")) {
			
			// checkCollection only returns 1 or 2. For an existing collection it
			// updates the row, deletes it and hands it on as _collection, and the row is inserted
			// again with the feed values and its stored fields when the Collection element ends.
			int value = checkCollection(atts.getValue("CollectionID"), atts.getValue("Line1Title"), atts.getValue("Line2Title"), atts.getValue("Icon"), atts.getValue("IconDate"), atts.getValue("CollectionType"));
			
			//1 or 2 means the collection gets inserted
			if (value == 1 || value == 2) {
				
				_inCollection = true;
				if (_collection == null) {
					_collection = new CollectionObject();
				}
				
				_collection.collectionIcon 					= atts.getValue("Icon");
				_collection.collectionIconDate 				= atts.getValue("IconDate");
				_collection.collectionLine1 				= atts.getValue("Line1Title");
				_collection.collectionLine2 				= atts.getValue("Line2Title");
				_collection.collectionID 					= atts.getValue("CollectionID");
				_collection.collectionType	 				= atts.getValue("CollectionType");
				_collection.collectionViewed				= true;
				
				//add new image to list for download
				if (_collection.collectionIcon != null) {
					picturesToDownload.add(_collection.collectionIcon);
				}
				
				//2 means that the collection exists on the device
				if (value == 2) {
					// collectionOnDevice can also be set to true later by checkBook while this
					// collection is open, before it is inserted.
					_collection.collectionOnDevice = true;
				}
			}
		} else if (localName.equals("Book")) {
			
			// checkBook also sets bookHasUpdate as a side effect, so the flag must not be read
			// before this call.
			if (checkBook(atts.getValue("PartNumber"), atts.getValue("Version"))) {
				
				_inBook = true;
				_book = new BookObject();
				
				_book.bookPartNumber = atts.getValue("PartNumber");
				
				// An update is stored as a separate row under the part number plus "temp", e.g.
				// "123" becomes "123temp". This leaves the on-device row untouched, and that row
				// records the new version in bookUpdateAvailable.
				if (bookHasUpdate) {
					_book.bookPartNumber += "temp";
					_book.bookUpdateAvailable = atts.getValue("Version");
				}
				
				_book.bookShortDescription 	= atts.getValue("ShortDescription");
				_book.bookVersion 			= atts.getValue("Version");
				_book.bookVersionDate 		= atts.getValue("VersionDate");
				_book.bookType 				= atts.getValue("Type");
				_book.bookLongDescription 	= atts.getValue("LongDescription");
				// BookSize is required. A missing or non-numeric value throws and stops the parse.
				_book.bookSize 				= Double.parseDouble(atts.getValue("BookSize"));
				_book.bookRevDateNum 		= atts.getValue("RevDateNum");
				
				//used to distinguish between books in list that appear... considered new or deleted
				_book.bookViewed = true;

				//update collections string
				if (_collection != null) {
					if (_book.bookCollections != null) {
						_book.bookCollections += ";" + _collection.collectionID;
					} else {
						// The collections string is semicolon separated, e.g. "A;B" after a book
						// appears under collections A and B.
						_book.bookCollections = _collection.collectionID;
					}
				}
			}
		} else if (localName.equals("Section")) {
			
			_inSection 						= true;
			_section 						= new SectionObject();
			_section.sectionName 			= atts.getValue("Filename");
			_section.sectionDescription 	= atts.getValue("Name");
			// SectionSize is required, as BookSize is above.
			_section.sectionSize 			= Double.parseDouble(atts.getValue("SectionSize"));
	
			//tie section to book
			if (_book != null) {
				_section.sectionBook 		= _book.bookPartNumber;
			}

			//index sections in order (important)
			_section.sectionIndex 			= index;
			index++;

		} else if (localName.equals("Supportfile")) {
			
			_inSupportfile 					= true;
			_supportfile 					= new SupportfileObject();
			_supportfile.supportfileName 	= atts.getValue("Filename");
			
			//tie supportfile to section
			if (_section != null) {
				_supportfile.supportfileSection = _section.sectionName;
			}
			
			//tie supportfile to book
			if (_book != null) {
				_supportfile.supportfileBook = _book.bookPartNumber;
			}
		}
	}
	
	/**
	 * Removes duplicates in place through a HashSet. Order is not kept, and the same list instance
	 * is returned.
	 */
	public static ArrayList<String> removeDuplicate(ArrayList<String> arlList) {
        HashSet<String> h = new HashSet<String>(arlList);
        arlList.clear();
        arlList.addAll(h);
        
        return arlList;
    }

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if (localName.equals("Collections")) {
			
			//remove duplications of aircraft images...
			removeDuplicate(picturesToDownload);
			
			//previous or recent refresh... only add images that don't already exist
			if (picturesToDownload.size() == 0) {
				
				//does file exist yet
				File path = new File(fileLocation);
				
				// This branch runs only when nothing was queued during the parse. Icons already in
				// the folder are then dropped from the known icon list, and whatever remains
				// becomes the download list.
				if (path.exists()) {
				    
					String installedImages[] = path.list();
					
					//remove duplications of aircraft image list
					removeDuplicate(array_IconImages);
					
					for (String installedImage : installedImages) {
						for (int a=0; a<array_IconImages.size(); a++) {
							
							String image = array_IconImages.get(a);
							
							if (installedImage.equals(image)) {
								array_IconImages.remove(image);
								// Removing shifts later entries down, so the scan restarts. The
								// loop's a++ turns -1 back into 0.
								a = -1;
							}
						}
					}
					
					//add any pictures that are left
					picturesToDownload = array_IconImages;
				} else {
					
				    System.out.println("Image folder does not exist...");
				}
			}
			
			//download images
			for (String _pic : picturesToDownload) {
				// Each queued icon name is passed to the download request once, because duplicates
				// were removed above.
				ServerRequests.startImageDownload(_pic);
			}
			
			//check and delete any items from local database that are no longer available
			deleteItems();
			
		} else if (localName.equals("Collection")) {
					
			if (_collection != null) {
				db.insertCollection(_collection);
				_collection = null;
			}
			
			_inCollection = false;
			
		} else if (localName.equals("Book")) {
			
			if (_book != null) {
				db.insertBook(_book);
				// Sections buffered while this book was open are flushed under the same part
				// number, including any "temp" suffix, that was used when they were tied to the
				// book.
				putSectionsIn(_book.bookPartNumber);
				
				//clear the current book
				_book = null;
			}
			
			_inBook = false;
		} else if (localName.equals("Section")) {
			
			// Supportfile elements end before their Section does, so the buffer already holds this
			// section's files when they are flushed here.
			if (_book != null) {
				
				putSupportingFilesIn(_section.sectionName, _book.bookPartNumber);
				array_sections.add(_section);
				_section = null;
			}
			
		} else if (localName.equals("Supportfile")) {

			// When _book is null (a skipped book), its supportfiles and sections are not buffered,
			// so nothing under that book is stored.
			if (_book != null) {
				array_supportfiles.add(_supportfile);
				_supportfile = null;
			}
		}
	}
	
	/*
	 * Check to see if a book with the given part number already exists (used for the temp update copy)
	 * */
	public boolean checkIfUpdateBookExists(String partNum) {
		
		Cursor c = db.getBookWithPartNumber(partNum);
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					BookObject newBook = new BookObject(
							
							c.getInt(c.getColumnIndex("bookIndex")), 
							c.getString(c.getColumnIndex("bookLongDescription")), 
							(c.getInt(c.getColumnIndex("bookOnDevice")) > 0),
							c.getString(c.getColumnIndex("bookPartNumber")),
							c.getInt(c.getColumnIndex("bookRefreshDate")),
							c.getString(c.getColumnIndex("bookRevDateNum")),
							c.getInt(c.getColumnIndex("bookSelectedPage")),
							c.getString(c.getColumnIndex("bookSelectedPDF")),
							c.getString(c.getColumnIndex("bookSelectedTOCLevel")),
							c.getString(c.getColumnIndex("bookSelectedTOCLine")),
							c.getString(c.getColumnIndex("bookShortDescription")),
							c.getDouble(c.getColumnIndex("bookSize")),
							(c.getInt(c.getColumnIndex("bookSubscription")) > 0),
							c.getString(c.getColumnIndex("bookType")),
							c.getString(c.getColumnIndex("bookUpdateAvailable")),
							c.getString(c.getColumnIndex("bookVersion")),
							c.getString(c.getColumnIndex("bookVersionDate")),
							(c.getInt(c.getColumnIndex("bookUpdating")) > 0),
							c.getString(c.getColumnIndex("bookURL")),
							c.getString(c.getColumnIndex("bookCollections")),
							(c.getInt(c.getColumnIndex("bookViewed")) > 0),
							c.getString(c.getColumnIndex("bookState"))
					);

					// A constructed object is never null, so the first matching row returns true. The
					// copy is marked viewed so that deleteItems keeps it.
					if (newBook != null) {
						newBook.bookViewed = true;
						db.updateBook(c.getInt(c.getColumnIndex("_id")) + "", newBook);
						c.close();
						
						return true;
					}
				} while (c.moveToNext());
			}
			
			c.close();
		}
		
		return false;
	}
	
	/*
	 *  Used to check whether a collection exists or does not... returns 2 if the collection is on the device, otherwise 1
	 * */
	public int checkCollection(String _collectionID, String _collectionLine1, String _collectionLine2, String _collectionIcon, String _collectionIconDate, String _collectionType) {
		
		Cursor c = db.getCollectionsForID(_collectionID);
		
		if (c != null) {
			if (c.moveToFirst()) {
				
				CollectionObject newCollection = new CollectionObject(
						c.getString(c.getColumnIndex("collectionBookSelected")),
						c.getString(c.getColumnIndex("collectionIcon")),
						c.getString(c.getColumnIndex("collectionIconDate")),
						c.getString(c.getColumnIndex("collectionID")),
						c.getString(c.getColumnIndex("collectionLine1")),
						c.getString(c.getColumnIndex("collectionLine2")),
						(c.getInt(c.getColumnIndex("collectionOnDevice")) > 0),
						c.getInt(c.getColumnIndex("collectionPageSelected")),
						c.getString(c.getColumnIndex("collectionPDFSelected")),
						c.getString(c.getColumnIndex("collectionType")),
						c.getString(c.getColumnIndex("collectionUpdateAvailable")),
						c.getString(c.getColumnIndex("collectionSubscriptionExpired")),
						c.getString(c.getColumnIndex("collectionBooks")),
						(c.getInt(c.getColumnIndex("collectionViewed")) > 0)
				);
				
				//used to distinguish between collections in list that need removed
				newCollection.collectionViewed = true;
				
				//in case of descrepancy of information
				newCollection.collectionLine1 = _collectionLine1;
				newCollection.collectionLine2 = _collectionLine2;
				newCollection.collectionType = _collectionType;
				
				//add icon image to list to double check that a picture should be deleted or not
				array_IconImages.add(_collectionIcon);
				
				//check to see if pictures need updated
				if (!TextUtils.equals(newCollection.collectionIcon, _collectionIcon) || !TextUtils.equals(newCollection.collectionIconDate, _collectionIconDate)) {
					Log.v("aLog", "Aircraft Image needs updated... " + newCollection.collectionLine2);
					
					deletePictureFromFolder(newCollection.collectionIcon, _collectionIcon);
					newCollection.collectionIcon 		= _collectionIcon;
					newCollection.collectionIconDate 	= _collectionIconDate;
				}
					
				//update this object
				long item_id = c.getInt(c.getColumnIndex("_id"));
				// The row is updated before it is removed, and the endElement for Collection
				// inserts it again.
				db.updateCollection(item_id + "", newCollection);
				
				//remove the existing collection entry
				db.deleteCollection(newCollection);
				_collection = newCollection;
				
				//return value - 2 means it exists on the device
				if (newCollection.collectionOnDevice) {
					c.close();
					return 2;
				} else {
					c.close();
					return 1;
				}
			} else {
				c.close();
				Log.v("aLog", "Collection does not exist... Add: " + _collectionLine2);
				return 1;
			}
		} else {
			Log.v("aLog", "Collection does not exist... Add" + _collectionLine2);
			return 1;
		}
	}
	
	/*
	 * Check to see if a specific book exists or not
	 * */
	public boolean checkBook(String _bPartNumber, String _version) {

		// Reset on every call so a previous book's update state does not carry over to this one.
		bookHasUpdate = false;
		
		Cursor c = db.getBookWithPartNumber(_bPartNumber);
		
		if (c != null) {
			if (c.moveToFirst()) {
				BookObject newBook = new BookObject(
						c.getInt(c.getColumnIndex("bookIndex")), 
						c.getString(c.getColumnIndex("bookLongDescription")), 
						(c.getInt(c.getColumnIndex("bookOnDevice")) > 0),
						c.getString(c.getColumnIndex("bookPartNumber")),
						c.getInt(c.getColumnIndex("bookRefreshDate")),
						c.getString(c.getColumnIndex("bookRevDateNum")),
						c.getInt(c.getColumnIndex("bookSelectedPage")),
						c.getString(c.getColumnIndex("bookSelectedPDF")),
						c.getString(c.getColumnIndex("bookSelectedTOCLevel")),
						c.getString(c.getColumnIndex("bookSelectedTOCLine")),
						c.getString(c.getColumnIndex("bookShortDescription")),
						c.getDouble(c.getColumnIndex("bookSize")),
						(c.getInt(c.getColumnIndex("bookSubscription")) > 0),
						c.getString(c.getColumnIndex("bookType")),
						c.getString(c.getColumnIndex("bookUpdateAvailable")),
						c.getString(c.getColumnIndex("bookVersion")),
						c.getString(c.getColumnIndex("bookVersionDate")),
						(c.getInt(c.getColumnIndex("bookUpdating")) > 0),
						c.getString(c.getColumnIndex("bookURL")),
						c.getString(c.getColumnIndex("bookCollections")),
						(c.getInt(c.getColumnIndex("bookViewed")) > 0),
						c.getString(c.getColumnIndex("bookState"))
				);
			
				long item_id = c.getInt(c.getColumnIndex("_id"));
				
				//add the current collection id to the book's collections
				if (_collection != null) {
					if (newBook.bookCollections != null) {
						if (newBook.bookCollections.length() > 0) {
							if (!Arrays.asList(newBook.bookCollections.split(";")).contains(_collection.collectionID)) { 
								newBook.bookCollections += ";" + _collection.collectionID; 
							}
						} else { newBook.bookCollections = _collection.collectionID; }
					} else { newBook.bookCollections = _collection.collectionID; }
				}
					
				//a book on the device marks the collection as on the device
				if (newBook.bookOnDevice && _collection != null) {
					_collection.collectionOnDevice = true;
				}
				
				//check for book type. if not one tab has selected to load, then skip over importing ...
				if (!newBook.bookType.toLowerCase().equals(tabSelected.toLowerCase())) {
					
					// A book of another tab is still marked viewed and is not imported.
					// deleteItems only looks at the selected tab's type.
					newBook.bookViewed = true;
					db.updateBook(item_id + "", newBook);
					c.close();
					
					return false;
				} else if (!newBook.bookVersion.equals(_version) && newBook.bookOnDevice) {
					Log.v("aLog", "Book needs updated... " + newBook.bookPartNumber);

					bookHasUpdate = true;
					newBook.bookViewed = true;
					newBook.bookUpdateAvailable = _version;
					db.updateBook(item_id + "", newBook);
					c.close();
					
					// Returns false when the temp copy already exists, so the update row is not
					// inserted twice.
					return !(checkIfUpdateBookExists(newBook.bookPartNumber + "temp"));
				} else if (!newBook.bookVersion.equals(_version)) {
					// If the book is not on the device and the version differs, the old row is
					// dropped and the feed's version is inserted as new.
					db.deleteBook(item_id);
					c.close();
					
					return true;
				} else {
					newBook.bookViewed = true;
					db.updateBook(item_id + "", newBook);
					c.close();
					
					return false;
				}
			} else {
				Log.v("aLog", "Book does not exist... Add:" + _bPartNumber);
				c.close();
				
				return true;
			}
		} else {
			Log.v("aLog", "Book does not exist... Add:" + _bPartNumber);
				
			return true;
		}
	}
	
	/*
	 * Used once the section has been found, to propagate the supportfiles associated with it
	 * */
	public void putSupportingFilesIn(String _sectionName, String _bookPartNum) {
		
		//delete old support files from this section
		Cursor c = db.getSupportFileFromSection(_sectionName, _bookPartNum);
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					
					//delete supportfile
					long item_id = c.getInt(c.getColumnIndex("_id"));
					
					db.deleteSupportFile(item_id);
					
				} while (c.moveToNext());
			}
		
			c.close();
		}
		
		//add new support files from the array
		for (SupportfileObject supportfile : array_supportfiles) {
			db.insertSupportFile(supportfile);
		}
		
		//clear array
		array_supportfiles.clear();
	}
	
	/*
	 * Used once the book has been found, to propagate the sections found under it
	 * */
	public void putSectionsIn(String _bookPartNum) {
		
		//delete old sections from this book
		Cursor c = db.getSectionFromBook(_bookPartNum);
		
		if (c != null) {		
			if (c.moveToFirst()) {
				do {
					//delete section
					long item_id = c.getInt(c.getColumnIndex("_id"));
					
					db.deleteSection(item_id);
					
				} while (c.moveToNext());
			}
		
			c.close();
		}
		
		//add new sections from array
		for (SectionObject section : array_sections) {
			db.insertSection(section);
		}
		
		//clear array
		array_sections.clear();
	}
	
	/*
	 * Reset all objects to viewed == false before beginning parse
	 * */
	public void resetViewed() {
		
		//book check
		Cursor cursor = db.getAllBooks();
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					BookObject newBook = new BookObject(
							cursor.getInt(cursor.getColumnIndex("bookIndex")), 
							cursor.getString(cursor.getColumnIndex("bookLongDescription")), 
							(cursor.getInt(cursor.getColumnIndex("bookOnDevice")) > 0),
							cursor.getString(cursor.getColumnIndex("bookPartNumber")),
							cursor.getInt(cursor.getColumnIndex("bookRefreshDate")),
							cursor.getString(cursor.getColumnIndex("bookRevDateNum")),
							cursor.getInt(cursor.getColumnIndex("bookSelectedPage")),
							cursor.getString(cursor.getColumnIndex("bookSelectedPDF")),
							cursor.getString(cursor.getColumnIndex("bookSelectedTOCLevel")),
							cursor.getString(cursor.getColumnIndex("bookSelectedTOCLine")),
							cursor.getString(cursor.getColumnIndex("bookShortDescription")),
							cursor.getDouble(cursor.getColumnIndex("bookSize")),
							(cursor.getInt(cursor.getColumnIndex("bookSubscription")) > 0),
							cursor.getString(cursor.getColumnIndex("bookType")),
							cursor.getString(cursor.getColumnIndex("bookUpdateAvailable")),
							cursor.getString(cursor.getColumnIndex("bookVersion")),
							cursor.getString(cursor.getColumnIndex("bookVersionDate")),
							(cursor.getInt(cursor.getColumnIndex("bookUpdating")) > 0),
							cursor.getString(cursor.getColumnIndex("bookURL")),
							cursor.getString(cursor.getColumnIndex("bookCollections")),
							(cursor.getInt(cursor.getColumnIndex("bookViewed")) > 0),
							cursor.getString(cursor.getColumnIndex("bookState"))
					);
				
					// Every book starts the parse unviewed. Anything the feed does not mention
					// stays false for deleteItems to handle.
					newBook.bookViewed = false;
					
					long rowID = cursor.getInt(cursor.getColumnIndex("_id"));
					db.updateBook(rowID + "", newBook);
					
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		//collection check
		Cursor c = db.getAllCollections();
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					CollectionObject newCollection = new CollectionObject(
							c.getString(c.getColumnIndex("collectionBookSelected")),
							c.getString(c.getColumnIndex("collectionIcon")),
							c.getString(c.getColumnIndex("collectionIconDate")),
							c.getString(c.getColumnIndex("collectionID")),
							c.getString(c.getColumnIndex("collectionLine1")),
							c.getString(c.getColumnIndex("collectionLine2")),
							(c.getInt(c.getColumnIndex("collectionOnDevice")) > 0),
							c.getInt(c.getColumnIndex("collectionPageSelected")),
							c.getString(c.getColumnIndex("collectionPDFSelected")),
							c.getString(c.getColumnIndex("collectionType")),
							c.getString(c.getColumnIndex("collectionUpdateAvailable")),
							c.getString(c.getColumnIndex("collectionSubscriptionExpired")),
							c.getString(c.getColumnIndex("collectionBooks")),
							(c.getInt(c.getColumnIndex("collectionViewed")) > 0)
					);
				
					// Same reset for collections.
					newCollection.collectionViewed = false;
						
					long rowID = c.getInt(c.getColumnIndex("_id"));
					db.updateCollection(rowID + "", newCollection);
				} while (c.moveToNext());
			}
			
			c.close();
		}
	}
	
	/*
	 * After parsing, any items still marked false in the db are not available anymore.
	 * They are flagged as expired or deleted appropriately.
	 * */
	public void deleteItems() {
		
		Log.v("aLog", "Delete Items");
		
		//collection check
		Cursor c = db.getAllCollections();
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					CollectionObject newCollection = new CollectionObject(
							c.getString(c.getColumnIndex("collectionBookSelected")),
							c.getString(c.getColumnIndex("collectionIcon")),
							c.getString(c.getColumnIndex("collectionIconDate")),
							c.getString(c.getColumnIndex("collectionID")),
							c.getString(c.getColumnIndex("collectionLine1")),
							c.getString(c.getColumnIndex("collectionLine2")),
							(c.getInt(c.getColumnIndex("collectionOnDevice")) > 0),
							c.getInt(c.getColumnIndex("collectionPageSelected")),
							c.getString(c.getColumnIndex("collectionPDFSelected")),
							c.getString(c.getColumnIndex("collectionType")),
							c.getString(c.getColumnIndex("collectionUpdateAvailable")),
							c.getString(c.getColumnIndex("collectionSubscriptionExpired")),
							c.getString(c.getColumnIndex("collectionBooks")),
							(c.getInt(c.getColumnIndex("collectionViewed")) > 0)
					);
						
					// Only collections of the selected tab's type are expired or removed. Other
					// types are left as they are.
					if (newCollection.collectionType.toLowerCase().equals(tabSelected.toLowerCase())) { 
						
						//only update collections that are not up to date
						if (!newCollection.collectionViewed) {
							
							//if on device, but subscription is gone previously, mark off as expired
							if (newCollection.collectionOnDevice) { 
								// A collection already on the device is kept and flagged "Expired"
								// rather than deleted, so its downloaded content remains.
								newCollection.collectionSubscriptionExpired = "Expired";
								
								long item_id = c.getInt(c.getColumnIndex("_id"));
								db.updateCollection(item_id + "", newCollection);
							} else {
								//delete collection
								Log.v("aLog", "Collection no longer exists... remove from list" + newCollection.collectionLine2);
								
								long item_id = c.getInt(c.getColumnIndex("_id"));
								
								//remove the collection's image from the image folder
								deletePictureFromFolder(newCollection.collectionIcon, null);
								db.deleteCollection(item_id);
							}
						} else {
							
							//if viewed was true, make sure subscriptionExpired yes was removed if it once existed
							if (newCollection.collectionSubscriptionExpired != null) {
								
								// The collection is back in the feed, so any earlier expiry mark
								// is cleared.
								newCollection.collectionSubscriptionExpired = null;
								
								long item_id = c.getInt(c.getColumnIndex("_id"));
								db.updateCollection(item_id + "", newCollection);
							}
						}
					}
				} while (c.moveToNext());
			}
			
			c.close();
		}
		
		Log.v("aLog", "Finished checking collections for deletion...");
		
		//book check
		Cursor cursor = db.getAllBooks();
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					BookObject newBook = new BookObject(
							cursor.getInt(cursor.getColumnIndex("bookIndex")), 
							cursor.getString(cursor.getColumnIndex("bookLongDescription")), 
							(cursor.getInt(cursor.getColumnIndex("bookOnDevice")) > 0),
							cursor.getString(cursor.getColumnIndex("bookPartNumber")),
							cursor.getInt(cursor.getColumnIndex("bookRefreshDate")),
							cursor.getString(cursor.getColumnIndex("bookRevDateNum")),
							cursor.getInt(cursor.getColumnIndex("bookSelectedPage")),
							cursor.getString(cursor.getColumnIndex("bookSelectedPDF")),
							cursor.getString(cursor.getColumnIndex("bookSelectedTOCLevel")),
							cursor.getString(cursor.getColumnIndex("bookSelectedTOCLine")),
							cursor.getString(cursor.getColumnIndex("bookShortDescription")),
							cursor.getDouble(cursor.getColumnIndex("bookSize")),
							(cursor.getInt(cursor.getColumnIndex("bookSubscription")) > 0),
							cursor.getString(cursor.getColumnIndex("bookType")),
							cursor.getString(cursor.getColumnIndex("bookUpdateAvailable")),
							cursor.getString(cursor.getColumnIndex("bookVersion")),
							cursor.getString(cursor.getColumnIndex("bookVersionDate")),
							(cursor.getInt(cursor.getColumnIndex("bookUpdating")) > 0),
							cursor.getString(cursor.getColumnIndex("bookURL")),
							cursor.getString(cursor.getColumnIndex("bookCollections")),
							(cursor.getInt(cursor.getColumnIndex("bookViewed")) > 0),
							cursor.getString(cursor.getColumnIndex("bookState"))
					);
						
					// As with collections, only books of the selected tab's type are touched.
					if (newBook.bookType.toLowerCase().equals(tabSelected.toLowerCase())) {
				
						//only update books that are not up to date
						if (!newBook.bookViewed) {
			
							//if viewed is still false, that means that the subscription has ended
							if (newBook.bookOnDevice) {
							
								// A book on the device that is missing from the feed is kept but
								// flagged as expired.
								newBook.bookSubscriptionExpired = true;
									
								long rowID = cursor.getInt(cursor.getColumnIndex("_id"));
								db.updateBook(rowID + "", newBook);
								
							} else {
								//delete book
								Log.v("aLog", "Book no longer exists... remove:" + newBook.bookPartNumber);
								
								long rowID = cursor.getInt(cursor.getColumnIndex("_id"));
								db.deleteBook(rowID);
							}
						} else {
						
							//if viewed was true, make sure subscription expired yes was removed if it once existed
							if (newBook.bookSubscriptionExpired) {
							
								// The book reappeared in the feed, so the expired flag is cleared.
								newBook.bookSubscriptionExpired = false;
									
								long rowID = cursor.getInt(cursor.getColumnIndex("_id"));
								db.updateBook(rowID + "", newBook);
							}
						}
					}
				} while (cursor.moveToNext());
			}
						
			cursor.close();
		}
	}
	
	/*
	 * Remove a picture from the directory
	 * */
	public void deletePictureFromFolder(String _picture, String _newPic) {
		
		// The replacement icon is queued even when the folder does not exist yet.
		if (_newPic != null) { picturesToDownload.add(_newPic); }
		
		//does file exist yet
		Log.v("aLog", "Deleting picture:" + _picture);
		File path = new File(fileLocation);
		
		if (path.exists()) {
			String installedImages[] = path.list();
			
			for (int a=0; a<installedImages.length; a++) {
				// Each file name is compared with the picture name, both as given and with
				// ".png" appended.
				if (installedImages[a].equals(_picture)) {
					new File(path,installedImages[a]).delete();
				} else if ( installedImages[a].equals(_picture + ".png")) {
					new File(path,installedImages[a]).delete();
				}
			}
		} else {
		    // With no folder there is nothing to delete. Creating it gives later downloads a place
		    // to write.
		    path.mkdirs();
		}
	}
}
