/*
 * Backs a plain grid of Media items on a BaseAdapter. Each cell shows the item's bitmap, a video
 * badge for file type 2 and a selection overlay driven by the item's selected flag. Rows are
 * inflated once and reused, but every view is looked up again on each bind.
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

import java.util.List;

public class MediasAdapter_old extends BaseAdapter {

    List<Media> items;
    LayoutInflater inflater;
    Context mContext;
    
    public MediasAdapter_old(Context context, List<Media> items) {
		super();
		this.items = items;
		this.inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the row id.
      return position;
    }

    @Override
    public Media getItem(int position) {
      return items.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null)
        convertView = inflater.inflate(R.layout.view_grid_item, null);
      
      
      if( items.get(position).getFileType() == 2 ){
		  ((ImageView)convertView.findViewById(R.id.ivVideo)).setVisibility(View.VISIBLE);
	    }else {
	    	((ImageView)convertView.findViewById(R.id.ivVideo)).setVisibility(View.INVISIBLE);
	    }			      
      
      ImageView iv = (ImageView) convertView.findViewById(R.id.ivThumb);
      
			
	  ImageView imageViewSelected = (ImageView) convertView.findViewById(R.id.imageViewSelected);
      imageViewSelected.setVisibility(getItem(position).isSelected() ? View.VISIBLE : View.INVISIBLE);		
	  
      
              
      // The bitmap is read synchronously through the content resolver on every bind. A null result
      // falls back to a fixed drawable, which also replaces a recycled cell's old image.
      Bitmap img = items.get(position).getImage(mContext, mContext.getContentResolver());
      if (img != null)
         iv.setImageBitmap( img );
      else
         iv.setImageResource(R.drawable.edit_save_foto_album);

      return convertView;
    }
    

}
