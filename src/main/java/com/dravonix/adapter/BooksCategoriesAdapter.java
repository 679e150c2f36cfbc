/*
 * Feeds an expandable list of book sections: each group is an ExpandableListSection, and each
 * child is one of its ExpandableListItem entries, drawn as a book row. A row shows a cover, name,
 * date line, privacy and other-owner icons, and upload or download progress. In my-books mode, a
 * last section named by the suggestions string becomes a single child that lays out every
 * suggestion in one row, and its header becomes a create-story button. Callers push state in
 * through setBookProgressUpdate, setDownloading and setSuggestionLoadDone, which edit the shared
 * section list in place and then redraw. Checkbox choices on the select-books screen are kept as
 * book id strings so they survive row recycling.
 */
package com.dravonix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dravonix.R;
import com.dravonix.activity.SnapActivity;
import com.dravonix.enums.ExpandableListItemType;
import com.dravonix.interfaces.OnBookClickListener;
import com.dravonix.listener.OnCreateStoryClick;
import com.dravonix.listener.OnSuggestionClick;
import com.dravonix.model.Book;
import com.dravonix.model.BookItem;
import com.dravonix.model.BookPrivacy;
import com.dravonix.model.ExpandableListItem;
import com.dravonix.model.ExpandableListSection;
import com.dravonix.service.BookStatus;
import com.dravonix.service.SuggestionsService;
import com.dravonix.util.Constants;
import com.dravonix.util.DateUtil;
import com.dravonix.util.ImageCache;
import com.dravonix.util.ImageFetcher;
import com.dravonix.util.Util;
import com.dravonix.view.SnapImageButton;
import com.dravonix.view.SnapTextView;
import com.dravonix.view.SuggestionView;

import java.util.ArrayList;

public class BooksCategoriesAdapter extends BaseExpandableListAdapter {

	Context mContext;
    /**
     * Holds the caller's list itself, not a copy, so setSuggestionLoadDone's append is seen by the
     * caller, and the views read items from it by index.
     */
    ArrayList<ExpandableListSection> mBooksCategories;
    OnBookClickListener mListener;
    OnSuggestionClick mSuggestionListener;
    OnCreateStoryClick mCreateStoryListener;
    ImageFetcher mImageFetcher;
    private ImageCache mImageCache;
    
    /**
     * When true, the suggestions and create-story handling of the last section and the other-owner
     * icon are enabled, and the time-ago text is hidden.
     */
    boolean isMyBooks = true;
    /**
     * On this screen rows show a checkbox in place of the play button, and every progress bar and
     * the dark cover stay hidden.
     */
    boolean isSelectBooksScreen = false;
    
    boolean isLoadingSuggestions = true;
    
    /**
     * Checked book ids as strings, with no duplicates kept; getChildView restores each recycled
     * checkbox from this list.
     */
    ArrayList<String> bookCheckedList = new ArrayList<String>();
    
    /**
     * Header view holder, stored as the header view's tag so recycled headers skip the
     * findViewById lookups.
     */
    public class BookCategoryHeaderItem {
        ImageView ivArrowOpen;
        ImageView ivArrowClosed;
        
        ProgressBar pbSuggestionsLoading;
        SnapTextView stvCategoryName;
        SnapTextView stvCreateStory;
        
        View vDivider;
    }  
    
