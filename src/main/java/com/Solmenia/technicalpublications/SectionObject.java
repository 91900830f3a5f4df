/*
 * Holds one section of a book as public mutable fields, filled row by row from the database
 * through the nine-argument constructor in ServerRequests; getSectionSize adds sectionSize only
 * where sectionIsDownloaded is true.
 */
package com.Solmenia.technicalpublications;

public class SectionObject {
    public boolean sectionIsDownloaded = false;
    public String sectionDescription = null;
    public int sectionIndex = 0;
    public String sectionName = null;
    public int sectionPageCount = 0;
    public double sectionSize = 0.0d;
    public boolean sectionUpdateIsDownloaded = false;
    public String sectionBook = null;
    public String sectionSupportFiles = null;

    public SectionObject() {
    }

    /**
     * Arguments follow the field order above, which is also the order in which the cursor readers
     * pass the columns.
     */
    public SectionObject(boolean dled, String desc, int index, String name, int pagecount, double size, boolean updated, String book, String support) {
        this.sectionIsDownloaded = dled;
        this.sectionDescription = desc;
        this.sectionIndex = index;
        this.sectionName = name;
        this.sectionPageCount = pagecount;
        this.sectionSize = size;
        this.sectionUpdateIsDownloaded = updated;
        this.sectionBook = book;
        this.sectionSupportFiles = support;
    }

    public int compareTo(SectionObject o) {
        return 0;
    }
}
