/*
 * All screens of an activity share one ProgressDialog. showProgressDialog builds it on first use
 * and then shows that same instance again. dismissProgressDialog acts only when the dialog exists
 * and is showing, so calling it before any show, or twice, does nothing.
 */
package dc.gpstracker.interfaces;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import dc.gpstracker.R;

/**
 * Base activity with one reused, non-cancelable progress dialog and a short toast.
 */
public class AppActivity extends AppCompatActivity
{

	private ProgressDialog progressDialog;

	public void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	public void dismissProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	public void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
