/*
 * Holds an id, a URL and a user name, and its text form is the user followed by the URL in
 * parentheses.
 */
package rentetix.eltabu;

import android.content.Context;

public class Identity
{
	int _id;
	String _url;
	String _user;

	public Identity(int id, String url, String user, Context ctx)
	{
		_id = id;
		_url = url;
		_user = user;
	}

	@Override
	public String toString()
	{
		return _user + " (" + _url + ")";
	}
}
