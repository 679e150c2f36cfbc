/*
 * Request body that describes a whole book: name, status, pass, photo, date, the audio and media
 * lists, bookId, two photo strings and the inherited login fields.
 */
package com.dravonix.restclient.parameter;

import com.google.gson.annotations.Expose;
import com.dravonix.model.Audio;
import com.dravonix.model.Media;

import java.util.ArrayList;

public class BookParameter extends LoginInformationParameter {

	/**
	 * The lists are stored by reference, so any change made to them before serialization shows up
	 * in the body.
	 */
	public BookParameter(String facebookToken, String name, int bookStatus, String pass, String photo, String date, ArrayList<Audio> audios,
						 ArrayList<Media> medias, long bookId, String userId, String token, String googlePhotosHigh, String googlePhotosLow, String imei) {
		super(facebookToken, userId, token, imei);
		this.name = name;
		this.bookStatus = bookStatus;
		this.pass = pass;
		this.photo = photo;
		this.date = date;
		this.audios = audios;
		this.medias = medias;
		this.bookId = bookId;
		this.googlePhotosHigh = googlePhotosHigh;
		this.googlePhotosLow = googlePhotosLow;
		// photoName is not a separate argument; it repeats the photo value, so both JSON keys
		// carry the same string.
		this.photoName = photo;
	}

	@Expose
	String name;
	@Expose
	int bookStatus;
	@Expose
	String pass;
	@Expose
	String photo;
	@Expose
	String date;
	@Expose
	ArrayList<Audio> audios;
	@Expose
	ArrayList<Media> medias;
	@Expose
	long bookId;
	/**
	 * Private, unlike the other fields, yet serialized the same way, because Gson reads fields
	 * through reflection.
	 */
	@Expose
	private String googlePhotosHigh;
	@Expose
	private String googlePhotosLow;
	@Expose
	String photoName;
}
