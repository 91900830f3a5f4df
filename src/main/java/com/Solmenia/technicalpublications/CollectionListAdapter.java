/*
 * Binds collection rows. Each getView call first recomputes the row's update count and expiry flag
 * from the database, then loads the collection's icon from external storage and fills in the title
 * and status text. checkUpdateAndExpired writes its result into the shared fields collection and
 * numberOfUpdates, and getView reads them right afterwards, so the two must run in that order for
 * the same item. Row views are recycled through a ViewHolder kept on each view's tag.
 */
package com.Solmenia.technicalpublications;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CollectionListAdapter extends ArrayAdapter<CollectionObject> {

	private final int rowLayoutResource;
	/**
	 * collectionIcon is appended directly after the trailing slash to build each icon's file path.
	 */
	String iconImageLocation = Environment.getExternalStorageDirectory().toString() + "/AircraftImages/" ;
	CollectionObject collection;
	/**
	 * Compared against "Flight" in getView, so it must be non-null or every row bind throws.
	 */
	String _selectedtab = null;
	int numberOfUpdates = 0;
	
	public CollectionListAdapter( Context context, int rowLayoutResource,String _tab) {
		super(context,0);
		this.rowLayoutResource = rowLayoutResource;
		_selectedtab = _tab;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = getWorkingView(convertView);
		ViewHolder viewHolder = getViewHolder(view);
		
		// Kept in a field because checkUpdateAndExpired reads the current item from here rather
		// than taking a parameter.
		collection = getItem(position);
		
		checkUpdateAndExpired();
		
		File imgFile = new  File(iconImageLocation + collection.collectionIcon);
        // A missing file falls back to the bundled placeholder, so a recycled row never keeps the
        // previous collection's bitmap.
        if(imgFile.exists()){
        	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        	viewHolder.aircraftIcon.setImageBitmap(myBitmap);
        }else{
        	viewHolder.aircraftIcon.setImageResource(R.drawable.noaircraft);
        }
		    
        
        //If on flight tab have diff text color
		if (_selectedtab.equals("Flight")){
			viewHolder.collectionName.setTextColor(Color.parseColor("#3c3c3c")); 
		}else{
			viewHolder.collectionName.setTextColor(Color.WHITE); 
		}
		
		viewHolder.collectionName.setText(collection.collectionLine1 + " " + collection.collectionLine2);

        // Both status views are hidden first so a recycled row does not keep the last collection's
        // text; infoImage is never made visible again in this method.
        viewHolder.collectionInfo.setVisibility(View.INVISIBLE);
        viewHolder.infoImage.setVisibility(View.INVISIBLE);
        
        
        // One update shows "Update Available"; three updates show "3 Updates Available".
        if (collection.collectionUpdateAvailable != null && numberOfUpdates > 0){
			if ((numberOfUpdates) == 1){
				viewHolder.collectionInfo.setText("Update Available");
			}
			
			if ((numberOfUpdates) > 1){
				viewHolder.collectionInfo.setText(numberOfUpdates+" Updates Available");
			}
			viewHolder.collectionInfo.setVisibility(View.VISIBLE);
		}
		
		// Checked after the update text, so an expired subscription replaces any update message in
		// the same view.
		if (collection.collectionSubscriptionExpired != null){
			viewHolder.collectionInfo.setText("Subscription Expired");
			viewHolder.collectionInfo.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	private View getWorkingView(View convertView){
		View workingView = null;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			// Inflating with a null parent skips the list's layout params, and the row is returned
			// unattached.
			workingView = inflater.inflate(rowLayoutResource, null);
		}else{
			workingView =  convertView;
		}
		return  workingView;
	}

	private ViewHolder getViewHolder(View workingView){
		Object tag = workingView.getTag();
		ViewHolder viewHolder = null;

		// A view without a holder tag has its child views looked up once and cached on the tag, so
		// later binds of that recycled view skip findViewById.
		if(tag == null || !(tag instanceof ViewHolder)){
			viewHolder = new ViewHolder();
			viewHolder.aircraftIcon =(ImageView)workingView.findViewById(R.id.aircraftImage); 
			viewHolder.infoImage =(ImageView)workingView.findViewById(R.id.infoImage);
			viewHolder.collectionName = (TextView) workingView.findViewById(R.id.collectionTitle);

			viewHolder.collectionInfo = (TextView) workingView.findViewById(R.id.infoTextView);
			
			workingView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) tag;
		}
		return viewHolder;
	}

	private static class ViewHolder{
		public ImageView aircraftIcon;
		public ImageView infoImage; 
		public TextView collectionName;
		public TextView collectionInfo;
		
	}
	
	/**
	 * Opens a new database connection on every bind, fetches this collection's books through
	 * ServerRequests.getBooks, and counts only books stored on the device.
	 */
	public void checkUpdateAndExpired(){
		
		//Flag the collection if any of its books on the device has an update or an expired subscription
		Database db = new Database(MyApplication.getAppContext());
		db.open();
		Cursor c = db.getBooksWithCollection(collection.collectionID);
		ArrayList<BookObject> list = ServerRequests.getBooks(c);
		// Reset on each call because the field is shared across rows; for example, two on-device
		// books with updates plus one off-device book with an update give 2.
		numberOfUpdates = 0;
		for (BookObject b: list){
			if (b.bookOnDevice){
				if (b.bookUpdateAvailable != null){
					numberOfUpdates++;
					collection.collectionUpdateAvailable = "YES";
				}
				if (b.bookSubscriptionExpired){
					collection.collectionSubscriptionExpired = "YES";
				}
			}
		}
		
		db.close();
	}
}
