/*
 * Binds rows of a download screen that lists available books, in one of two modes chosen at
 * construction: a per-row Download or Update button, or a checkbox for building a queue. Both
 * controls call back into the hosting DownloadScreen, which owns the queued-book list, adds and
 * removes entries, and starts downloads; the adapter only reads that list to set checkbox state.
 * Each row also shows, as a percentage, how much of the book is already on the device.
 */
package com.Solmenia.technicalpublications;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DownloadBooksListAdapter extends ArrayAdapter<BookObject> {

	private Context mContext ;
	boolean isFlight;
	private final int rowLayoutResource;
	
	String iconImageLocation = "";
	
	boolean currentlyDownloading = false;
	boolean selectMultiple = false;
	
	//Queued books
	ArrayList<BookObject> queue = new ArrayList<BookObject>();
	
	
	/**
	 * The context must be a DownloadScreen, because getView casts it to that type for queue and
	 * download calls; _flight selects the dark-on-transparent colour scheme and _multiple selects
	 * checkbox mode.
	 */
	public DownloadBooksListAdapter(Context context, int rowLayoutResource, Database db, boolean _flight, boolean _multiple) {
		super(context,0);
		this.rowLayoutResource = rowLayoutResource;
		isFlight = _flight;
		mContext = context;
		selectMultiple = _multiple;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = getWorkingView(convertView);
		final ViewHolder viewHolder = getViewHolder(view);
		final BookObject book = getItem(position);
		
		// Colours are set in both branches so a recycled row never keeps the other scheme.
		if (isFlight == true){
			viewHolder.check_Select.setBackgroundColor(Color.TRANSPARENT);
			
			viewHolder.check_Select.setTextColor(Color.DKGRAY);
			viewHolder.txt_BookPartNumber.setTextColor(Color.DKGRAY);
			viewHolder.txt_Description.setTextColor(Color.DKGRAY);
			viewHolder.txt_Size.setTextColor(Color.DKGRAY);
			viewHolder.txt_RevisionDate.setTextColor(Color.DKGRAY);
			viewHolder.btn_Download.setTextColor(Color.DKGRAY);
			
		}else{
			viewHolder.check_Select.setBackgroundColor(Color.DKGRAY);
			
			viewHolder.check_Select.setTextColor(Color.LTGRAY);
			viewHolder.txt_BookPartNumber.setTextColor(Color.LTGRAY);
			viewHolder.txt_Description.setTextColor(Color.LTGRAY);
			viewHolder.txt_Size.setTextColor(Color.LTGRAY);
			viewHolder.txt_RevisionDate.setTextColor(Color.LTGRAY);
			viewHolder.btn_Download.setTextColor(Color.LTGRAY);
			
		}
				
		viewHolder.txt_BookPartNumber.setText(book.bookPartNumber);
		viewHolder.txt_Description.setText(book.bookLongDescription);
		// bookSize is divided by 1,000,000 and rounded half up to two places, so 12,345,678 gives
		// "Size: 12.35 MB".
		viewHolder.txt_Size.setText("Size: " + (round((book.bookSize/1000000),2,BigDecimal.ROUND_HALF_UP)) + " MB");
		viewHolder.txt_RevisionDate.setText(book.bookRevDateNum);
		viewHolder.btn_Download.setTag(Integer.valueOf(position));
		
		boolean initialfound = false;
		// A book counts as queued if it is the same object as a queued entry or shares its part
		// number; BookObject does not override equals, so the first test is identity.
		for (BookObject b:((DownloadScreen) mContext).array_queuedBooks){
			if (book.equals(b) || book.bookPartNumber.equals(b.bookPartNumber)){
				initialfound = true; 
				viewHolder.check_Select.setChecked(true);
			}	
		}
		
		// Unchecking here is needed because a recycled row may still be checked from its previous
		// book.
		if (!initialfound){viewHolder.check_Select.setChecked(false);}
			
		// setChecked above fires whatever listener the recycled row still holds, which is bound to
		// its old book. Setting the new listener only afterwards, and acting only while the box is
		// pressed, keeps those programmatic changes from touching the queue.
		viewHolder.check_Select.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	          @Override
	          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	        	  if (viewHolder.check_Select.isPressed()){
		        	  boolean found = false;
		        	  for (BookObject b:((DownloadScreen) mContext).array_queuedBooks)
		        		if (book.equals(b) || book.bookPartNumber.equals(b.bookPartNumber) ){found = true;}
		        	  
		        	  // A tap toggles membership: an unqueued book is added and a queued one
		        	  // removed, with the actual list changes left to DownloadScreen.
		        	  if (!found){((DownloadScreen) mContext).addToQueue(book);}
		        	  else{((DownloadScreen) mContext).removeFromQueue(book);}
	        	  	}
	          
	          }
	    });
		
		if(book.bookUpdateAvailable != null){
        	viewHolder.btn_Download.setText("Update");  
	    }else{
	    	viewHolder.btn_Download.setText("Download");
	    }
		
		viewHolder.btn_Download.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            System.out.println( book.bookPartNumber);

	            ((DownloadScreen) mContext).startDownload(book);
	           
	            
	        }
	    });
	
		// A book with an update shows how far its update got, whose sections are stored under the
		// part number plus "temp".
		double numMBDownloaded = ServerRequests.getSectionSize(book.bookUpdateAvailable != null ? book.bookPartNumber + "temp" : book.bookPartNumber);
		
		// The two divisions by 1,000,000 cancel, so this is the downloaded share of bookSize as a
		// percentage; 2,500,000 of 10,000,000 gives 25.0, and the value is shown unrounded.
		double sizedownloaded = ((numMBDownloaded/1000000)/(book.bookSize/1000000))*100;
		
		viewHolder.txt_Percentage.setText("Paused \n " + sizedownloaded );
		
		//Update progress
		if (sizedownloaded < 1){
			// Under one percent the label stays hidden, so a book with nothing downloaded shows no
			// paused text.
			viewHolder.txt_Percentage.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.txt_Percentage.setVisibility(View.VISIBLE);
		}
		
		// Only one control is visible per row, matching the mode given to the constructor.
		if (selectMultiple){
			viewHolder.check_Select.setVisibility(View.VISIBLE);
			viewHolder.btn_Download.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.check_Select.setVisibility(View.INVISIBLE);
			viewHolder.btn_Download.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * new BigDecimal(double) takes the exact binary value, and setScale rounds that value;
	 * 12.345678 at precision 2 with ROUND_HALF_UP returns 12.35.
	 */
	public static double round(double unrounded, int precision, int roundingMode)
	{
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, roundingMode);
	    return rounded.doubleValue();
	}

	private View getWorkingView(View convertView){
		View workingView = null;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			workingView = inflater.inflate(rowLayoutResource, null);
		}else{
			workingView =  convertView;
		}
		return  workingView;
	}

	private ViewHolder getViewHolder(View workingView){
		Object tag = workingView.getTag();
		ViewHolder viewHolder = null;
		// Child views are looked up once per inflated row and cached on its tag for later binds.
		if(tag == null || !(tag instanceof ViewHolder)){
			viewHolder = new ViewHolder();
			viewHolder.txt_BookPartNumber = (TextView) workingView.findViewById(R.id.partnumberTextView);
			viewHolder.txt_RevisionDate = (TextView) workingView.findViewById(R.id.revdateTextView);
			viewHolder.txt_Size = (TextView) workingView.findViewById(R.id.sizetextView);
			viewHolder.txt_Description = (TextView) workingView.findViewById(R.id.descriptionTextView);
			viewHolder.txt_Percentage = (TextView) workingView.findViewById(R.id.percentagetextView);
			viewHolder.check_Select = (CheckBox) workingView.findViewById(R.id.checkboxSelect);
			viewHolder.btn_Download = (Button) workingView.findViewById(R.id.downloadbookButton);
			
			workingView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) tag;
		}
		return viewHolder;
	}

	private static class ViewHolder{

		public CheckBox check_Select;
		public TextView txt_BookPartNumber;
		public TextView txt_Size;
		public TextView txt_Description;
		public TextView txt_RevisionDate;
		public TextView txt_Percentage;
		public Button btn_Download;
	}
}
