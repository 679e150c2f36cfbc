/*
 * Shows a full-screen preview of a bitmap, a remote image loaded through an authenticated Picasso
 * instance, or a looping video, inside a SnapDialog built from dialog_image_preview. registerIds
 * looks up the image, video and progress views, so it must run before any preview method. Each
 * preview method hides the other media view and refits the window through adjustScreenSettings.
 */
package com.dravonix.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dravonix.R;
import com.dravonix.googlephotos.Util;
import com.squareup.picasso.Callback;

public class ImagePreviewDialog extends SnapDialog {

	SnapDialog mDialog;
	Context mContext;


	ImageView ivPreview;

	VideoView vvPreview;
	ProgressBar pbPlayer;

	public ImagePreviewDialog(Activity context) {
		super(context, R.layout.dialog_image_preview,true);
	}

	@Override
	public void registerIds(View view) {
		ivPreview = (ImageView) findViewById(R.id.ivPreview);
		vvPreview = (VideoView) findViewById(R.id.vvPreview);
		pbPlayer = (ProgressBar) findViewById(R.id.pbPlayer);
	}


	Bitmap bitmap;

	public void setImagePreview(Bitmap bitmap){
		ivPreview.setImageBitmap(bitmap);
		vvPreview.setVisibility(View.GONE);
		adjustScreenSettings(false);
	}

	/**
	 * The image stays hidden behind the progress bar until Picasso reports success or an error;
	 * on error the empty_photo placeholder is shown.
	 */
	public void setImagePreview(Context context, String path, String authToken){

		vvPreview.setVisibility(View.GONE);

		pbPlayer.setVisibility(View.VISIBLE);
		ivPreview.setVisibility(View.INVISIBLE);

		// The token goes to Util.getAuthPicasso, fit().centerInside() scales the image to the view
		// without cropping, and both callbacks end in the same visible state.
		Util.getAuthPicasso(context,authToken).load(Uri.parse(path)).placeholder(R.drawable.empty_photo).error(R.drawable.empty_photo).fit().centerInside().into(ivPreview ,new Callback() {
			@Override
			public void onSuccess() {
				adjustScreenSettings(false);
				pbPlayer.setVisibility(View.INVISIBLE);
				ivPreview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {
				adjustScreenSettings(false);
				pbPlayer.setVisibility(View.INVISIBLE);
				ivPreview.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setVideoPreview(String path,boolean isLocalPath){
		pbPlayer.setVisibility(View.VISIBLE);
		// The video stays fully transparent, with the progress bar showing, until 250 ms after
		// preparation.
		vvPreview.setAlpha(0);
		vvPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setLooping(true);
				// new Handler() uses the looper of the thread that runs onPrepared.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						vvPreview.setAlpha(1);
					}
				}, 250);
				pbPlayer.setVisibility(View.INVISIBLE);

			}
		});
		// Local files go through setVideoPath, and anything else is parsed as a URI.
		if(isLocalPath)
			vvPreview.setVideoPath(path);
		else{
			Uri uri = Uri.parse(path);
			vvPreview.setVideoURI(uri);
		}
		ivPreview.setVisibility(View.GONE);
		adjustScreenSettings(true);
		// Playback is requested right after the source is set, before preparation finishes;
		// onPrepared then makes it loop.
		vvPreview.start();
	}


	/**
	 * Keeps the existing window attributes, removes the background and centres a window that fills
	 * the screen for both images and videos.
	 */
	private void adjustScreenSettings(boolean isForVideo) {

		getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		Window window = getWindow();
		wmlp.copyFrom(window.getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;

		if(isForVideo)
			wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		else
			wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;


		wmlp.gravity = Gravity.CENTER;
		window.setAttributes(wmlp);

	}


	/**
	 * All setup happens in registerIds and the preview methods, so these hooks are empty.
	 */
	@Override
	public void populateViews() {

	}

	@Override
	public void setListeners() {

	}

	@Override
	public void setGlobalVariables() {

	}

	@Override
	public void registerCallbacks() {

	}
}
