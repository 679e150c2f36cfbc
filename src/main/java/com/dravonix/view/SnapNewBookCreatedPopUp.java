/*
 * Pop-up panel that inflates its layout and wires two clickable children, a story link text and an
 * image link. Each tap plays the shared alpha animation on the tapped view, then after 500 ms
 * hands that view to the listener's matching callback. The listener is read when the delay ends,
 * so setListener can be called any time after inflation, and with no listener a tap only animates.
 */
package com.dravonix.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.listener.OnNewBookButtonClick;
import com.dravonix.util.Util;

public class SnapNewBookCreatedPopUp extends LinearLayout {
    Animation                customAnimation;
    Context mContext;
    OnNewBookButtonClick     mListener;
    ImageView                ivAppleTvLink;
    SnapTextView             stvStoryLink;

    public SnapNewBookCreatedPopUp(Context context) {
        super(context);
        initView();
    }

    public SnapNewBookCreatedPopUp(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SnapNewBookCreatedPopUp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    void initView() {
        inflate(getContext(), R.layout.new_book_created_pop_up, this);

        stvStoryLink = ((SnapTextView) findViewById(R.id.stvStoryLink));
        ivAppleTvLink = ((ImageView) findViewById(R.id.ivAppleTvLink));
        // One Animation instance is loaded once and reused by both children; it is started on
        // whichever view was tapped.
        customAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha);
        stvStoryLink.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                if(customAnimation != null){
                    v.startAnimation(customAnimation);
                }
                // The delay lets the animation play before the callback; the Handler binds to the
                // thread running onClick, so the callback runs on that same thread.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if(Util.isObjectNotNull(mListener)){
                            mListener.OnStoryLinkClick(v);
                        }
                    }
                },500L);
            }
        });
        // Same sequence as the story link, ending in OnAppleTvClick instead.
        ivAppleTvLink.setOnClickListener(new OnClickListener() {
            @Override public void onClick(final View v) {
                if(customAnimation != null){
                    v.startAnimation(customAnimation);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if(Util.isObjectNotNull(mListener)){
                            mListener.OnAppleTvClick(v);
                        }
                    }
                },500L);

            }
        });
    }
    public void setListener(OnNewBookButtonClick mListener){
        this.mListener = mListener;
    }
}
