/*
 * Lets the user pick one audio track from the device's media library and places it into a
 * three-slot audio list received from the caller, returning the updated list. The slot is chosen
 * by the int code passed in REQUEST when the activity starts.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.model.Audio;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;

import java.io.File;
import java.util.ArrayList;

public class SelectMusicActivity extends SnapActivity{
	
	public static final String REQUEST = "request";
	public static final String AUDIO_FILE = "audio_file";
	
	Button btOpenMusicLibrary;
	SnapHorizontalBar horizontalBarTop;
	
	int requestFrom;
	/**
	 * Slots 0, 1 and 2 are replaced by index in onActivityResult, so callers using a code other
	 * than 104 must pass at least three items.
	 */
	ArrayList<Audio> audios = new ArrayList<Audio>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_select_music);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		GoogleAnalyticsTracker.trackScreen("Select Music");
	}
	
	@Override
	public void setGlobalVariables() {
		requestFrom = getIntent().getIntExtra(REQUEST, 0);
		audios = getIntent().getParcelableArrayListExtra(AUDIO_FILE);
	}

	@Override
	public void registerIds(View view) {
		btOpenMusicLibrary = (Button) findViewById(R.id.btOpenMusicLibrary);
		horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopSelectMusicActivity);
	}

	@Override
	public void setListeners() {
		btOpenMusicLibrary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_PICK on external audio content opens the system picker, whose answer
				// returns to onActivityResult with request code 0.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 0);
			}
		});

		horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectMusicActivity.this.finish();
			}
		});

	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick leaves the activity open; an OK result with no data closes it without
		// setting a result.
		if (resultCode == Activity.RESULT_OK) {
			Audio audio;
			if (intent != null) {
				Uri returnUri;
				returnUri = intent.getData();

				File audioFile = new File(returnUri.getPath());
				
				audio = Util.getAudioFile(Util.getFileName(returnUri, getContentResolver()) , getContentResolver());
				
				// The picked audio is flagged NeedToUpload.
				audio.setFileStatus(FileStatus.NeedToUpload.ordinal());
				
				// 104 replaces the whole list with the picked track plus two blank placeholders,
				// giving three slots; 101, 102 and any other code replace slot 0, 1 or 2. For
				// example, code 102 with [A, B, C] gives [A, picked, C].
				if (requestFrom == 104){
					audios.clear();
					audios.add(0, audio);
					
					Audio audioBlank =new Audio("", "", "", "-", 0d);
					audios.add(1, audioBlank);
					
					Audio audioBlank2 =new Audio("", "", "", "-", 0d);
					audios.add(2, audioBlank2);
				}else if (requestFrom == 101){
					audios.remove(0);
					audios.add(0, audio);
				} else if (requestFrom == 102){
					audios.remove(1);
					audios.add(1, audio);
				}else{
					audios.remove(2);
					audios.add(2, audio);
				}
				
				Intent resultIntent = new Intent();
				resultIntent.putParcelableArrayListExtra(AUDIO_FILE, audios);
				setResult(Activity.RESULT_OK, resultIntent);
			}
			SelectMusicActivity.this.finish();
		}
	}

	@Override
	public void populateViews() {
	}

	@Override
	public void registerCallbacks() {
	}

}
