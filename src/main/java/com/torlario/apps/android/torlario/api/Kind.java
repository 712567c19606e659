/*
 * Represents a set of content kinds by keeping the kind names from JSON, normalised by
 * ensureValidKind, and folding them into a bit mask where each kind is a distinct power of two.
 * Both factories compute the mask once at creation, so getTranslatedKinds only returns it.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;

import java.util.ArrayList;

public class Kind
{
	@SuppressWarnings("unused")
	private static final String TAG = Kind.class.getSimpleName();
	
	public static final int UNKNOWN		= 0;
	
	public static final int IMAGE		= 1;
	public static final int VIDEO		= 2;
	public static final int MUSIC		= 4;
	public static final int DOCUMENT	= 8;
	public static final int LINK		= 16;
	public static final int FOLDER		= 32;
	
	public static final String KIND_IMAGE			= "image";
	public static final String KIND_VIDEO			= "video";
	public static final String KIND_MUSIC			= "music";
	public static final String KIND_DOCUMENT		= "document";
	public static final String KIND_LINK			= "link";
	public static final String KIND_FOLDER			= "folder";
	/**
	 * Comma-joined names of every kind except folder: image,video,music,document,link.
	 */
	public static final String KIND_ALL_EXCEPT_FOLDER = KIND_IMAGE + "," + KIND_VIDEO + "," + KIND_MUSIC + "," + KIND_DOCUMENT + "," + KIND_LINK;
	
	private ArrayList<String> kinds_ = null;
	private int translatedKinds_ = UNKNOWN;
	
	/**
	 * Only the first character is read, so "videos" maps to VIDEO, and any unmatched letter maps
	 * to LINK. The string must be non-empty, which holds for names coming through ensureValidKind.
	 */
	public static int getKind(String kind)
	{
		char c = kind.charAt(0);
		switch (c) {
			case 'i': return IMAGE;
			case 'v': return VIDEO;
			case 'm': return MUSIC;
			case 'd': return DOCUMENT;
			case 'f': return FOLDER;
			case 'l': return LINK;
		}
		return LINK;
	}
	
	/**
	 * Returns the string unchanged when its first letter is one of the six known initials, even if
	 * the rest differs, so "movie" stays "movie" and later counts as MUSIC; any other string,
	 * including the empty one, becomes "link".
	 */
	public static String ensureValidKind(String stringKind)
	{
		// an empty kind falls back to a link
		char c = stringKind.length() == 0 ? '\0' : stringKind.charAt(0);
		switch (c) {
			case 'i':
			case 'v':
			case 'm':
			case 'd':
			case 'f':
			case 'l':
				break;
			default:
				stringKind = KIND_LINK;
				break;
		}
		
		return stringKind;
	}
	
	public static Kind fromJSONString(String stringKind)
	{
		if(stringKind == null)
			return null;
		
		Kind kind = new Kind();
		kind.kinds_ = new ArrayList<String>();
		kind.kinds_.add(Kind.ensureValidKind(stringKind));
		kind.translatedKinds_ = kind.translateKinds(kind.kinds_);
		
		return kind;
	}

	public static Kind fromJSONArray(JSONArray arrayKind)
	{
		if(arrayKind == null)
			return null;
		
		Kind kind = new Kind();
		kind.kinds_ = new ArrayList<String>();
		
		int count = arrayKind.length();
		for(int i = 0; i < count; i++)
		{
			// An element that getString cannot read stays empty and so becomes "link".
			String str = "";
			try {
				str = arrayKind.getString(i);
			}
			catch (JSONException e) { }
			
			kind.kinds_.add(Kind.ensureValidKind(str));
		}
		
		kind.translatedKinds_ = kind.translateKinds(kind.kinds_);
		
		return kind;
	}
	
	private int translateKinds(ArrayList<String> kinds)
	{
		int ki = UNKNOWN;
		
		// ORs the flags together, so ["image", "video"] gives 1 | 2 = 3; duplicates leave the mask
		// unchanged, and an empty list leaves it UNKNOWN (0).
		for(String k : kinds) {
			ki |= Kind.getKind(k);
		}
		
		return ki;
	}
	
	public int getTranslatedKinds()
	{
		return translatedKinds_;
	}

	public ArrayList<String> getKinds()
	{
		return kinds_;
	}
}
