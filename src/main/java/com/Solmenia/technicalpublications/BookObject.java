/*
 * Holds one publication's catalogue and reading state as public mutable fields that the list
 * adapters read directly when they bind rows. Several flags are strings that are tested only for
 * null: a non-null bookUpdateAvailable marks a pending update, which the adapters show as an
 * "Update" button or badge. Size is kept as a raw double, and the adapters divide it by 1,000,000
 * to show megabytes.
 */
package com.Solmenia.technicalpublications;

public class BookObject implements Comparable<BookObject> {
	
    public String bookUpdateAvailable = null;
    public String bookURL = null;
    public String bookVersion = null;
    public String bookVersionDate = null;
    public String bookType = null;
    public String bookShortDescription = null;
    public String bookLongDescription = null;
    public String bookPartNumber = null;
    public String bookRevDateNum = null;
    public String bookSelectedPDF = null;
    public String bookSelectedTOCLevel = null;
    public String bookSelectedTOCLine = null;
    public boolean bookSubscriptionExpired = false;
    public boolean bookUpdating = false;
    public boolean bookOnDevice = false;
    public double bookSize = 0;
    public int bookIndex  = 0;
    /**
     * Starts at -1 rather than 0 unless a constructor argument replaces it.
     */
    public int bookSelectedPage = -1;
    public int bookRefreshDate = 0;
    public String bookCollections = null;
    public boolean bookViewed = false;
    public String bookState = null;
   
    public BookObject() {
	}
    
    /**
     * Arguments are assigned by name, not in field order, so callers must follow this parameter
     * order, which starts with bIndex and ends with bState; swapping two same-typed strings
     * compiles silently.
     */
    public BookObject(int bIndex, String bLongDescription, boolean bOnDevice, String bPartNumber, int bRefreshDate, String bRevDateNum, int bSelectedPage, String bSelectedPDF, String bSelectedTOCLevel, String bSelectedTOCLine, String bShortDescription, double bSize, boolean bSubscriptionExpired,String bType, String bUpdateAvailable, String bVersion, String bVersionDate, boolean bUpdating, String bURL, String bCollections, boolean bViewed, String bState) {
		this.bookUpdateAvailable = bUpdateAvailable;
		this.bookURL = bURL;
	    this.bookVersion = bVersion;
	    this.bookVersionDate = bVersionDate;
	    this.bookType = bType;
	    this.bookShortDescription = bShortDescription;
	    this.bookLongDescription = bLongDescription;
	    this.bookPartNumber = bPartNumber;
	    this.bookRevDateNum = bRevDateNum;
	    this.bookSelectedPDF = bSelectedPDF;
	    this.bookSelectedTOCLevel = bSelectedTOCLevel;
	    this.bookSelectedTOCLine = bSelectedTOCLine;
	    this.bookSubscriptionExpired = bSubscriptionExpired;
	    this.bookUpdating = bUpdating;
	    this.bookOnDevice = bOnDevice;
	    this.bookSize = bSize;
	    this.bookIndex = bIndex;
	    this.bookSelectedPage = bSelectedPage;
	    this.bookRefreshDate = bRefreshDate;
	    this.bookCollections = bCollections;
	    this.bookViewed = bViewed;
	    this.bookState = bState;
	}
    
	// All books compare as equal
	@Override
	public int compareTo(BookObject tempObject) {
		// Because every pair compares as 0, a stable sort such as Collections.sort keeps books in
		// their existing order.
		return 0;
	}
}
