package com.valroto.funkylights;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

/** Handles the splash screen that displays first when the app is opened. **/
public class Splash extends Activity {
	private RelativeLayout splashLayout;
	
	/** Override for when the activity starts. **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the main layout to splash
		setContentView(R.layout.activity_splash);
		
		splashLayout = findViewById(R.id.rl_splash);
		
		// this timed event goes out to the Levels class after the specified delay
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// create the intent and pass along the splash layout width for scaling
				Intent levels = new Intent(Splash.this, Levels.class);
				levels.putExtra("layout_width", splashLayout.getMeasuredWidth());
				
				// send the player to the levels screen, unless they left the splash first
				if (!isFinishing()) startActivity(levels);
				finish();
			}
		}
		, 1000L);
	}
}
