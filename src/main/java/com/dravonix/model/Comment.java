package com.dravonix.model;

import com.google.gson.annotations.Expose;

/**
 * A comment on a book, as the backend lists it. The date is a server date ("0000-00-00" = none);
 * mediaId above 0 names the commented media, replyUserName is blank when it is no reply.
 */
public class Comment {
	@Expose
	long authorId;
	@Expose
	String authorName;
	@Expose
	String authorPhoto;
	@Expose
	String comment;
	@Expose
	String date;
	@Expose
	long mediaId;
	@Expose
	String replyUserName;

	public long getAuthorId() {
		return authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getAuthorPhoto() {
		return authorPhoto;
	}

	public String getComment() {
		return comment;
	}

	public String getDate() {
		return date;
	}

	public long getMediaId() {
		return mediaId;
	}

	public String getReplyUserName() {
		return replyUserName;
	}
}