    public BooksCategoriesAdapter(Context mContext, ArrayList<ExpandableListSection> mBooksCategories, 
    		OnBookClickListener mListener, OnSuggestionClick mSuggestionListener, boolean isMyBooks, boolean isSelectBooksScreen, ImageFetcher imageFetcher, OnCreateStoryClick onCreateStoryClick) {
        this.mContext = mContext;
        this.mBooksCategories = mBooksCategories;
        this.mListener = mListener;
        this.mSuggestionListener = mSuggestionListener;
        this.mCreateStoryListener = onCreateStoryClick;
        this.isMyBooks = isMyBooks;
        this.isSelectBooksScreen = isSelectBooksScreen;
        this.mImageFetcher = imageFetcher;
    }
    
    
	/**
	 * Copies progress from book into every item with the same id across all sections. isDownload
	 * picks whether the downloaded or the uploaded media count is copied; chapter, media and
	 * downloaded-duration figures are copied either way. Passing update as false lets a caller
	 * make several changes before one redraw.
	 */
	public void setBookProgressUpdate(Book book, boolean update, boolean isDownload) {
		
    	for (ExpandableListSection childs : mBooksCategories) {
     	   // A section whose item list is null or empty is treated as having no items.
     	   ArrayList<ExpandableListItem> items = Util.isListFilled(childs.getItems()) ? childs.getItems() : new ArrayList<ExpandableListItem>();
        
	        for (ExpandableListItem i : items) {
	     	   // Items without a book id are skipped.
	     	   if (Util.isObjectNotNull(i.getBookId()) && i.getBookId().equals(book.getBookId())) {
	     	    	   if (isDownload)
	     	    		   i.setMediasAlreadyDownloaded(book.getMediasAlreadyDownloaded()); 
	     	    	   else
	     	    		   i.setMediasAlreadyUploaded(book.getMediasAlreadyUploaded());
	     	    	   
	     	    	   i.setNumberOfChapters(book.getNumberOfChapters());
	     	    	   i.setNumberOfMedias(book.getNumberOfMedias());
	     	    	   i.setDurationAlreadyDownloaded(book.getDurationAlreadyDownloaded());
	     	    	   
	     	    	   // A missing duration counts as 0. Once the downloaded duration reaches
	     	    	   // MIN_TIME_BOOK_DOWNLOADED_TO_PLAY, an item still in DownloadingFiles moves
	     	    	   // to ReadyToPlayDownloading instead of taking the book's status, so the row
	     	    	   // can play while the download goes on. Below that threshold, or in any
	     	    	   // other status, the book's status is copied as is.
	     	    	   if ((Util.isObjectNotNull(i.getDurationAlreadyDownloaded()) ? i.getDurationAlreadyDownloaded() : 0) >= Constants.MIN_TIME_BOOK_DOWNLOADED_TO_PLAY) {
	     	    		   if (i.getStatus() == BookStatus.DownloadingFiles.ordinal()) {
	     	    			   i.setStatus(BookStatus.ReadyToPlayDownloading.ordinal());
	     	    		   }
	     	    		   else {
	     	    			   i.setStatus(book.getStatus());
	     	    		   }
	     	    	   } else {
	     	    		   i.setStatus(book.getStatus());
	     	    	   }
	     	    	   
	     	    	   
	     	       	}
            
	        	}
	    	}
		    
		    if (update) {
		    	notifyDataSetChanged();
    	
		    }
    	
    }
    
    /**
     * Puts one item into DownloadingFiles with its downloaded counters cleared, then redraws.
     * positionInGroup selects the section and positionInParent the item inside it. Either index
     * out of range throws.
     */
    public void setDownloading(int positionInParent, int positionInGroup, int numberOfMedias) {
    	ExpandableListItem item = (ExpandableListItem) mBooksCategories.get(positionInGroup).getItems().get(positionInParent);
    	item.setStatus(BookStatus.DownloadingFiles.ordinal());
    	item.setMediasAlreadyDownloaded(0);
    	item.setDurationAlreadyDownloaded(0.0);
    	item.setNumberOfMedias(numberOfMedias);
    	notifyDataSetChanged();
    }
   
    
    @Override
    public int getGroupCount() {
        return  mBooksCategories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null or empty section has 0 children. The suggestions section, when last in my books,
        // reports 1, because a single child row holds every suggestion.
        return Util.isListFilled(mBooksCategories.get(groupPosition).getItems()) ? (this.isMyBooks && groupPosition == getGroupCount() - 1 && mBooksCategories.get(groupPosition).getBookCategoryName().equals(mContext.getString(R.string.suggestions))) ? 1 :  mBooksCategories.get(groupPosition).getItems().size() : 0;
    }

