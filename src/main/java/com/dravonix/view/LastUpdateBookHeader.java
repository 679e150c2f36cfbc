/*
 * Row-style header for one book that shows its cover, name, privacy lock, play and share buttons,
 * and upload and download progress. Construction inflates the row layout and finds part of its
 * views. setView must run before the other public methods: it finds the update label and both
 * progress bars, stores the book and the isMyBooks flag, and wires both buttons. Later status
 * changes go through updateUploadProgress, updateDownloadProgress or setDownloading, which ask
 * Util which bars, dark cover, name alpha and button drawables fit the status.
 */
package com.dravonix.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravonix.R;
import com.dravonix.enums.CachedImageType;
import com.dravonix.interfaces.OnBookClickListener;
import com.dravonix.model.Book;
import com.dravonix.model.BookPrivacy;
import com.dravonix.service.BookStatus;
import com.dravonix.util.RoundedImageWorker;
import com.dravonix.util.Util;

import java.math.BigDecimal;

public class LastUpdateBookHeader extends LinearLayout {
    SnapTextView setBookName;
    SnapTextView setBookUpdate, stvLastUpdate;
    ImageView ivBookCover, ivPrivate;
    ProgressBar progressBarBook, progressBarDownloadBook;
    Context mContext;
    SnapImageButton ivPlayBook;
    SnapImageButton ivShareBook;
    View darkCover;
    Book mBook;

