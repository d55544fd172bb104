package dc.gpstracker.items;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Signed-in Google user; every getter gives "" rather than null.
 */
public class AppUser
{
	private String email = "";
	private String displayName = "";
	private String idToken = "";

	/**
	 * Fills the fields from the result's account and returns this user; an unsuccessful result or
	 * one without an account leaves them "".
	 */
	public AppUser createFromGoogleSignInResult(GoogleSignInResult result)
	{
		GoogleSignInAccount account = result.getSignInAccount();
		if (result.isSuccess() && account != null)
		{
			email = account.getEmail();
			displayName = account.getDisplayName();
			idToken = account.getIdToken();
		}
		return this;
	}

	public String getEmail()
	{
		return email == null ? "" : email;
	}

	public String getDisplayName()
	{
		return displayName == null ? "" : displayName;
	}

	public String getIdToken()
	{
		return idToken == null ? "" : idToken;
	}
}
