/*
 * Shows the current user's books ordered by Book.compareByViews. populateViews calls listBooks,
 * which shows the loading dialog and sends the list request to the book service. On success,
 * mListBooksCallBack dismisses the dialog, then sorts and binds a non-empty list. A non-OK status
 * or a failed request goes to Util's handlers.
 */
package com.dravonix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dravonix.R;
import com.dravonix.adapter.MyBooksViewsAdapter;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.model.Book;
import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.SafeCallback;
import com.dravonix.restclient.parameter.ListParameter;
import com.dravonix.restclient.response.ListBooksResponse;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;

import java.util.ArrayList;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BooksViewsActivity extends SnapActivity {

    SnapHorizontalBar horizontalBar;

    ListView lvBooks;

    SafeCallback<ListBooksResponse> mListBooksCallBack;

    MyBooksViewsAdapter myBooksViewsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_books_views);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.trackScreen("Books Views");
    }

    @Override
    public void setGlobalVariables() {
        this.mBookService = HttpClientController.getInstance().provideBookService();
    }

    @Override
    public void registerCallbacks() {
        // Success dismisses the dialog before the status is checked, so a non-OK status also
        // closes it.
        mListBooksCallBack = new SafeCallback<ListBooksResponse>() {
            @Override
            public void onSuccess(ListBooksResponse listBooksResponse, Response response) {
                dismissLoadingDialog();
                if (listBooksResponse.isStatusOk()) {

                    ArrayList<Book> books = listBooksResponse.getBooks();

                    // An empty or null list leaves the ListView without an adapter.
                    if (Util.isListFilled(books)) {
                        // The books are sorted in place, before the adapter is created.
                        Collections.sort(books, Book.compareByViews());
                        myBooksViewsAdapter = new MyBooksViewsAdapter(BooksViewsActivity.this, books);
                        lvBooks.setAdapter(myBooksViewsAdapter);
                    }
                } else {
                    Util.treatStatusNotOk(BooksViewsActivity.this, listBooksResponse);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                Util.treatRequestFailure(BooksViewsActivity.this, error);
            }
        };

        registerCallback(mListBooksCallBack);
    }

    @Override
    public void registerIds(View view) {
        lvBooks = (ListView) findViewById(R.id.lvBooks);
        horizontalBar = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopBooksViewsActivity);
    }

    @Override
    public void setListeners() {
        // The top bar's right button acts as back.
        horizontalBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void populateViews() {
        listBooks();
    }

    void listBooks() {
        showLoadingDialog();
        User currentUser = User.getInstance();
        String userId = String.valueOf(User.getInstance().getUserId());
        // The current user's id fills both id arguments, with an empty string before them, and the
        // token and IMEI follow.
        ListParameter parameter = new ListParameter(currentUser.getFacebookToken(), "", userId, userId, currentUser.getToken(), currentUser.getImei());
        mBookService.list(parameter, mListBooksCallBack);
    }

}
