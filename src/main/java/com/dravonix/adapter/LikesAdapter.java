/*
 * Binds a list of users to rows that each show the user's name and photo. getView inflates a row
 * once, caches the name view and avatar in a ViewHolder stored in the row's tag, and reuses it for
 * recycled rows. Rows without a usable photo URL get the user placeholder.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.assyncClasses.BitmapViewHolder;
import com.dravonix.model.User;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

public class LikesAdapter extends BaseAdapter {

    Context mContext;
    ImageFetcher mImageFetcher;
    ArrayList<User>  mUsers = new ArrayList<User>(); 
	private ImageCache mImageCache;

    
    /**
     * The caller's list itself is kept, so later changes to it show up once the adapter is
     * notified.
     */
    public LikesAdapter(Context context, ArrayList<User> users) {
        super();

        mUsers = users;
        mContext = context;
    }
    
    @Override
    public int getCount() {
    	return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }


    
	/**
	 * The avatar ImageView is kept by BitmapViewHolder through setIvBitmap, because the holder is
	 * built with null before the row's views are looked up.
	 */
	class ViewHolder extends BitmapViewHolder{

		SnapTextView stvUserName;
		
		public ViewHolder(ImageView view) {
			super(view);
		}
		
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final User user = mUsers.get(position);
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_likes, parent, false);
			holder = new ViewHolder(null);
			holder.setIvBitmap((ImageView)convertView.findViewById(R.id.ivUser));
			
			
			holder.stvUserName  = (SnapTextView)convertView.findViewById(R.id.stvUserName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.stvUserName.setText(user.getName());
		
		// The placeholder branch matters for recycled rows, which would otherwise keep the
		// previous user's photo.
		if( Util.isStringValid( user.getPhoto() ) ){
			Util.loadImage(mContext, mImageFetcher, holder.getIvBitmap(), user.getPhoto(), "0", R.drawable.user_placeholder);
		}else {
			holder.getIvBitmap().setImageDrawable(mContext.getResources().getDrawable(R.drawable.user_placeholder));
		}
		
		
		return convertView;
	}


}
