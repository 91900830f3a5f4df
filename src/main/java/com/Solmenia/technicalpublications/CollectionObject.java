/*
 * Plain data holder for one collection of books, whose public fields the adapters read and write
 * directly. The update and subscription fields are strings used as flags: CollectionListAdapter
 * tests them only for null and sets them to "YES" when a book on the device has an update or an
 * expired subscription.
 */
package com.Solmenia.technicalpublications;

public class CollectionObject {
	public String collectionBookSelected = null;
	public String collectionIcon = null;
	public String collectionIconDate = null;
	public String collectionID = null;
	public String collectionLine1 = null;
	public String collectionLine2 = null;
	public boolean collectionOnDevice = false;
	public int collectionPageSelected = 0;
	public String collectionPDFSelected = null;
	public String collectionType = null;
	public String collectionUpdateAvailable = null;
	public String collectionSubscriptionExpired = null;
	public String collectionBooks = null;
	public boolean collectionViewed = false;
	
	public CollectionObject() {
	}
	
	/**
	 * Parameters map one-to-one to the fields in the same order, starting with the selected book
	 * and ending with the viewed flag.
	 */
	public CollectionObject(String cBookSelected, String cIcon, String cIconDate,String cID, String cLine1, String cLine2, boolean cOnDevice, int cPageSelected, String cPDFSelected, String cType, String cUpdateAvailable, String cSubscriptionExpired, String cBooks, boolean cViewed) {
		this.collectionBookSelected = cBookSelected;
		this.collectionIcon = cIcon;
		this.collectionIconDate = cIconDate;
		this.collectionID = cID;
		this.collectionLine1 = cLine1;
		this.collectionLine2 = cLine2;
		this.collectionOnDevice = cOnDevice;
		this.collectionPageSelected = cPageSelected;
		this.collectionPDFSelected = cPDFSelected;
		this.collectionType = cType;
		this.collectionUpdateAvailable = cUpdateAvailable;
		this.collectionSubscriptionExpired = cSubscriptionExpired;
		this.collectionBooks = cBooks;
		this.collectionViewed = cViewed;
	}
	
	
	
	// All collections compare as equal
	public int compareTo(CollectionObject tempObject) {
		// The class does not implement Comparable, so sorting utilities do not call this method on
		// their own.
		return 0;
	}
}
