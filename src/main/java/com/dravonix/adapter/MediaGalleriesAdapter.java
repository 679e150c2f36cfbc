/*
 * Serves one of two displays from a single adapter. In list mode it shows gallery folders with
 * name, size, album badge and cover image. In grid mode it shows single media items with a
 * selection mark. baseType, fixed by the constructor used, decides which backing list getCount,
 * getItem and getView read, and which layout is inflated. Both modes share the video badge and the
 * thumbnail view, which is filled by Picasso for file type 4 folders and otherwise from a bitmap
 * the model returns.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.model.Media;
import com.dravonix.model.MediaGallery;
import com.dravonix.util.BitmapHelper;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MediaGalleriesAdapter extends BaseAdapter {

	/**
	 * Mode values for baseType; getView also tests them as the literals 0 and 1.
	 */
	public static final int TYPE_GRID = 0;
	public static final int TYPE_LIST = 1;	
	LayoutInflater inflater;
    ArrayList<MediaGallery> items;
    ArrayList<Media> mediaItems;
    int baseType;
    Context mContext;
    
    /**
     * Folder constructor: baseType picks the mode, and only items is set, so mediaItems stays
     * null.
     */
    public MediaGalleriesAdapter(Context context, ArrayList<MediaGallery> items, int baseType) {
		this.items = items;
		this.inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.baseType = baseType;
		mContext      = context;
    }

    /**
     * Media constructor: always grid mode, and items stays null.
     */
    public MediaGalleriesAdapter(Context context, ArrayList<Media> items) {
		this.mediaItems = items;
		this.inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.baseType = TYPE_GRID;
		mContext      = context;
    }
    
    
    @Override
    public int getCount() {
      // The list that is read depends on baseType, so the list for the chosen mode must be set;
      // TYPE_LIST needs items, TYPE_GRID needs mediaItems.
      return baseType == TYPE_LIST ? items.size() : mediaItems.size();
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public Object getItem(int position) {
      return baseType == TYPE_LIST ? items.get(position) : mediaItems.get(position);
    }


    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // A row is inflated only when nothing is recycled, and the layout chosen by baseType must
      // contain every id looked up below.
      if (convertView == null)
        convertView = inflater.inflate(baseType == TYPE_GRID ? R.layout.view_grid_item : R.layout.view_image_folder_item, null);
      if( baseType == TYPE_GRID ) {
    	  ImageView immageViewSelected = (ImageView)  convertView.findViewById(R.id.imageViewSelected);    	  
    	  // The cast to Media holds in grid mode because getItem then reads mediaItems.
    	  immageViewSelected.setVisibility( ((Media)getItem(position)).isSelected() ? View.VISIBLE : View.INVISIBLE );
      }
                 
      
      if( baseType == TYPE_LIST ){
    	  SnapTextView stvFolderName = (SnapTextView) convertView.findViewById(R.id.stvFolderName);
    	  SnapTextView stvFolderSize = (SnapTextView) convertView.findViewById(R.id.stvFolderSize);  
    	  ImageView ivGooglePhotosAlbum = (ImageView) convertView.findViewById(R.id.ivGooglePhotosAlbum);
    	  
    	  
      	  stvFolderName.setText(items.get(position).getGalleryName());
      	  // A size of zero or less hides the count but keeps its space.
      	  if(items.get(position).getGallerySize() > 0){
          	  stvFolderSize.setVisibility(View.VISIBLE);
          	  stvFolderSize.setText(String.valueOf(items.get(position).getGallerySize()));          		  
      	  }else {
      		  stvFolderSize.setVisibility(View.INVISIBLE);
      	  }
      	  
      	  ivGooglePhotosAlbum.setVisibility(items.get(position).isGooglePhotosAlbum() ? View.VISIBLE : View.INVISIBLE );
      }
      
      
      
      // File type 2 marks a video in either list and shows the play badge; the literals 1 and 0
      // are TYPE_LIST and TYPE_GRID.
      if( (baseType == 1 && items.get(position).getFileType() == 2) || ( baseType == 0 && mediaItems.get(position).getFileType() == 2 ) ){
		  ((ImageView)convertView.findViewById(R.id.ivVideo)).setVisibility(View.VISIBLE);
	    }else {
		  ((ImageView)convertView.findViewById(R.id.ivVideo)).setVisibility(View.INVISIBLE);
	    }
      
      ImageView iv = (ImageView) convertView.findViewById(R.id.ivThumb);
      
      // file type 4: Google Photos item loaded from its path
      if( baseType == TYPE_LIST && items.get(position).getFileType() == 4 ){
    	  
    	  // Picasso loads the path asynchronously and shows empty_photo until the image arrives.
    	  Picasso.with(mContext)
  			.load( items.get(position).getPath() )
  			.placeholder(mContext.getResources().getDrawable(R.drawable.empty_photo))
  	        .into(iv);
      }else {
    	  // Other rows get a bitmap synchronously from the model: the folder's stored image in
    	  // list mode, or the media item's image read through the content resolver in grid mode.
    	  Bitmap img = null;
          if( baseType == 1 ){
        	  img = items.get(position).getImage();
          }else {
         	 img = mediaItems.get(position).getImage(mContext, mContext.getContentResolver());
          }
          if ( img != null ){
        	  // When Util.isListFilled(items) holds, the bitmap is rotated by the folder's
        	  // orientation through BitmapHelper before display; otherwise it is shown as
        	  // returned.
        	  if( Util.isListFilled(items) ){
        		  iv.setImageBitmap(BitmapHelper.getRotatedBitmap(mContext, img, items.get(position).getOrientation()));
        	  }else {
        		  iv.setImageBitmap( img );
        	  }
          }else {
         	 // A null bitmap falls back to empty_photo, replacing any image a recycled row still
         	 // holds.
         	 iv.setImageResource(R.drawable.empty_photo);
          }
      }
      
      

      
      return convertView;
    }
    
}
