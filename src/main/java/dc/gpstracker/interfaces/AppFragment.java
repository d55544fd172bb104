package dc.gpstracker.interfaces;

import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of the app's screens: a log tag of the class name and a short toast.
 */
public class AppFragment extends Fragment
{

	public final String TAG = getClass().getName();

	/**
	 * Shows nothing when the fragment is not attached to an activity.
	 */
	public void showToast(String message)
	{
		if (getActivity() != null)
		{
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

}
