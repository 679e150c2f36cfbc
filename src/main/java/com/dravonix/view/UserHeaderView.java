/*
 * Fills a user header with a name, a photo and a view count, showing the count and its icon only
 * when it is positive. Every constructor inflates the layout and finds the child views, so setView
 * and setUserViews can be called any time after construction. setUserViews updates only the count,
 * taking it from a string.
 */
package com.dravonix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.model.User;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;

public class UserHeaderView extends LinearLayout {
    ImageView ivUserPhoto;
    SnapTextView stvUserName;
    SnapTextView stvUserViews;
    ImageView ivViewsIcon;

    public UserHeaderView(Context context) {
        super(context);
        initView(null);
    }

    public UserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public UserHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    void initView(AttributeSet attrs){
        inflate(getContext(), R.layout.view_user_header_view, this);
        ivUserPhoto = (ImageView) findViewById(R.id.ivUserPhoto);
        stvUserName = (SnapTextView) findViewById(R.id.stvUserName);
        stvUserViews = (SnapTextView) findViewById(R.id.stvUserViews);
        ivViewsIcon = (ImageView) findViewById(R.id.ivViewsIcon);
    }

    public void setView(Context context, User user, ImageFetcher imageFetcher) {
        stvUserName.setText(user.getName());
        if(user.getViews()>0){
            stvUserViews.setText(String.valueOf(user.getViews()));
            stvUserViews.setVisibility(VISIBLE);
            ivViewsIcon.setVisibility(VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the space of the count and icon in the layout, and
            // the old text is left in place.
            stvUserViews.setVisibility(INVISIBLE);
            ivViewsIcon.setVisibility(INVISIBLE);
        }
        if(Util.isStringValid(user.getPhoto()))
            imageFetcher.loadImage(user.getPhoto(), ivUserPhoto, true, "0");
        else{
            // Without a usable photo link, the bundled placeholder is decoded and shown through
            // Util.setRoundedImage.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder);
            Util.setRoundedImage(context, ivUserPhoto, bmp);
        }
    }

    public void setUserViews(String views){
        // Input that fails Util.isStringValidNumber is ignored and leaves the current count as
        // shown, while "0" hides it.
        if(Util.isStringValidNumber(views)){
            if(Long.parseLong(views)>0){
                stvUserViews.setText(views);
                stvUserViews.setVisibility(VISIBLE);
                ivViewsIcon.setVisibility(VISIBLE);
            }
            else{
                stvUserViews.setVisibility(INVISIBLE);
                ivViewsIcon.setVisibility(INVISIBLE);
            }
        }
    }

    public String getUserViews(){
        // Returns the label's text even while it is hidden, so after setUserViews("5") and then
        // setUserViews("0") this still returns "5".
        return stvUserViews.getText().toString();
    }
}
