/*
 * Reuses every BookDetailResponse field and getter for the add-book reply, adding nothing.
 */
package com.dravonix.restclient.response;

public class AddBookResponse extends BookDetailResponse {
}
