/*
 * Shows a dialog where the user writes feedback and sends it with a POST request that carries the
 * session token as "tk" and the text as "feedback", while MainActivity shows a progress dialog. In
 * the response handler, a relog response logs the user out, a JSON result with "ok" equal to 1
 * shows a confirmation and closes the dialog, and otherwise the first error code with a known
 * message is shown as a toast. Typed text is saved under "input" and put back into the field when
 * the dialog is recreated.
 */
package dc.gpstracker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.network.NetRequests;
import dc.gpstracker.network.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFeedbackDialog extends DialogFragment {

    View mainView;
    String TAG = "UserFeedbackDialog";
    /**
     * Maps server error codes to localized messages; codes not listed here produce no message.
     */
    Map<String, String> errors = new HashMap<>();
    /**
     * The single toast kept so a new message can replace the one still showing.
     */
    Toast toast;
    /**
     * Text restored from saved state and placed into the input field when the view is built.
     */
    String saved = "";

    public static UserFeedbackDialog newInstance() {
        UserFeedbackDialog fragment = new UserFeedbackDialog();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.UserFeedbackDialog);
        errors.put("EMPTY_TEXT", getString(R.string.EMPTY_TEXT));
        errors.put("ERROR_TOO_MANY", getString(R.string.ERROR_TOO_MANY));

        if (savedInstanceState != null) {
            saved = savedInstanceState.getString("input");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may not exist yet when state is saved, so the text is stored only once it has
        // been inflated.
        if (mainView != null) {
            outState.putString("input", ((EditText) mainView.findViewById(R.id.user_input_text)).getText().toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_user_input, null);
        ((TextView)mainView.findViewById(R.id.feedback_description)).setText(String.format(getString(R.string.feedback_dialog_description), getString(R.string.app_name)));
        ((EditText)mainView.findViewById(R.id.user_input_text)).setText(saved);
        mainView.findViewById(R.id.cancel_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                dismiss();
            }
        });

        mainView.findViewById(R.id.send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // The activity can be gone by the time this runs, so every MainActivity call here
                // is guarded by a null check.
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).showProgressDialog();
                }
                Map<String, String> data = new HashMap<>();
                // The session token from SessionCacher goes with the feedback so the server can
                // match it to the user.
                data.put("tk", new SessionCacher(getActivity()).getSession());
                data.put("feedback", ((EditText)mainView.findViewById(R.id.user_input_text)).getText().toString());
                // The request is given the activity, the endpoint, the form data, a success
                // listener, an error listener and the POST method.
                new RequestManager(getActivity(), "https://gps-tracker.example/feedback.php", data, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).dismissProgressDialog();
                        }
                        // This literal response means the session is no longer valid, so the user
                        // is logged out instead of the response being parsed as JSON. A dialog
                        // that was closed or recreated meanwhile shows nothing.
                        if (response.equals("login_failed_need_relog") && getActivity() != null) {
                            ((MainActivity)getActivity()).logout();
                        } else if (getActivity() != null) {
                            // An "ok" value of 1 means the feedback was accepted; a missing "ok"
                            // reads as 0 and falls through to the error handling below.
                            JSONObject result = NetRequests.responseToJson(response);
                            if (result.optInt("ok") == 1) {
                                showToast(getString(R.string.feedback_sent));
                                dismiss();
                            } else {
                                // A missing or empty error array leaves the dialog open with no
                                // message.
                                JSONArray errorsArray = result.optJSONArray("error");
                                if (errorsArray != null && errorsArray.length() > 0) {
                                    // show the first error that has a known message
                                    for (int i = 0; i < errorsArray.length(); i++) {
                                        String e = errorsArray.optString(i);
                                        if (errors.containsKey(e)) {
                                            showToast(errors.get(e));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error only the progress dialog is closed, and the dialog
                        // stays open with the text still in it.
                        if (getActivity() != null) {
                            ((MainActivity)getActivity()).dismissProgressDialog();
                        }
                    }
                }, Request.Method.POST);
            }
        });
        return mainView;
    }

    /**
     * Hides the soft keyboard through the input field's window token before the dialog closes or
     * the progress dialog appears.
     */
    private void closeKeyboard() {
        View view = mainView.findViewById(R.id.user_input_text);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The previous toast is cancelled first, so quick successive messages replace each other
     * instead of queueing up.
     */
    private void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
