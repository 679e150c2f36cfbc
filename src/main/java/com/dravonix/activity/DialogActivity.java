/*
 * Hosts a message dialog whose title and message come from the launching intent's extras, so the
 * activity exists only to show it. Any dialog button, or the back key, finishes the activity, and
 * onDestroy dismisses a dialog that is still showing.
 */
package com.dravonix.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.dialog.SnapMessageDialog;
import com.dravonix.util.Util;

public class DialogActivity extends Activity {

	public static String TITLE_EXTRA = "title";

	public static String MESSAGE_EXTRA = "message";

	private SnapMessageDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These empty defaults apply only when there is no intent; an intent lacking either extra
		// gives null from getStringExtra instead.
		String title = "", message = "";

		if (Util.isObjectNotNull(getIntent())) {
			title = getIntent().getStringExtra(TITLE_EXTRA);
			message = getIntent().getStringExtra(MESSAGE_EXTRA);
		}

		dialog = new SnapMessageDialog(this, false, new OnSnapMessageDialogButtonClick() {

			public void onButtonClick(SnapDialog snapDialog, int button) {
				finish();
			}
		});

		// When the title is not accepted by Util.isStringValid, the title area is hidden rather
		// than shown empty.
		if (Util.isStringValid(title)) {
			dialog.setTittle(title);
		} else {
			dialog.hideTitle();
		}

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				// Only the back key is consumed (true), so the dialog's own back handling is
				// skipped; every other key passes through to the dialog.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		dialog.setMessage(message);

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

}
