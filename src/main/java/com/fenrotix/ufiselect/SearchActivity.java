/*
 * Runs the search-options screen. It restores the last search settings from the "search"
 * SharedPreferences, or from a history entry passed in the intent, and then lets the user pick a
 * media source and filter buttons. When a search starts it saves every choice and opens the next
 * screen. onCreate reads the intent extras and binds the views through findAllViewID, and onStart
 * then calls getSearchStatus, which needs both done because it writes into those views and reads
 * those extras. Each click* method clears its button group, highlights one button and stores that
 * button's index in an int field, and doSearch writes those fields back to the preferences.
 */
package com.fenrotix.ufiselect;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.data.Filter;
import com.fenrotix.ufiselect.api.data.ListItem;

@SuppressLint("ResourceAsColor")
public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG ="SearchActivity";
	private static final boolean SaveSharedPreferences = true;

	/**
	 * Whether the advanced-options layout is shown; getSearchStatus replaces this initial value
	 * with the stored one, which defaults to true.
	 */
	private boolean m_EnableAdvanced = true;
	/**
	 * Each selection field holds the 1-based index of the chosen button in its group, and
	 * getSearchStatus loads them with a default of 1; m_SMSort is the exception, taking only 1, 3,
	 * 5 or 7 to match its button IDs.
	 */
	private int m_Media;
	private int m_Category;
	private int m_Sort;
	private int m_SMSort;
	private int m_SMCategory;
	private int m_UpdateTime;
	private int m_VideoLength;
	private int m_Definition;

	/**
	 * Keyword taken from the intent; for a history entry it is replaced by the keyword parsed from
	 * m_filterString, and null or empty falls back to the stored keyword.
	 */
	private String m_searchText ="";
	/**
	 * '$'-separated filter of a history entry, together with its item type and order string, set
	 * only when the "fromHistory" extra is true.
	 */
	private String m_filterString = "";
	private int m_searchtype=0;
	private String m_order = "";
	private boolean isfromSearchHistory=false;

	private View m_AdvancedLayout;
	private ImageButton m_AdvancedImage;

	private Button m_YoutubeButton;
	private Button m_SahremuchButton;

	private Button m_SortButton1;
	private Button m_SortButton2;
	private Button m_SortButton3;
	private Button m_SortButton4;
	private Button m_SortButton5;
	private Button m_SortButton6;

	private Button m_SMSortButton1;
	private Button m_SMSortButton3;
	private Button m_SMSortButton5;
	private Button m_SMSortButton7;

	private Button m_CategoryButton1;
	private Button m_CategoryButton2;
	private Button m_CategoryButton3;
	private Button m_CategoryButton4;
	private Button m_CategoryButton5;

	private Button m_UpdateTimeButton1;
	private Button m_UpdateTimeButton2;
	private Button m_UpdateTimeButton3;
	private Button m_UpdateTimeButton4;

	private Button m_DefinitionButton1;
	private Button m_DefinitionButton2;
	private Button m_DefinitionButton3;

	private Button m_VideoLengthButton1;
	private Button m_VideoLengthButton2;
	private Button m_VideoLengthButton3;
	private Button m_VideoLengthButton4;

	/**
	 * clickMediaButton shows the category and sort layouts of one media and hides the other's, so
	 * only one pair is ever visible after it runs.
	 */
	private View m_YoutubeCategoryLayout;
	private View m_SharemuchCategoryLayout;

	private View m_YoutubeSortLayout;
	private View m_SharemuchSortLayout;

	/**
	 * Duration and definition options, visible only while media 1 and category 1 are both chosen.
	 */
	private View m_VideoLayout;

	private EditText m_Keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		CustomActionBar ABar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_search);

		ABar.setTitle(getString(R.string.search_title));

		ABar.show(this);
		// The "fromHistory" extra decides whether the screen rebuilds a past search from its
		// filter or just prefills a plain keyword.
		isfromSearchHistory =getIntent().getBooleanExtra("fromHistory",false);	
		if(isfromSearchHistory)
		{
			m_filterString=getIntent().getStringExtra("filter");
			m_searchtype=getIntent().getIntExtra("type",0);
			m_order=getIntent().getStringExtra("order");
			Debug.d(TAG,"filter:"+m_filterString);
		}
		else
		{
			// This extra may be absent, leaving m_searchText null; getSearchStatus then uses the
			// stored keyword instead.
			m_searchText = getIntent().getStringExtra("keyword");
		}
		// Views must be bound here, before onStart, because getSearchStatus sets text, visibility
		// and colors on them.
		findAllViewID();
	}

	@Override
	public void onStart() {

		
		super.onStart();

		// Runs on every start, including a return from the next page, so choices made since the
		// last doSearch are replaced by the stored ones.
		getSearchStatus();
	}

	@Override
	public void onBackPressed() {

		// Leaving always reports RESULT_OK, and the stored keyword is blanked so a later opening
		// without a keyword extra starts with an empty field.
		setResult(RESULT_OK);
		
		SharedPreferences preferences = this.getSharedPreferences("search", MODE_PRIVATE);
		preferences.edit().putString("Keyword", "").commit();
		
		finish();
	}

	@Override
	public void onClick(View v) {
		// Routes every registered view to its group handler. The three share-media category
		// buttons map to SM categories 1 to 3, and the share-media sort IDs keep their odd indexes
		// 1, 3, 5 and 7.
		switch (v.getId())
		{
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_confirm:
			//Search
			doSearch();
			break;
		case R.id.search_advanced_image:
			// Flips the advanced layout and arrow icon, and the flag is saved only when doSearch
			// runs.
			if (!m_EnableAdvanced)
			{
				m_AdvancedLayout.setVisibility(View.VISIBLE);
				m_AdvancedImage.setImageResource(R.drawable.btn_up_lb);
				m_EnableAdvanced = true;
			}
			else
			{
				m_AdvancedLayout.setVisibility(View.GONE);
				m_AdvancedImage.setImageResource(R.drawable.btn_down_lb);
				m_EnableAdvanced = false;
			}
			break;

		case R.id.search_media_1:
			clickMediaButton(1);
			break;
		case R.id.search_media_2:
			clickMediaButton(2);
			break;
		case R.id.search_category_1:
			clickCategoryButton(1);
			break;
		case R.id.search_category_2:
			clickCategoryButton(2);
			break;
		case R.id.search_category_3:
			clickSMCategoryButton(1);
			break;
		case R.id.search_category_4:
			clickSMCategoryButton(2);
			break;
		case R.id.search_category_5:
			clickSMCategoryButton(3);
			break;
		case R.id.search_sort_1:
			clickSortButton(1);
			break;
		case R.id.search_sort_2:
			clickSortButton(2);
			break;
		case R.id.search_sort_3:
			clickSortButton(3);
			break;
		case R.id.search_sort_4:
			clickSortButton(4);
			break;
		case R.id.search_sort_5:
			clickSortButton(5);
			break;
		case R.id.search_sort_6:
			clickSortButton(6);
			break;
		case R.id.search_sharemuch_sort_1:
			clickSMSortButton(1);
			break;
		case R.id.search_sharemuch_sort_3:
			clickSMSortButton(3);
			break;
		case R.id.search_sharemuch_sort_5:
			clickSMSortButton(5);
			break;
		case R.id.search_sharemuch_sort_7:
			clickSMSortButton(7);
			break;
		case R.id.search_upload_time_1:
			clickUpdateTimeButton(1);
			break;
		case R.id.search_upload_time_2:
			clickUpdateTimeButton(2);
			break;
		case R.id.search_upload_time_3:
			clickUpdateTimeButton(3);
			break;
		case R.id.search_upload_time_4:
			clickUpdateTimeButton(4);
			break;
		case R.id.search_definition_1:
			clickDefinitionButton(1);
			break;
		case R.id.search_definition_2:
			clickDefinitionButton(2);
			break;
		case R.id.search_definition_3:
			clickDefinitionButton(3);
			break;
		case R.id.search_video_length_1:
			clickVideoLengthButton(1);
			break;
		case R.id.search_video_length_2:
			clickVideoLengthButton(2);
			break;
		case R.id.search_video_length_3:
			clickVideoLengthButton(3);
			break;
		case R.id.search_video_length_4:
			clickVideoLengthButton(4);
			break;
		}
	}

	/**
	 * Commits each setting to the "search" preferences in its own edit, so they are stored even
	 * when the keyword is empty and no screen opens.
	 */
	private void doSearch()
	{
		SharedPreferences preferences = this.getSharedPreferences("search", MODE_PRIVATE);

		preferences.edit().putBoolean("Advanced", m_EnableAdvanced).commit();
		preferences.edit().putInt("Media", m_Media).commit();
		preferences.edit().putInt("Category", m_Category).commit();
		preferences.edit().putInt("Sort", m_Sort).commit();
		preferences.edit().putInt("SMSort", m_SMSort).commit();
		preferences.edit().putInt("SMCategory", m_SMCategory).commit();
		preferences.edit().putInt("UpdateTime", m_UpdateTime).commit();
		preferences.edit().putInt("VideoLength", m_VideoLength).commit();
		preferences.edit().putInt("Definition", m_Definition).commit();

		// With an empty keyword nothing is launched. Otherwise media 2 with SM category 1 opens
		// HotUserActivity with the keyword, and every other combination opens HistoryActivity in
		// search mode, whose intent carries just the type extra.
		if(!m_Keyword.getText().toString().isEmpty()){
			preferences.edit().putString("Keyword", m_Keyword.getText().toString()).commit();
			
			if (m_Media==2 && m_SMCategory ==1)
			{
				Intent intent = new Intent(this, HotUserActivity.class);
				intent.putExtra("keyword",m_Keyword.getText().toString());	
				intent.putExtra("fromSearch",true);			
				startActivityForResult(intent, REQUEST_NEXT_PAGE);
			}
			else
			{
				Intent intent = new Intent(this, HistoryActivity.class);
				intent.putExtra("type", HistoryActivity.TYPE_SEARCH);
				startActivityForResult(intent,REQUEST_NEXT_PAGE);		
			}
		}
	}

	@Override
	protected boolean isFacebookEnabled() {

		
		// Returns false, and the session callback below is left empty.
		return false;
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

		
	}

	/**
	 * Any index other than 1 is handled as media 2. m_Media is set before the category handler is
	 * re-run, because that handler shows or hides the video layout by testing m_Media.
	 */
	private void clickMediaButton(int mediaIndex)
	{
		if (mediaIndex == 1)
		{
			ActivityCommon.setButtonSelectedColor(this, m_YoutubeButton);
			m_YoutubeCategoryLayout.setVisibility(View.VISIBLE);
			m_YoutubeSortLayout.setVisibility(View.VISIBLE);

			ActivityCommon.setButtonUnSelectedColor(this, m_SahremuchButton);
			m_SharemuchCategoryLayout.setVisibility(View.GONE);
			m_SharemuchSortLayout.setVisibility(View.GONE);

			m_Media = 1;
			// Re-applies the remembered category so the video layout and the enabled state of sort
			// 6 match the newly shown media.
			clickCategoryButton(m_Category);
		}
		else
		{
			ActivityCommon.setButtonUnSelectedColor(this, m_YoutubeButton);
			m_YoutubeCategoryLayout.setVisibility(View.GONE);
			m_YoutubeSortLayout.setVisibility(View.GONE);

			ActivityCommon.setButtonSelectedColor(this, m_SahremuchButton);
			m_SharemuchCategoryLayout.setVisibility(View.VISIBLE);
			m_SharemuchSortLayout.setVisibility(View.VISIBLE);

			m_Media = 2;
			
			clickSMCategoryButton(m_SMCategory);
		}
	}

	/**
	 * Both buttons are cleared first. An index outside 1 and 2 leaves neither highlighted and
	 * m_Category unchanged.
	 */
	private void clickCategoryButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_CategoryButton1);
		ActivityCommon.setButtonUnSelectedColor(this, m_CategoryButton2);

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_CategoryButton1);
			// The video layout stays visible only for media 1, so this method run while media 2 is
			// active hides it.
			if (m_Media == 1)
				m_VideoLayout.setVisibility(View.VISIBLE);
			else
				m_VideoLayout.setVisibility(View.GONE);

			// Sort 6 is dimmed and disabled for category 1. If it was the current sort it falls
			// back to sort 1; for example, a stored Sort of 6 with category 1 becomes 1 here.
			m_SortButton6.setAlpha(0.3f);
			m_SortButton6.setEnabled(false);
			m_Category = 1;
			if (m_Sort == 6)
			{
				clickSortButton(1);
			}
			break;
		case 2:
			ActivityCommon.setButtonSelectedColor(this, m_CategoryButton2);
			m_VideoLayout.setVisibility(View.GONE);

			// Category 2 hides the video options and makes sort 6 choosable again.
			m_SortButton6.setAlpha(1f);
			m_SortButton6.setEnabled(true);
			m_Category = 2;
			break;
		}
	}

	/**
	 * Selecting any share-media category hides the video layout only while media 2 is active. When
	 * getSearchStatus calls this with media 1, the visibility set by clickCategoryButton is kept.
	 */
	private void clickSMCategoryButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_CategoryButton3);
		ActivityCommon.setButtonUnSelectedColor(this, m_CategoryButton4);
		ActivityCommon.setButtonUnSelectedColor(this, m_CategoryButton5);

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_CategoryButton3);			
			if (m_Media == 2)
				m_VideoLayout.setVisibility(View.GONE);

			m_SMCategory = 1;			
			break;
		case 2:
			ActivityCommon.setButtonSelectedColor(this, m_CategoryButton4);
			if (m_Media == 2)
				m_VideoLayout.setVisibility(View.GONE);

			m_SMCategory = 2;
			break;
		case 3:
			ActivityCommon.setButtonSelectedColor(this, m_CategoryButton5);
			if (m_Media == 2)
				m_VideoLayout.setVisibility(View.GONE);

			m_SMCategory = 3;
			break;
		}
	}

	


	/**
	 * Same pattern as the other groups: clear all four, highlight one, and store its index. An
	 * index outside 1 to 4 leaves none highlighted and the field unchanged.
	 */
	private void clickUpdateTimeButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_UpdateTimeButton1);
		ActivityCommon.setButtonUnSelectedColor(this, m_UpdateTimeButton2);
		ActivityCommon.setButtonUnSelectedColor(this, m_UpdateTimeButton3);
		ActivityCommon.setButtonUnSelectedColor(this, m_UpdateTimeButton4);

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_UpdateTimeButton1);
			m_UpdateTime = 1;
			break;
		case 2:
			ActivityCommon.setButtonSelectedColor(this, m_UpdateTimeButton2);
			m_UpdateTime = 2;
			break;
		case 3:
			ActivityCommon.setButtonSelectedColor(this, m_UpdateTimeButton3);
			m_UpdateTime = 3;
			break;
		case 4:
			ActivityCommon.setButtonSelectedColor(this, m_UpdateTimeButton4);
			m_UpdateTime = 4;
			break;
		}
	}
	
	/**
	 * Duration buttons 1 to 4 correspond to the values returned by getDuration, which returns 1
	 * for unmatched text and 2 to 4 for "short", "medium" and "long".
	 */
	private void clickVideoLengthButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_VideoLengthButton1);
		ActivityCommon.setButtonUnSelectedColor(this, m_VideoLengthButton2);
		ActivityCommon.setButtonUnSelectedColor(this, m_VideoLengthButton3);
		ActivityCommon.setButtonUnSelectedColor(this, m_VideoLengthButton4);
		

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_VideoLengthButton1);
			m_VideoLength = 1;
			break;
		case 2:
			ActivityCommon.setButtonSelectedColor(this, m_VideoLengthButton2);
			m_VideoLength = 2;
			break;
		case 3:
			ActivityCommon.setButtonSelectedColor(this, m_VideoLengthButton3);
			m_VideoLength = 3;
			break;
		case 4:
			ActivityCommon.setButtonSelectedColor(this, m_VideoLengthButton4);
			m_VideoLength = 4;
			break;
		}
	}
	
	/**
	 * Definition buttons 1 to 3 correspond to getDefinition's results, which return 1 for
	 * unmatched text and 2 or 3 for "standard" and "high".
	 */
	private void clickDefinitionButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_DefinitionButton1);
		ActivityCommon.setButtonUnSelectedColor(this, m_DefinitionButton2);
		ActivityCommon.setButtonUnSelectedColor(this, m_DefinitionButton3);

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_DefinitionButton1);
			m_Definition = 1;
			break;
		case 2:
			ActivityCommon.setButtonSelectedColor(this, m_DefinitionButton2);
			m_Definition = 2;
			break;
		case 3:
			ActivityCommon.setButtonSelectedColor(this, m_DefinitionButton3);
			m_Definition = 3;
			break;
		}
	}

	/**
	 * Indexes 1 to 6 follow getSort's results. The handler applies index 6 even while that button
	 * is disabled, because disabling blocks only the user's tap.
	 */
	private void clickSortButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_SortButton1);
		ActivityCommon.setButtonUnSelectedColor(this, m_SortButton2);
		ActivityCommon.setButtonUnSelectedColor(this, m_SortButton3);
		ActivityCommon.setButtonUnSelectedColor(this, m_SortButton4);
		ActivityCommon.setButtonUnSelectedColor(this, m_SortButton5);
		ActivityCommon.setButtonUnSelectedColor(this, m_SortButton6);

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_SortButton1);
			m_Sort = 1;
			break;
		case 2:
			ActivityCommon.setButtonSelectedColor(this, m_SortButton2);
			m_Sort = 2;
			break;
		case 3:
			ActivityCommon.setButtonSelectedColor(this, m_SortButton3);
			m_Sort = 3;
			break;
		case 4:
			ActivityCommon.setButtonSelectedColor(this, m_SortButton4);
			m_Sort = 4;
			break;
		case 5:
			ActivityCommon.setButtonSelectedColor(this, m_SortButton5);
			m_Sort = 5;
			break;
		case 6:
			ActivityCommon.setButtonSelectedColor(this, m_SortButton6);
			m_Sort = 6;
			break;
		}
	}

	/**
	 * Only 1, 3, 5 and 7 are handled, so any other index, even 2, leaves every share-media sort
	 * button unhighlighted and m_SMSort unchanged.
	 */
	private void clickSMSortButton(int index)
	{
		ActivityCommon.setButtonUnSelectedColor(this, m_SMSortButton1);
		ActivityCommon.setButtonUnSelectedColor(this, m_SMSortButton3);
		ActivityCommon.setButtonUnSelectedColor(this, m_SMSortButton5);
		ActivityCommon.setButtonUnSelectedColor(this, m_SMSortButton7);

		switch (index)
		{
		case 1:
			ActivityCommon.setButtonSelectedColor(this, m_SMSortButton1);
			m_SMSort = 1;
			break;
		case 3:
			ActivityCommon.setButtonSelectedColor(this, m_SMSortButton3);
			m_SMSort = 3;
			break;
		case 5:
			ActivityCommon.setButtonSelectedColor(this, m_SMSortButton5);
			m_SMSort = 5;
			break;
		case 7:
			ActivityCommon.setButtonSelectedColor(this, m_SMSortButton7);
			m_SMSort= 7;
			break;
		}
	}
	

	/**
	 * Every lookup assumes activity_search defines the ID, and all click listeners route to
	 * onClick.
	 */
	private void findAllViewID() {
		m_AdvancedLayout = findViewById(R.id.search_advanced);
		m_AdvancedLayout.setOnClickListener(this);

		m_AdvancedImage = (ImageButton)findViewById(R.id.search_advanced_image);
		m_AdvancedImage.setOnClickListener(this);
		m_YoutubeButton = (Button)findViewById(R.id.search_media_1);
		m_YoutubeButton.setOnClickListener(this);
		m_SahremuchButton = (Button)findViewById(R.id.search_media_2);
		m_SahremuchButton.setOnClickListener(this);
		
		m_CategoryButton1 = (Button)findViewById(R.id.search_category_1);
		m_CategoryButton1.setOnClickListener(this);
		m_CategoryButton2 = (Button)findViewById(R.id.search_category_2);
		m_CategoryButton2.setOnClickListener(this);
		
		m_CategoryButton3 = (Button)findViewById(R.id.search_category_3);
		m_CategoryButton3.setOnClickListener(this);
		m_CategoryButton4 = (Button)findViewById(R.id.search_category_4);
		m_CategoryButton4.setOnClickListener(this);
		m_CategoryButton5 = (Button)findViewById(R.id.search_category_5);
		m_CategoryButton5.setOnClickListener(this);

		m_SortButton1 = (Button)findViewById(R.id.search_sort_1);
		m_SortButton1.setOnClickListener(this);
		m_SortButton2 = (Button)findViewById(R.id.search_sort_2);
		m_SortButton2.setOnClickListener(this);
		m_SortButton3 = (Button)findViewById(R.id.search_sort_3);
		m_SortButton3.setOnClickListener(this);
		m_SortButton4 = (Button)findViewById(R.id.search_sort_4);
		m_SortButton4.setOnClickListener(this);
		m_SortButton5 = (Button)findViewById(R.id.search_sort_5);
		m_SortButton5.setOnClickListener(this);
		m_SortButton6 = (Button)findViewById(R.id.search_sort_6);
		m_SortButton6.setOnClickListener(this);

		m_SMSortButton1 = (Button)findViewById(R.id.search_sharemuch_sort_1);
		m_SMSortButton1.setOnClickListener(this);

		m_SMSortButton3 = (Button)findViewById(R.id.search_sharemuch_sort_3);
		m_SMSortButton3.setOnClickListener(this);
		m_SMSortButton5 = (Button)findViewById(R.id.search_sharemuch_sort_5);
		m_SMSortButton5.setOnClickListener(this);
		m_SMSortButton7 = (Button)findViewById(R.id.search_sharemuch_sort_7);
		m_SMSortButton7.setOnClickListener(this);

		m_UpdateTimeButton1 = (Button)findViewById(R.id.search_upload_time_1);
		m_UpdateTimeButton1.setOnClickListener(this);
		m_UpdateTimeButton2 = (Button)findViewById(R.id.search_upload_time_2);
		m_UpdateTimeButton2.setOnClickListener(this);
		m_UpdateTimeButton3 = (Button)findViewById(R.id.search_upload_time_3);
		m_UpdateTimeButton3.setOnClickListener(this);
		m_UpdateTimeButton4 = (Button)findViewById(R.id.search_upload_time_4);
		m_UpdateTimeButton4.setOnClickListener(this);
		
		m_DefinitionButton1 = (Button)findViewById(R.id.search_definition_1);
		m_DefinitionButton1.setOnClickListener(this);
		m_DefinitionButton2 = (Button)findViewById(R.id.search_definition_2);
		m_DefinitionButton2.setOnClickListener(this);
		m_DefinitionButton3 = (Button)findViewById(R.id.search_definition_3);
		m_DefinitionButton3.setOnClickListener(this);
		
		m_VideoLengthButton1 = (Button)findViewById(R.id.search_video_length_1);
		m_VideoLengthButton1.setOnClickListener(this);
		m_VideoLengthButton2 = (Button)findViewById(R.id.search_video_length_2);
		m_VideoLengthButton2.setOnClickListener(this);
		m_VideoLengthButton3 = (Button)findViewById(R.id.search_video_length_3);
		m_VideoLengthButton3.setOnClickListener(this);
		m_VideoLengthButton4 = (Button)findViewById(R.id.search_video_length_4);
		m_VideoLengthButton4.setOnClickListener(this);

		m_YoutubeCategoryLayout = findViewById(R.id.search_youtube_category);
		m_SharemuchCategoryLayout = findViewById(R.id.search_sharemuch_category);

		m_YoutubeSortLayout = findViewById(R.id.search_youtube_sort);
		m_SharemuchSortLayout = findViewById(R.id.search_sharemuch_sort);
		
		m_VideoLayout = findViewById(R.id.search_video);

		m_Keyword = (EditText)findViewById(R.id.search_keyword);
		
		// The keyboard's search action runs the same doSearch as the confirm button; other actions
		// return false so default handling still applies.
		m_Keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	doSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});
	}

	private void getSearchStatus() {
		
		// Stored values are loaded first with defaults of 1, and true for the advanced flag; a
		// history entry then overrides only the fields its item type covers.
		SharedPreferences preferences = this.getSharedPreferences("search", MODE_PRIVATE);
		m_EnableAdvanced = preferences.getBoolean("Advanced", true);
		m_Media = preferences.getInt("Media", 1);
		m_Category = preferences.getInt("Category", 1);
		m_SMCategory = preferences.getInt("SMCategory", 1);
		m_Sort = preferences.getInt("Sort", 1);
		m_SMSort = preferences.getInt("SMSort", 1);
		m_UpdateTime = preferences.getInt("UpdateTime", 1);
		m_VideoLength = preferences.getInt("VideoLength", 1);
		m_Definition = preferences.getInt("Definition", 1);
		
		if(isfromSearchHistory){
			// The history filter string is split on '$' into a Filter whose keyword, duration,
			// definition and sort fields are read below.
			Filter tmpfilter =ResponseParser.parseFilter(m_filterString,"$");
			if (isfromSearchHistory) {
				m_searchText = tmpfilter.keyword;
				
			}

			// The item type picks the media and category. For example, ITEM_TYPE_PLAYLIST gives
			// media 1 and category 2, and a filter sort of "videoCount" maps to 6, which category
			// 2 allows. Upload time is never taken from the history entry and keeps its stored
			// value.
			if (m_searchtype == ListItem.ITEM_TYPE_BOOKMARK) {
				
				m_Media = 2;
				m_SMCategory = 2;
				m_SMSort=getSMSort(m_order);
				
			} else if (m_searchtype == ListItem.ITEM_TYPE_VIDEO_YOUTUBE) {
				
				m_Media = 1;
				m_Category = 1;
				m_VideoLength=getDuration(tmpfilter.duration);
				m_Definition=getDefinition(tmpfilter.definition);
				m_Sort=getSort(tmpfilter.sort);

			} else if (m_searchtype == ListItem.ITEM_TYPE_PLAYLIST) {
				
				m_Media = 1;
				m_Category = 2;
				m_VideoLength=getDuration(tmpfilter.duration);
				m_Definition=getDefinition(tmpfilter.definition);
				m_Sort=getSort(tmpfilter.sort);

				
			} else if (m_searchtype == ListItem.ITEM_TYPE_OWNER) {
				
				m_Media = 2;
				m_SMCategory = 1;
				m_SMSort=getSMSort(m_order);
			} else if (m_searchtype == ListItem.ITEM_TYPE_TAG) {
				
				
				m_Media = 2;
				m_SMCategory = 3;
				m_SMSort=getSMSort(m_order);
			}
		}
		
		// A null or empty keyword from the intent or filter falls back to the stored one, which
		// onBackPressed may have blanked.
		if(m_searchText == null || m_searchText.isEmpty()){
			m_Keyword.setText(preferences.getString("Keyword", ""));
		}else
		{
			m_Keyword.setText(m_searchText);
		}
		

		// Restores the advanced panel state so the toggle in onClick flips from the remembered
		// value.
		if (m_EnableAdvanced)
		{
			m_AdvancedLayout.setVisibility(View.VISIBLE);
			m_AdvancedImage.setImageResource(R.drawable.btn_up_lb);
		}
		else
		{
			m_AdvancedLayout.setVisibility(View.GONE);
			m_AdvancedImage.setImageResource(R.drawable.btn_down_lb);
		}
			
		// The media handler runs first so m_Media is set before the category handlers test it.
		// Both media's groups are then re-applied, so hidden buttons also carry the right colors
		// if the media is switched.
		clickMediaButton(m_Media);
		clickCategoryButton(m_Category);
		clickSMCategoryButton(m_SMCategory);
		clickSortButton(m_Sort);
		clickSMSortButton(m_SMSort);
		clickUpdateTimeButton(m_UpdateTime);
		clickDefinitionButton(m_Definition);
		clickVideoLengthButton(m_VideoLength);
	}
	/**
	 * Maps a history order string to a share-media sort index, for example "videoCountDesc" to 5,
	 * which highlights m_SMSortButton5; any other string gives 1.
	 */
	private int getSMSort(String sort)
	{
		if(sort.equals("updateTimeDesc"))
			return 3;
		else if(sort.equals("videoCountDesc"))
			return 5;
		else if(sort.equals("hotList"))
			return 7;			
		else
			return 1;
	}
	/**
	 * Maps the filter's sort text to the video sort index, for example "rating" to 5; unmatched
	 * text gives 1.
	 */
	private int getSort(String sort)
	{
		
		if(sort.equals("date"))
			return 2;
		else if(sort.equals("viewCount"))
			return 3;		
		else if(sort.equals("title"))
			return 4;
		else if(sort.equals("rating"))
			return 5;
		else if(sort.equals("videoCount"))
			return 6;
		else
			return 1;
	}
	/**
	 * Maps the filter's duration text to a duration button index, for example "medium" to 3;
	 * unmatched text gives 1.
	 */
	private int getDuration(String videoLength)
	{
		if(videoLength.equals("short"))
			return 2;
		else if(videoLength.equals("medium"))
			return 3;		
		else if(videoLength.equals("long"))
			return 4;
		else
			return 1;
	}
	
	/**
	 * Maps the filter's definition text to a definition button index, for example "high" to 3;
	 * unmatched text gives 1.
	 */
	private int getDefinition(String definition)
	{
		if(definition.equals("standard"))
			return 2;
		else if(definition.equals("high"))
			return 3;
		else
			return 1;
	}
	@Override
	protected int getPageID() {
		

		return Pages.PAGE_SEARCH;
	}
}
