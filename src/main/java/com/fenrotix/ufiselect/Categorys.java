/*
 * Defines the integer category ids and three read-only lookups from an id to a drawable resource
 * id: cover images, a second cover set whose drawables end in "_nt", and small icons. Favorites,
 * friends and follow use negative ids, and CATEGORY_NONE (0) maps to resource 0, which in Android
 * names no resource. The ids 7, 10 and 14 are absent, so get returns null for them, and unboxing
 * that null into an int throws. The maps are filled once, when the class is initialised, so later
 * changes to the non-final id fields do not change them.
 */
package com.fenrotix.ufiselect;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Silences the lint suggestion to use SparseArray in place of a HashMap with Integer keys.
 */
@SuppressLint("UseSparseArrays")
public class Categorys {
	
	/**
	 * These values are the ones CategoryListViewAdapter.showCategoryIcon switches on after parsing
	 * an item's uid; its -4 case has no constant here.
	 */
	public static int CATEGORY_FAVORITES = -1;
	public static int CATEGORY_FRIENDS = -2;
	public static int CATEGORY_FOLLOW = -3;
	public static int CATEGORY_NONE = 0;
	public static int CATEGORY_MUSIC = 1;
	public static int CATEGORY_COMEDY = 2;
	public static int CATEGORY_MOVE_ENTERTAINMENT = 3;
	public static int CATEGORY_GAME = 4;
	public static int CATEGORY_COSMETOLOGY_FASHION = 5;
	public static int CATEGORY_TV = 6;
	public static int CATEGORY_ANIMATION = 8;
	public static int CATEGORY_SPORT = 9;
	public static int CATEGORY_TECHNOLOGY = 11;
	public static int CATEGORY_SCIENCE_EDUCATION = 12;
	public static int CATEGORY_COOKING_HEALTH = 13;
	public static int CATEGORY_NEWS_POLITICAL = 15;
	public static int CATEGORY_LIFE = 16;
	
	/**
	 * Category id to full cover image.
	 */
	public static final Map<Integer, Integer> COVERS_RES_ID;
	
	static {
		Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
		aMap.put(CATEGORY_FAVORITES, R.drawable.img_category_favorites);
		aMap.put(CATEGORY_FRIENDS, R.drawable.img_category_friends);
		aMap.put(CATEGORY_FOLLOW, R.drawable.img_category_follow);
		aMap.put(CATEGORY_NONE, 0);
		aMap.put(CATEGORY_MUSIC, R.drawable.img_category_music);
		aMap.put(CATEGORY_COMEDY, R.drawable.img_category_comedy);
		aMap.put(CATEGORY_MOVE_ENTERTAINMENT, R.drawable.img_category_film);
		aMap.put(CATEGORY_GAME, R.drawable.img_category_game);
		aMap.put(CATEGORY_COSMETOLOGY_FASHION, R.drawable.img_category_fashion);
		aMap.put(CATEGORY_TV, R.drawable.img_category_television);
		aMap.put(CATEGORY_ANIMATION, R.drawable.img_category_animation);
		aMap.put(CATEGORY_SPORT, R.drawable.img_category_sports);
		aMap.put(CATEGORY_TECHNOLOGY, R.drawable.img_category_technology);
		aMap.put(CATEGORY_SCIENCE_EDUCATION, R.drawable.img_category_education);
		aMap.put(CATEGORY_COOKING_HEALTH, R.drawable.img_category_cooking);
		aMap.put(CATEGORY_NEWS_POLITICAL, R.drawable.img_category_news);
		aMap.put(CATEGORY_LIFE, R.drawable.img_category_lifestyle);
		
		// Wrapped read-only, so put or remove on the map throws UnsupportedOperationException.
		COVERS_RES_ID = Collections.unmodifiableMap(aMap);
	}
	
	/**
	 * Friends and follow map to 0 here, so a caller must check for 0 before using the result;
	 * favorites reuses the drawable from COVERS_RES_ID.
	 */
	public static final Map<Integer, Integer> COVERS_ICON_RES_ID;
	
	static {
		Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
		aMap.put(CATEGORY_FAVORITES, R.drawable.img_category_favorites);
		aMap.put(CATEGORY_FRIENDS, 0);
		aMap.put(CATEGORY_FOLLOW, 0);
		aMap.put(CATEGORY_NONE, 0);
		aMap.put(CATEGORY_MUSIC, R.drawable.img_category_music_nt);
		 
		aMap.put(CATEGORY_COMEDY, R.drawable.img_category_comedy_nt);
		aMap.put(CATEGORY_MOVE_ENTERTAINMENT, R.drawable.img_category_film_nt);
		aMap.put(CATEGORY_GAME, R.drawable.img_category_game_nt);
		aMap.put(CATEGORY_COSMETOLOGY_FASHION, R.drawable.img_category_fashion_nt);
		aMap.put(CATEGORY_TV, R.drawable.img_category_television_nt);
		
		aMap.put(CATEGORY_ANIMATION, R.drawable.img_category_animation_nt);
		aMap.put(CATEGORY_SPORT, R.drawable.img_category_sports_nt);
		aMap.put(CATEGORY_TECHNOLOGY, R.drawable.img_category_technology_nt);
		aMap.put(CATEGORY_SCIENCE_EDUCATION, R.drawable.img_category_education_nt);
		aMap.put(CATEGORY_COOKING_HEALTH, R.drawable.img_category_cooking_nt);
		aMap.put(CATEGORY_NEWS_POLITICAL, R.drawable.img_category_news_nt);
		aMap.put(CATEGORY_LIFE, R.drawable.img_category_lifestyle_nt);
		
		COVERS_ICON_RES_ID = Collections.unmodifiableMap(aMap);
	}	
	
	/**
	 * The same icon drawables that showCategoryIcon chooses by switch, keyed by the same ids.
	 */
	public static final Map<Integer, Integer> ICONS_RES_ID;
	
	static {
		Map<Integer, Integer> aMap = new HashMap<Integer, Integer>();
		aMap.put(CATEGORY_FAVORITES, R.drawable.ico_category_favorites);
		aMap.put(CATEGORY_FRIENDS, R.drawable.ico_category_friends);
		aMap.put(CATEGORY_FOLLOW, R.drawable.ico_category_follow);
		aMap.put(CATEGORY_NONE, 0);
		aMap.put(CATEGORY_MUSIC, R.drawable.ico_category_music);
		aMap.put(CATEGORY_COMEDY, R.drawable.ico_category_comedy);
		aMap.put(CATEGORY_MOVE_ENTERTAINMENT, R.drawable.ico_category_film);
		aMap.put(CATEGORY_GAME, R.drawable.ico_category_game);
		aMap.put(CATEGORY_COSMETOLOGY_FASHION, R.drawable.ico_category_fashion);
		aMap.put(CATEGORY_TV, R.drawable.ico_category_television);
		aMap.put(CATEGORY_ANIMATION, R.drawable.ico_category_animation);
		aMap.put(CATEGORY_SPORT, R.drawable.ico_category_sports);
		aMap.put(CATEGORY_TECHNOLOGY, R.drawable.ico_category_technology);
		aMap.put(CATEGORY_SCIENCE_EDUCATION, R.drawable.ico_category_education);
		aMap.put(CATEGORY_COOKING_HEALTH, R.drawable.ico_category_cooking);
		aMap.put(CATEGORY_NEWS_POLITICAL, R.drawable.ico_category_news);
		aMap.put(CATEGORY_LIFE, R.drawable.ico_category_lifestyle);
		
		ICONS_RES_ID = Collections.unmodifiableMap(aMap);
	}
}