    @Override
    public ExpandableListSection getGroup(int groupPosition) {
        // Returns null instead of throwing when the position is outside the list.
        return Util.itemExists(mBooksCategories, groupPosition) ? mBooksCategories.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child objects are not handed out; getChildView reads items straight from
        // mBooksCategories.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they shift whenever sections or items are added or
        // reordered.
        return false;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
    	// Read by index with no bounds check, so groupPosition must be inside the list.
    	ExpandableListSection headerInfo = (ExpandableListSection)mBooksCategories.get(groupPosition);
    	
    	BookCategoryHeaderItem item = null;
    	
		// The holder is built once per inflated header; recycled headers reuse the tagged holder.
		if (convertView == null) {
		    LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = infalInflater.inflate(R.layout.book_category_header_view, null);
	        item = new BookCategoryHeaderItem();
	        item.ivArrowOpen = (ImageView)convertView.findViewById(R.id.ivArrowOpened);
	        item.ivArrowClosed = (ImageView)convertView.findViewById(R.id.ivArrowClosed);
	        item.stvCategoryName = (SnapTextView)convertView.findViewById(R.id.stvCategoryName);
	        item.stvCreateStory = (SnapTextView)convertView.findViewById(R.id.stvCreateStory);
	        item.pbSuggestionsLoading = (ProgressBar)convertView.findViewById(R.id.pbSuggestionsLoading);
	        item.vDivider = convertView.findViewById(R.id.dividerHeaderMyBooks);
	        convertView.setTag(item);
	        
        }
        else {
		   item = (BookCategoryHeaderItem) convertView.getTag();
        }
	    
	    //Set click listener for Create Story!
	    item.stvCreateStory.setOnClickListener(new View.OnClickListener() {
				
		@Override
			public void onClick(View v) {
				// The create-story listener is optional; a click with none set does nothing.
				if(Util.isObjectNotNull(mCreateStoryListener)) {
					mCreateStoryListener.onCreateStoryClick();
				}
			}
		});
		
	    //Show divider except for top of my books
    	item.vDivider.setVisibility(groupPosition == 0 ? View.INVISIBLE : View.VISIBLE);
        
    	// These two views are looked up on every bind rather than kept in the holder.
    	FrameLayout flSuggestions = (FrameLayout)convertView.findViewById(R.id.flSuggestions);
    	LinearLayout llCategoryBooks = (LinearLayout)convertView.findViewById(R.id.llCategoryBooks);
    	
    	
    	
		// The last section in my books, when named suggestions or create story, is drawn as a
		// create-story button: both arrows and the name are hidden, and the header stays
		// clickable. Every other header shows its name with the arrow for its expanded state, and
		// is set non-clickable and disabled.
		if (this.isMyBooks && groupPosition == getGroupCount() - 1 && (headerInfo.getBookCategoryName().equals(mContext.getString(R.string.suggestions)) || headerInfo.getBookCategoryName().equals(mContext.getString(R.string.create_story))  )) {
	    	item.ivArrowOpen.setVisibility(View.GONE);
    		item.ivArrowClosed.setVisibility(View.GONE);
    		item.stvCategoryName.setVisibility(View.GONE);
    		item.stvCreateStory.setVisibility(View.VISIBLE);
    		llCategoryBooks.setClickable(false);
    		convertView.setClickable(true);
	    	convertView.setEnabled(true);
		}
		else {
			// The two branches differ only in which arrow shows; INVISIBLE rather than GONE keeps
			// the hidden arrow's space in the layout.
			if (isExpanded) {
    		item.ivArrowOpen.setVisibility(View.VISIBLE);
    		item.ivArrowClosed.setVisibility(View.INVISIBLE);
    		
    		flSuggestions.setVisibility(View.GONE);
    		item.stvCreateStory.setVisibility(View.GONE);
    		
    		item.stvCategoryName.setVisibility(View.VISIBLE);
        	llCategoryBooks.setVisibility(View.VISIBLE);
        	convertView.setClickable(false);
	    	convertView.setEnabled(false);
        	
		}
		else {
	    	item.ivArrowOpen.setVisibility(View.INVISIBLE);
    		item.ivArrowClosed.setVisibility(View.VISIBLE);
    		
    		flSuggestions.setVisibility(View.GONE);
    		item.stvCreateStory.setVisibility(View.GONE);
    		
    		item.stvCategoryName.setVisibility(View.VISIBLE);
        	llCategoryBooks.setVisibility(View.VISIBLE);
        	convertView.setClickable(false);
	    	convertView.setEnabled(false);
			}
    		
		}
		
		// Loading counts as unfinished only while the suggestions service is running and its
		// static isLoadingDone flag is still false. In that case the spinner shows on the last
		// header alone.
		boolean isSuggestionLoadingComplete = (SnapActivity.isMyServiceRunning(mContext, "com.dravonix.service.SuggestionsService") && !SuggestionsService.isLoadingDone) ? false : true; 

		if (!isSuggestionLoadingComplete && groupPosition == getGroupCount() - 1) {
			item.pbSuggestionsLoading.setVisibility(View.VISIBLE);
		}
		else {
			item.pbSuggestionsLoading.setVisibility(View.INVISIBLE);
		}

		
    	item.stvCategoryName.setText(headerInfo.getBookCategoryName());
    	
    
        return convertView;
    }
    
