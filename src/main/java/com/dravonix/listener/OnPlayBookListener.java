/*
 * Steps of starting a book's playback that the listener carries out: showing play option labels,
 * opening the player intent, asking for a password, updating the book, downloading its medias, or
 * telling the user it is still being processed.
 */
package com.dravonix.listener;

import android.content.Intent;

import com.dravonix.model.Book;

import java.util.ArrayList;

/**
 * Called from PlayClick's background thread.
 */
public interface OnPlayBookListener {
	void showPlayOptions(ArrayList<String> options, Intent playIntent, Book book);
	void goToPlayer(Intent playIntent, int playOption, String bookId);
	void onPasswordNeeded(long bookId, String savedPassword);
	void updateBook(long bookId, String password, boolean shouldStartDownloading);
	void startDownloading(int numberOfMedias, long bookId);
	void notifyUserAboutBookBeingProcessed();
}
