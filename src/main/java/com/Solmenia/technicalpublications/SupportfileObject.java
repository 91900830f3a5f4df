/*
 * Holds one support file's name, its section and book, and whether it has been downloaded.
 */
package com.Solmenia.technicalpublications;

public class SupportfileObject {

    public String supportfileName;
    public String supportfileBook;
    public String supportfileSection;
    public boolean supportfileDownloaded;


    public SupportfileObject() {
        supportfileName = null;
        supportfileBook = null;
        supportfileSection = null;
        supportfileDownloaded = false;
    }
    /**
     * The parameters come in the order name, section, book, not the order in which the fields are
     * declared.
     */
    public SupportfileObject(String sName, String sSection, String sBook, boolean sdownloaded) {
        supportfileName = sName;
        supportfileSection = sSection;
        supportfileBook = sBook;
        supportfileDownloaded = sdownloaded;
    }

    /**
     * Returns 0 for any argument, so every pair counts as equal.
     */
    public int compareTo(SupportfileObject supportfileObject) {

        return 0;

    }

}