    /**
     * Installs the final suggestions. If the last section is already the suggestions section, its
     * items are replaced; otherwise a new suggestions section is appended to the shared list.
     * Either way the list is redrawn. The list must not be empty, since its last index is read
     * first.
     */
    public void setSuggestionLoadDone(boolean loadingSuggestions, ArrayList<ExpandableListItem> final_suggestions) {
    	this.isLoadingSuggestions = !loadingSuggestions;
    	if (mBooksCategories.get(getGroupCount() - 1).getBookCategoryName().equals(mContext.getString(R.string.suggestions))) 
    		mBooksCategories.get(getGroupCount() - 1).setItems(final_suggestions);
    	else 
    		mBooksCategories.add(new ExpandableListSection(mContext.getString(R.string.suggestions), final_suggestions));
    	this.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition,
            int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

    	View myView = null;
    	BookItem childHolder;
    	
    	LayoutInflater inflater = LayoutInflater.from(this.mContext);
    	
    	// The item at childPosition is read before the layout is chosen, so that index must exist
    	// in the section even for the suggestions row.
    	ExpandableListItem item = mBooksCategories.get(groupPosition).getItems().get(childPosition);
    	

    	
    	if (this.isMyBooks && groupPosition == getGroupCount() - 1 && mBooksCategories.get(groupPosition).getBookCategoryName().equals(mContext.getString(R.string.suggestions))) {
    		
    		// The first child holds the whole row of suggestions
    		if (childPosition == 0) {
    			
    			// Book rows carry a BookItem tag, so a view without one is an earlier suggestions
    			// container and is reused, with its suggestions rebuilt. A recycled book row is not
    			// reused here; a new container is inflated instead.
    			boolean reuseContainer = convertView != null && (!Util.isObjectNotNull(convertView.getTag()) || !(convertView.getTag() instanceof BookItem));
    			{
    				ArrayList<ExpandableListItem> suggestions = mBooksCategories.get(groupPosition).getItems(); 
    				
    				myView = reuseContainer ? convertView : inflater.inflate(R.layout.view_suggestion_container, parent, false);
    				
    				myView.setClickable(false);
    				
    				LinearLayout llSuggestions = (LinearLayout)myView.findViewById(R.id.llSuggestions);
    				
    				// removeAllViews clears the views from an earlier bind before the current
    				// suggestions are added.
    				if (Util.isListFilled(suggestions)) {
    					llSuggestions.removeAllViews();
    					
    					for (ExpandableListItem suggestion: suggestions) {
    						
    						ImageFetcher splashImageFetcher = null;
    						// Each suggestion gets its own clone of the image fetcher, so the
    						// story placeholder is set on the clone and not on mImageFetcher. If
    						// cloning fails, mImageFetcher is used as is.
    						try {
								splashImageFetcher = (ImageFetcher) mImageFetcher.clone();
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
    						
							if (Util.isObjectNotNull(splashImageFetcher))
								splashImageFetcher.setLoadingImage(R.drawable.story_placeholder);

    						SuggestionView  suggestionView = new SuggestionView(mContext, suggestion, !Util.isObjectNotNull(splashImageFetcher) ? mImageFetcher : splashImageFetcher, mSuggestionListener);
        			    	llSuggestions.addView(suggestionView);
    						
    					}

    				}
    			}
    		}
    		
    	} else {
    		// A recycled view is reused as a book row only if its tag is a BookItem holder. A
    		// suggestions container carries no such tag, so a book row inflated in its place gets
    		// a new holder.
    		boolean convertViewExists = Util.isObjectNotNull(convertView)
				    					&& Util.isObjectNotNull(convertView.getTag())
				    					&& convertView.getTag() instanceof BookItem ? true : false;
				    					
			if (!convertViewExists) {
				myView = inflater.inflate(R.layout.adapter_my_book, parent, false);
				myView.setClickable(false);
				
				// The holder and its listeners are made once per inflated row. The listeners read
				// the book id from view tags, which are refreshed on every bind, so they act on
				// the row's current book.
				childHolder = new BookItem(null);
				
				childHolder.ivPlayBook = (SnapImageButton) myView.findViewById(R.id.ivPlayBook);
				childHolder.setIvBitmap((ImageView) myView.findViewById(R.id.ivBookCover));
				childHolder.ivPrivate = (ImageView) myView.findViewById(R.id.ivPrivateBook);
				childHolder.ivOtherUserBook = (ImageView) myView.findViewById(R.id.ivOtherUserBook);
				childHolder.setBookName = (SnapTextView) myView.findViewById(R.id.setBookName);
				childHolder.setBookUpdate = (SnapTextView) myView.findViewById(R.id.setBookUpdate);
				childHolder.progressBarBook = (ProgressBar) myView.findViewById(R.id.progressBarBook);
				childHolder.progressBarDownloadBook = (ProgressBar) myView.findViewById(R.id.pbDownloadingFiles);
				childHolder.darkCover = (View)myView.findViewById(R.id.darkCover);
				childHolder.scbSelectBook = (CheckBox)myView.findViewById(R.id.scbSelectBook);
				
				childHolder.llBookButtons = (LinearLayout) myView.findViewById(R.id.llbookButtons);
				
				
				childHolder.stvNumberOfMedias = (SnapTextView)myView.findViewById(R.id.stvSuggestionNumberOfMedias);
				
				// The book id and positions are stored as keyed tags on the play button and
				// checkbox, for the click listeners and for whoever handles onOptionsClick.
				childHolder.ivPlayBook.setTag(R.string.book_id, item.getBookId());
				childHolder.scbSelectBook.setTag(R.string.book_id, item.getBookId());
	
				childHolder.ivPlayBook.setTag(R.string.tag_position, childPosition);
				childHolder.ivPlayBook.setTag(R.string.tag_group_position, groupPosition);
				
				// This visibility choice is made only when a row is inflated; isSelectBooksScreen
				// is set only in the constructor.
				if (isSelectBooksScreen) {
					childHolder.scbSelectBook.setVisibility(View.VISIBLE);
					childHolder.ivPlayBook.setVisibility(View.GONE);
					childHolder.progressBarBook.setVisibility(View.GONE);
					childHolder.progressBarDownloadBook.setVisibility(View.GONE);
				}
				else {
					childHolder.ivPlayBook.setVisibility(View.VISIBLE);
					childHolder.scbSelectBook.setVisibility(View.GONE);
					childHolder.progressBarBook.setVisibility(View.VISIBLE);
					childHolder.progressBarDownloadBook.setVisibility(View.VISIBLE);
				}
				
				// Keeps the button from taking focus, which in a list row would stop the row
				// itself from getting item clicks.
				childHolder.ivPlayBook.setFocusable(false);
				
				childHolder.ivPlayBook.setButtonClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (Util.isObjectNotNull(mListener)) {
							mListener.onOptionsClick(v);
						}
					}
				});
				
				childHolder.scbSelectBook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
						if (Util.isObjectNotNull(mListener)) {
							// The id string is parsed as a long for the listener, so each book id
							// must be numeric. Checking an id already listed, or unchecking one
							// that is absent, leaves the list unchanged. The list is updated only
							// while mListener is set.
							String bookId = v.getTag(R.string.book_id).toString();
							
							if (isChecked) {
								if (!bookCheckedList.contains(bookId))
									bookCheckedList.add(bookId);
							}
							else { // Unchecked
								
								if (bookCheckedList.contains(bookId))
									bookCheckedList.remove(bookId);
								
							}
							
							mListener.onBookChecked(v, Long.parseLong(bookId), isChecked);
							
	
						}
						
					}
					
				});
	
				// The holder goes in the plain tag and the book id in a keyed tag, so both fit on
				// the same view.
				myView.setTag(childHolder);
				// Sets the bookId
				myView.setTag(R.string.tag_bookId, item.getBookId());
				
				
			} else {
				// Only the tags are refreshed here; visibility settings made at inflation stay as
				// they were.
				childHolder = (BookItem) convertView.getTag();
				
				childHolder.ivPlayBook.setTag(R.string.book_id, item.getBookId());
				childHolder.scbSelectBook.setTag(R.string.book_id, item.getBookId());
	
				childHolder.ivPlayBook.setTag(R.string.tag_position, childPosition);
				childHolder.ivPlayBook.setTag(R.string.tag_group_position,groupPosition);
				myView = convertView;
			}
			
			// Suggestion-type items show a light name and a media count, and hide the buttons,
			// date and badges. Other items show the buttons and date, the other-owner badge in my
			// books when the user does not own the book, and the lock badge for private or
			// friends-only privacy.
			if (item.getItemType() == ExpandableListItemType.SUGGESTION.ordinal()) {
				
				childHolder.llBookButtons.setVisibility(View.GONE);
				childHolder.setBookUpdate.setVisibility(View.GONE);
				childHolder.setBookName.setTypeface(mContext.getString(R.string.light));
				childHolder.stvNumberOfMedias.setVisibility(View.VISIBLE);
				childHolder.stvNumberOfMedias.setText(String.valueOf(item.getNumberOfMedias()));
				childHolder.ivPrivate.setVisibility(View.GONE);
				childHolder.ivOtherUserBook.setVisibility(View.GONE);
	
			}
			else {
				
				childHolder.llBookButtons.setVisibility(View.VISIBLE);
				childHolder.setBookUpdate.setVisibility(View.VISIBLE);
				childHolder.setBookName.setTypeface(mContext.getString(R.string.regular));
				childHolder.stvNumberOfMedias.setVisibility(View.GONE);
				
				if (item.isMyBook() == false && this.isMyBooks) {
					childHolder.ivOtherUserBook.setVisibility(View.VISIBLE);
				}
				else {
					childHolder.ivOtherUserBook.setVisibility(View.INVISIBLE);
				}
				
				if(item.getBookStatus() == BookPrivacy.Private.ordinal() || item.getBookStatus() == BookPrivacy.FriendsOnly.ordinal())
					childHolder.ivPrivate.setVisibility(View.VISIBLE);
				else
					childHolder.ivPrivate.setVisibility(View.INVISIBLE);
	    	    
			}
			
			// Restores the checkbox from bookCheckedList, since a recycled row would otherwise
			// keep an earlier book's state.
			childHolder.scbSelectBook.setChecked(bookCheckedList.contains(childHolder.scbSelectBook.getTag(R.string.book_id).toString()) ? true : false);
			
			// The upload bar shows when the status calls for upload progress, or when the book
			// needs an update and not all media are uploaded yet, for example 3 of 5. It never
			// shows on the select-books screen. The block below may change this.
			childHolder.progressBarBook.setVisibility((Util.showUploadProgress(item.getStatus()) || (item.getStatus() == BookStatus.NeedToUpdate.ordinal() && item.getMediasAlreadyUploaded() < item.getNumberOfMedias())) && !isSelectBooksScreen ? View.VISIBLE : View.GONE);
			
			int value = Util.getCurrentProgress(item); 
			
	
	
			// A positive value only moves the bar forward, one step at a time. For example, a bar
			// at 40 with value 55 steps through 41 to 55, while value 30 leaves it at 40. At 100
			// or more, or on the select-books screen, the bar is hidden and set back to 0 by way
			// of 1.
			if(value > 0) {
				int progress = childHolder.progressBarBook.getProgress();
				
				if (value >= progress) {
					if (value > progress) {
						while (childHolder.progressBarBook.getProgress() < value) 
							childHolder.progressBarBook.setProgress(childHolder.progressBarBook.getProgress() + 1);
					}
				}
				
				if (value < 100 && !isSelectBooksScreen) {
					childHolder.progressBarBook.setVisibility(View.VISIBLE);
				}
				else {
					childHolder.progressBarBook.setVisibility(View.GONE);
					childHolder.progressBarBook.setProgress(1);
					childHolder.progressBarBook.setProgress(0);
				}
	
			} else {
				// With no progress reported, a bar left full from an earlier bind is hidden and
				// reset.
				if (childHolder.progressBarBook.getProgress() == 100) {
					childHolder.progressBarBook.setVisibility(View.GONE);
					childHolder.progressBarBook.setProgress(1);
					childHolder.progressBarBook.setProgress(0);
				}
			}																			 
	
	     	String updateText = "";
	
	     	// A null, empty or all-zero date leaves out the month-year part.
	     	if(item.getStringDate() != null && !item.getStringDate().equals("") && !item.getStringDate().equals("0000-00-00")){
	     		updateText += DateUtil.getMonthYearString(item.getStringDate());
	     	}
	     	
	     	// The time-ago part is added only outside my books and when getTimePassed does not
	     	// return "-". It is joined to any date text with " | ".
	     	String timePassed = DateUtil.getTimePassed(item.getLastUpdate(), mContext);
	    	if (!timePassed.equals("-") && !isMyBooks)
	    		updateText += (updateText.length() > 0 ? " | " : "") + mContext.getString(R.string.ago, timePassed);
	    	
	    	
	    	childHolder.setBookName.setText(item.getName());
	    	childHolder.setBookUpdate.setText(updateText);
	    	
	    	// The download bar and dark cover depend only on status, and both are hidden on the
	    	// select-books screen.
	    	childHolder.progressBarDownloadBook.setVisibility(Util.showDownloadProgress(item.getStatus()) && !isSelectBooksScreen ? View.VISIBLE : View.GONE);
	    	childHolder.darkCover.setVisibility(!isSelectBooksScreen && Util.showDarkCover(item.getStatus()) ? View.VISIBLE : View.GONE); 
	
	    	Util.setImage(mContext, mImageFetcher, childHolder.getIvBitmap(), item, R.drawable.story_placeholder);
	    	
	    	// The row's own tags are refreshed on every bind, so readers of the row get the
	    	// current position and book id.
	    	myView.setTag(R.string.tag_position, childPosition);
	    	myView.setTag(R.string.tag_bookId, item.getBookId());
	    	
    	}

        // myView stays null only for a suggestions child past position 0, a position that
        // getChildrenCount never reports.
        return myView;
    }
}
