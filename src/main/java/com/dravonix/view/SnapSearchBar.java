/*
 * Search bar that inflates a card holding an autocomplete field, a left logo that doubles as a
 * back button, and a clear icon, and reports user actions to an OnSearchListener. Typing toggles
 * the clear icon and sends either the text length or an empty-search event; focus changes are
 * forwarded and, when highlighting was enabled in setSearchListener, also toggle the card's compat
 * padding. The logo shows the back arrow after edits, except right after a logo tap, which
 * backPressed tracks.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravonix.R;
import com.dravonix.interfaces.OnSearchListener;
import com.dravonix.util.FontUtils;
import com.dravonix.util.Util;

public class SnapSearchBar extends LinearLayout{
    SearchAutoCompleteView actvSearch;
    CardView cardView;
    boolean highlightSearchField;
    ImageView ivCleanSearch, ivLogoAutoComplete;
    OnSearchListener mListener;
    /**
     * shouldCallRequest is only stored and returned for callers and starts true; backPressed is
     * set by a logo tap and consumed by the next beforeTextChanged.
     */
    boolean shouldCallRequest = true, backPressed = false;
    public SnapSearchBar(Context context) {
        super(context);
        initView(null);
    }

    public SnapSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SnapSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_search_bar, this);
        actvSearch = (SearchAutoCompleteView) findViewById(R.id.actvSearchView);
        ivLogoAutoComplete = ((ImageView) findViewById(R.id.ivLogoAutoComplete));
        ivCleanSearch = ((ImageView) findViewById(R.id.ivCleanSearch));
        cardView = ((CardView) findViewById(R.id.search_query_section));
        FontUtils.setOpenSansFont(getContext(), actvSearch, FontUtils.FontFamily.OPENSANS_LIGHT);
        ivCleanSearch.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing does not set backPressed, so the logo switches to the back arrow; the
                // text watcher reports the empty search during setText, before
                // onSearchCleanedListener runs.
                actvSearch.setText("");
                if(Util.isObjectNotNull(mListener))
                    mListener.onSearchCleanedListener();
            }
        });
        ivLogoAutoComplete.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Set before clearing the text so the watcher, seeing it, keeps the search icon
                // rather than swapping in the back arrow.
                backPressed = true;
                ivLogoAutoComplete.setImageResource(R.drawable.selecionar_midias_search);
                actvSearch.setText("");
                actvSearch.clearFocus();
                if(Util.isObjectNotNull(mListener))
                    mListener.onBackPressedListener();
            }
        });
        actvSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Util.isObjectNotNull(mListener)) {
                    mListener.onFocusChangeListener(hasFocus);
                }
                if(highlightSearchField){
                    cardView.setUseCompatPadding(hasFocus);
                }
            }
        });
        actvSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A pending logo tap is consumed once here; any other edit, typed or programmatic,
                // turns the logo into the back arrow.
                if(backPressed){
                    backPressed = false;
                    ivLogoAutoComplete.setImageResource(R.drawable.selecionar_midias_search);
                }else{
                    ivLogoAutoComplete.setImageResource(R.drawable.search_back);
                }
                ivLogoAutoComplete.setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: typing "ab" gives onSearchListener(2) and shows the clear icon;
                // deleting both characters hides it with INVISIBLE, which keeps its space, and
                // calls onEmptySearchListener.
                if (editable.toString().length() > 0) {
                    ivCleanSearch.setVisibility(VISIBLE);
                    if (Util.isObjectNotNull(mListener)) {
                        mListener.onSearchListener(editable.toString().length());
                    }
                } else {
                    ivCleanSearch.setVisibility(INVISIBLE);
                    if (Util.isObjectNotNull(mListener)) {
                        mListener.onEmptySearchListener();
                    }
                }
            }
        });
        if(Util.isObjectNotNull(attrs)){
            // The hint comes from the SnapEditText styleable, index 0; a resource id of 0 gives an
            // empty hint.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SnapEditText);
            int placeholder = a.getResourceId(0, 0);
            a.recycle();
            actvSearch.setHint(placeholder == 0 ? "" : getContext().getString(placeholder));
        }
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps typed and pasted input at the length held in the user_name_max_length resource.
        FilterArray[0] = new InputFilter.LengthFilter(getContext().getResources().getInteger(R.integer.user_name_max_length));
        actvSearch.setFilters(FilterArray);
    }
    public AutoCompleteTextView getTextField() {
        return actvSearch;
    }

    public String getSearchText() {
        // sqlEscapeString wraps the text in single quotes and doubles inner ones; removing every
        // quote then strips the wrapper and all apostrophes, so it's becomes 'it''s' and then its.
        return DatabaseUtils.sqlEscapeString(actvSearch.getText().toString()).replace("'", "");
    }

    public void setFieldHighlighted(boolean highlight) {
        cardView.setUseCompatPadding(highlight);
    }

    public void setSearchListener(OnSearchListener mListener, boolean highlight){
        this.mListener = mListener;
        highlightSearchField = highlight;
    }
    public void shouldCallRequest(boolean call){
        shouldCallRequest = call;
    }
    public boolean shouldCallRequest(){
        return shouldCallRequest;
    }

    public void enableBackButton(boolean enable) {
        ivLogoAutoComplete.setImageResource(enable ? R.drawable.search_back : R.drawable.selecionar_midias_search);
    }
}
