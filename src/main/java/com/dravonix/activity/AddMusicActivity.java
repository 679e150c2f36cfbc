/*
 * Lets the user review and edit up to three audio tracks received under the "audio_file" extra,
 * shows them in three song items, and returns the edited list to the caller. setGlobalVariables
 * reads that list and fills a three-slot removal list. The library bar opens the system audio
 * picker with a request code based on how many tracks there are, and onActivityResult adds the
 * chosen track and shifts titles into place. Cancelling an item drops it from the list and records
 * synchronized tracks in removedAudios. The bottom bar returns both lists with RESULT_OK.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import com.dravonix.R;
import com.dravonix.model.Audio;
import com.dravonix.service.FileStatus;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapNewSongItem;

import java.util.ArrayList;
import java.util.Iterator;

public class AddMusicActivity extends SnapActivity {
	
	public static final int REQUEST_SONG_1 = 101;
	public static final int REQUEST_SONG_2 = 102;
	public static final int REQUEST_SONG_3 = 103;
	
	/**
	 * Result extra key for the three-slot list of removed synchronized tracks; the kept tracks go
	 * back under the same "audio_file" key used for input.
	 */
	public static final String EXTRA_REMOVED_AUDIOS = "removed_audios";
	
	SnapNewSongItem snsSong1;
	SnapNewSongItem snsSong2;
	SnapNewSongItem snsSong3;
	
	SnapHorizontalBar horizontalBarBottom;
	SnapHorizontalBar horizontalBarTop;
	SnapHorizontalBar horizontalBarOpenMusicLibrary;
	
	ArrayList<Audio> audios = new ArrayList<Audio>();
	ArrayList<Audio> removedAudios = new ArrayList<Audio>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState,R.layout.activity_add_music);
	}

	@Override
	public void setGlobalVariables() {
		audios = getIntent().getParcelableArrayListExtra("audio_file");
		// Three placeholder entries so that removeSong can replace slots 0 to 2 by index; a slot
		// that is never replaced is returned as its placeholder.
		removedAudios.add(0, new Audio("","","","-",0.0));
		removedAudios.add(1, new Audio("","","","-",0.0));
		removedAudios.add(2, new Audio("","","","-",0.0));
	}

	@Override
	public void registerIds(View fragmentView) {
		snsSong1 = (SnapNewSongItem) findViewById(R.id.snsSong1);
		snsSong2 = (SnapNewSongItem) findViewById(R.id.snsSong2);
		snsSong3 = (SnapNewSongItem) findViewById(R.id.snsSong3);
		horizontalBarBottom = (SnapHorizontalBar) findViewById(R.id.horizontalBarBottomAddMusicActivity);
		horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopAddMusicActivity);
		horizontalBarOpenMusicLibrary = (SnapHorizontalBar) findViewById(R.id.horizontalBarOpenMusicLibrary);
	}

	@Override
	public void registerCallbacks() {
		
	}

	@Override
	public void setListeners() {
		final Intent intent = new Intent(this,SelectMusicActivity.class);
		horizontalBarOpenMusicLibrary.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The code tells onActivityResult which slot to fill: no tracks gives 101, one
				// gives 102, and two or more give 103.
				int requestCode = REQUEST_SONG_1;
				if(audios.size() <= 0)
					requestCode = REQUEST_SONG_1;
				else if(audios.size() <= 1)
					requestCode = REQUEST_SONG_2;
				else
					requestCode = REQUEST_SONG_3;
				
				// Opens the platform picker over external audio; its result arrives in
				// onActivityResult with the code chosen above.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, requestCode);
			}
		});
		
		horizontalBarTop.setRightButtonClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		snsSong1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		snsSong1.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeSong(snsSong1,0);
			}
		});
		
		snsSong2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		snsSong2.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeSong(snsSong2,1);
			}
		});
		
		snsSong3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		snsSong3.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeSong(snsSong3,2);
			}
		});
		
		horizontalBarBottom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        intent.putParcelableArrayListExtra("audio_file", audios);
		        intent.putParcelableArrayListExtra(EXTRA_REMOVED_AUDIOS,removedAudios);
		        setResult(RESULT_OK, intent);
		        finish();
			}
		});	
	}
	
	void removeSong(SnapNewSongItem snsSong,int position)
	{
		Iterator<Audio> iterator = audios.iterator();
		while (iterator.hasNext()) {
			Audio audio = (Audio) iterator.next();
			if(audio.getName() == snsSong.getMusicTitle())
			{
				// synchronized audios are kept in their slot so the caller can delete them
				if(audio.getFileStatus() == FileStatus.Syncronized.ordinal())
				{
					// Replaces the placeholder at this item's slot, so the list always keeps
					// exactly three entries.
					removedAudios.remove(position);
					removedAudios.add(position, audio);	
				}
				// Removing through the iterator allows the list to change while the loop is still
				// running over it.
				iterator.remove();
			}
		}
		
		snsSong.setVisibility(View.GONE);
		// One track has just been removed, so the list is below three and picking is offered
		// again.
		setButtonShowLibraryEnabled(true);
	}

	@Override
	public void populateViews() {
		
		if(audios != null)
		{
			// A missing or null slot gets the title "-", and the next line hides any item with
			// that title.
			snsSong1.setMusicTitle(audios.size() > 0 && audios.get(0) != null ? audios.get(0).getName() : "-",true);
			snsSong1.setVisibility(snsSong1.getMusicTitle().equals("-") ? View.GONE : View.VISIBLE);
			snsSong2.setMusicTitle(audios.size() > 1 && audios.get(1) != null ? audios.get(1).getName() : "-",true);
			snsSong2.setVisibility(snsSong2.getMusicTitle().equals("-") ? View.GONE : View.VISIBLE);
			snsSong3.setMusicTitle(audios.size() > 2 && audios.get(2) != null ? audios.get(2).getName() : "-",true);
			snsSong3.setVisibility(snsSong3.getMusicTitle().equals("-") ? View.GONE : View.VISIBLE);
			// Picking stays enabled only while there are at most two tracks.
			setButtonShowLibraryEnabled(audios.size() <= 2);
		}
		
		// Runs even when the list is null, so all three items always lose their add button and use
		// the gray title color.
		snsSong1.showAddMusicButton(false);
		snsSong1.setMusicNameColor(getResources().getColor(R.color.dark_gray));
		snsSong2.showAddMusicButton(false);
		snsSong2.setMusicNameColor(getResources().getColor(R.color.dark_gray));
		snsSong3.showAddMusicButton(false);
		snsSong3.setMusicNameColor(getResources().getColor(R.color.dark_gray));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Audio audio;
		if(resultCode == RESULT_OK && data != null)
		{
			Uri uri = data.getData();
			audio = Util.getAudioFile(Util.getFileName(uri, getContentResolver()), getContentResolver());
			// New picks are marked for upload, so cancelling them later never records them in
			// removedAudios.
			audio.setFileStatus(FileStatus.NeedToUpload.ordinal());
			audios.add(audio);
			
			if(requestCode == REQUEST_SONG_1)
			{
				snsSong1.setMusicTitle(audio.getName(), true);
				snsSong1.setVisibility(View.VISIBLE);
			}
			else if(requestCode == REQUEST_SONG_2)
			{
				// With one track left, it is moved into the first item so the new pick lands in
				// the second. For example, if only item 3 shows "A", item 1 becomes "A", item 3 is
				// hidden and item 2 shows the new track.
				if(snsSong2.getVisibility() == View.VISIBLE)
				{
					snsSong1.setMusicTitle(snsSong2.getMusicTitle(), true);
					snsSong1.setVisibility(View.VISIBLE);	
				}
				else if(snsSong3.getVisibility() == View.VISIBLE)
				{
					snsSong1.setMusicTitle(snsSong3.getMusicTitle(), true);
					snsSong1.setVisibility(View.VISIBLE);
					snsSong3.setVisibility(View.GONE);
				}
				snsSong2.setMusicTitle(audio.getName(), true);
				snsSong2.setVisibility(View.VISIBLE);
			}
			else if(requestCode == REQUEST_SONG_3)
			{
				// Titles shift down one item before the new track goes into item 3. For example,
				// items 2 "A" and 3 "B" become 1 "A", 2 "B", 3 new.
				if(snsSong3.getVisibility() == View.VISIBLE)
				{
					if(snsSong2.getVisibility() == View.VISIBLE)
					{
						snsSong1.setMusicTitle(snsSong2.getMusicTitle(), true);
						snsSong1.setVisibility(View.VISIBLE);	
					}
					snsSong2.setMusicTitle(snsSong3.getMusicTitle(), true);
					snsSong2.setVisibility(View.VISIBLE);	
				}
				
				snsSong3.setMusicTitle(audio.getName(), true);
				snsSong3.setVisibility(View.VISIBLE);
			}

			// A third track fills every item, so picking is disabled.
			if(audios.size() > 2)
				setButtonShowLibraryEnabled(false);
		}
		
		
	}
	
	/**
	 * Enabling also turns the bar purple, and disabling turns it light gray.
	 */
	void setButtonShowLibraryEnabled(boolean enable)
	{
		horizontalBarOpenMusicLibrary.setEnabled(enable);
		horizontalBarOpenMusicLibrary.setBackgroundColor(getResources().getColor(enable?R.color.purple:R.color.light_text_gray));
		
	}
	
	
}
