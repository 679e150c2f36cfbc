/*
 * Adapts a list of Media items into rows for a list view, showing the last list entry in the first
 * row. getView reuses each row's child views through a ViewHolder and rebinds them on every call.
 * It fills the position tags, the duration text, the position number, the background colour chosen
 * from the file status, the date, a rounded thumbnail and the sound and type icons. insert,
 * gettem, addItem and setBackgroundSong change the shared list and then call notifyDataSetChanged
 * so the list redraws; remove changes it without that call.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravonix.R;
import com.dravonix.assyncClasses.BitmapViewHolder;
import com.dravonix.enums.CachedImageType;
import com.dravonix.interfaces.OnBookMediaClickListener;
import com.dravonix.model.Media;
import com.dravonix.service.FileStatus;
import com.dravonix.util.DateUtil;
import com.dravonix.util.ImageLoaderHelper;
import com.dravonix.util.RoundedImageWorker;
import com.dravonix.view.SnapTextView;

import java.util.List;

public class BookMediasAdapter_old extends BaseAdapter {

    /**
     * These view fields are reassigned on every getView call, so after a pass they point at the
     * last row bound, not at any particular row.
     */
    LinearLayout llMainLayout;
    ProgressBar progressBarBook;
    SnapTextView stvMediaPosition, stvMediaUpdate;
    ImageLoader imageLoader;
    /**
     * Holds the caller's list by reference, so changes made here and by the caller are seen by
     * both.
     */
    List<Media> medias;
    Context mContext;
    OnBookMediaClickListener mListener;

    public BookMediasAdapter_old(Context context, List<Media> list, OnBookMediaClickListener listener) {
        medias = list;
        mContext = context;
        mListener = listener;

        imageLoader = ImageLoaderHelper.getInstance(mContext);
    }

    @Override
    public int getCount() {
        return medias.size();
    }

    @Override
    public Media getItem(int position) {
        // getItem and getItemId map row i to index size - 1 - i, as getView does, while remove
        // indexes the list directly. With 5 medias, row 0 is index 4.
        return medias.get(medias.size() - 1 - position);
    }
    
    /**
     * No notifyDataSetChanged here, so the caller has to refresh the view after removing.
     */
    public void remove(int posistion) {
    	medias.remove(posistion);
    }

    @Override
    public long getItemId(int pos) {
        return medias.get(medias.size() - 1 - pos).getMediaId();
    }
    
    
    /**
     * The position is a list index, not a row: because rows are reversed, index 0 shows in the
     * last row.
     */
    public void insert(int position, Media media) {
    	medias.add(position, media);
        notifyDataSetChanged();
    }

    /**
     * Renumbers the remaining medias 1..n in list order, so removing index 1 from four leaves
     * positions 1, 2, 3; those numbers drive the shown number and the position tags.
     */
    public void gettem(int posistion) {
    	medias.remove(posistion);
    	int count = 1;
    	for (Media m : medias) {
    		m.setPosition(count++);
    	}
    	notifyDataSetChanged();
    }
    
	public void addItem(Media mediaRef) {
		// JustAdded makes getView paint the row light gray; appended at the end of the list, the
		// media shows in row 0.
		mediaRef.setFileStatus(FileStatus.JustAdded.ordinal());
		medias.add(mediaRef);
		notifyDataSetChanged();
	}
	
	public void setBackgroundSong(int mBackgroundSound) {
		// Only medias with file type 1 take the new sound; all others keep theirs.
		for (Media m : medias) {
			if (m.getFileType() == 1) {					// IF TYPE PHOTO, SET SOUND
				m.setBackgroundSound(mBackgroundSound);
			}
		}
		notifyDataSetChanged();
	}

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        LayoutInflater mInflater = LayoutInflater.from(mContext);

        // Items are shown in reverse order
        final Media mediaAtPos = medias.get(medias.size() - 1 - i);
        final ViewHolder holder;
        if (view == null) {
            // Usando o layout criado
            view = mInflater.inflate(R.layout.adapter_book_media, viewGroup, false);

            holder = new ViewHolder(null);
            holder.setIvBitmap((ImageView) view.findViewById(R.id.ivMediaThumb));
            holder.ivDeleteBookMedia = (ImageView) view.findViewById(R.id.click_remove);
            holder.ivMediaMusic = (ImageView) view.findViewById(R.id.ivMediaMusic);
            holder.ivMediaTime = (ImageView) view.findViewById(R.id.ivMediaTime);
            holder.stvMediaTime = (SnapTextView) view.findViewById(R.id.stvMediaTime);
            holder.ivMediaType =(ImageView)  view.findViewById(R.id.ivMediaType);
                        
            
            // Tags hold the media's stored 1-based position made 0-based, not the row index i: a
            // media at position 3 gets tag 2.
            holder.ivDeleteBookMedia.setTag(mediaAtPos.getPosition() - 1);	// <--------- POSTION
            holder.ivMediaMusic.setTag(mediaAtPos.getPosition() - 1);
            holder.ivMediaTime.setTag(R.string.tag_position, mediaAtPos.getPosition() - 1);
            
            holder.ivDeleteBookMedia.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
				}
            });
            
            holder.ivMediaMusic.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
				}
            });
            
            holder.ivMediaTime.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
				}
            });
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // A recycled view still carries the previous media's tags, so they are reset here for
            // the media now bound.
            holder.ivDeleteBookMedia.setTag(mediaAtPos.getPosition() - 1);	// <--------- POSTION
            holder.ivMediaMusic.setTag(mediaAtPos.getPosition() - 1);
            holder.ivMediaTime.setTag(R.string.tag_position, mediaAtPos.getPosition() - 1);
        }

        // Recuperando os componentes
        stvMediaUpdate = (SnapTextView) view.findViewById(R.id.stvBookUpdate);
        stvMediaPosition = (SnapTextView) view.findViewById(R.id.stvMediaPosition);
        
        // Links the time button to its text view under a separate key, so a click handler can
        // reach the text to update after a duration is picked.
        holder.ivMediaTime.setTag(R.string.tag_editText, holder.stvMediaTime);			// <---------------- COMPONTENTE A SER ATUALIZADO APOS ESCOLHER A DURAO
        holder.stvMediaTime.setTag(mediaAtPos.getPosition() - 1);	// <--------- POSTION
        // intValue drops any fraction of the duration before it is formatted into the seconds
        // string.
        holder.stvMediaTime.setText(mContext.getString(R.string.media_time_seconds, mediaAtPos.getDuration().intValue()));

        stvMediaPosition.setText(String.valueOf(mediaAtPos.getPosition()));

        // Controladores de progresso
        progressBarBook = (ProgressBar) view.findViewById(R.id.progressBarMedia);
        // The bar is filled and then set GONE below, so media rows never show it.
        progressBarBook.setProgress(100);
        llMainLayout = (LinearLayout) view.findViewById(R.id.llMainLayout);
        
        // File status is stored as an int, so it is compared with the enum's ordinal.
        if(mediaAtPos.getFileStatus() == FileStatus.JustAdded.ordinal())
        	llMainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_gray));
        else
        	llMainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.translucid));
        
        progressBarBook.setVisibility(View.GONE);

        stvMediaUpdate.setText(DateUtil.getDayMonthYearTime(DateUtil.stringToDate(mediaAtPos.getStringDate())));

        // Thumbnail source order: a file id above 0 loads by id with the media's orientation;
        // otherwise a non-empty thumb link loads with no orientation; otherwise the image is
        // hidden but keeps its space.
        if (mediaAtPos.getFileId() > 0) {
        	holder.getIvBitmap().setVisibility(View.VISIBLE);
        	new RoundedImageWorker(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.story_placeholder), mediaAtPos.getOrientation())
        		.loadImage(holder.getIvBitmap(), String.valueOf(mediaAtPos.getFileId()), mContext, CachedImageType.RegularImage.ordinal());
        } else if((mediaAtPos.getMediaThumbLink() != null) && (!mediaAtPos.getMediaThumbLink().equals(""))) {
        	holder.getIvBitmap().setVisibility(View.VISIBLE);
            new RoundedImageWorker(mContext, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.story_placeholder), null)
                .loadImage(holder.getIvBitmap(), mediaAtPos.getMediaThumbLink(), mContext, CachedImageType.RegularImage.ordinal());
        } else {
        	holder.getIvBitmap().setVisibility(View.INVISIBLE);
        }
        
        // A background sound of 1 shows the with-music icon; any other value shows the
        // without-music one.
        holder.ivMediaMusic.setImageDrawable(mContext.getResources().getDrawable((mediaAtPos.getBackgroundSound() == 1) ? R.drawable.edit_save_com_musica : R.drawable.edit_save_sem_musica));
        // File type 2 gets the film icon and has both the time button and its text hidden, keeping
        // their layout space.
        holder.ivMediaType.setImageDrawable(mContext.getResources().getDrawable((mediaAtPos.getFileType() == 2) ? R.drawable.edit_save_film_album: R.drawable.edit_save_foto_album));
        holder.ivMediaTime.setVisibility((mediaAtPos.getFileType() == 2) ? View.INVISIBLE: View.VISIBLE);
        holder.stvMediaTime.setVisibility((mediaAtPos.getFileType() == 2) ? View.INVISIBLE: View.VISIBLE);

        return view;
    }

    /**
     * Caches one row's child views; the image view is passed as null to the base class and set
     * afterwards through setIvBitmap.
     */
    private class ViewHolder extends BitmapViewHolder {
        ImageView ivDeleteBookMedia;
        ImageView ivMediaTime;
        SnapTextView stvMediaTime;
        ImageView ivMediaMusic;
        ImageView ivMediaType;

        public ViewHolder(ImageView ivBitmap) {
            super(ivBitmap);
        }
    }
}
