/*
 * Adapts a list of Book items into rows for the book screens, with zero rows when
 * Util.isListFilled rejects the list. getItem and getItemId carry no data, so listeners read the
 * book id and the position from view tags. getView reuses a BookItem holder and switches between a
 * select checkbox and a play button. It marks suggestion, private and other-user books, computes
 * an upload percentage, and sets the progress bars and dark cover from the book status. It then
 * loads the cover through Util.setImage with the given ImageFetcher.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravonix.R;
import com.dravonix.enums.ExpandableListItemType;
import com.dravonix.interfaces.OnBookClickListener;
import com.dravonix.model.Book;
import com.dravonix.model.BookItem;
import com.dravonix.model.BookPrivacy;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.util.DateUtil;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BooksAdapter extends BaseAdapter {

    ArrayList<Book> mBooks;
    OnBookClickListener mListener;
    Context mContext;
    /**
     * Fixed at construction: true shows a checkbox in place of the play button in every row.
     */
    private final boolean isSelectBooksScreen;
    /**
     * Only when true can the marker for books the user does not own appear.
     */
    private final boolean isMyBooks;
    private ImageFetcher mImageFetcher;

    public BooksAdapter(Context mContext, ArrayList<Book> mBooks, OnBookClickListener mListener, boolean isMyBooks, boolean isSelectBooksScreen, ImageFetcher mImageFetcher) {
        this.mContext = mContext;
        this.mBooks = mBooks;
        this.mListener = mListener;
        this.isMyBooks = isMyBooks;
        this.isSelectBooksScreen = isSelectBooksScreen;
        this.mImageFetcher = mImageFetcher;
    }

    @Override
    public int getCount() {
          return Util.isListFilled(mBooks) ? mBooks.size():0;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item or id here; the book id and position live in view tags instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, final ViewGroup viewGroup) {

        LayoutInflater mInflater = LayoutInflater.from(mContext);

        ExpandableListItem book = mBooks.get(position);

        BookItem holder;


        if (view == null) {
            // Usando o layout criado
            view = mInflater.inflate(R.layout.adapter_my_book, viewGroup, false);

            holder = new BookItem(null);
            holder.ivPlayBook = (SnapImageButton) view.findViewById(R.id.ivPlayBook);
            holder.scbSelectBook = (CheckBox) view.findViewById(R.id.scbSelectBook);
            holder.setIvBitmap((ImageView) view.findViewById(R.id.ivBookCover));
            holder.ivPrivate = (ImageView) view.findViewById(R.id.ivPrivateBook);
            holder.ivOtherUserBook = (ImageView) view.findViewById(R.id.ivOtherUserBook);
            holder.setBookName = (SnapTextView) view.findViewById(R.id.setBookName);
            holder.setBookUpdate = (SnapTextView) view.findViewById(R.id.setBookUpdate);
            holder.progressBarBook = (ProgressBar) view.findViewById(R.id.progressBarBook);
            holder.progressBarDownloadBook = (ProgressBar) view.findViewById(R.id.pbDownloadingFiles);
            holder.darkCover = view.findViewById(R.id.darkCover);
            holder.llBookButtons = (LinearLayout) view.findViewById(R.id.llbookButtons);
            holder.stvNumberOfMedias = (SnapTextView) view.findViewById(R.id.stvSuggestionNumberOfMedias);
            holder.getIvBitmap().setVisibility(View.INVISIBLE);
            holder.ivPlayBook.setTag(R.string.book_id, book.getBookId());
            holder.ivPlayBook.setTag(R.string.tag_position, position);

            if (isSelectBooksScreen) {
                holder.scbSelectBook.setVisibility(View.VISIBLE);
                holder.ivPlayBook.setVisibility(View.GONE);
            } else {
                holder.scbSelectBook.setVisibility(View.GONE);
                holder.ivPlayBook.setVisibility(View.VISIBLE);
            }

            // A non-focusable button inside a list row lets the row itself keep receiving item
            // clicks.
            holder.ivPlayBook.setFocusable(false);

            // The listener gets the button view, whose book_id and tag_position tags identify the
            // row.
            holder.ivPlayBook.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onOptionsClick(view);
                }
            });

            view.setTag(holder);
            view.setTag(R.string.tag_bookId, book.getBookId());
        } else {
            holder = (BookItem) view.getTag();
            holder.getIvBitmap().setVisibility(View.INVISIBLE);
            holder.ivPlayBook.setTag(R.string.book_id, book.getBookId());
            holder.ivPlayBook.setTag(R.string.tag_position, position);
        }

        // Suggestion rows swap the action buttons for the count of medias.
        if(book.getItemType() == ExpandableListItemType.SUGGESTION.ordinal()){
            holder.llBookButtons.setVisibility(View.GONE);
            holder.stvNumberOfMedias.setVisibility(View.VISIBLE);
            holder.stvNumberOfMedias.setText(String.valueOf(book.getNumberOfMedias()));

        }else{
            holder.llBookButtons.setVisibility(View.VISIBLE);
            holder.stvNumberOfMedias.setVisibility(View.GONE);

        }

        if ((book.getBookStatus() == BookPrivacy.Private.ordinal()) || (book.getBookStatus() == BookPrivacy.FriendsOnly.ordinal())) {
            holder.ivPrivate.setVisibility(View.VISIBLE);
        }else{
            holder.ivPrivate.setVisibility(View.INVISIBLE);}

        
        // Show a marker to indicate user doesnt have this book on my books screen
        if (!book.isMyBook() && isMyBooks)
            holder.ivOtherUserBook.setVisibility(View.VISIBLE);
        else
            holder.ivOtherUserBook.setVisibility(View.INVISIBLE);

        int progress = 0;

        // 100 is divided by the media count to 2 decimals, multiplied by the number uploaded, then
        // rounded up: 3 medias with 2 uploaded gives 33.33 × 2 = 66.66, shown as 67. A count of 0
        // leaves progress at 0.
        if (book.getNumberOfMedias() != 0)
            progress = (new BigDecimal(100).divide(new BigDecimal(book.getNumberOfMedias()), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(book.getMediasAlreadyUploaded()))).setScale(0, BigDecimal.ROUND_UP).intValue();
        
        // Clamps to 100 when the uploaded count exceeds the media count.
        if (progress > 100)
        	progress = 100;
        
        if ( progress > 0 ){
        	holder.progressBarBook.setProgress(progress);
        }else{
        	// Going through 1 makes the set to 0 a real change even if the bar already held 0; the
        	// bar ends at 0.
        	holder.progressBarBook.setProgress(1);
        	holder.progressBarBook.setProgress(0);
        }

        // Título
        holder.setBookName.setText(book.getName());
        // Data de edição
        holder.setBookUpdate.setText(((book.getStringDate() == null) || (book.getStringDate().equals("")) || (book.getStringDate().equals("0000-00-00")))? "-" :DateUtil.getMonthYearNumber((book.getDate())));
        // The upload and download bars use INVISIBLE and keep their space, while the dark cover
        // uses GONE.
        holder.progressBarBook.setVisibility(Util.showUploadProgress(book.getStatus()) ? View.VISIBLE:View.INVISIBLE);
		
		holder.progressBarDownloadBook.setVisibility(Util.showDownloadProgress(book.getStatus()) ? View.VISIBLE:View.INVISIBLE);
		holder.darkCover.setVisibility(Util.showDarkCover(book.getStatus()) ? View.VISIBLE:View.GONE);

        book.getLocalPhoto();
        // The cover was hidden when the row was set up, and it is shown again here before the
        // image is loaded.
        holder.getIvBitmap().setVisibility(View.VISIBLE);

      Util.setImage(mContext, mImageFetcher, holder.getIvBitmap(), book, R.drawable.story_placeholder);

        //Capturar posicao do item e o id do livro
        view.setTag(R.string.tag_position, position);
        view.setTag(R.string.tag_bookId, book.getBookId());

        return view;
    }

}
