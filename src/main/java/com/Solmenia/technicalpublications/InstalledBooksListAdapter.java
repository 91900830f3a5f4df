/*
 * Binds rows for books already installed, either in a normal mode that shows size and revision
 * date or in an edit mode that shows a delete button. A status image marks an available update or
 * an expired subscription. In edit mode the button hands the book to the hosting PDFViewerScreen
 * for deletion, so the adapter never changes its own list.
 */
package com.Solmenia.technicalpublications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;

public class InstalledBooksListAdapter extends ArrayAdapter<BookObject> {
	
	private final int rowLayoutResource;
	private boolean editBooks = false;
	
	private Context mContext = null;
	
	public InstalledBooksListAdapter() {
		super(null,0);
		editBooks = false;
		this.mContext = null;
		this.rowLayoutResource = 1;
	}
	
	/**
	 * The context must be a PDFViewerScreen when edit is true, because the edit button casts it to
	 * that type.
	 */
	public InstalledBooksListAdapter(Context context, int rowLayoutResource, boolean edit) {
		super(context,0);
		editBooks = edit;
		this.mContext = context;
		this.rowLayoutResource = rowLayoutResource;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = getWorkingView(convertView);
		ViewHolder viewHolder = getViewHolder(view);
		
		final BookObject book = getItem(position);
		
		viewHolder.txt_BookPartNumber.setText(book.bookPartNumber);
		viewHolder.txt_Description.setText(book.bookShortDescription);
	
		
		// Reset to hidden first so a recycled row does not keep the previous book's badge.
		viewHolder.expiredView.setVisibility(View.INVISIBLE);
		//Update available
		if(book.bookUpdateAvailable != null ){
			viewHolder.expiredView.setVisibility(View.VISIBLE);
			viewHolder.expiredView.setImageResource(R.drawable.updatebackground);
		}
		
		//Subscription expired
		if(book.bookSubscriptionExpired){
			// Runs after the update check, so a book in both states shows the subscription image.
			viewHolder.expiredView.setVisibility(View.VISIBLE);
			viewHolder.expiredView.setImageResource(R.drawable.subscriptionbackground);
		}
				
		// Each mode sets the visibility of all three controls it touches, so switching modes on a
		// recycled row leaves no stale control showing.
		if (editBooks == true){
			viewHolder.txt_Size.setVisibility(View.INVISIBLE);
			viewHolder.txt_RevisionDate.setVisibility(View.INVISIBLE);
			
			viewHolder.btn_Edit.setVisibility(View.VISIBLE);
			// The listener captures this row's final book, so a recycled row's button is rebound
			// to the book now shown.
			viewHolder.btn_Edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((PDFViewerScreen)mContext).deleteSelectedBook(book);  
				}
			});
		}else{
			viewHolder.btn_Edit.setVisibility(View.INVISIBLE);
			viewHolder.txt_Size.setVisibility(View.VISIBLE);
			viewHolder.txt_RevisionDate.setVisibility(View.VISIBLE);
			
			// Shown without a "Size:" prefix; 5,004,999 bytes rounds half up to two places as
			// 5.00, which prints as "5.0 MB".
			viewHolder.txt_Size.setText(round((book.bookSize/1000000),2,BigDecimal.ROUND_HALF_UP) +" MB");
			viewHolder.txt_RevisionDate.setText(book.bookRevDateNum);
		}
		
		return view;
	}
	
	/**
	 * The double is converted exactly to a BigDecimal, scaled to the given number of places with
	 * the given mode, then converted back, so trailing zeros are dropped and 1.50 prints as 1.5.
	 */
	public static double round(double unrounded, int precision, int roundingMode){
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

		// Child views are found once per inflated row and cached on the view's tag for later
		// binds.
		if(tag == null || !(tag instanceof ViewHolder)){
			viewHolder = new ViewHolder();
			viewHolder.txt_BookPartNumber = (TextView) workingView.findViewById(R.id.installedbookpartnumberTextView);
			viewHolder.txt_RevisionDate = (TextView) workingView.findViewById(R.id.installedbookrevtextView);
			viewHolder.txt_Size = (TextView) workingView.findViewById(R.id.installedbooksizetextView);
			viewHolder.txt_Description = (TextView) workingView.findViewById(R.id.installedbookdescriptiontextView);
			viewHolder.btn_Edit = (Button) workingView.findViewById(R.id.installedbookedit);
			viewHolder.expiredView =(ImageView)workingView.findViewById(R.id.expiredUpView); 
			
			workingView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) tag;
		}
		return viewHolder;
	}

	private static class ViewHolder{
		//All the views in the list row
		public TextView txt_BookPartNumber;
		public TextView txt_Size;
		public TextView txt_Description;
		public TextView txt_RevisionDate;
		public ImageView expiredView;
		public Button btn_Edit;
	}
}
