/*
 * Shows a book's comments and lets the user post a new comment or reply to one. populateViews
 * loads the full list and postComment sends a new comment, and both use the same callback, which
 * tells them apart by justOpeningScreen: the first success builds the adapter, and later ones
 * append a single comment. After each successful response, the book's comment count is set from
 * the adapter size and saved through Book.saveBook. A reply click stores the replied-to user id
 * and media id, which the next post sends and a later success clears.
 */
package com.dravonix.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.adapter.CommentsAdapter;
import com.dravonix.listener.OnReplyCommentClick;
import com.dravonix.model.Book;
import com.dravonix.model.Comment;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.AddCommentParameter;
import com.dravonix.restclient.parameter.GetLikesParameter;
import com.dravonix.restclient.response.GetCommentsResponse;
import com.dravonix.util.FontUtils;
import com.dravonix.util.Util;
import com.dravonix.view.EditBookHeader;
import com.dravonix.view.SnapHorizontalBar;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookCommentsActivity extends SnapActivity implements OnReplyCommentClick {
    EditBookHeader editBookHeader;

    SnapHorizontalBar horizontalBarTop;

    SnapTextView btPostComment;

    EditText etComment;

    /**
     * Read from the "book_id" extra and used to look up the Book on every load and post.
     */
    String bookId;

    ListView lvComments;

    ArrayList<Comment> comments = new ArrayList<Comment>();

    /**
     * One callback serves both the initial load and each post.
     */
    SafeCallback<GetCommentsResponse> getCommentsResponseCallback;

    Animation customAnimation;

    /**
     * True until the first successful response builds the adapter; later successes count as posts.
     */
    private boolean justOpeningScreen = true;

    CommentsAdapter mCommentsAdapter;

    public static final String MEDIA_ID_EXTRA = "media_id";

    /**
     * Media id sent with a comment, first taken from MEDIA_ID_EXTRA. It is kept through the
     * initial load, replaced by a reply click and cleared after a later successful post.
     */
    String mMediaId = "";

    /**
     * Empty until a reply click sets it; cleared after each successful response.
     */
    String mReplyToUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_book_comments);
    }

    @Override
    public void setGlobalVariables() {
        this.mBookService = HttpClientController.getInstance().provideBookService();
        this.bookId = getIntent().getStringExtra("book_id");
        this.mMediaId = getIntent().getStringExtra(MEDIA_ID_EXTRA);

        this.customAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
    }

    @Override
    public void registerCallbacks() {
        getCommentsResponseCallback = new SafeCallback<GetCommentsResponse>() {
            @Override
            public void onSuccess(GetCommentsResponse getCommentsResponse, Response response) {
                // On a non-OK status the list stays as it is, but focus is still reset and the
                // dialog dismissed below.
                if (getCommentsResponse.isStatusOk()) {
                    if (Util.isObjectNotNull(etComment)) {
                        etComment.setText("");
                    }
                    if (!justOpeningScreen) {
                        mMediaId = "";
                    }
                    mReplyToUserId = "";
                    if (!justOpeningScreen && Util.isObjectNotNull(mCommentsAdapter)) {
                        // After a post, only the first comment of the response is appended; the
                        // list then scrolls to the last row.
                        mCommentsAdapter.addComment(getCommentsResponse.getComments().get(0));
                        lvComments.setSelection(lvComments.getCount() - 1);
                    } else {
                        mCommentsAdapter = new CommentsAdapter(BookCommentsActivity.this, getCommentsResponse.getComments(), BookCommentsActivity.this);
                        lvComments.setAdapter(mCommentsAdapter);
                        lvComments.setSelection(lvComments.getCount() - 1);
                        justOpeningScreen = false;
                    }
                    // The stored comment count follows the adapter size, so it includes the
                    // comment just added.
                    Book currentBook = Book.getBook(bookId);
                    currentBook.setComments(mCommentsAdapter.getCount());
                    Book.saveBook(currentBook);
                }
                removeEditTextAutoFocus();
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(RetrofitError retrofitError) {
                dismissLoadingDialog();
                showRequestErrorDialog(null);
            }
        };
    }

    @Override
    public void registerIds(View view) {
        editBookHeader = (EditBookHeader) findViewById(R.id.editBookHeaderVisualizationsActivity);
        horizontalBarTop = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopVisualizationsActivity);
        lvComments = (ListView) findViewById(R.id.lvComments);
        etComment = (EditText) findViewById(R.id.etComment);
        btPostComment = (SnapTextView) findViewById(R.id.btPostComment);
    }

    @Override
    public void setListeners() {
        horizontalBarTop.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posting is enabled only while the field holds text, and the colour shows that
                // state.
                if (s.length() > 0) {
                    btPostComment.setTextColor(getResources().getColor(R.color.purple));
                    btPostComment.setEnabled(true);
                } else {
                    btPostComment.setTextColor(getResources().getColor(R.color.light_text_gray));
                    btPostComment.setEnabled(false);
                }
            }
        });

        btPostComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The button stays disabled for 1500 ms to block double posts. The timer then
                // enables it only while the field holds text.
                v.setEnabled(false);
                if (customAnimation != null) {
                    v.startAnimation(customAnimation);
                }

                postComment();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        v.setEnabled(etComment.length() > 0);
                    }
                }, 1500);
            }
        });
    }

    private void postComment() {
        showLoadingDialog();
        User currentUser = User.getInstance();

        Book currentBook = Book.getBook(bookId);

        AddCommentParameter parameter;
        // A null media id or "0" is sent as an empty string.
        parameter = new AddCommentParameter(etComment.getText().toString(), (Util.isObjectNotNull(mMediaId) && !mMediaId.equals("0")) ? mMediaId : "", mReplyToUserId, currentUser.getFacebookToken(), currentBook.getBookId(), currentUser.getUserIdString(), currentUser.getToken(), currentUser.getImei());
        mBookService.addComment(parameter, getCommentsResponseCallback);
    }

    @Override
    public void populateViews() {
        // The dialog is dismissed by the callback on success or on failure.
        showLoadingDialog();
        FontUtils.setOpenSansFont(this, etComment, FontUtils.FontFamily.OPENSANS);
        User currentUser = User.getInstance();

        Book currentBook = Book.getBook(bookId);
        editBookHeader.setView(currentBook);
        editBookHeader.hideEditButton(true);
        // The comment list request reuses GetLikesParameter with the user's credentials and the
        // book id.
        GetLikesParameter parameter = new GetLikesParameter(currentUser.getFacebookToken(), currentBook.getBookId(), currentUser.getUserIdString(), currentUser.getToken(), currentUser.getImei());
        mBookService.getComments(parameter, getCommentsResponseCallback);
    }

    /**
     * Turning focusability off clears the field's focus and closes its hold on input; turning it
     * back on lets a later tap focus it again.
     */
    private void removeEditTextAutoFocus() {
        etComment.setFocusableInTouchMode(false);
        etComment.setFocusableInTouchMode(false);
        etComment.setFocusable(false);
        etComment.setFocusable(false);
        etComment.setFocusableInTouchMode(true);
        etComment.setFocusableInTouchMode(true);
        etComment.setFocusable(true);
        etComment.setFocusable(true);
    }

    @Override
    public void onReplyCommentClick(long facebookId, long mediaId) {
        // The ids are only stored here; they are sent with the next postComment.
        mReplyToUserId = String.valueOf(facebookId);
        mMediaId = String.valueOf(mediaId);
        Spannable etext = (Spannable) etComment.getText();
        // The caret stays where it was before focus and the keyboard are brought up.
        Selection.setSelection(etext, etComment.getSelectionStart());
        etComment.requestFocus();
        showKeyboard();
    }
}
