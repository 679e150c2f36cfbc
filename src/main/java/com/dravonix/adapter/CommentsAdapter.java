/*
 * Backs a list of comment rows, keeping the comments in the list the constructor receives and that
 * addComment extends. getView inflates or reuses a row and caches its views in a ViewHolder. It
 * then fills in the author line, which is styled when the comment is a reply, along with the
 * comment text, a date line, the author photo and an optional media thumbnail. Reply taps go to
 * the OnReplyCommentClick listener with the comment's author id and media id.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.assyncClasses.BitmapViewHolder;
import com.dravonix.listener.OnReplyCommentClick;
import com.dravonix.model.Comment;
import com.dravonix.model.Media;
import com.dravonix.util.CustomTypefaceSpan;
import com.dravonix.util.DateUtil;
import com.dravonix.util.FontUtils;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

public class CommentsAdapter extends BaseAdapter {

    Context mContext;
    ImageFetcher mImageFetcher;
    OnReplyCommentClick mListener; 				
    ArrayList<Comment>  mComments = new ArrayList<Comment>(); 

    
    public CommentsAdapter(Context context, ArrayList<Comment> comments, OnReplyCommentClick listener) {
        super();

        mComments = comments;
        mContext = context;
        mListener = listener;
    }
    
    @Override
    public int getCount() {
    	return mComments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Returning false for every position makes rows non-selectable as list items, while the reply
     * view inside a row still handles its own clicks.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * mComments is the same list object the constructor was given, so the caller's list grows too;
     * the notify call makes the ListView rebind.
     */
    public void addComment(Comment comment){
    	mComments.add(comment);
    	notifyDataSetChanged();
    }

    
	/**
	 * The avatar ImageView is kept by BitmapViewHolder and attached with setIvBitmap after
	 * inflation, because the constructor is passed null.
	 */
	class ViewHolder extends BitmapViewHolder{

		ImageView ivMediaCommentAdapter;
		SnapTextView stvAuthorName, stvDate, stvComment, stvCommentReply;
		
		public ViewHolder(ImageView view) {
			super(view);
		}
		
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final Comment comment = mComments.get(position);
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_comment, parent, false);
			holder = new ViewHolder(null);
			holder.setIvBitmap((ImageView)convertView.findViewById(R.id.ivUserCommentAdapter));
			holder.ivMediaCommentAdapter = (ImageView)convertView.findViewById(R.id.ivMediaCommentAdapter);
			holder.stvAuthorName  = (SnapTextView)convertView.findViewById(R.id.stvAuthorName);
			holder.stvComment     = (SnapTextView) convertView.findViewById(R.id.stvComment);
			holder.stvCommentReply= (SnapTextView) convertView.findViewById(R.id.stvCommentReply);
			holder.stvDate        = (SnapTextView) convertView.findViewById(R.id.stvCommentDate);
			// The tag carries the holder, so a recycled convertView skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Typeface typefaceOpenSansLight = FontUtils.getOpenSansTypeface(mContext, FontUtils.FontType.OPENSANS_LIGHT);
		Typeface typefaceOpenSansSemibold = FontUtils.getOpenSansTypeface(mContext, FontUtils.FontType.OPENSANS_SEMIBOLD);
		
	    // A reply's author line reads author, the replies_to string and the replied-to user, with
	    // both names semibold and the joining words light.
	    if( Util.isStringValid(comment.getReplyUserName()) ){
	    	SpannableStringBuilder spanTxt = new SpannableStringBuilder(comment.getAuthorName()	+ " " + mContext.getString(R.string.replies_to) + " " + comment.getReplyUserName());
    		// Offsets follow the built text. With a 3-character author name, a 7-character
    		// replies_to string and a 4-character reply name, the text is 16 long. The spans are
    		// 0..3 semibold, 3..11 light (the space plus the joining words) and 12..16 semibold,
    		// which leaves the space at 11 unstyled.
    		spanTxt.setSpan( new CustomTypefaceSpan("", typefaceOpenSansSemibold), 0, comment.getAuthorName().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
    		spanTxt.setSpan( new CustomTypefaceSpan("", typefaceOpenSansLight), comment.getAuthorName().length(), comment.getAuthorName().length() + mContext.getString(R.string.replies_to).length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
    		spanTxt.setSpan( new CustomTypefaceSpan("", typefaceOpenSansSemibold), comment.getAuthorName().length() + mContext.getString(R.string.replies_to).length() + 1 + 1, comment.getAuthorName().length() + mContext.getString(R.string.replies_to).length() + comment.getReplyUserName().length() + 1 + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
    		holder.stvAuthorName.setText(spanTxt);
    	}else {
    		holder.stvAuthorName.setText(comment.getAuthorName());
    	}
	    
		holder.stvComment.setText(comment.getComment());
		// The listener is replaced on every bind, so a recycled row reports the comment it now
		// shows rather than the one it was created for.
		holder.stvCommentReply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onReplyCommentClick(comment.getAuthorId(), comment.getMediaId());
			}
		});
		
		String dateLabel = "";
		// The month-year label stays empty when the date is null, empty or the zero date literal,
		// so only the elapsed-time part shows.
		if(comment.getDate() != null && !comment.getDate().equals("") && !comment.getDate().equals("0000-00-00") ) {
			dateLabel+= DateUtil.getMonthYearString(comment.getDate());
		}		
		
		String ago = DateUtil.getTimePassed(DateUtil.stringToDate( comment.getDate() ), mContext);
		// The separator is added only when a label exists. A label X gives "X | " followed by the
		// formatted ago string; otherwise the ago string stands alone.
		String dateToShow = dateLabel.length() > 0 ? dateLabel + " | " : dateLabel;    		
		dateToShow+= mContext.getString( R.string.ago, ago);
		holder.stvDate.setText(dateToShow);
		
		// Without a usable photo URL the placeholder is set directly, which also replaces an
		// avatar left on a recycled row.
		if(Util.isStringValid(comment.getAuthorPhoto())){
	    	Util.loadImage(mContext, mImageFetcher, holder.getIvBitmap(), comment.getAuthorPhoto(),"0",R.drawable.user_placeholder);
	    }else {
	    	holder.getIvBitmap().setImageDrawable(mContext.getResources().getDrawable(R.drawable.user_placeholder));
	    }
		
		// Only a positive media id triggers the lookup. INVISIBLE rather than GONE keeps the
		// thumbnail's space in the layout.
		if( comment.getMediaId() > 0){
			Media media = Media.getMediaById(comment.getMediaId());
			if( Util.isObjectNotNull(media) && Util.isStringValid( media.getMediaThumbLink() ) ){
				Util.loadImage(mContext, mImageFetcher, holder.ivMediaCommentAdapter, media.getMediaThumbLink(),"0",R.drawable.story_placeholder);
				holder.ivMediaCommentAdapter.setVisibility(View.VISIBLE);
			}else {
				holder.ivMediaCommentAdapter.setVisibility(View.INVISIBLE);
			}
			
		}else {
			holder.ivMediaCommentAdapter.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
    

   


}
