/*
 * Gives activities instance-method shortcuts to Util's list and string checks, each one calling
 * the matching Util method directly.
 */
package com.dravonix.activity;

import android.support.v4.app.FragmentActivity;

import com.dravonix.util.Util;

import java.util.List;

public class BaseActivity extends FragmentActivity {

    public boolean isListFilled(List<?> list) {
        return Util.isListFilled(list);
    }

    public boolean itemExists(List<?> list, int index) {
        return Util.itemExists(list, index);
    }

    public boolean isStringValid(String string) {
        return Util.isStringValid(string);
    }
}
