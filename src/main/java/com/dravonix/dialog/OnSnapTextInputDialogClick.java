/*
 * CANCEL and OK codes, which DateDialog also passes, plus a click callback.
 */
package com.dravonix.dialog;

public interface OnSnapTextInputDialogClick {

	public static int CANCEL = 1;
	public static int OK = 2;

	public void onButtonClick(int button, String message, boolean shouldKeep);

}
