/*
 * Static helpers that call a SOAP web service through ksoap2 and turn local database cursors into
 * model lists. Every remote call builds a .NET-style SOAP 1.1 envelope against the shared URL and
 * NAMESPACE, with debug on so the raw responseDump text can be split by hand or fed to a SAX
 * handler. Login stores the returned GUID in preferences, while the book and image requests hand
 * the reply XML to XMLParser or PictureParser. Failures are logged rather than thrown, and the
 * String-returning methods report some of them as a returned message. The cursor methods read
 * columns by name and leave closing the cursor to the caller; getSectionSize instead opens and
 * closes its own Database.
 */
package com.Solmenia.technicalpublications;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

public class ServerRequests {
    /**
     * Endpoint address and namespace shared by every SOAP call below; each call reads them when it
     * runs, and the namespace also prefixes each SOAP action, as in NAMESPACE +
     * "LoginWithVersion".
     */
    public static String URL = "";
    public static String NAMESPACE = "";

    /**
     * Returns true only when an active network exists and is connected; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isInternetAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Asks the service for a list of URLs and returns the text inside the GetWebServiceURLResult
     * element split on semicolons; any failure, including a reply without that element, is logged
     * and leaves the result null.
     */
    public static String[] webServiceURL() {
        String[] valueArray = null;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, "GetWebServiceURL");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 encode the request the way an ASP.NET service expects, and debug
            // keeps the raw request and response text in requestDump and responseDump, which the
            // string splitting below reads.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.debug = true;
            transport.call(NAMESPACE + "GetWebServiceURL", envelope);
            System.out.println(transport.responseDump);
            if (transport.requestDump != null) {
                String web = transport.responseDump;
                // the result element holds a semicolon-separated list
                String result = web.split("GetWebServiceURLResult>")[1].split("</")[0];
                // For a reply containing <GetWebServiceURLResult>a;b</GetWebServiceURLResult>, the
                // first split keeps a;b</GetWebServiceURLResult>..., the second keeps a;b, and
                // this split yields {a, b}.
                valueArray = result.split(";");
            }
        } catch (Exception e) {
            Log.v("aLog", "Failed " + e);
            e.printStackTrace();
        }
        return valueArray;
    }

    /**
     * Sends a user's view record to LogBookViews and ignores the reply; a failed call is only
     * logged, so the caller gets no signal that it was not sent.
     */
    public static void sendTraffic(String userName, String viewInfoSent) {
        SoapObject Request = new SoapObject(NAMESPACE, "LogBookViews");
        Request.addProperty("Username", userName);
        Request.addProperty("TrafficString", viewInfoSent);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug = true;
        try {
            transport.call(NAMESPACE + "LogBookViews", envelope);
        } catch (Exception e) {
            Log.v("aLog", "Failed " + e);
            e.printStackTrace();
        }
    }

    /**
     * Logs the user in and returns null on success after saving the returned GUID under the key
     * GUID through the given editor; returns a fixed error text when the reply contains a SOAP
     * fault, and the exception message when the call or the string splitting throws.
     */
    public static String authenticate(String username, String password, String version, SharedPreferences.Editor editor) {
        SoapObject Request = new SoapObject(NAMESPACE, "LoginWithVersion");
        Request.addProperty("Username", username);
        Request.addProperty("EncryptedPassword", password);
        // Device model, OS release and app version travel with the credentials; the password goes
        // out under EncryptedPassword exactly as passed in, since this method does not transform
        // it.
        Request.addProperty("DeviceModel", Build.MODEL);
        Request.addProperty("DeviceOSVersion", Build.VERSION.RELEASE);
        Request.addProperty("AppVersion", version);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug = true;
        String response = null;
        try {
            transport.call(NAMESPACE + "LoginWithVersion", envelope);
            // A null responseDump skips both branches, so the method returns null without storing
            // a GUID.
            if (transport.responseDump != null) {
                if (transport.responseDump.contains("faultstring")) {
                    response = "Error authenticating user.";
                } else {
                    String web = transport.responseDump;
                    String guid = web.split("LoginWithVersionResult>")[1].split("</")[0];
                    // commit writes the preference synchronously, so the GUID is saved before this
                    // method returns.
                    editor.putString("GUID", guid);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Log.v("aLog", "Failed " + e.toString());
            e.printStackTrace();
            response = e.getMessage();
        }
        return response;
    }

    /**
     * Fetches the active subscriptions for one manual type and lets XMLParser handle the reply XML
     * as it is parsed; returns null when the call succeeds and also when a parser, I/O or
     * pull-parser error is only logged.
     */
    public static String requestBooks(String selectedTab, String guid, String Username) {
        SoapObject Request = new SoapObject(NAMESPACE, "GetActiveSubscriptionsByCustomerIdAndManualType");
        Request.addProperty("CustomerID", guid);
        Request.addProperty("ManualType", selectedTab);
        Request.addProperty("Username", Username);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        // This request alone gets a 90000 ms (90 second) timeout; the other requests use the
        // transport's default.
        HttpTransportSE transport = new HttpTransportSE(URL, 90000);
        transport.debug = true;
        try {
            transport.call(NAMESPACE + "GetActiveSubscriptionsByCustomerIdAndManualType", envelope);
            System.out.println(transport.responseDump);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities resolve to nothing
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            XMLParser xmlHandler = new XMLParser(MyApplication.getAppContext(), selectedTab);
            xr.setContentHandler(xmlHandler);
            // The handler is fed the raw responseDump text, not the parsed envelope, and ksoap2
            // fills responseDump only while transport.debug is true.
            InputSource source = new InputSource(new StringReader(transport.responseDump));
            xr.parse(source);
        } catch (ParserConfigurationException pce) {
            Log.v("aLog", "SAX XMLsax parse error" + pce);
        } catch (SAXException se) {
            Log.v("aLog", "SAX XMLsax error" + se);
        } catch (IOException e) {
            Log.v("aLog", e.getLocalizedMessage());
        } catch (XmlPullParserException e) {
            Log.v("aLog", e.getLocalizedMessage());
        } catch (Exception e) {
            Log.v("aLog", "Failed " + e);
            e.printStackTrace();
            return e.getMessage();
        }
        return null;
    }

    /**
     * Fetches an aircraft image by file name into the AircraftImages folder on external storage,
     * unless the file already exists or its resolved path would leave that folder; a null name
     * does nothing and request errors are only logged.
     */
    public static void startImageDownload(String aircraftImage) {
        String path = Environment.getExternalStorageDirectory().toString();
        String folderPath = path + "/AircraftImages/";
        if (aircraftImage != null) {
            File f = new File(folderPath);
            if (!f.exists()) {
                try {
                    f.mkdirs();
                } catch (Exception e) {
                }
                folderPath = f.getAbsolutePath() + File.separator;
            }
            File attachmentFile = new File(folderPath + aircraftImage);
            // The existence check avoids fetching the same image twice, and isInsideFolder rejects
            // names such as ../x.png whose canonical path resolves outside the folder.
            if (!attachmentFile.exists() && isInsideFolder(f, attachmentFile)) {
                SoapObject Request = new SoapObject(NAMESPACE, "GetIconImage");
                Request.addProperty("Filename", aircraftImage);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.debug = true;
                try {
                    transport.call(NAMESPACE + "GetIconImage", envelope);
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // external entities resolve to nothing
                    xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                    // PictureParser is given the target path folderPath + aircraftImage and
                    // handles the reply XML.
                    PictureParser xmlHandler = new PictureParser(folderPath + aircraftImage);
                    xr.setContentHandler(xmlHandler);
                    InputSource source = new InputSource(new StringReader(transport.responseDump));
                    xr.parse(source);
                } catch (Exception e) {
                    Log.v("aLog", "failed " + e);
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, against the folder path plus
     * a trailing separator; with folder /sdcard/AircraftImages, a.png gives
     * /sdcard/AircraftImages/a.png and passes, while the separator stops
     * /sdcard/AircraftImagesX/a.png from matching. If either path cannot be resolved the answer is
     * false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sums sectionSize over the downloaded sections of the book with this part number, so sections
     * of 2.5 (downloaded) and 4.0 (not) give 2.5; returns 0.0 when there are no rows.
     */
    public static double getSectionSize(String partnum) {
        double sizecount = 0.0d;
        Database db = new Database(MyApplication.getAppContext());
        db.open();
        Cursor sectionRetrieved = db.getSectionFromBook(partnum);
        if (sectionRetrieved != null && sectionRetrieved.moveToFirst()) {
            do {
                // Builds a full SectionObject per row with the same column mapping as getSections,
                // though only sectionIsDownloaded and sectionSize are used; stored integers above
                // zero become true.
                SectionObject newSection = new SectionObject(sectionRetrieved.getInt(sectionRetrieved.getColumnIndex("sectionIsDownloaded")) > 0, sectionRetrieved.getString(sectionRetrieved.getColumnIndex("sectionDescription")), sectionRetrieved.getInt(sectionRetrieved.getColumnIndex("sectionIndex")), sectionRetrieved.getString(sectionRetrieved.getColumnIndex("sectionName")), sectionRetrieved.getInt(sectionRetrieved.getColumnIndex("sectionPageCount")), sectionRetrieved.getDouble(sectionRetrieved.getColumnIndex("sectionSize")), sectionRetrieved.getInt(sectionRetrieved.getColumnIndex("sectionUpdateIsDownloaded")) > 0, sectionRetrieved.getString(sectionRetrieved.getColumnIndex("sectionBook")), sectionRetrieved.getString(sectionRetrieved.getColumnIndex("sectionSupportFiles")));
                if (newSection.sectionIsDownloaded) {
                    sizecount += newSection.sectionSize;
                }
            } while (sectionRetrieved.moveToNext());
        }
        if (sectionRetrieved != null) {
            sectionRetrieved.close();
        }
        db.close();
        return sizecount;
    }

    /**
     * Turns each cursor row, in cursor order, into a CollectionObject by column name; a null or
     * empty cursor gives an empty list, and the cursor is not closed here.
     */
    public static ArrayList<CollectionObject> getCollections(Cursor collectionscursor) {
        ArrayList<CollectionObject> collectionobjects = new ArrayList<>();
        if (collectionscursor != null && collectionscursor.moveToFirst()) {
            do {
                // The integer flag columns collectionOnDevice and collectionViewed become booleans
                // by testing > 0.
                CollectionObject newCollection = new CollectionObject(collectionscursor.getString(collectionscursor.getColumnIndex("collectionBookSelected")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionIcon")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionIconDate")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionID")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionLine1")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionLine2")), collectionscursor.getInt(collectionscursor.getColumnIndex("collectionOnDevice")) > 0, collectionscursor.getInt(collectionscursor.getColumnIndex("collectionPageSelected")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionPDFSelected")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionType")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionUpdateAvailable")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionSubscriptionExpired")), collectionscursor.getString(collectionscursor.getColumnIndex("collectionBooks")), collectionscursor.getInt(collectionscursor.getColumnIndex("collectionViewed")) > 0);
                collectionobjects.add(newCollection);
            } while (collectionscursor.moveToNext());
        }
        return collectionobjects;
    }

    /**
     * Same row-to-object mapping for books, with bookOnDevice, bookSubscription, bookUpdating and
     * bookViewed read as > 0 flags; a null or empty cursor gives an empty list and the cursor is
     * not closed.
     */
    public static ArrayList<BookObject> getBooks(Cursor bookscursor) {
        ArrayList<BookObject> bookobjects = new ArrayList<>();
        if (bookscursor != null && bookscursor.moveToFirst()) {
            do {
                BookObject newBook = new BookObject(bookscursor.getInt(bookscursor.getColumnIndex("bookIndex")), bookscursor.getString(bookscursor.getColumnIndex("bookLongDescription")), bookscursor.getInt(bookscursor.getColumnIndex("bookOnDevice")) > 0, bookscursor.getString(bookscursor.getColumnIndex("bookPartNumber")), bookscursor.getInt(bookscursor.getColumnIndex("bookRefreshDate")), bookscursor.getString(bookscursor.getColumnIndex("bookRevDateNum")), bookscursor.getInt(bookscursor.getColumnIndex("bookSelectedPage")), bookscursor.getString(bookscursor.getColumnIndex("bookSelectedPDF")), bookscursor.getString(bookscursor.getColumnIndex("bookSelectedTOCLevel")), bookscursor.getString(bookscursor.getColumnIndex("bookSelectedTOCLine")), bookscursor.getString(bookscursor.getColumnIndex("bookShortDescription")), bookscursor.getDouble(bookscursor.getColumnIndex("bookSize")), bookscursor.getInt(bookscursor.getColumnIndex("bookSubscription")) > 0, bookscursor.getString(bookscursor.getColumnIndex("bookType")), bookscursor.getString(bookscursor.getColumnIndex("bookUpdateAvailable")), bookscursor.getString(bookscursor.getColumnIndex("bookVersion")), bookscursor.getString(bookscursor.getColumnIndex("bookVersionDate")), bookscursor.getInt(bookscursor.getColumnIndex("bookUpdating")) > 0, bookscursor.getString(bookscursor.getColumnIndex("bookURL")), bookscursor.getString(bookscursor.getColumnIndex("bookCollections")), bookscursor.getInt(bookscursor.getColumnIndex("bookViewed")) > 0, bookscursor.getString(bookscursor.getColumnIndex("bookState")));
                bookobjects.add(newBook);
            } while (bookscursor.moveToNext());
        }
        return bookobjects;
    }

    /**
     * Maps each section row to a SectionObject in the nine-argument constructor's order, the same
     * mapping getSectionSize uses; the cursor is not closed.
     */
    public static ArrayList<SectionObject> getSections(Cursor sectionscursor) {
        ArrayList<SectionObject> sectionobjects = new ArrayList<>();
        if (sectionscursor != null && sectionscursor.moveToFirst()) {
            do {
                SectionObject newSection = new SectionObject(sectionscursor.getInt(sectionscursor.getColumnIndex("sectionIsDownloaded")) > 0, sectionscursor.getString(sectionscursor.getColumnIndex("sectionDescription")), sectionscursor.getInt(sectionscursor.getColumnIndex("sectionIndex")), sectionscursor.getString(sectionscursor.getColumnIndex("sectionName")), sectionscursor.getInt(sectionscursor.getColumnIndex("sectionPageCount")), sectionscursor.getDouble(sectionscursor.getColumnIndex("sectionSize")), sectionscursor.getInt(sectionscursor.getColumnIndex("sectionUpdateIsDownloaded")) > 0, sectionscursor.getString(sectionscursor.getColumnIndex("sectionBook")), sectionscursor.getString(sectionscursor.getColumnIndex("sectionSupportFiles")));
                sectionobjects.add(newSection);
            } while (sectionscursor.moveToNext());
        }
        return sectionobjects;
    }

    /**
     * Maps each support file row to a SupportfileObject, with supportFileDownloaded read as a > 0
     * flag; a null or empty cursor gives an empty list.
     */
    public static ArrayList<SupportfileObject> getSupportFiles(Cursor supportfilecursor) {
        ArrayList<SupportfileObject> supportfileobjects = new ArrayList<>();
        if (supportfilecursor != null && supportfilecursor.moveToFirst()) {
            do {
                SupportfileObject newSupportFile = new SupportfileObject(supportfilecursor.getString(supportfilecursor.getColumnIndex("supportFileName")), supportfilecursor.getString(supportfilecursor.getColumnIndex("supportFileSection")), supportfilecursor.getString(supportfilecursor.getColumnIndex("supportFileBook")), supportfilecursor.getInt(supportfilecursor.getColumnIndex("supportFileDownloaded")) > 0);
                supportfileobjects.add(newSupportFile);
            } while (supportfilecursor.moveToNext());
        }
        return supportfileobjects;
    }
}
