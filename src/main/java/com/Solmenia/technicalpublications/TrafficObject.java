/*
 * Pairs a part number with a view count. The no-argument constructor leaves them null and 0.
 */
package com.Solmenia.technicalpublications;

public class TrafficObject {
    public String trafficPartNumber;
    public int trafficNumberOfViews;


    public TrafficObject() {
        trafficPartNumber = null;
        trafficNumberOfViews = 0;
    }
    public TrafficObject(String tPartNumber, int tNumber) {
        trafficPartNumber = tPartNumber;
        trafficNumberOfViews = tNumber;
    }

}
