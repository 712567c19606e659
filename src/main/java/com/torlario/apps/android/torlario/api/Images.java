/*
 * Reads the thumbnail, preview and original image URLs from a JSON object into three fields and
 * returns them through getters; other keys are ignored, and a missing key leaves its field null.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

public class Images
{
	@SuppressWarnings("unused")
	private static final String TAG = Images.class.getSimpleName();
	
	private String thumbnail_ = null;
	private String preview_ = null;
	private String original_ = null;
	
	public static Images fromJSON(JSONObject objectImages)
	{
		if(objectImages == null)
			return null;
		
		Images images = new Images();
		
		Iterator<?> innerKeys = objectImages.keys();
		while(innerKeys.hasNext())
		{
			String name = (String)innerKeys.next();
			
			// Keys are matched exactly and case-sensitively, so a key "Thumbnail" would be
			// skipped.
			if(name.equals("thumbnail"))
				images.thumbnail_ = JsonHelper.getStringNoThrow(objectImages, name);
			else if(name.equals("preview"))
				images.preview_ = JsonHelper.getStringNoThrow(objectImages, name);
			else if(name.equals("original"))
				images.original_ = JsonHelper.getStringNoThrow(objectImages, name);
		}
		
		return images;
	}
	
	public String getThumbnail()
	{
		return thumbnail_;
	}

	public String getPreview()
	{
		return preview_;
	}

	public String getOriginal()
	{
		return original_;
	}
}
