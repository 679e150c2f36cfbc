/*
 * Song row that inflates its layout, caches its name label, item label, cancel button and
 * add-music controls, and can prefill both labels from XML attributes. Callers then drive it
 * through setters for title text, cancel visibility and listener, add-music visibility and name
 * colour.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;

public class SnapNewSongItem extends LinearLayout {
    ImageButton     ibCancel;
    ImageView       ivAddMusic;
    LinearLayout    llAddMusic;
    SnapTextView    stvMusicItemlabel;
    SnapTextView    stvMusicName;
    public SnapNewSongItem(Context context) {
        super(context);
        initView(null);
    }

    public SnapNewSongItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SnapNewSongItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_song_item, this);
        stvMusicName = ((SnapTextView) findViewById(R.id.stvMusicName));
        stvMusicItemlabel = ((SnapTextView) findViewById(R.id.stvMusicItemlabel));
        ibCancel = ((ImageButton) findViewById(R.id.ibCancel));
        ivAddMusic = ((ImageView) findViewById(R.id.ivAddMusic));
        llAddMusic = ((LinearLayout) findViewById(R.id.llAddMusic));

        // Views built in code pass null attributes and keep the layout's own text; styleable index
        // 0 fills the music name and index 1 the item label, each only when present.
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SnapNewSongItem);
            String label = a.getString(0);
            String music_item_label = a.getString(1);
            a.recycle();
            if(label != null) {
                stvMusicName.setText(label);
            }
            if(music_item_label != null) {
                stvMusicItemlabel.setText(music_item_label);
            }
        }
    }

    public void setMusicTitle(String title, boolean hasCancelButton) {
        stvMusicName.setText(title);
        // The cancel button is hidden for the title "-" and shown for any other; with
        // hasCancelButton false its visibility is left unchanged. title must be non-null when
        // hasCancelButton is true, since equals is called on it.
        if(hasCancelButton) ibCancel.setVisibility(title.equals("-") ? GONE : VISIBLE);
    }

    public String getMusicTitle() {
        return stvMusicName.getText().toString();
    }

    public void setCancelListener(OnClickListener onClickListener) {
        ibCancel.setOnClickListener(onClickListener);
    }

    public void showAddMusicButton(boolean visible) {
        // Container and icon switch together, and GONE removes them from layout instead of leaving
        // blank space.
        llAddMusic.setVisibility(visible ? VISIBLE : GONE);
        ivAddMusic.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setMusicNameColor(int color) {
        stvMusicName.setTextColor(color);
    }

}