    public LastUpdateBookHeader(Context context) {
        super(context);
        initView(null);
        this.mContext = context;

    }
    public LastUpdateBookHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
        this.mContext = context;
    }

    public LastUpdateBookHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
        this.mContext = context;
    }

    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.adapter_my_book, this);
        ivPlayBook = (SnapImageButton) findViewById(R.id.ivPlayBook);
        ivShareBook = (SnapImageButton) findViewById(R.id.ivShareBook);
        ivBookCover = (ImageView) findViewById(R.id.ivBookCover);
        ivPrivate = (ImageView) findViewById(R.id.ivPrivateBook);
        setBookName = (SnapTextView) findViewById(R.id.setBookName);
        darkCover = findViewById(R.id.darkCover);
    }

    public Book getBook() {
        return mBook;
    }

    /**
     * Hides the upload bar, shows the download bar and dark cover, and restores full cover
     * opacity. It then swaps the play button to a loading drawable, chosen by the last isMyBooks,
     * and disables the button.
     */
    public void setDownloading() {
        progressBarBook.setVisibility(INVISIBLE);
        progressBarDownloadBook.setVisibility(VISIBLE);
        darkCover.setVisibility(VISIBLE);
        ivBookCover.setAlpha(1f);
        ivPlayBook.setImageDrawable(mContext.getResources().getDrawable(isMyBooks ? R.drawable.mybook_loading : R.drawable.myfriend_play_loading));
        ivPlayBook.setEnabled(false);
    }

    /**
     * positions needs at least two entries: index 0 becomes the group position tag and index 1 the
     * position tag on the play button.
     */
    public void setTags(int[] positions) {
        ivPlayBook.setTag(R.string.tag_position, positions[1]);
        ivPlayBook.setTag(R.string.tag_group_position, positions[0]);
    }

    public void updateUploadProgress(Book book) {
        progressBarBook.setVisibility(Util.showUploadProgress(book.getStatus()) ? VISIBLE : INVISIBLE);
        darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? VISIBLE : GONE);
        setBookUploadProgress(book);
        setBookName.setAlpha(Util.showBookNameOpaque(book.getStatus()) ? .6f : 1f);

        // Util returns a pair: element 0 is the drawable resource, and element 1 enables the
        // button only when it equals 1.
        int[] shareAssets = Util.getShareButtonAsset(book.getStatus(), isMyBooks);
        ivShareBook.setImageDrawable(mContext.getResources().getDrawable(shareAssets[0]));
        ivShareBook.setEnabled(shareAssets[1] == 1);
    }

    public void updateDownloadProgress(Book book) {
        progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? VISIBLE : GONE);
        darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? VISIBLE : GONE);
        setBookName.setAlpha(Util.showBookNameOpaque(book.getStatus()) ? .6f : 1f);

        int[] playAssets = Util.getPlayButtonAsset(book.getStatus(), isMyBooks);

        ivPlayBook.setImageDrawable(mContext.getResources().getDrawable(playAssets[0]));
        ivPlayBook.setEnabled(playAssets[1] == 1);
    }

    /**
     * Stays false until setView sets it, and chooses between own-book and friend-book drawables.
     */
    boolean isMyBooks ;
    OnBookClickListener listener;
    public void setView(Book book,  final OnBookClickListener listener, boolean isMyBooks) {
        this.isMyBooks = isMyBooks;
        this.mBook = book;

        // Play forwards to onOptionsClick and share to onShareClick on the listener passed here.
        // Each setView call replaces both handlers.
        ivPlayBook.setButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOptionsClick(view);
            }
        });

        ivShareBook.setButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShareClick(view);
            }
        });

        // The cover starts hidden and becomes visible only when an image load starts below.
        ivBookCover.setVisibility(View.INVISIBLE);

        // The book id goes on the play button under the book_id key and on the share button as its
        // plain tag.
        ivPlayBook.setTag(R.string.book_id, book.getBookId());
        ivShareBook.setTag(book.getBookId());

        setBookUpdate = (SnapTextView) findViewById(R.id.setBookUpdate);
        progressBarBook = (ProgressBar) findViewById(R.id.progressBarBook);
        progressBarDownloadBook = (ProgressBar) findViewById(R.id.pbDownloadingFiles);
        ivShareBook.setImageDrawable(mContext.getResources().getDrawable(isMyBooks ? R.drawable.mycloud_share : R.drawable.myfriend_share));
        ivPrivate.setImageDrawable(mContext.getResources().getDrawable(isMyBooks ? R.drawable.add_media_travado : R.drawable.myfriend_lock));

        // The lock shows for Private and FriendsOnly, which are compared to getBookStatus by
        // ordinal; any other value hides it with GONE.
        if (book.getBookStatus() == BookPrivacy.Private.ordinal() || book.getBookStatus() == BookPrivacy.FriendsOnly.ordinal()) {
            ivPrivate.setVisibility(View.VISIBLE);
        } else {
            ivPrivate.setVisibility(View.GONE);
        }

        setBookUploadProgress(book);

        setBookName.setText(book.getName());
        setBookUpdate.setText(mContext.getString(R.string.last_update));

        int[] playAssets = Util.getPlayButtonAsset(book.getStatus(), isMyBooks);
        ivPlayBook.setImageDrawable(mContext.getResources().getDrawable(playAssets[0]));
        ivPlayBook.setEnabled(playAssets[1] == 1);

        int[] shareAssets = Util.getShareButtonAsset(book.getStatus(), isMyBooks);
        ivShareBook.setImageDrawable(mContext.getResources().getDrawable(shareAssets[0]));
        ivShareBook.setEnabled(shareAssets[1] == 1);

        progressBarBook.setVisibility(Util.showUploadProgress(book.getStatus()) ? VISIBLE : INVISIBLE);
        progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? VISIBLE : GONE);
        darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? VISIBLE : GONE);
        // Only NeedToUpdate dims the cover to 60 percent; Util decides the name's alpha.
        ivBookCover.setAlpha(book.getStatus() == BookStatus.NeedToUpdate.ordinal() ? .6f : 1f);
        setBookName.setAlpha(Util.showBookNameOpaque(book.getStatus()) ? .6f : 1f);
        // A local photo that is set and differs from the remote photo is loaded by file id with
        // the book's orientation, but only when the id is positive. Otherwise the cover stays
        // hidden.
        if (book.getLocalPhoto() != null && !book.getLocalPhoto().equals("") && !book.getLocalPhoto().equals(book.getPhoto())) {
            if (book.getFileId() > 0) {
                ivBookCover.setVisibility(VISIBLE);
                RoundedImageWorker task = new RoundedImageWorker(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.story_placeholder), book.getOrientation());
                task.loadImage(ivBookCover, String.valueOf(book.getFileId()), mContext, CachedImageType.HeaderImage.ordinal());
            }
        } else {
            // Otherwise the thumbnail link is loaded with no orientation, or the cover stays
            // hidden when there is no link.
            if (book.getPhotoThumbLink() != null && !book.getPhotoThumbLink().equals("")) {
                ivBookCover.setVisibility(VISIBLE);
                RoundedImageWorker task = new RoundedImageWorker(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.story_placeholder), null);
                task.loadImage(ivBookCover, book.getPhotoThumbLink(), mContext, CachedImageType.HeaderImage.ordinal());
            } else {
                ivBookCover.setVisibility(INVISIBLE);
            }
        }
        findViewById(R.id.dividerBottom).setVisibility(VISIBLE);
    }

    private void setBookUploadProgress(Book book) {
        int progress = 0;
        // This uses the same rounding as the edit header: 100 over the media count to two decimals
        // half-up, times the uploaded count, rounded up and capped at 100. For 6 media with 5
        // uploaded, 16.67 × 5 = 83.35, which gives 84.
        if (book.getNumberOfMedias() != 0) {
            BigDecimal numberOfMedias = new BigDecimal(book.getNumberOfMedias());
            BigDecimal percentage = new BigDecimal(100);
            BigDecimal div = percentage.divide(numberOfMedias, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal mul = div.multiply(new BigDecimal(book.getMediasAlreadyUploaded()));
			mul = mul.setScale(0,0);
            progress = mul.intValue();
            if (progress > 100) {
                progress = 100;
            }
        }
        if (progress > 0) {
            progressBarBook.setProgress(progress);
        } else {
            // Toggle through a non-zero value so the bar redraws at zero
            progressBarBook.setProgress(1);
            progressBarBook.setProgress(0);
        }
    }
}
