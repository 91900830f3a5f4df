/*
 * Inflates the viewer layout and opens a stored PDF, chosen by book part number and section name,
 * in another app through a chooser; a null section or missing file does nothing.
 */
package com.Solmenia.technicalpublications;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PDFFrag extends Fragment {

	
	TextView mtext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment's container adds the returned view itself.
		View viewer = inflater.inflate(R.layout.viewer, container, false);


		return viewer;
	}

	public void updateSelectedPDF(String sectionName, String bookPartNumber) {

		
		
		if (sectionName != null){
			String fileLocation = Environment.getExternalStorageDirectory().toString() + "/Books/" ;
			// For example, part "A1" and section "s.pdf" give the path <external
			// storage>/Books/A1/s.pdf.
			File file = new File(fileLocation + bookPartNumber + "/" +sectionName);
			if (file.exists()) 
			{ 
				
				
				Uri path = Uri.fromFile(file); 
				Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
				pdfIntent.setDataAndType(path, "application/pdf"); 
				pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				try
				{ 
					startActivity(Intent.createChooser(pdfIntent, "Share PDFs to..")); 
				} 
				catch(ActivityNotFoundException e) 
				{ 
					// Reached when no installed app can handle a PDF view intent.
					Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show(); 
				} 
			}
		}
	}


}
