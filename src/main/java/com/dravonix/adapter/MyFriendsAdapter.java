package com.dravonix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dravonix.R;
import com.dravonix.interfaces.OnFavoriteClickListener;
import com.dravonix.model.Friend;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapTextView;

import java.util.ArrayList;

/**
 * Friends list: photo, name and a follow check box. A click on the check box reaches the listener
 * with the box itself, tagged with its row position; the box is not focusable, so row clicks still
 * reach the list.
 */
public class MyFriendsAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<Friend> mFriends;
	OnFavoriteClickListener mListener;
	ImageFetcher mImageFetcher;

	public MyFriendsAdapter(Context context, ArrayList<Friend> friends, OnFavoriteClickListener listener, ImageFetcher fetcher) {
		mContext = context;
		mFriends = friends;
		mListener = listener;
		mImageFetcher = fetcher;
	}

	/**
	 * Copies the follow flag to the listed friend with the same user id and redraws.
	 */
	public void setFriendFollowedStatus(Friend friend) {
		for (Friend f : mFriends) {
			if (f.getUserId().equals(friend.getUserId())) {
				f.setFavorite(friend.getFavorite());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFriends.size();
	}

	@Override
	public Object getItem(int position) {
		return mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView ivPhoto;
		SnapTextView stvName;
		CheckBox cbFollow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_friend, parent, false);
			holder = new ViewHolder();
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivFriendPhoto);
			holder.stvName = (SnapTextView) convertView.findViewById(R.id.stvFriendName);
			holder.cbFollow = (CheckBox) convertView.findViewById(R.id.cbFollowFriend);
			holder.cbFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onFavoriteClick(v);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Friend friend = mFriends.get(position);
		holder.stvName.setText(friend.getName());
		holder.cbFollow.setTag(Integer.valueOf(position));
		holder.cbFollow.setChecked(friend.isFavorite());

		if (Util.isStringValid(friend.getPhoto())) {
			Util.loadImage(mContext, mImageFetcher, holder.ivPhoto, friend.getPhoto(), "0", R.drawable.user_placeholder);
		} else {
			holder.ivPhoto.setImageResource(R.drawable.user_placeholder);
		}
		return convertView;
	}
}
