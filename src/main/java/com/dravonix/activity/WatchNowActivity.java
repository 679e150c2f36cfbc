/*
 * Shows a full-screen summary of a book read from local storage by the book_id extra: its name,
 * the current user's name as author, like, comment and view counts, and a cover. Tapping the likes
 * or views rows, or swiping up for likes, opens LikesActivity only when that count is above zero,
 * and the comments row always opens BookCommentsActivity. The cover is a stored bitmap, a
 * downloaded thumbnail or a placeholder, chosen in setBookCover and sized to the cloud frame by
 * adjustCoverImage.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.listener.OnSwipeTouchListener;
import com.dravonix.model.Book;
import com.dravonix.model.User;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Util;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class WatchNowActivity extends SnapActivity {

    ImageView ivCloud, ivBookCover, sibLikes, sibComments, sibViews;
    SnapTextView stvBookName, stvAuthorName, stvLikes, stvComments, stvViews;
    SnapImageButton ivClose;
    LinearLayout llLikes, llComments, llViews, llMain;
    Animation customAnimation;

    String bookId;
    Book book;
    Bitmap bitmap;
    // Picasso keeps only a weak reference to a Target, so the pending cover load is held here.
    Target coverTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate receives the layout, since Android accepts window
        // features only before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, R.layout.activity_watch_now);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Watch Now");
    }

    @Override
    public void setGlobalVariables() {
        // Short animation played on a tapped row as feedback.
        customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
        bookId = getIntent().getStringExtra("book_id");
        // A missing or empty id leaves book null; populateViews and the listeners use book
        // directly, so the extra must name a stored book.
        if (bookId != null && !bookId.isEmpty()) {

            // When several rows share the id, the first one is used.
            List<Book> books = Book.find(Book.class, "book_id = ?", bookId);
            if (books.size() > 0) {
                book = books.get(0);
            }
        }
    }

    @Override
    public void registerIds(View v) {
        llLikes = (LinearLayout) findViewById(R.id.llLikes);
        llComments = (LinearLayout) findViewById(R.id.llComments);
        llViews = (LinearLayout) findViewById(R.id.llViews);

    }

    @Override
    public void registerCallbacks() {
        // Most view lookups happen here rather than in registerIds.
        ivBookCover = (ImageView) findViewById(R.id.ivBookCoverWatchNow);
        ivCloud = (ImageView) findViewById(R.id.ivCloudWatchNow);
        ivClose = (SnapImageButton) findViewById(R.id.ivClose);

        stvBookName = (SnapTextView) findViewById(R.id.stvBookName);
        stvAuthorName = (SnapTextView) findViewById(R.id.stvAuthorName);
        stvViews = (SnapTextView) findViewById(R.id.stvViews);
        stvLikes = (SnapTextView) findViewById(R.id.stvLikes);
        stvComments = (SnapTextView) findViewById(R.id.stvComments);

        llMain = (LinearLayout) findViewById(R.id.llMain);

        sibLikes = (ImageView) findViewById(R.id.sibLikes);
        sibComments = (ImageView) findViewById(R.id.sibComments);
        sibViews = (ImageView) findViewById(R.id.sibViews);
    }

    @Override
    public void populateViews() {
        stvBookName.setText(book.getName());
        // The author line shows the current user's name, not a field of the book.
        stvAuthorName.setText(getString(R.string.by, User.getInstance().getName()));
        stvLikes.setText(String.valueOf(book.getLikesString()));
        stvComments.setText(String.valueOf(book.getCommentsString()));
        stvViews.setText(String.valueOf(book.getViewsString()));
        setBookCover();
    }

    @Override
    public void setListeners() {
        ivClose.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is Activity.RESULT_CANCELED.
                setResult(0);
                onBackPressed();
            }
        });
        llLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customAnimation != null)
                    v.startAnimation(customAnimation);
                if (book.getLikes() > 0) {
                    // Likes pass the original bookId string; the views row passes book.getBookId()
                    // plus a usersType extra so LikesActivity lists viewers.
                    startActivity(new Intent(WatchNowActivity.this, LikesActivity.class).putExtra("book_id", bookId));
                } else
                    showInfoMessage(getString(R.string.no_likes));
            }
        });
        llViews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customAnimation != null)
                    v.startAnimation(customAnimation);
                if (book.getViews() > 0) {
                    startActivity(new Intent(WatchNowActivity.this, LikesActivity.class).putExtra("book_id", String.valueOf(book.getBookId())).putExtra("usersType", "usersTypeViews"));
                } else
                    showInfoMessage(getString(R.string.no_views));
            }
        });
        llComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customAnimation != null)
                    v.startAnimation(customAnimation);

                startActivity(new Intent(WatchNowActivity.this, BookCommentsActivity.class).putExtra("book_id", String.valueOf(book.getBookId())));
            }
        });
        // Only swipe up has an action, matching the likes row; the other gestures just call the
        // parent behaviour.
        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(WatchNowActivity.this) {
            @Override
            public void onClick() {
                super.onClick();
            }

            @Override
            public void onDoubleClick() {
                super.onDoubleClick();
            }

            @Override
            public void onLongClick() {
                super.onLongClick();
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
                if (book.getLikes() > 0) {
                    startActivity(new Intent(WatchNowActivity.this, LikesActivity.class).putExtra("book_id", bookId));
                } else
                    showInfoMessage(getString(R.string.no_likes));
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
            }
        };
        llMain.setOnTouchListener(onSwipeTouchListener);
    }

    void setBookCover() {
        String imageUrl = "";
        String localPhoto = book.getLocalPhoto();
        // A local photo that differs from the remote one is shown from the content resolver by
        // file id. If it equals the remote photo, say both are "a", or is not valid, the thumbnail
        // link is downloaded when valid, and otherwise the placeholder is used.
        if (Util.isStringValid(localPhoto) && !localPhoto.equals(book.getPhoto())) {
            if (Util.isStringValid(book.getLocalPhoto())) {
                Bitmap image = BitmapHelper.getImage(getContentResolver(), book.getFileId());
                ivBookCover.setImageBitmap(image);
                adjustCoverImage();
            } else if (book.getPhotoThumbLink() != null && !book.getPhotoThumbLink().equals("")) {
                imageUrl = book.getPhotoThumbLink();
            }
        } else if (Util.isStringValid(book.getPhotoThumbLink())) {
            imageUrl = book.getPhotoThumbLink();
        } else {
            // Placeholder loaded with memory and network caches skipped, then resized to the frame
            // once shown.
            Picasso.with(this).load(R.drawable.story_placeholder).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE).into(ivBookCover, new Callback() {
                @Override
                public void onSuccess() {
                    adjustCoverImage();
                }

                @Override
                public void onError() {

                }
            });
        }
        // imageUrl is non-empty only when the thumbnail branch set it.
        if (Util.isStringValid(imageUrl)) {
            Picasso.with(this).load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE).into(coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The view is resized before the bitmap is set; on failure the view keeps
                    // whatever it showed.
                    adjustCoverImage();
                    ivBookCover.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        }
    }

    private void adjustCoverImage() {
        ViewGroup.LayoutParams layoutParams = ivBookCover.getLayoutParams();
        // The cover is made one pixel smaller than the cloud frame in each dimension, using the
        // frame's current laid-out size.
        layoutParams.width = ivCloud.getWidth() - 1;
        layoutParams.height = ivCloud.getHeight() - 1;
        ivBookCover.setLayoutParams(layoutParams);
    }
}
