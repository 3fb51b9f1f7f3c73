/*
 * Runs an intro guide. It fetches intro entries through ShareMuchClient.get_intros and parses them
 * into an IntroResponse. On the UI thread it builds one page view and one indicator dot per entry,
 * then hands the pages to the ViewPager through MyPagerAdapter, and each page change calls
 * PageSelecte to highlight the matching dot. The two button handlers end the guide in one of two
 * ways, chosen by the "fromSetting" extra: they either return RESULT_OK to the caller, or record
 * "guide_viewed" and open CategoryActivity with any ShareFrom3rdPartyLink forwarded. Back is
 * ignored unless the guide was opened from settings.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Intro;
import com.fenrotix.ufiselect.api.response.IntroResponse;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;

public class UserGuideActivity extends BaseActivity {

	private static final String TAG = "UserGuideActivity";

	/**
	 * Read from the "fromSetting" extra; it switches back handling, onActivityResult and both
	 * button handlers between the return-to-caller flow and the first-run flow.
	 */
	private boolean isFromsetting=false;

	private ViewPager m_ViewPager;
	private LayoutInflater m_layoutInflater;
	private LinearLayout m_intro_radio;
	private ImageView[] m_radioButtons;

	/**
	 * Empty when the intent has no extras, but null when extras exist without this key, which is
	 * why startCategoryActivity checks for both.
	 */
	private String m_shareFrom3rdPartyLink;;

	@Override
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
	}

	@Override
	protected int getPageID() {
		return Pages.PAGE_INTRO;
	}

	@Override
	protected boolean isFacebookEnabled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		m_intro_radio=(LinearLayout) findViewById(R.id.intro_radio);
		isFromsetting=getIntent().getBooleanExtra("fromSetting", false);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			m_shareFrom3rdPartyLink = bundle.getString("ShareFrom3rdPartyLink");
		}else{
			m_shareFrom3rdPartyLink = "";
		}
		
		m_layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_ViewPager = (ViewPager) findViewById(R.id.intro_switcher);
		// All view building is posted through runOnUiThread; a failed response only reaches
		// showToast and leaves the pager without an adapter.
		ShareMuchClient.get_intros(new IHttpPostListener() {

			@Override
			public void onResponse(String json) {
				Debug.d(TAG, "onResponse:" + json);

				final IntroResponse res = ResponseParser.parseIntro(json);
				if (res.isSuccess()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ArrayList<View> list = new ArrayList<View>();
							// The array is created only for a non-empty list; with zero entries it
							// stays null and PageSelecte returns early.
							if(res.listItem.size()>0)
								m_radioButtons = new ImageView[res.listItem.size()];
							for (int i = 0; i < res.listItem.size(); i++) {
								Intro item = res.listItem.get(i);
								View v = m_layoutInflater.inflate(R.layout.item_intro, null);
								TextView title = (TextView) v.findViewById(R.id.intro_title);
								TextView content = (TextView) v.findViewById(R.id.intro_content);
								NetworkImageView image = (NetworkImageView) v.findViewById(R.id.intro_image);
								v.findViewById(R.id.intro_button);
								ImageView btn_facebook = (ImageView)v.findViewById(R.id.btn_facebook);
								ImageView btn_sharemuch = (ImageView)v.findViewById(R.id.btn_sharemuch);
								title.setText(item.title);
								content.setText(item.content);
								image.setImageUrl(item.imgUrl, UfiVolley.getImageLoader());
								image.setErrorImageResId(R.drawable.broken);
								image.setDefaultImageResId(R.drawable.now_loading);
								// intro --- radio
								int h = (int) getResources().getDimension(R.dimen.dp_pixel_28);
								int m = (int) getResources().getDimension(R.dimen.dp_pixel_68);
								m_radioButtons[i] = new ImageView(UserGuideActivity.this);
								
								LinearLayout.LayoutParams rbparams = new LinearLayout.LayoutParams(h, h);
								m_radioButtons[i].setImageResource(R.drawable.img_dot_normal);
								
								if(i!=res.listItem.size()-1){
									rbparams.setMargins(0, 0,  m, 0);
								}
								m_radioButtons[i].setLayoutParams(rbparams);
								
								m_intro_radio.addView(m_radioButtons[i]);
								// end intro--- radio
								if(!SmartDeviceEx.getFbId().isEmpty()){
									btn_facebook.setVisibility(View.GONE);
								}
								
								// The Sharemuch button stays only on the last page; with 3 entries
								// it is hidden on pages 0 and 1.
								if(i<res.listItem.size()-1){
									btn_sharemuch.setVisibility(View.GONE);
								}
								list.add(v);
							}
							MyPagerAdapter adapter = new MyPagerAdapter(list);
							m_ViewPager.setAdapter(adapter);
							m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								
								@Override
								public void onPageSelected(int position) {
									PageSelecte(position);
								}
								
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
									
								}
								
								@Override
								public void onPageScrollStateChanged(int state) {
									
								}
							});
							m_ViewPager.setCurrentItem(0);
							// Called directly so the first dot is highlighted without depending on
							// the listener firing for the initial item.
							PageSelecte(0);
						}
					});
				} else {
					showToast(res);
				}
			}

		});
	}
	private void PageSelecte(int position){
		// no indicator dots when the intro list is empty
		if(m_radioButtons == null)
			return;
		// Exactly one dot gets the selected drawable and the rest are reset; a position outside
		// the array leaves all dots normal.
		for(int i=0;i<m_radioButtons.length;i++){
			if(i==position)
				m_radioButtons[i].setImageResource(R.drawable.img_dot_select);
			else 
				m_radioButtons[i].setImageResource(R.drawable.img_dot_normal);
		}
	}
	/**
	 * Pages are prebuilt views held in a list. instantiateItem adds the stored view and returns it
	 * as the page key, isViewFromObject compares by identity, and destroyItem only detaches the
	 * view so it can be added again later.
	 */
	class MyPagerAdapter extends PagerAdapter {

		private ArrayList<View> items;

		MyPagerAdapter(ArrayList<View> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == (View) obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = items.get(position);
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}
	@Override
	public void onBackPressed() {
		// During the first-run guide, back does nothing, so the user must leave through one of the
		// page buttons.
		if(isFromsetting)
			super.onBackPressed();
		else
			return;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When opened from settings, any result coming back from a started activity closes the
		// guide with RESULT_OK.
		if(isFromsetting){
			setResult(RESULT_OK);
			finish();
		}
			
	}
	// Login onClick
	public void onFacebook(View v) {
		if(isFromsetting){
			Intent intent = new Intent(this, SettingAccountActivity.class);
			startActivityForResult(intent, REQUEST_NEXT_PAGE);
			// The guide finishes now, so onActivityResult never runs: the settings get OK here.
			setResult(RESULT_OK);
			finish();			
		}else{
			// First-run path: commit writes "guide_viewed" synchronously before CategoryActivity
			// is started and the guide finishes.
			SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			preferences.edit().putBoolean("guide_viewed", true).commit();			
			startCategoryActivity(true);
			finish();
		}		
	}

	public void onSharemuch(View v) {
		// From settings this only returns OK. Otherwise it matches onFacebook's first-run path,
		// except that no "goaccount" extra is sent.
		if(isFromsetting){
			setResult(RESULT_OK);
			finish();			
		}else{
			SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			preferences.edit().putBoolean("guide_viewed", true).commit();
			startCategoryActivity(false);
			finish();		
		}		
	}
	private void startCategoryActivity(boolean isOnFackbook){
		Intent intent = new Intent(UserGuideActivity.this, CategoryActivity.class);			
		// The link is forwarded only when it is non-null and non-empty.
		if(m_shareFrom3rdPartyLink != null && !m_shareFrom3rdPartyLink.isEmpty()){
			Bundle bundle = new Bundle();
			bundle.putString("ShareFrom3rdPartyLink", m_shareFrom3rdPartyLink);
			intent.putExtras(bundle);
		}
			
		// Only the Facebook button path passes true, which adds "goaccount" to the
		// CategoryActivity intent.
		if(isOnFackbook)
			intent.putExtra("goaccount", true);
		
		startActivity(intent);		
	}
}
