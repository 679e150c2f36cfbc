/*
 * Holder for one media-store entry's ID, type, path, name, size, date and duration, which are set
 * once in the constructor and read only through getters. The two static projections list the
 * columns to query for videos and for images.
 */
package com.velvodor.fenster;

import android.provider.MediaStore;

public class BucketFile {
	private String name;
	private int fileId;
	private String fileType;
	private String data;
	private Double size;
	private String date;
	private Double duration;
	public static final String[] videosProjection = {MediaStore.Video.Media._ID,
			MediaStore.Video.Media.MIME_TYPE,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.DATE_ADDED,
			MediaStore.Video.Media.DURATION,};
	/**
	 * Same columns as the video list minus duration, so image queries return no duration column.
	 */
	public static final String[] imagesProjection = {MediaStore.Images.Media._ID,
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DATE_ADDED,};
	public BucketFile(String name,int fileId,String fileType,String data,Double size,String date,Double duration)
	{
		this.name = name;
		this.fileId = fileId;
		this.fileType = fileType;
		this.data = data;
		this.size = size;
		this.date = date;
		this.duration = duration;
	}
	public int getFileId() {
		return fileId;
	}
	public String getFileType() {
		return fileType;
	}
	public String getData(){
		return data;
	}
	public String getName() {
		return name;
	}
	public Double getSize() {
		return size;
	}
	public String getDate() {
		return date;
	}
	public Double getDuration() {
		return duration;
	}
}
