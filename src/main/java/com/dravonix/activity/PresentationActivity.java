/*
 * Shows a full-screen intro screen that loops a bundled video behind a start button and a terms
 * link. The terms link opens SubscriptionTermsActivity. Start opens LoginActivity for a result,
 * and an OK result for LOGIN_REQUEST is passed back as this activity's own OK result before it
 * finishes, so its caller learns that login completed. onResume restarts the video when it is not
 * playing.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.dravonix.R;
import com.dravonix.view.SnapRectangularButtonView;
import com.dravonix.view.SnapTextView;

public class PresentationActivity extends SnapActivity {

	private static final int LOGIN_REQUEST = 105;

	private VideoView videoView;

	private SnapRectangularButtonView srbStart;

	private SnapTextView stvTermsOfSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, so it comes ahead of
		// super.onCreate, which receives the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.activity_presentation);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void registerCallbacks() {

	}

	@Override
	public void registerIds(View view) {
		srbStart = (SnapRectangularButtonView) findViewById(R.id.srbStart);
		stvTermsOfSubscription = (SnapTextView) findViewById(R.id.stvTermsOfSubscription);
		videoView = (VideoView) findViewById(R.id.video_view);
	}

	@Override
	public void setListeners() {
		stvTermsOfSubscription.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PresentationActivity.this, SubscriptionTermsActivity.class);
				startActivity(intent);
			}
		});

		srbStart.setButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PresentationActivity.this, LoginActivity.class);
				startActivityForResult(intent, LOGIN_REQUEST);
			}
		});
	}

	@Override
	public void setGlobalVariables() {

	}

	@Override
	public void populateViews() {
		setUpVideoBackground();
	}

	public void setUpVideoBackground() {

		// Builds an android.resource URI from the package name and the raw resource id, so the
		// video is read from the app's own resources.
		String path = "android.resource://" + getPackageName() + "/" + R.raw.snapnbooktutorial;
		videoView.setVideoURI(Uri.parse(path));

		// loop the background video
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Looping can only be set on the MediaPlayer that the VideoView hands over once it
				// has prepared the video.
				mp.setLooping(true);
			}
		});

		videoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!videoView.isPlaying()) {
			videoView.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other outcome, such as a cancelled login, leaves this screen open so the user can
		// try again.
		if (resultCode == RESULT_OK && requestCode == LOGIN_REQUEST) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
