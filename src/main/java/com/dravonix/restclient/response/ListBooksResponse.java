/*
 * Status reply with the user's books, other users' top books, a timestamp and a User.
 * isListUpdated tells whether the server reported the list unchanged.
 */
package com.dravonix.restclient.response;

import com.google.gson.annotations.Expose;
import com.orm.dsl.Ignore;
import com.dravonix.model.Book;
import com.dravonix.model.User;

import java.util.ArrayList;

public class ListBooksResponse extends StatusResponse {

	/**
	 * Status literal compared by isListUpdated.
	 */
	@Ignore
	public static final String STATUS_UPTODATE = "UPTODATE";

	@Expose
	ArrayList<Book> books;

	@Expose
	ArrayList<Book> otherUsersTopBooks;

	@Expose
	String timestamp;

	@Expose
	User user;

	public User getUser() {
		return user;
	}

	public ArrayList<Book> getBooks() {
		return books;
	}

	public ArrayList<Book> getOtherUsersTopBooks() {
		return otherUsersTopBooks;
	}

	public String getTimestamp() {
		return timestamp;
	}

    /**
     * A null status yields false because equals is invoked on the constant.
     */
    public boolean isListUpdated() {
        return STATUS_UPTODATE.equals(status);
    }
}
