/*
 * Builds a user profile from a JSON object by walking its keys once and copying each recognised
 * key into one field; unrecognised keys are ignored. Several JSON names differ from the field
 * names, so the mapping in fromJSON is the place to check when a value comes out empty. Counts
 * default to 0, the activated flag to false, and text fields to null when their key is absent.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

public class Profile
{
	@SuppressWarnings("unused")
	private static final String TAG = Profile.class.getSimpleName();
	
	private String userId_ = null;
	private String fullName_ = null;
	
	private String username_ = null;
	private String firstname_ = null;
	private String lastname_ = null;
	
	private String email_ = null;
	private String picture_ = null;
	
	private boolean activated_;
	
	private int numUnreadItems_;
	private int totalItems_;
	private int totalCollections_;
	private int totalPublicCollections_;
	private int totalFollowedCollections_;
	
	private String registrationDate_;

	/**
	 * Returns null only for a null argument; an empty object still yields a Profile with every
	 * field at its default.
	 */
	public static Profile fromJSON(JSONObject objectProfile)
	{
		if(objectProfile == null)
			return null;
		
		Profile profile = new Profile();
		
		Iterator<?> innerKeys = objectProfile.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();
			
			// Where JSON names differ from field names, "id" goes to userId_, "name" to fullName_,
			// "recentItems" to numUnreadItems_ (read by getUnreadItems), and "created" to
			// registrationDate_. Matching is exact and case-sensitive, so "firstName" and
			// "lastName" must keep their capital letters.
			if(name.equals("id"))
				profile.userId_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("name"))
				profile.fullName_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("firstName"))
				profile.firstname_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("lastName"))
				profile.lastname_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("username"))
				profile.username_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("email"))
				profile.email_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("picture"))
				profile.picture_ = JsonHelper.getStringNoThrow(objectProfile, name);
			else if(name.equals("activated"))
				profile.activated_ = JsonHelper.getBooleanNoThrow(objectProfile, name);
			else if(name.equals("recentItems"))
				profile.numUnreadItems_ = JsonHelper.getIntegerNoThrow(objectProfile, name);
			else if(name.equals("totalItems"))
				profile.totalItems_ = JsonHelper.getIntegerNoThrow(objectProfile, name);
			else if(name.equals("totalCollections"))
				profile.totalCollections_ = JsonHelper.getIntegerNoThrow(objectProfile, name);
			else if(name.equals("totalPublicCollections"))
				profile.totalPublicCollections_ = JsonHelper.getIntegerNoThrow(objectProfile, name);
			else if(name.equals("totalFollowedCollections"))
				profile.totalFollowedCollections_ = JsonHelper.getIntegerNoThrow(objectProfile, name);
			else if(name.equals("created"))
				profile.registrationDate_ = JsonHelper.getStringNoThrow(objectProfile, name);
				
		}
		
		return profile;
	}

	public String getUserId()
	{
		return userId_;
	}

	public String getFullName()
	{
		return fullName_;
	}

	public String getUsername()
	{
		return username_;
	}

	public String getFirstname()
	{
		return firstname_;
	}

	public String getLastname()
	{
		return lastname_;
	}

	public String getEmail()
	{
		return email_;
	}

	public String getPicture()
	{
		return picture_;
	}

	public boolean isActivated()
	{
		return activated_;
	}

	public int getUnreadItems()
	{
		return numUnreadItems_;
	}

	public int getTotalItems()
	{
		return totalItems_;
	}

	public int getTotalCollections()
	{
		return totalCollections_;
	}

	public int getTotalPublicCollections()
	{
		return totalPublicCollections_;
	}

	public int getTotalFollowedCollections()
	{
		return totalFollowedCollections_;
	}
	
	/**
	 * Returned as the raw string from the JSON, without the "Z" rewrite that Item applies to its
	 * date.
	 */
	public String getRegistrationDate()
	{
		return registrationDate_;
	}
}
