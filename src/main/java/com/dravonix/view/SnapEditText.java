/*
 * Wraps a MaterialEditText and sets its hint, floating label, left icon, font, input type and
 * underline from the SnapEditText attributes. initView inflates the layout and finds the field,
 * then setTypefaceRoboto applies those attributes once. Without attributes, only the light
 * OpenSans font is applied. The public methods read or change the inner field and depend on
 * initView having run.
 */
package com.dravonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.dravonix.R;
import com.dravonix.util.FontUtils;
import com.dravonix.util.Util;

public class SnapEditText extends LinearLayout {

    MaterialEditText mEditText;
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_USER_NAME = "user_name";

    public SnapEditText(Context context) {
        super(context);
        initView(null);
    }

    public SnapEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public SnapEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_edit_text, this);
        mEditText = (MaterialEditText) findViewById(R.id.etInput);
        setTypefaceRoboto(attrs);
    }

    void setTypefaceRoboto (AttributeSet attrs) {
        if(attrs != null) {
            TypedArray attrsEditText =  getContext().obtainStyledAttributes(attrs, R.styleable.SnapEditText);
            // Index 0 is a string resource for the hint. When it is unset the id is 0 and an empty
            // string is used, so the hint and the floating label are always set to the same text.
            int id = attrsEditText.getResourceId(0, 0);
            String hint =  id != 0 ? getContext().getString(id) : "";
            mEditText.setHint(hint);
            mEditText.setFloatingLabelText(hint);
            Drawable iconLeft = attrsEditText.getDrawable(3);
            if(Util.isObjectNotNull(iconLeft)) {
                mEditText.setIconLeft(iconLeft);
            }

            String fontFamily = attrsEditText.getString(5);
            String type = attrsEditText.getString(4);

            // A non-empty fontFamily name is mapped through FontUtils; otherwise light OpenSans is
            // used.
            if(fontFamily != null && !fontFamily.equals("")) {
                FontUtils.setOpenSansFont(getContext(), this, FontUtils.getFontFamily(fontFamily));
            }else {
                FontUtils.setOpenSansFont(getContext(), this, FontUtils.FontFamily.OPENSANS_LIGHT);
            }
            if(Util.isStringValid(type)) {

                if (TYPE_PASSWORD.equals(type)) {
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Setting a password input type switches a TextView to a monospace typeface,
                    // so the light font is applied again after it, whatever the fontFamily
                    // attribute said.
                    FontUtils.setOpenSansFont(getContext(), this, FontUtils.FontFamily.OPENSANS_LIGHT);
                } else if(TYPE_USER_NAME.equals(type)){
                    // The user-name type caps input length with the integer resource
                    // user_name_max_length; setFilters replaces any filters already on the field.
                    InputFilter[] userNameFilter = {new InputFilter.LengthFilter(getContext().getResources().getInteger(R.integer.user_name_max_length))};
                    mEditText.setFilters(userNameFilter);
                }
            }
            // Index 1 controls the underline and defaults to true, so the underline is hidden
            // unless the XML sets it to false.
            boolean hideUnderLine = attrsEditText.getBoolean(1, true);
            mEditText.setHideUnderline(hideUnderLine);
            attrsEditText.recycle();
        } else {
            FontUtils.setOpenSansFont(getContext(), this, FontUtils.FontFamily.OPENSANS_LIGHT);
        }
    }

    public void setText (String text) {
        mEditText.setText(text);
    }

    public String getText () {
        return mEditText.getText().toString();
    }

    public void setEditTextEnabled(boolean isEnabled) {
        mEditText.setEnabled(isEnabled);
        mEditText.setFocusable(false);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setFloatingLabelModel (int model) {
        mEditText.setFloatingLabel(model);
    }
}
