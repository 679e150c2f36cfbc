/*
 * Displays a book cover tile with an upload progress bar, a download spinner and a dark overlay,
 * and forwards taps and long presses to a listener while the tile is briefly disabled. setView
 * chooses the cover source and draws the starting progress from Util.getCurrentProgress. Later
 * changes arrive through updateUploadProgress, updateDownloadProgress or setDownloading. Overlay
 * visibility follows the book's status via Util, while the upload bar also depends on the
 * percentage passed in. Only the constructor that takes the listener and image fetcher sets them,
 * and the click handlers and cover loading rely on both.
 */
package com.dravonix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravonix.R;
import com.dravonix.enums.TypeOfMedias;
import com.dravonix.listener.OnTopBookClick;
import com.dravonix.model.Book;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class TopBookView extends LinearLayout {
    Context mContext;
    Book mBook;
    OnTopBookClick mListener;
    ProgressBar progressBarBook;
    ImageView ivBookCover;
    // Picasso keeps only a weak reference to a Target, so the pending cover load is held here.
    Target coverTarget;
    ProgressBar progressBarDownloadBook;
    View darkCover;
    ImageFetcher mImageFetcher;

    public TopBookView(Context context, Book book, OnTopBookClick listener, ImageFetcher imageFetcher){
        super(context);
        mContext=context;
        mBook=book;
        mListener=listener;
        mImageFetcher = imageFetcher;
        // The fields are assigned before initView and setView, so cover loading can already use
        // mImageFetcher.
        initView();
        setView(book);
    }

    public TopBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TopBookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    void initView(){
        inflate(getContext(), R.layout.view_top_book, this);
        progressBarBook = (ProgressBar) findViewById(R.id.progressBarBook);
        progressBarDownloadBook = (ProgressBar) findViewById(R.id.pbDownloadingFiles);
        darkCover = findViewById(R.id.darkCover);
        ivBookCover = (ImageView) findViewById(R.id.ivBookCover);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the view for one second after a tap keeps repeated taps from reaching
                // the listener; the Handler posts the re-enable on the thread that created it.
                v.setEnabled(false);
                mListener.onTopBookClick(getBook());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                v.setEnabled(false);
                mListener.onTopBookLongClick(getBook());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
                return false;
            }
        });
    }
    
    public void setView(final Book book){
        setBookUploadProgress(book, Util.getCurrentProgress(book));
        // The remote thumbnail is fetched through Picasso only on a book's first load with a valid
        // link. After one success the flag is cleared and the book saved, so later calls go
        // through Util.setImage. A failed load changes nothing, so the flag stays set and the next
        // setView tries again.
        if(Util.isStringValid(book.getPhotoThumbLink()) && book.hasGooglePhotosThumbInFirstLoad()){
            Picasso.with(mContext).load(book.getPhotoThumbLink()).into(coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Util.setRoundedImage(mContext, ivBookCover, bitmap);
                    mImageFetcher.getmImageCache().addBitmapToCache(book.getPhotoThumbLink(), bitmap);
                    book.setHasGooglePhotosThumbInFirstLoad(false);
                    book.setTypeOfMedias(TypeOfMedias.NOT_IDENTIFIED.ordinal());
                    Book.saveBook(book);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } else {
            Util.setImage(mContext, mImageFetcher, ivBookCover, book, R.drawable.story_placeholder);
        }
    }

    public Book getBook(){
        return mBook;
    }

    public void setBookStatus(int status){
        mBook.setStatus(status);
    }

    public void updateUploadProgress(Book book, int uploadingFilesProgress){
        // Copies the new status onto the held book before redrawing the bar from the passed book.
        setBookStatus(book.getStatus());
        setBookUploadProgress(book, uploadingFilesProgress);
    }

    public void updateDownloadProgress(Book book){
        progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? VISIBLE : GONE);
        darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? VISIBLE : GONE);
    }

    private void setBookUploadProgress(Book book, int uploadingFilesProgress) {
        // This status-based visibility holds only when the percentage is zero or less; a positive
        // percentage overrides it below.
        progressBarBook.setVisibility(Util.showUploadProgress(book.getStatus()) ? VISIBLE : INVISIBLE);
        if(uploadingFilesProgress > 0) {
            // The bar only moves forward, one step at a time up to the target: with the bar at 40,
            // a value of 55 steps it through 41 to 55, while a value of 30 leaves it at 40.
            if(uploadingFilesProgress >= progressBarBook.getProgress() && uploadingFilesProgress > progressBarBook.getProgress()) {
                while (progressBarBook.getProgress() < uploadingFilesProgress) {
                    progressBarBook.setProgress(progressBarBook.getProgress() + 1);
                }
            }
            if (uploadingFilesProgress < 100) {
                progressBarBook.setVisibility(VISIBLE);
            }
            else{
                // Reaching 100 hides the bar and returns it to 0, so the next upload starts from
                // empty.
                progressBarBook.setVisibility(INVISIBLE);
                progressBarBook.setProgress(1);
                progressBarBook.setProgress(0);
            }
        } else {
            // With no positive progress, the bar is reset only if it was left full at 100.
            if (progressBarBook.getProgress() == 100) {
                progressBarBook.setVisibility(INVISIBLE);
                progressBarBook.setProgress(1);
                progressBarBook.setProgress(0);
            }
        }
        progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? VISIBLE : GONE);
        darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? VISIBLE : GONE);
    }

    public void setDownloading() {
        // Forces the downloading look whatever the status is, and restores full cover opacity.
        progressBarBook.setVisibility(INVISIBLE);
        progressBarDownloadBook.setVisibility(VISIBLE);
        darkCover.setVisibility(VISIBLE);
        ivBookCover.setAlpha(1f);
    }
}
