/*
 * A shared Sugar ORM base for persisted files. It holds the owning book id, a status number,
 * upload and download transfer ids, path and name strings, and timestamps stored as text. Getters
 * pass the path and name strings through Util helpers and parse the dates with DateUtil. Setters
 * store their values as given.
 */
package com.dravonix.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.dravonix.util.DateUtil;
import com.dravonix.util.Util;

import java.util.Date;

public class BaseFile extends SugarRecord {

	long bookId;
	int fileStatus;
	/**
	 * Both transfer ids start at -1 and keep that value until a setter assigns one.
	 */
	int transferId = -1;
	int downloadTransferId = -1;
	@Expose
	String androidPath;
	@Expose
	String fileName;
	String localfileName;
	String s3FileName;
	String lastUpdate;
	String dateAddedToUpload;

	public BaseFile() {

	}

	/**
	 * The s3FileName argument is stored in the fileName field. The s3FileName field stays null
	 * until setS3FileName is called.
	 */
	public BaseFile(String androidPath, String s3FileName, String localfileName) {
		this.androidPath = androidPath;
		this.fileName = s3FileName;
		this.localfileName = localfileName;
	}

	public String getAndroidPath() {
		return Util.getFullLinkNoScape(androidPath);
	}

	public int getFileStatus() {
		return fileStatus;
	}

	public long getBookId() {
		return bookId;
	}

	public String getBookIdString() {
		return String.valueOf(bookId);
	}

	public int getTransferId() {
		return transferId;
	}

	public int getDownloadTransferId() {
		return downloadTransferId;
	}

	public String getFileName() {
		return Util.getString(fileName);
	}

	/**
	 * Example: "dir/a.mp3" gives the index of the last slash, 3, then 4, which yields "a.mp3".
	 * With no slash the index becomes length + 1, and with a trailing slash it reaches length.
	 * Both cases return the raw fileName field unchanged.
	 */
	public String getFileNameWithoutS3Path() {
		String fileName = getFileName();
		int index = fileName.length();
		if (fileName.contains("/")) {
			index = fileName.lastIndexOf("/");
		}
		index++;
		if (fileName.length() <= index) return this.fileName;
		return fileName.substring(index);
	}

	public void setFileStatus(int fileStatus) {
		this.fileStatus = fileStatus;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setTransferId(int transferId) {
		this.transferId = transferId;
	}

	public void setDownloadTransferId(int downloadTransferId) {
		this.downloadTransferId = downloadTransferId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalfileName() {
		return Util.getFullLinkNoScape(localfileName);
	}

	public void setS3FileName(String name) {
		s3FileName = name;
	}

	public String getS3FileName() {
		return Util.getFullLinkNoScape(s3FileName);
	}

	public void setAndroidPath(String androidPath) {
		this.androidPath = androidPath;
	}

	public void setLocalfileName(String localfileName) {
		this.localfileName = localfileName;
	}

	/**
	 * Parses the stored lastUpdate string with DateUtil. getLastUpdateString returns the raw text
	 * through Util.getString instead.
	 */
	public Date getLastUpdate() {
		return DateUtil.stringToDate(lastUpdate);
	}

	public String getLastUpdateString() {
		return Util.getString(lastUpdate);
	}

	public void setLastUpdate(String date) {
		lastUpdate = date;
	}

	public void setDateAddedToUpload(String date) {
		dateAddedToUpload = date;
	}

	public String getDateAddedToUploadString() {
		return Util.getString(dateAddedToUpload);
	}

	public Date getDateAddedToUpload() {
		return DateUtil.stringToDate(dateAddedToUpload);
	}
}
