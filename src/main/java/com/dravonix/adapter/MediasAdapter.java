/*
 * Feeds a RecyclerView grid of media thumbnails with paged loading and multi-selection. A null
 * entry in items stands for a loading row and is shown as an indeterminate progress bar. The
 * constructor adds a scroll listener that calls OnLoadMoreListener once the last visible row nears
 * the end, then blocks further calls until setLoaded clears the loading flag. Selection state
 * lives on the Media objects; the select methods change it and refresh the whole list. Each
 * MediaViewHolder forwards thumbnail taps, with its bound position, to OnMediaClickListener.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dravonix.R;
import com.dravonix.interfaces.OnMediaClickListener;
import com.dravonix.listener.OnLoadMoreListener;
import com.dravonix.model.Media;
import com.dravonix.util.DateUtil;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MediasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType: real media rows versus the progress row used for
     * null entries.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    private OnLoadMoreListener onLoadMoreListener;

    /**
     * How many rows from the end load-more fires.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private boolean loading;

    List<Media> items;
    LayoutInflater inflater;
    Context mContext;
	ImageFetcher mImageFetcher;
	OnMediaClickListener mListener;

    public MediasAdapter(Context context, List<Media> items, OnMediaClickListener listener, ImageFetcher fetcher, RecyclerView recyclerView) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mListener = listener;
        mImageFetcher = fetcher;
        
        // The scroll listener is attached only for a LinearLayoutManager, which GridLayoutManager
        // extends; other layout managers get no paged loading.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx,
                                               int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            // With 40 rows and row 35 as the last visible one, 40 <= 35 + 5 holds
                            // and loading starts; with row 34 it does not, since 40 > 39.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // Set even without a listener, and before it runs, so setLoaded
                                // (from the listener or later) must run before load-more can fire
                                // again.
                                loading = true;
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                            }
                        }
                    });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Must run after each batch is added; otherwise the flag stays set and load-more never fires
     * again.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
	public int getItemViewType(int position) {
           // A null entry selects the progress layout, so a null placed in items shows as a
           // spinner.
           return items.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	
        RecyclerView.ViewHolder vh;

        if ( viewType == VIEW_ITEM ) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.view_grid_item, parent, false);
            vh = new MediaViewHolder(v, mListener);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            vh = new ProgressViewHolder(v);
        }

        return vh;
    }
    
    
    public Media getItem( int position ){
    	return items.get( position );
    }

    @Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if( holder instanceof MediaViewHolder ) {
            final MediaViewHolder mediaHolder = (MediaViewHolder) holder;

            // Thumbnail source in order of priority: a positive file id goes to ImageFetcher with
            // the item's orientation, then a thumb link goes to Picasso, and otherwise the
            // placeholder is used. Nothing is loaded when no fetcher was passed in.
            if( mImageFetcher != null && Util.itemExists( items, position ) ){
            	if( items.get(position).getFileId() > 0 ){
                	mImageFetcher.loadImage(String.valueOf(items.get(position).getFileId()), mediaHolder.ivThumb, false, items.get(position).getOrientation());
                }else if( Util.isStringValid( items.get(position).getMediaThumbLink() )){
                	Picasso.with(mContext)
        			.load( items.get(position).getMediaThumbLink() )
        			.placeholder(R.drawable.empty_photo)
        			.error(R.drawable.empty_photo)
        	        .into(mediaHolder.ivThumb);
                	
                	// CENTER_CROP is set only on the Picasso path.
                	mediaHolder.ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);  
                }else{
                	// Cancelling first keeps a pending Picasso load for this recycled view from
                	// later overwriting the placeholder.
                	Picasso.with(mContext).cancelRequest(mediaHolder.ivThumb);
                	mediaHolder.ivThumb.setImageResource(R.drawable.empty_photo);
                }
            }



            
            // The duration text is updated only for videos; for other types the view is made
            // invisible just below, so leftover text is not seen.
            if( getItem(position).getFileType() == 2 ){
            	mediaHolder.stvVideoDuration.setText(DateUtil.fromMilisecondsToTime(items.get(position).getDuration()));
            }
            

			// Duration shows only for local videos that are not selected. A selected local item
			// shows the check mark instead, and a selected Google Photos item shows
			// ivGooglePhotos.
			mediaHolder.stvVideoDuration.setVisibility(getItem(position).getFileType() == 2 && !items.get(position).isFromGooglePhotos() && !getItem(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
			mediaHolder.imageViewSelected.setVisibility(getItem(position).isSelected() && !getItem(position).isFromGooglePhotos() ? View.VISIBLE : View.INVISIBLE);
			mediaHolder.ivVideo.setVisibility(items.get(position).getFileType() == 2 ? View.VISIBLE : View.INVISIBLE);
			
			mediaHolder.ivGooglePhotos.setVisibility(getItem(position).isSelected() && getItem(position).isFromGooglePhotos() ? View.VISIBLE : View.INVISIBLE);
						

			// Stored for the click callbacks, which report this position rather than asking the
			// adapter.
			mediaHolder.position = position;

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
        
    }
    
    

	/**
	 * Looks up the cell views once; only the thumbnail listens for clicks and long clicks.
	 */
	public class MediaViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener, View.OnLongClickListener{
		public final ImageView imageViewSelected,ivVideo, ivGooglePhotos, ivThumb;
		public final SnapTextView stvVideoDuration;
		OnMediaClickListener mListener;
		int position;
		
        public MediaViewHolder(View view, OnMediaClickListener listener) {
            super(view);
            mListener = listener;
            ivThumb = (ImageView) view.findViewById(R.id.ivThumb);
            imageViewSelected = (ImageView) view.findViewById(R.id.imageViewSelected);
            ivVideo = (ImageView) view.findViewById(R.id.ivVideo);
            ivGooglePhotos = (ImageView) view.findViewById(R.id.ivGooglePhotos);   
            stvVideoDuration = (SnapTextView) view.findViewById(R.id.stvVideoDuration);
            
            ivThumb.setOnClickListener(this);
            ivThumb.setOnLongClickListener(this);
        }

		@Override
		public void onClick(View v) {
			mListener.onMediaClick(v, position);
		}

		@Override
		public boolean onLongClick(View v) {
			mListener.onMediaLongClick(v, position);
			// Returning false leaves the long press unconsumed, so the thumbnail can still deliver
			// a normal click when released.
			return false;
		}
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1 );
        }
    }
	

    

			
	/**
	 * Refreshes the whole list rather than one row, so every visible cell rebinds.
	 */
	public void setMediaSelected(int position, boolean flag){
		items.get(position).setIsSelected( flag );
		notifyDataSetChanged();
	}

	/**
	 * Marks positions startPosition through endPosition inclusive and returns the items it
	 * touched. An index past the end stops the loop, so 3..6 on 5 items marks and returns items 3
	 * and 4.
	 */
	public ArrayList<Media> selectItems( boolean flag, int startPosition, int endPosition){
		ArrayList<Media> items = new ArrayList<Media>();
		for(int i = startPosition; i <= endPosition; i++){
			if( i < this.items.size() ){
				this.items.get(i).setIsSelected( flag );
				items.add(this.items.get(i));
			}else {
				break;
			}
		}
		notifyDataSetChanged();
		
		return items;
	}

	/**
	 * Null loading rows are skipped.
	 */
	public void selectAll( boolean flag ){
		for(Media media : items){
			if( media != null ){
				media.setIsSelected( flag );
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * (-1, -1) means no section and returns false. endPosition is inclusive, as in
	 * Util.getMediaSection. An empty range returns true.
	 */
	public boolean isSectionAllSelected(int startPosition, int endPosition){
		if( startPosition == -1 && endPosition == -1){
			return false;
		}
		
		boolean isAllSelected = true;
		// A position past the end stops the check early, so 8..12 on 10 items tests only 8 and 9.
		for(int i = startPosition; i <= endPosition; i++){
			if( i < items.size() ){
				if( !items.get(i).isSelected() ){
					isAllSelected = false;
					break;
				}
			}else {
				break;
			}
		}
		
		return isAllSelected;
	}


	/**
	 * A missing position changes nothing, but the list is still refreshed.
	 */
	public void selectItem(boolean flag, int position){
		if( Util.itemExists( items, position ) ){
			items.get(position).setIsSelected(flag);
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Loading rows are counted too, since they are entries in items.
		return items.size();
	}

}
