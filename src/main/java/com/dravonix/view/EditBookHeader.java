/*
 * Compound header that shows a book's cover, name, date and upload percentage inside a
 * LinearLayout. Each constructor inflates the child layout and looks up its views, then stores the
 * context. setView fills the views from a Book. Separate setters replace the cover with a rotated,
 * rounded bitmap or set the name or date text, and the edit button's handler and visibility are
 * set from outside.
 */
package com.dravonix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.dravonix.R;
import com.dravonix.model.Book;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.math.BigDecimal;

public class EditBookHeader extends LinearLayout {

    ProgressBar progressBarBook;
    ImageView ivBookCover;
    SnapTextView stvBookName;
    SnapTextView stvBookUpdate;
    SnapImageButton ivEditBook;

    Context mContext;

    public void hideEditButton(boolean shouldHide){
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        ivEditBook.setVisibility(shouldHide ? INVISIBLE : VISIBLE);
    }

    public EditBookHeader(Context context) {
        super(context);
        initView(null);
        // mContext is assigned after initView, so initView uses getContext(); setBookCover reads
        // mContext and so works only after construction.
        this.mContext = context;
    }

    public EditBookHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
        this.mContext = context;
    }

    public EditBookHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
        this.mContext = context;
    }

    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_edit_book_header, this);

        ivBookCover = (ImageView) findViewById(R.id.ivBookCover);
        progressBarBook = (ProgressBar) findViewById(R.id.progressBarBook);
        stvBookName = (SnapTextView) findViewById(R.id.stvBookName);
        stvBookUpdate = (SnapTextView) findViewById(R.id.stvBookUpdate);
        ivEditBook = (SnapImageButton) findViewById(R.id.ivEditBook);
    }

    public void setView(Book book) {
        if (Util.isObjectNotNull(book)) {
            setBookCover(book);

            // A null or empty name leaves the current text unchanged.
            if (book.getName() != null && !book.getName().equals("")) {
                stvBookName.setText(book.getName());
            }

            // Dates shorter than ten characters are shown as they are, and longer ones go through
            // DateUtil.getMonthYearString; a null, empty or 0000-00-00 date shows a dash.
            if(book.getStringDate() != null && book.getStringDate().length() < 10){
                stvBookUpdate.setText(book.getStringDate() != null && !book.getStringDate().equals("") && !book.getStringDate().equals("0000-00-00") ? book.getStringDate() : "-");

            }else{
                stvBookUpdate.setText((book.getStringDate() != null && !book.getStringDate().equals("") && !book.getStringDate().equals("0000-00-00") ? DateUtil.getMonthYearString(book.getStringDate()) : "-"));
            }

            int percentProgress = 0;
            // With zero media the progress stays 0 and no division happens.
            if (book.getNumberOfMedias() != 0) {
                BigDecimal numberOfMedias = new BigDecimal(book.getNumberOfMedias());
                BigDecimal percentage = new BigDecimal(100);
                // 100 is divided by the media count to two decimals half-up, multiplied by the
                // uploaded count, then rounded up to a whole number (rounding mode 0 is ROUND_UP).
                // For 3 media with 2 uploaded, 33.33 × 2 = 66.66, which gives 67.
                BigDecimal div = percentage.divide(numberOfMedias, 2, BigDecimal.ROUND_HALF_UP);
                BigDecimal mul = div.multiply(new BigDecimal(book.getMediasAlreadyUploaded()));
                mul = mul.setScale(0,0);
                percentProgress = mul.intValue();
                // Rounding can overshoot. For 7 of 7 uploaded, 14.29 × 7 = 100.03, which rounds up
                // to 101 and is capped here at 100.
                if (percentProgress > 100) {
                    percentProgress = 100;
                }
            }
            progressBarBook.setProgress(percentProgress);
            progressBarBook.setVisibility(INVISIBLE);
        }
    }

    public void setBookCover(Book book) {
        Util.setImage(mContext, null, ivBookCover, book, R.drawable.story_placeholder);
    }

    public void setEditBookListener(View.OnClickListener onClickListener) {
        ivEditBook.setButtonClickListener(onClickListener);
    }

    /**
     * A null bitmap changes nothing. orientation must be non-null because equals is called on it.
     * Only 90, 180 and 270 rotate; any other string keeps the pixels as they are.
     */
    public void setBookCover(Bitmap bitmap, String orientation) {
        if (bitmap != null) {
            Bitmap bitmapCover = bitmap;

            JniBitmapHolder holder = new JniBitmapHolder();
            holder.storeBitmap(bitmap);
            if (orientation.equals("90")) {
                holder.rotateBitmapCw90();
            } else if (orientation.equals("180")) {
                holder.rotateBitmap180();
            }else if (orientation.equals("270")){
                holder.rotateBitmapCcw90();
            }

            // If reading the result back throws OutOfMemoryError, bitmapCover keeps the unrotated
            // input, and a null result also falls back to the input below.
            try {
                bitmapCover = holder.getBitmapAndFree();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            Bitmap coverCircle = null;
            coverCircle = BitmapHelper.getRoundedBitmap(Util.isObjectNotNull(bitmapCover) ? bitmapCover : bitmap, (int) getResources().getDimension(R.dimen.rounded_bitmap));

            // If rounding yields null, the placeholder drawable is decoded and shown rounded
            // instead.
            if (coverCircle != null) {
                setCover(coverCircle);
            } else {
                Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.story_placeholder);
                Util.setRoundedImage(mContext, ivBookCover, defaultAvatar);
            }
        }
    }

    private void setCover(Bitmap coverCircle) {
        Util.setRoundedImage(mContext, ivBookCover, coverCircle);
    }

    public void setBookName(String bookName) {
        stvBookName.setText(bookName);
    }

    public void setBookDate(String bookDate) {
        stvBookUpdate.setText(bookDate);
    }
}
