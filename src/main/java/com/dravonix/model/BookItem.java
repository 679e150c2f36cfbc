/*
 * View holder for one book row: the cover ImageView goes to BitmapViewHolder's constructor, and
 * the public fields hold the row's text views, icons, selection checkbox, progress bars, buttons
 * and dark overlay. The constructor sets none of them, so calling code must assign them.
 */
package com.dravonix.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravonix.assyncClasses.BitmapViewHolder;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;

public class BookItem extends BitmapViewHolder {
    public SnapTextView setBookName;
    public SnapTextView setBookUpdate;
    public ImageView ivPrivate;
    public ImageView ivOtherUserBook;
    public CheckBox scbSelectBook;
    public ProgressBar progressBarBook;
    public ProgressBar progressBarDownloadBook;
    public SnapTextView stvNumberOfMedias;
    public SnapTextView stvLastUpdate;
    public LinearLayout llBookButtons;
    public SnapImageButton ivPlayBook;
    public SnapImageButton ivShareBook;
    public View darkCover;

    public BookItem(ImageView imageView) {
        super(imageView);
    }
}
