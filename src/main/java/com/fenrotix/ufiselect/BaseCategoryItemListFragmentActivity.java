/*
 * Builds the common screen for category item lists: a horizontal list with drop-down and drop-up
 * bars, a big network image with a cover overlay, a hidden content grid, and a fragment area whose
 * fragments are looked up by string ID. onCreate inflates the layout, measures half the screen
 * width, then calls initHorizontalListView, initFragment and initGridContentView in that order, so
 * subclasses can override these hooks. Subclasses fill m_fragmentMap before calling
 * switchFragment. onDestroy detaches the click listeners and the EventManager registration.
 */
package com.fenrotix.ufiselect;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.widget.listview.HorizontalListView;
import com.fenrotix.widget.listview.adapter.CategoryGridBaseAdapter;
import com.fenrotix.widget.listview.adapter.CategoryListLoopBaseAdapter;

import java.util.HashMap;

public abstract class BaseCategoryItemListFragmentActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	protected HorizontalListView m_hListView;
	protected CategoryListLoopBaseAdapter m_listBaseAdapter;
	protected HashMap<String, Fragment> m_fragmentMap;
	protected FragmentManager m_fragmentManager;
	/**
	 * Half the display width in pixels, set in onCreate; e.g. a 1080 px wide display gives 540.
	 */
	protected int m_halfOfScreenWidthPx = 0;
	protected int m_oneThirdOfloopListCount = 0;
	protected RelativeLayout m_dropDownBarLayout;
	protected RelativeLayout m_dropUpBarLayout;
	protected RelativeLayout m_bigImageLayout;
	protected RelativeLayout m_coverCustomLayout;
	View m_DropLayout;
	protected NetworkImageView m_bigimage;
	protected ImageView m_coverimage;
	protected Intent m_extraIntent;
	protected GridView m_gridContent;
	protected RelativeLayout m_gridContentLayout;
	protected CategoryGridBaseAdapter m_gridBaseAdapter;

	/**
	 * Starts false to match the grid layout, which initGridContentView hides.
	 */
	protected boolean m_gridContentOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, including those inside the
		// init hooks.
		setContentView(R.layout.activity_fragment_base_item_list);

		m_extraIntent = getIntent();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_halfOfScreenWidthPx = dm.widthPixels / 2;

		m_bigImageLayout = (RelativeLayout)findViewById(R.id.big_image_layout);
		m_bigImageLayout.setOnClickListener(this);

		m_bigimage = (NetworkImageView)m_bigImageLayout.findViewById(R.id.big_image);
	    
	    m_bigimage.setDefaultImageResId(R.drawable.now_loading);
	    m_bigimage.setErrorImageResId(R.drawable.broken);
	    
	    m_coverimage = (ImageView)m_bigImageLayout.findViewById(R.id.cover_image);
	    m_coverCustomLayout = (RelativeLayout)m_bigImageLayout.findViewById(R.id.cover_custom_layout);
		
		initHorizontalListView();
		initFragment();
		initGridContentView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		EventManager.unregister(this);
		EventManager.clearSkipMethodVerifications();
		
		if (m_fragmentMap != null)
			m_fragmentMap.clear();

		m_fragmentMap  = null;
		m_extraIntent = null;
		
		// Each listener is cleared only when its view was found, since a subclass hook may leave
		// these fields null.
		if (m_dropDownBarLayout != null) {
			m_dropDownBarLayout.setOnClickListener(null);
		}

		if (m_dropUpBarLayout != null) {
			m_dropUpBarLayout.setOnClickListener(null);
		}

		if (m_bigImageLayout != null) {
			m_bigImageLayout.setOnClickListener(null);
		}
	}

	@Override
	protected int getPageID() {
		return Pages.PAGE_CATEGORYITEMLIST;
	}
	
	protected void initGridContentView() {
		m_gridContentLayout = (RelativeLayout)findViewById(R.id.content_grid_layout);
		m_gridContentLayout.setVisibility(View.GONE);

		m_gridContent = (GridView)m_gridContentLayout.findViewById(R.id.content_grid);
	}

	protected void initHorizontalListView() {
		m_hListView = (HorizontalListView)findViewById(R.id.horizontal_list);

		m_dropDownBarLayout = (RelativeLayout) findViewById(R.id.drop_down_bar_layout);
		m_dropUpBarLayout = (RelativeLayout) findViewById(R.id.drop_up_bar_layout);

		m_dropDownBarLayout.setOnClickListener(this);
		m_dropUpBarLayout.setOnClickListener(this);
	}

	@SuppressLint("UseSparseArrays")
	protected void initFragment() {

		// A repeated call empties the existing map, so the fragment set always starts empty and
		// subclasses add their entries after this runs.
		if (m_fragmentMap == null) {
			m_fragmentMap = new HashMap<String, Fragment>();
		} else {
			m_fragmentMap.clear();
		}

	}

	protected void switchFragment(String id) {
		switchFragment(id, false);
	}

	/**
	 * With isFirstAdd true the fragment is added to fragment_content_layout; otherwise it replaces
	 * whatever is there. An unknown ID, or a map already set to null in onDestroy, makes the call
	 * do nothing. The fragment manager is fetched on first use.
	 */
	protected void switchFragment(String id, boolean isFirstAdd) {

		if (m_fragmentMap == null) {
			return;
		}

		if (m_fragmentManager == null)
			m_fragmentManager = getSupportFragmentManager();

		Fragment fragment = m_fragmentMap.get(id);
		if (fragment == null) {
			return;
		}

		FragmentTransaction transaction = m_fragmentManager.beginTransaction();
		if (isFirstAdd) {
			transaction.add(R.id.fragment_content_layout, fragment);
		} else {
			transaction.replace(R.id.fragment_content_layout, fragment);
		}
		// commit() schedules the transaction rather than applying it at once.
		transaction.commit();

	}

	/**
	 * Empty by default; subclasses override it to react to item taps.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled here; clicks on the bars and the big image, which
		// register this activity as listener, do nothing unless a subclass overrides onClick.
		if (v.getId() == R.id.btn_back) {
			onBackPressed();
		}
	}
	
}
