/*
 * Shows a drag-sort list in which removing a row is not final until the user confirms it.
 * newInstance() puts the header count, footer count and book id into the fragment's argument
 * bundle. onActivityCreated() registers the fragment as the list's remove listener, so dropping a
 * row out of the list calls remove(). remove() opens a confirmation dialog: cancelling refreshes
 * the adapter to bring the row back, while confirming deletes it from the adapter. A long-click
 * listener field shows a toast with the clicked position.
 */
package com.dravonix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.dravonix.R;
import com.dravonix.activity.SnapActivity;
import com.dravonix.dialog.OnSnapMessageDialogButtonClick;
import com.dravonix.dialog.SnapDialog;
import com.dravonix.dialog.SnapMessageDialog;

/**
 * Drag and drop list whose items can be removed after confirmation.
 */
public class DragAndDropListFragment extends DNDListFragment implements DragSortListView.RemoveListener {

    /********************************************************************************************
     * Constructor
     *******************************************************************************************/

    /**
     * Constructor.
     *
     * @param headers headers to display.
     * @param footers footers to display.
     * @param bookId id of the book.
     * @return the instance of DragAndDropListFragment.
     */
    public static DragAndDropListFragment newInstance(int headers, int footers, long bookId) {
        // Arguments go in a Bundle rather than in constructor fields so Android can restore them
        // when it recreates the fragment.
        DragAndDropListFragment f = new DragAndDropListFragment();

        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        // Values are stored under these exact keys; for example newInstance(1, 0, 42L) stores
        // headers=1, footers=0 and book_id=42.
        args.putInt("headers", headers);
        args.putInt("footers", footers);
        args.putLong("book_id", bookId);
        f.setArguments(args);

        return f;
    }

    /**********************************************************************************************************
     * Private Attributes
     **********************************************************************************************************/

    /**
     * Listeners.
     */
    OnItemLongClickListener mLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The position counts header rows too, so the first data row below one header reports
            // 1.
            String toastMsg = String.format("Long-clicked item %d", position);
            Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
            // Returning true consumes the long click so no ordinary click follows it.
            return true;
        }
    };

    /**********************************************************************************************************
     * Public Functions
     **********************************************************************************************************/

    /**
     * Lifecycle.
     *
     * @param savedInstanceState bundle to restore the old state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Superclass setup runs before the list view is cast and given its listener.
        super.onActivityCreated(savedInstanceState);

        // Register listeners.
        DragSortListView dslv = (DragSortListView) getListView();
        // The cast requires the layout's list to be a DragSortListView; any other ListView throws
        // ClassCastException here.
        dslv.setRemoveListener(this);
    }

    /********************************************************************************************************
     * Interface RemoveListener
     *******************************************************************************************************/

    @Override
    public void remove(final int which) {

        // The host activity must be a SnapActivity. The button index is named which1 so it does
        // not shadow which, the row index captured for the callback.
        final SnapMessageDialog messageDialog = new SnapMessageDialog((SnapActivity) getActivity(), true, new OnSnapMessageDialogButtonClick() {
            @Override
            public void onButtonClick(SnapDialog dialog, int which1) {
                dialog.dismiss();
                // Button 1 cancels the removal.
                if (which1 == 1) {
                    // Notifying the adapter redraws the list, so the row the gesture took away
                    // shows again.
                    adapter.notifyDataSetChanged();
                } else {
                    // Any other button index confirms, and both removal calls use the position
                    // captured when remove() was called.
                    adapter.remove(which);
                    adapter.removeItem(which);
                }
            }
        });
        // The title is cleared and then hidden, so only the message and the Cancel and Remove
        // buttons are shown.
        messageDialog.setTittle(null);
        messageDialog.setCancelButtonTitle(getActivity().getString(R.string.cancel));
        messageDialog.setOkButtonTitle(getActivity().getString(R.string.remove));
        messageDialog.setMessage(getActivity().getString(R.string.remove_media));

        messageDialog.hideTitle();
        // show() returns at once; the row is only deleted later, in the button callback.
        messageDialog.show();
    }
}
