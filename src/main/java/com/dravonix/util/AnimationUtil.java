package com.dravonix.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Shows a hidden view with an animation and reports its steps to the listener.
 */
public class AnimationUtil {

	public interface AnimationListener {
		boolean onAnimationStart(View view);

		boolean onAnimationEnd(View view);

		boolean onAnimationCancel(View view);
	}

	static AnimatorListenerAdapter adapter(final View view, final AnimationListener listener) {
		return new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (listener != null)
					listener.onAnimationStart(view);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (listener != null)
					listener.onAnimationEnd(view);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (listener != null)
					listener.onAnimationCancel(view);
			}
		};
	}

	/**
	 * Makes the view visible with a circular reveal from its right end (API 21+). It runs after the
	 * next layout pass, since a view that was gone has no size yet; a detached view just shows.
	 */
	@TargetApi(21)
	public static void reveal(final View view, final AnimationListener listener) {
		view.setVisibility(View.VISIBLE);
		view.post(new Runnable() {
			@Override
			public void run() {
				AnimatorListenerAdapter steps = adapter(view, listener);
				if (!ViewCompat.isAttachedToWindow(view)) {
					steps.onAnimationStart(null);
					steps.onAnimationEnd(null);
					return;
				}
				int width = view.getWidth(), height = view.getHeight();
				Animator animator = ViewAnimationUtils.createCircularReveal(view, width, height / 2, 0,
						(float) Math.hypot(width, height));
				animator.addListener(steps);
				animator.start();
			}
		});
	}

	public static void fadeInView(View view, int duration, AnimationListener listener) {
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1f).setDuration(duration).setListener(adapter(view, listener));
	}
}
