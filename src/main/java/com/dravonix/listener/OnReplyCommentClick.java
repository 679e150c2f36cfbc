package com.dravonix.listener;

/**
 * Carries the author id and the media id of the comment being replied to.
 */
public interface OnReplyCommentClick {
	void onReplyCommentClick(long authorId, long mediaId);
}
