/*
 * Shows a help screen with two actions. One opens the user's choice of mail app with a support
 * address and a fixed subject filled in, and the other leaves the screen through the normal back
 * handling.
 */
package com.Solmenia.technicalpublications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class HelpActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
		
		Button btn_Email = (Button) findViewById(R.id.emailsupportButton);
		Button btn_Close = (Button) findViewById(R.id.helpcloseButton);
		
		btn_Email.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {                   
		    	// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						   "mailto","support@publications.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Document Support Android");
				startActivity(Intent.createChooser(emailIntent, "Send email...")); 
				
			}
		});
		
		btn_Close.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {                   
		    	onBackPressed();
			}
		});
	}
}
