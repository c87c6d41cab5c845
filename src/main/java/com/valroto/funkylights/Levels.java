package com.valroto.funkylights;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

/** Handles the screen where the player picks one of the 100 levels. **/
public class Levels extends Activity {
	private static final int[] PARTS = {R.string.levels_part_1, R.string.levels_part_2,
			R.string.levels_part_3, R.string.levels_part_4, R.string.levels_part_5};
	
	private GridLayout levelGrid;
	private final int[] states = new int[100];
	
	/** Override for when the activity starts. **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the main layout to levels
		setContentView(R.layout.activity_levels);
		
		levelGrid = findViewById(R.id.gl_levels);
		
		// one button a level, numbered from 1
		for (int index = 0; index < states.length; ++index) {
			final int level = index + 1;
			TextView levelButton = (TextView) getLayoutInflater().inflate(R.layout.item_level, levelGrid, false);
			levelButton.setText(String.valueOf(level));
			levelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLevel(level);
				}
			});
			levelGrid.addView(levelButton);
		}
	}
	
	/** Override for when the screen comes back to the front: Main and Purchase change progress. **/
	@Override
	protected void onResume() {
		super.onResume();
		
		// 20 states a part joined by ';': 0 locked, 10 open, 11 completed
		SharedPreferences levelPrefs = getSharedPreferences(getString(R.string.levels), MODE_PRIVATE);
		for (int part = 0; part < PARTS.length; ++part) {
			String[] partStates = levelPrefs.getString(getString(PARTS[part]),
					getString(part == 0 ? R.string.default_levels_1 : R.string.default_levels_2)).split(";");
			for (int index = 0; index < 20; ++index) {
				int level = part * 20 + index;
				states[level] = Integer.valueOf(partStates[index]);
				levelGrid.getChildAt(level).setBackgroundResource(states[level] == 11 ? R.color.level_completed
						: states[level] == 10 ? R.color.level_open : R.color.level_locked);
			}
		}
	}
	
	/** Start Main on an open or completed level; a locked one opens nothing. **/
	private void openLevel(int level) {
		if (states[level - 1] != 0) {
			Intent main = new Intent(Levels.this, Main.class);
			main.putExtra("level", level);
			main.putExtra("layout_width", getIntent().getIntExtra("layout_width", 320));
			startActivity(main);
		}
	}
}
