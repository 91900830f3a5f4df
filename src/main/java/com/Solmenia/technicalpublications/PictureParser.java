package com.Solmenia.technicalpublications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PictureParser extends DefaultHandler {
	
	String fileLocation = null;
	String value = null;
	/**
	 * True only between the start and end of GetIconImageResult, so only that element's text is
	 * collected.
	 */
	boolean inResult = false;
	
	public PictureParser(String location) {
		super();
		fileLocation = location;
	}
	
	@Override
	public void startDocument() throws SAXException {
		Log.v("aLog","Start Parsing Picture Data");
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("GetIconImageResult")) {
			inResult = true;
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks, so they are appended until the element
	 * ends.
	 */
	@Override
	public void characters(char[] ch, int start, int length) { 
		if (inResult) {
			String chars = new String(ch, start, length);
			if (value == null) 
				value = chars;
			else
				value += chars;
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("GetIconImageResult") && inResult) {
			parsePicture(value);
			// Resetting here keeps one result's text from joining the next result's.
			value = null;
			inResult = false;
		}

	}
	
	// Decodes the Base64 image data and writes it as a PNG to fileLocation.
	public boolean parsePicture(String binaryData) {
        boolean saved = false;
        File location = new File(fileLocation);
        try {
            // An empty result or text that is not Base64 throws here. Undecodable bytes give a
            // null bitmap, so compress throws; the catch logs it, removes the file it began and
            // false is returned, so the icon is asked for again later.
            byte[] bytes = Base64.decode(binaryData, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            try (FileOutputStream out = new FileOutputStream(location)) {
                // PNG is lossless, so the quality value 100 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            saved = true;
        } catch (Exception e) {
        	Log.v("aLog","Failed converting data to bitmap... " + e);
        	location.delete();
        }
        return saved;
	}
}
