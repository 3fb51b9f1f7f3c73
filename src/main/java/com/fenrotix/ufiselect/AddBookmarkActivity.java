/*
 * Screen that creates a bookmark, or edits one passed in as the "ListItem" extra. onCreate fills
 * the category spinner from the cached category list sorted by uid, with labels and ids kept in
 * two lists matched by index, and sets up the privacy buttons and the name and keyword fields. The
 * confirm and search buttons both call onPressBtn, which fills a Bookmark and sends add_bookmark
 * or update_bookmark. On a successful response it posts a refresh event and either closes or opens
 * SearchActivity with the keyword. The header icon hides while a field is being edited and returns
 * on back, pause or focus loss.
 */
package com.fenrotix.ufiselect;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Bookmark;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.widget.BackAwareEditText;

import java.util.ArrayList;
import java.util.List;

public class AddBookmarkActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
BackAwareEditText.BackPressedListener
{
	private static final String TAG = "AddBookmarkActivity";
	private Button m_btnSearch, m_btnPersonal, m_btnFriend, m_btnPublic;
	private View m_loading;
	private ImageView m_icon;
	private BackAwareEditText m_editBookmarkName, m_editCollection, m_editKeyword;
	/**
	 * Created on the first press and reused on later presses, so a failed upload is retried with
	 * the same object.
	 */
	private Bookmark m_Bookmark;
    /**
     * Spinner labels; index i matches index i of m_arrayCategoryId.
     */
    private ArrayList<String> array_spinner = new ArrayList<String>();
    private ListItem m_bookmarkItem;
    private boolean m_bWaitForBookmarkInfoReady = true;
    /**
     * True in edit mode; it picks Bookmark(true) and update_bookmark instead of add_bookmark.
     */
    private boolean m_bUpdateBookmark = false;
    private ArrayAdapter<String> m_arrayAdapter;
    private Spinner m_spinnerCategories;
    private ArrayList<Integer> m_arrayCategoryId;
    /**
     * One of the Bookmark.PRIVACY_ constants; onSelectPrivacy redraws the three buttons from it.
     */
    private int m_nPrivacy;
    /**
     * Set on the first focus event and by a click on a field; the icon is hidden only once it is
     * already set.
     */
    private boolean m_isKeyboardOpen = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_add_bookmark);
		// Needed so onEventMainThread receives ERROR_TOAST; onDestroy unregisters.
		EventManager.register(this);
		
		m_loading = findViewById(R.id.add_bookmark_img_loading);
		m_icon = (ImageView)findViewById(R.id.add_bookmark_img);
		m_icon.setVisibility(View.VISIBLE);

		m_editBookmarkName = (BackAwareEditText) findViewById(R.id.bookmark_name);
		m_editBookmarkName.setOnFocusChangeListener(this);
		m_editBookmarkName.setBackPressedListener(this);
		m_editBookmarkName.setOnClickListener(this);

        String categoryString = SmartDeviceEx.getCategoryTypeList(this.getApplicationContext());
        ListItemResponse res = ResponseParser.parseListItemResponse(categoryString);
        // The uids must parse as integers, both here and in sortCategoryList, or parseInt throws.
        ArrayList<ListItem> m_ArrayListItem = sortCategoryList(res.listItem);
        m_arrayCategoryId = new ArrayList<Integer>();
		for(ListItem item:m_ArrayListItem)
		{
			array_spinner.add(item.title);
			m_arrayCategoryId.add(Integer.parseInt(item.uid));
		}
        m_spinnerCategories = (Spinner) findViewById(R.id.category_spinner);
        m_arrayAdapter = new ArrayAdapter<String>(this,
        		R.layout.item_category_spinner, array_spinner);
        m_spinnerCategories.setAdapter(m_arrayAdapter);
		
		m_btnPersonal = (Button) findViewById(R.id.privacy_private);
		m_btnPersonal.setOnClickListener(this);
		m_btnFriend = (Button) findViewById(R.id.privacy_friend);
		m_btnFriend.setOnClickListener(this);
		m_btnPublic = (Button) findViewById(R.id.privacy_public);
		m_btnPublic.setOnClickListener(this);
		
		// Without a Facebook id only personal privacy is offered; onSelectPrivacy also hides the
		// friend and public buttons.
		if (SmartDeviceEx.getFbId().isEmpty())
		{
			m_nPrivacy = Bookmark.PRIVACY_PERSONAL;
		}
		else
		{
			m_nPrivacy = Bookmark.PRIVACY_PUBLIC;
		}
		onSelectPrivacy();

		m_editCollection = (BackAwareEditText) findViewById(R.id.collection);
		
		m_editKeyword = (BackAwareEditText) findViewById(R.id.keyword);
		m_editKeyword.setOnFocusChangeListener(this);
		m_editKeyword.setBackPressedListener(this);
		m_editKeyword.setOnClickListener(this);
		
		// The search button is clickable only while the keyword is non-empty; m_btnSearch is
		// assigned below, before the edit branch's setText can fire this.
		m_editKeyword.addTextChangedListener(new TextWatcher() 
		{
			 @Override
		        public void onTextChanged(CharSequence s, int start, int before,
		                int count) 
			 {	
				 if (s != null && s.length() > 0)
				 {					 
					 m_btnSearch.setOnClickListener(AddBookmarkActivity.this);
					 m_btnSearch.setClickable(true);
				 }
				 else
				 {
					 m_btnSearch.setOnClickListener(null);
					 m_btnSearch.setClickable(false);
				 }
			 }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}	
		});

		
		m_btnSearch = (Button) findViewById(R.id.bookmark_search_button);
		
		CustomActionBar ABar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_search);
		ABar.setTitle(getString(R.string.edit_bookmark));
		ABar.show(this);
   		
		// A non-null extra switches the screen to edit mode and prefills the name, privacy,
		// keyword and category.
		m_bookmarkItem = (ListItem) getIntent().getParcelableExtra("ListItem");

		if(m_bookmarkItem != null) 
		{
			m_bUpdateBookmark = true;
			m_editBookmarkName.setText(m_bookmarkItem.title);
			m_nPrivacy = m_bookmarkItem.privacy;
			onSelectPrivacy();
			m_editKeyword.setText(m_bookmarkItem.keyword);
			// Falls back to index 0, the lowest uid, when the item's category id is not in the
			// list.
			int nCategoryIndex = 0;
			Debug.d(TAG, "m_Bookmark.category" + m_bookmarkItem.categoryId);
			for(int i=0; i<m_arrayCategoryId.size(); i++)
			{
				if(m_arrayCategoryId.get(i).intValue()==m_bookmarkItem.categoryId)
				{
					nCategoryIndex = i;
					break;
				}
			}
			m_spinnerCategories.setSelection(nCategoryIndex);
		}
		else
		{
			m_bUpdateBookmark = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen resets the keyboard flag and shows the icon again.
		m_isKeyboardOpen = false;
		m_icon.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() 
	{  
		super.onDestroy();
		EventManager.unregister(this);
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) 
	{
		
	}
	
	@Override
	protected int getPageID()
	{
		return Pages.PAGE_ADD_BOOKMARK;
	}
	
	@Override
	protected boolean isFacebookEnabled()
	{
		return false;
	}

	// just like the @BackPressedListener
	@Override
	public void onImeBack(BackAwareEditText editText) 
	{
		// Back while the keyboard is up closes it, so the icon is restored.
		m_isKeyboardOpen = false;
		m_icon.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// The icon shows whenever neither text field has focus, whichever view changed.
		if(!m_editBookmarkName.hasFocus() && !m_editKeyword.hasFocus()) 
		{
			m_icon.setVisibility(View.VISIBLE);
		} 
		else 
		{
			// Focusing an empty keyword copies the bookmark name into it, e.g. name "News" gives
			// keyword "News".
			if(m_editKeyword.hasFocus() && m_editKeyword.getText().length() == 0) 
			{
				m_editKeyword.setText(m_editBookmarkName.getText());
			}
			// The first focus event only marks the keyboard open; a later focus event while it is
			// marked hides the icon.
			if(!m_isKeyboardOpen)
			{
				m_isKeyboardOpen = true;
			}
			else
			{
				m_icon.setVisibility(View.GONE);
			}
		
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_confirm:
			onPressBtn(false);
			break;
		case R.id.bookmark_name:
		case R.id.keyword:
			m_isKeyboardOpen = true;
			m_icon.setVisibility(View.GONE);
			break;
		case R.id.privacy_private:
			m_nPrivacy = Bookmark.PRIVACY_PERSONAL;
			onSelectPrivacy();
			break;
		case R.id.privacy_friend:
			m_nPrivacy = Bookmark.PRIVACY_FRIEND;
			onSelectPrivacy();
			break;
		case R.id.privacy_public:
			m_nPrivacy = Bookmark.PRIVACY_PUBLIC;
			onSelectPrivacy();
			break;
		case R.id.bookmark_search_button:
			onPressBtn(true);
			break;
			
		default:
			break;
		}
	}

	@Override
    public void onBackPressed() 
    {	
		 // Back always reports RESULT_OK, also after a successful save.
		 setResult(RESULT_OK);
		 finish();
    }
	
	/**
	 * Insertion sort by numeric uid, ascending and stable; an empty input gives an empty list.
	 * Example with uids 5,2,9,2: [5], then 2 goes before 5 giving [2,5], then 9 is appended giving
	 * [2,5,9]. The last 2 is not smaller than the first 2, so it goes before 5, giving [2,2,5,9].
	 */
	private ArrayList<ListItem> sortCategoryList(List<ListItem> listItem) 
	{
		int inser;
		ArrayList<ListItem> temp = new ArrayList<ListItem>();
				
		inser = 0;
		int uid1, uid2;
		
		if(listItem.size() > 0){
			temp.add(listItem.get(0));
		}
		
		for(int i=1; i< listItem.size(); i++){
			uid1 = Integer.parseInt(listItem.get(i).uid);
			inser = 0;
			for(int j=0; j< temp.size(); j++){
				uid2 = Integer.parseInt(temp.get(j).uid);				
				if(uid2 > uid1){
					temp.add(j, listItem.get(i));
					inser = 1;
					break;
				}
			}
			if(inser == 0){
				temp.add(listItem.get(i));
			}
		}
		
		return temp;
	}
	
	private void onSelectPrivacy()
	{
		switch (m_nPrivacy)
		{
		case Bookmark.PRIVACY_PERSONAL:
			ActivityCommon.setButtonSelectedColor(this, m_btnPersonal);
			ActivityCommon.setButtonUnSelectedColor(this, m_btnFriend);
			ActivityCommon.setButtonUnSelectedColor(this, m_btnPublic);
			break;
		
		case Bookmark.PRIVACY_FRIEND:
			ActivityCommon.setButtonUnSelectedColor(this, m_btnPersonal);
			ActivityCommon.setButtonSelectedColor(this, m_btnFriend);
			ActivityCommon.setButtonUnSelectedColor(this, m_btnPublic);
			break;
			
		case Bookmark.PRIVACY_PUBLIC:
			ActivityCommon.setButtonUnSelectedColor(this, m_btnPersonal);
			ActivityCommon.setButtonUnSelectedColor(this, m_btnFriend);
			ActivityCommon.setButtonSelectedColor(this, m_btnPublic);
			break;

		default:
			break;
		}
		// Runs after the colouring, so friend and public are hidden whenever there is no Facebook
		// id, whatever m_nPrivacy holds.
		if(SmartDeviceEx.getFbId().isEmpty())
		{
			m_btnFriend.setVisibility(View.GONE);
			m_btnPublic.setVisibility(View.GONE);
		}
	}

	
	private void onPressBtn(final boolean from_search)
	{
		final String strBookmarkName = m_editBookmarkName.getText().toString();
		
		// An empty name sends nothing and only shows the name error.
		if (strBookmarkName != null && !strBookmarkName.isEmpty()) 
		{			
			m_loading.setVisibility(View.VISIBLE);
			
			// create a new bookmark data
			if(m_Bookmark == null)
			{
				if(m_bUpdateBookmark)
				{
					m_Bookmark = new Bookmark(true);
				}
				else
					m_Bookmark = new Bookmark();
			}
			m_Bookmark.title = strBookmarkName;
			// Folder and category come from the same spinner position, so the label and its id
			// stay matched.
			m_Bookmark.folder = m_arrayAdapter.getItem(m_spinnerCategories.getSelectedItemPosition());
			m_Bookmark.category = m_arrayCategoryId.get(m_spinnerCategories.getSelectedItemPosition());
			m_Bookmark.privacy = m_nPrivacy;
			m_Bookmark.filter.keyword = m_editKeyword.getText().toString();
			// Description is always sent empty.
			m_Bookmark.description = "";
			
			// upload the bookmark to server

			IHttpPostListener listener = new IHttpPostListener()
			{
				public void onResponse(String response)
				{
					// Parsed in the callback's own thread; all view changes are moved to the UI
					// thread.
					final BaseResponse res = ResponseParser.parseResult(response);
					AddBookmarkActivity.this.runOnUiThread(new Runnable() 
					{
						public void run() 
						{	
							if (res.isSuccess())
							{		
								// notify that the bookmark list changed
								EventManager.postMsgEvent(MessageEvent.MSG_ID_REFRESH_MY_BOOKMARK);
								
								// The search path opens SearchActivity with the saved keyword and
								// finishes this screen, leaving the loading view as is.
								if(from_search)
					            {
					            	Intent intent = new Intent(AddBookmarkActivity.this, SearchActivity.class); 
					            	intent.putExtra("keyword", AddBookmarkActivity.this.m_Bookmark.filter.keyword);
					            	startActivityForResult(intent, REQUEST_NEXT_PAGE);
									finish();
					            }
								else
								{
									AddBookmarkActivity.this.m_loading.setVisibility(View.GONE);
									onBackPressed();
								}
							} 
							else
							{	
								// On failure the fields keep their values and m_Bookmark is kept,
								// so pressing again resends.
								AddBookmarkActivity.this.m_loading.setVisibility(View.GONE);
								showToast(res);
							}
						}
					});
				}
			};
		
			if(m_bUpdateBookmark)
			{
				// An update is addressed by the uid of the item that was passed in.
				ShareMuchClient.update_bookmark(m_bookmarkItem.uid, m_Bookmark, listener);
			}
			else
			{
				ShareMuchClient.add_bookmark(m_Bookmark, listener);
			}
			
		}
		else
		{
			ActivityCommon.showAutoDismissMessage(this, getString(R.string.add_bookmark_name_err));
		}
	}


	/**
	 * Delivered on the main thread by the event bus. Only ERROR_TOAST is handled: it shows the
	 * connect-error text followed by the bundle's "error_code" value.
	 */
	public void onEventMainThread(MessageEvent event)
	{
		Debug.d("HistoryActivity", "EventBus Receive Msg: " + event.getMessage());
		switch (event.getMessage()) 
		{
	       	// client error
	       	case MessageEvent.ERROR_TOAST:
	       	{
	       		Bundle bundle = event.getData();
		        int error_code = bundle.getInt("error_code");
		        String error_string = getString(R.string.error_code_connect) + error_code;
		        ActivityCommon.showAutoDismissMessage(this, error_string);
		        
		        break;
	       	}
		        
	       }
	}
}
