package pl.ixdavia.fogger.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dravonix.util.Blur;

import pl.ixdavia.fogger.R;

/**
 * Shows a dialog over a blurred picture of the activity; the picture fades in with the dialog and
 * is removed when the dialog is dismissed.
 */
public class DialogWithBlurredBackgroundLauncher {
	// The activity is drawn at a quarter of its size before blurring.
	private static final int SCALE = 4;
	private final Activity activity;

	public DialogWithBlurredBackgroundLauncher(Activity activity) {
		this.activity = activity;
	}

	public void showDialog(Dialog dialog) {
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		final View layer = LayoutInflater.from(activity).inflate(R.layout.blur_dialog_container, decor, false);
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			Bitmap picture = Bitmap.createBitmap(decor.getWidth() / SCALE, decor.getHeight() / SCALE, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(picture);
			canvas.scale(1f / SCALE, 1f / SCALE);
			decor.draw(canvas);
			((ImageView) layer.findViewById(R.id.blur_background)).setImageBitmap(new Blur(activity, 10).transform(picture));
		}
		decor.addView(layer);
		layer.startAnimation(AnimationUtils.loadAnimation(activity, com.dravonix.R.anim.activity_fade_in));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				decor.removeView(layer);
			}
		});
		dialog.show();
	}
}
