/*
 * Builds an Author from a JSON object by walking its keys and copying the ones it knows into
 * private fields, which the getters return. A null object gives null. Unknown keys are ignored.
 * Absent keys leave the strings null and the following flag false.
 */
package com.torlario.apps.android.torlario.api;

import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.json.JSONObject;

import java.util.Iterator;

/**
 * Author of an item parsed from API JSON.
 */
public class Author
{
	private String name_ = null;
	private String url_ = null;
	private String picture_ = null;
	private String message_ = null;
	private boolean isFollowing_;

	public static Author fromJSON(JSONObject objectAuthor)
	{
		if(objectAuthor == null)
			return null;

		Author author = new Author();

		Iterator<?> innerKeys = objectAuthor.keys();
		while(innerKeys.hasNext())
		{
			// Matching is exact and case-sensitive, so a key such as "Name" is skipped like any
			// other unknown key.
			String name = (String)innerKeys.next();

			if(name.equals("name"))
				author.name_ = JsonHelper.getStringNoThrow(objectAuthor, name);
			else if(name.equals("url"))
				author.url_ = JsonHelper.getStringNoThrow(objectAuthor, name);
			else if(name.equals("picture"))
				author.picture_ = JsonHelper.getStringNoThrow(objectAuthor, name);
			else if(name.equals("message"))
				author.message_ = JsonHelper.getStringNoThrow(objectAuthor, name);
			else if(name.equals("following"))
				author.isFollowing_ = JsonHelper.getBooleanNoThrow(objectAuthor, name);
		}

		return author;
	}

	public String getName()
	{
		return name_;
	}

	public String getUrl()
	{
		return url_;
	}

	public String getPicture()
	{
		return picture_;
	}

	public String getMessage()
	{
		return message_;
	}

	public boolean isFollowing()
	{
		return isFollowing_;
	}
}
