/*
 * Callback reporting whether CANCEL or OK was pressed on a SnapDialog.
 */
package com.dravonix.dialog;

public interface OnSnapMessageDialogButtonClick {

	public abstract void onButtonClick(SnapDialog dialog,int button);
	public static int CANCEL = 1;
	public static int OK = 2;

}
