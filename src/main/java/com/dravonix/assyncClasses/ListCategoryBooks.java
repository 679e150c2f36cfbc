/*
 * Gathers the user's own books and other users' top books into one list, passes it to
 * Util.getBookCategories with this task as the OnCategoriesListed callback, then builds an ordered
 * top-books list, all on the background thread. onCategoriesListed stores the last updated book,
 * the sections, and the open group and clicked position in fields. buildTopFilmsList reads
 * lastUpdatedBook from those fields, so it sees that book only if the callback ran before it
 * started. onPostExecute hands everything to the OnBooksListedListener on the UI thread.
 */
package com.dravonix.assyncClasses;

import android.content.Context;
import android.os.AsyncTask;

import com.dravonix.listener.OnBooksListedListener;
import com.dravonix.listener.OnCategoriesListed;
import com.dravonix.model.Book;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ListCategoryBooks extends AsyncTask<Void, Void, Void> implements OnCategoriesListed {

    ArrayList<Book> mMyBooks = new ArrayList<Book>();
    ArrayList<Book> topBooks = new ArrayList<Book>();
    ArrayList<Book> mOtherUsersTopBooks = new ArrayList<Book>();
    ArrayList<ExpandableListSection> mBookCategories;
    ArrayList<Book> mLastUpdateBooks = new ArrayList<>();
    Book lastUpdatedBook;
    Context mContext;
    OnBooksListedListener mListener;
    String userId;
    /**
     * Both stay -1 unless onCategoriesListed sets them; onPostExecute sends them as
     * {currentGroupOpen, currentPositionClicked}.
     */
    int currentPositionClicked = -1;
    int currentGroupOpen = -1;
    boolean isMyBooksScreen;

    public ListCategoryBooks(Context mContext, ArrayList<Book> myBooks, ArrayList<Book> listOtherUsersTopBooks, OnBooksListedListener listener, String userId, boolean isMyBooksScreen) {
        this.mMyBooks = myBooks;
        this.mOtherUsersTopBooks = listOtherUsersTopBooks;
        this.mContext = mContext;
        this.mListener = listener;
        this.userId = userId;
        this.isMyBooksScreen = isMyBooksScreen;

    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Runs first because it hands this task to Util.getBookCategories as the callback that
        // fills lastUpdatedBook, which the next step reads.
        listBookCategories();
        buildTopFilmsList();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mListener.onBooksListed(mBookCategories, topBooks, lastUpdatedBook, new int[]{currentGroupOpen, currentPositionClicked});


    }

    private void listBookCategories() {
        // Lists that Util.isListFilled rejects are skipped, so categories come from whichever of
        // the two lists hold books.
        ArrayList<Book> allBooks = new ArrayList<>();
        if (Util.isListFilled(mMyBooks)) {
            allBooks.addAll(mMyBooks);
        }
        if (Util.isListFilled(mOtherUsersTopBooks)) {
            allBooks.addAll(mOtherUsersTopBooks);
        }
        Util.getBookCategories(mContext, allBooks, this, isMyBooksScreen);

    }

    private void buildTopFilmsList() {
        //Here I compute the user default top Films global
        topBooks = new ArrayList<Book>();
        ArrayList<Book> allMyBook = mMyBooks;
        if (Util.isListFilled(allMyBook)) {
            for (Book book : allMyBook) {
                if (book.isMyTopBook()) {
                    // Each of the user's top books joins mOtherUsersTopBooks, which is created if
                    // null, unless it has the last updated book's id, because that book is put
                    // first later. This adds to the list passed to the constructor.
                    if (!Util.isObjectNotNull(lastUpdatedBook) || !book.getBookId().toString().equals(lastUpdatedBook.getBookId().toString())) {
                        if (!Util.isObjectNotNull(mOtherUsersTopBooks)) {
                            mOtherUsersTopBooks = new ArrayList<>();
                        }
                        mOtherUsersTopBooks.add(book);
                    }
                }
            }
        }

        if (Util.isListFilled(mOtherUsersTopBooks)) {
            Collections.sort(mOtherUsersTopBooks, new Book.CompareByTopBookDate());
            if (Util.isListFilled(mOtherUsersTopBooks)) {
                topBooks.addAll(mOtherUsersTopBooks);
            }
        }

        if (Util.isObjectNotNull(lastUpdatedBook)) {
            for (Iterator<Book> it = topBooks.iterator(); it.hasNext(); ) {
                Book book = it.next();
                if (book.getBookId().toString().equals(lastUpdatedBook.getBookId().toString())) {
                    it.remove();
                }
            }
            // The last updated book is removed wherever it sits and reinserted at index 0.
            // Example: others X, Y and the user's top A, with C last updated, gives C, then X, Y,
            // A in top-date order.
            topBooks.add(0, lastUpdatedBook);
        }

        if (Util.isListFilled(allMyBook)) {
            // allMyBook is the same list as mMyBooks, so the caller's list is sorted in place.
            // Each book not already in topBooks by Book.equals is then appended.
            Collections.sort(allMyBook, Book.compareByViews());
            for (Book book : allMyBook) {
                if (!topBooks.contains(book)) {
                    topBooks.add(book);
                }
            }
        }
    }

    @Override
    public void onCategoriesListed(Book lastUpdatedBook, ArrayList<ExpandableListSection> categoriesList, int groupOpen, int positionClicked, ArrayList<Book> mLastUpdateBooks) {
        this.lastUpdatedBook = lastUpdatedBook;
        this.mBookCategories = categoriesList;
        this.mLastUpdateBooks = mLastUpdateBooks;
        this.currentGroupOpen = groupOpen;
        this.currentPositionClicked = positionClicked;
    }


}
