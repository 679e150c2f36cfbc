/*
 * Callback that receives the BookDate chosen as a validity date.
 */
package com.dravonix.dialog;

import com.dravonix.model.BookDate;

public interface OnDateSelectedListener {

	void onValiditySelected(BookDate bookDate);
}
