/*
 * Shows the email addresses linked to the signed-in account and lets the user link a new one or
 * unlink an existing one. getEmails fetches the list into the shared `linked` array, and
 * refreshLinkedEmailsList rebuilds the screen and a new EmailAdapter from it. saveEmail and
 * unlinkEmail post to the link endpoint, and either response may carry an updated `linked` array
 * that replaces the list. The add and unlink dialogs record their state in openDialog,
 * currentInput and wasUnlinked, which survive recreation so onStart can reopen the same dialog. A
 * connectivity receiver refetches the list when a connection appears.
 */
package dc.gpstracker.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dc.gpstracker.AppClass;
import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.cachers.SessionCacher;
import dc.gpstracker.interfaces.AppFragment;
import dc.gpstracker.network.NetRequests;
import dc.gpstracker.network.RequestManager;
import dc.gpstracker.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailPermissionsFragment extends AppFragment {

	public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	/**
	 * Holds whichever dialog was shown last, add or unlink; onSaveInstanceState dismisses it so it
	 * is rebuilt from the saved fields instead.
	 */
	AlertDialog alertDialog;
	View mainView;
	/**
	 * Each element is itself an array that EmailAdapter reads: index 0 is the email, index 1 is a
	 * time passed to TimeUtils.dateFromUnix, and index 2 is a flag where 1 means unlinked.
	 */
	JSONArray linked;

	/**
	 * Values for openDialog; 0 means no dialog is open and matches neither case in onStart.
	 */
	private final int LINK_EMAIL = 1;
	private final int UNLINK_EMAIL = 2;

	/**
	 * These three fields are written in onSaveInstanceState, read back in onCreate, and used by
	 * onStart to reopen the dialog that was showing.
	 */
	private int openDialog = 0;
	private String currentInput = "";
	private boolean wasUnlinked = false;

	String lastEmail; // last email sent for linking, offered again when the add dialog reopens

	public static EmailPermissionsFragment newInstance() {
		EmailPermissionsFragment fragment = new EmailPermissionsFragment();
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on recreation; a first creation keeps the defaults 0, "" and false.
		if (savedInstanceState != null) {
			openDialog = savedInstanceState.getInt("dialog");
			currentInput = savedInstanceState.getString("input");
			wasUnlinked = savedInstanceState.getBoolean("wasUnlinked");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialog", openDialog);
		outState.putString("input", currentInput);
		outState.putBoolean("wasUnlinked", wasUnlinked);

		// The values are put into outState first because dismissing fires the dismiss listener,
		// which resets openDialog to 0; the saved copy keeps the dialog type.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Maps server error codes to localized messages for the error reporter; it is built on each
	 * failed link, from the response's "error" array.
	 */
	private Map<String, String> getErrorsMap() {
		Map<String, String> errorMap = new HashMap<>();
		errorMap.put("INVALID_EMAIL", getString(R.string.INVALID_EMAIL));
		errorMap.put("ACC_NOT_FOUND", getString(R.string.ACC_NOT_FOUND));
		errorMap.put("SELF_LINK", getString(R.string.SELF_LINK));
		errorMap.put("ALREADY_LINKED", getString(R.string.ALREADY_LINKED));
		errorMap.put("LINK_FAILED", getString(R.string.LINK_FAILED));
		errorMap.put("NOT_LINKED", getString(R.string.NOT_LINKED));
		errorMap.put("INVALID_REQUEST", getString(R.string.INVALID_REQUEST));
		return errorMap;
	}

	/**
	 * Refetches the list when connectivity changes and NetRequests reports a connection; a lost
	 * connection does nothing here.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetRequests requests = new NetRequests(getActivity());
			if (requests.networkState()) {
				getEmails();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		setHasOptionsMenu(true);
		// Refetches on every start, so the list is fresh after returning to the screen.
		getEmails();
		((MainActivity) getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// LINK_EMAIL reopens the add dialog with the text typed so far, and UNLINK_EMAIL reopens
		// the confirmation for the saved email and flag.
		switch (openDialog) {
			case LINK_EMAIL :
				showAddEmailDialog(currentInput);
				break;
			case UNLINK_EMAIL :
				showUnlinkDialog(currentInput, wasUnlinked);
				break;
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		getActivity().registerReceiver(connectivityReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null && connectivityReceiver != null) {
			getActivity().unregisterReceiver(connectivityReceiver);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.users_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add_user menu item opens the same add dialog as the button in the layout, prefilled
		// with lastEmail.
		switch (item.getItemId()) {
			case R.id.add_user:
				showAddEmailDialog(lastEmail);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_email_permissions, null);

		mainView.findViewById(R.id.add_email_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddEmailDialog(lastEmail);
			}
		});

		return mainView;
	}

	/**
	 * The dialog stays open until valid input is saved or the user cancels; each call replaces
	 * alertDialog.
	 */
	private void showAddEmailDialog(String email) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_email, null);
		final EditText emailInput = (EditText) dialogView.findViewById(R.id.email_input);
		emailInput.setText(email);
		// Starts tracking from the prefill so a rotation before any typing still restores it.
		currentInput = email;

		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				currentInput = editable.toString();
				// Clears the validation error as soon as the user edits the field.
				emailInput.setError(null);
			}
		});

		builder.setView(dialogView);
		builder.setTitle(getString(R.string.email_permissions_title));
		builder.setNegativeButton(getString(R.string.cancel), null);
		// Null here and replaced after show(), because a listener given to the builder would
		// always close the dialog, even on invalid input.
		builder.setPositiveButton(getString(R.string.save), null);
		alertDialog = builder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The text is preselected so typing replaces a prefilled address; the keyboard
				// opens only if the field actually gains focus.
				emailInput.selectAll();

				if (emailInput.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		// this listener invokes when dialog is dismissed. This can be manually by dismiss method or by user touch to screen outside the dialog
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal, including the one before saveEmail, clears the flag so onStart
				// will not reopen the dialog.
				openDialog = 0;
			}
		});

		openDialog = LINK_EMAIL;
		alertDialog.show();

		// Dialog buttons exist only after show(), so the listener is attached here.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.save));
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On a match the dialog closes before the request is sent; otherwise it stays open
				// and shows an error on the field.
				if (validate(emailInput.getText().toString())) {
					alertDialog.dismiss();
					saveEmail(emailInput.getText().toString());
				} else {
					emailInput.setError(getString(R.string.enter_valid_email));
				}
			}
		});
	}

	/**
	 * Sends the session token and the email. lastEmail is stored first so a failed link reopens
	 * the add dialog with the same address; it is cleared only when ok is 1.
	 */
	private void saveEmail(final String email) {
		Map<String, String> data = new HashMap<>();
		data.put("tk", new SessionCacher(getActivity()).getSession());
		data.put("mail", email);
		lastEmail = email;
		((MainActivity) getActivity()).showProgressDialog();

		new RequestManager(getActivity(), "https://api.example/link.php", data, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The reply is ignored if the fragment has been detached in the meantime.
				if (getActivity() == null) return;
				((MainActivity) getActivity()).dismissProgressDialog();

				// This exact plain-text reply means the session is no longer valid, so the user is
				// logged out without parsing.
				if (response.equals("login_failed_need_relog") && getActivity() != null) {
					((MainActivity) getActivity()).logout();
					return;
				}

				JSONObject result = NetRequests.responseToJson(response);
				// Only ok == 1 counts as success; a missing key defaults to 0 and the "error"
				// array is shown instead.
				if (result.optInt("ok", 0) == 1) {
					lastEmail = ""; // we are resetting last email
					showToast(getString(R.string.email_added));
				} else {
					((AppClass) getActivity().getApplication()).getErrorReporter().showErrors(getActivity(), result.optJSONArray("error"), getErrorsMap());
				}

				// Success and failure replies alike may carry the current list; it is replaced
				// only when "linked" is an array.
				if (result.has("linked") && result.opt("linked") instanceof JSONArray) {
					linked = result.optJSONArray("linked");
					refreshLinkedEmailsList();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() == null) return;
				((MainActivity) getActivity()).dismissProgressDialog();
				showToast(getString(R.string.network_error));
			}
		}, Request.Method.POST);
	}

	/**
	 * Uses the same endpoint with unlink=1. No success toast or error display follows, and the
	 * list changes only if the reply includes a `linked` array.
	 */
	private void unlinkEmail(final String email) {
		Map<String, String> data = new HashMap<>();
		data.put("tk", new SessionCacher(getActivity()).getSession());
		data.put("unlink", "1");
		data.put("mail", email);
		((MainActivity) getActivity()).showProgressDialog();

		new RequestManager(getActivity(), "https://api.example/link.php", data, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The reply is ignored if the fragment has been detached in the meantime.
				if (getActivity() == null) return;
				((MainActivity) getActivity()).dismissProgressDialog();

				if (response.equals("login_failed_need_relog") && getActivity() != null) {
					((MainActivity) getActivity()).logout();
					return;
				}

				JSONObject result = NetRequests.responseToJson(response);
				if (result.has("linked") && result.opt("linked") instanceof JSONArray) {
					linked = result.optJSONArray("linked");
					refreshLinkedEmailsList();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() == null) return;
				((MainActivity) getActivity()).dismissProgressDialog();
				showToast(getString(R.string.network_error));
			}
		}, Request.Method.POST);
	}

	private void getEmails() {
		// The empty-state wrapper is shown while the request runs; refreshLinkedEmailsList decides
		// the final visibility.
		mainView.findViewById(R.id.empty_emails_list_text_wrap).setVisibility(View.VISIBLE);

		Map<String, String> data = new HashMap<>();
		data.put("tk", new SessionCacher(getActivity()).getSession());
		data.put("req", "linked");
		((MainActivity) getActivity()).showProgressDialog();
		new RequestManager(getActivity(), "https://api.example/fetch.php", data, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The reply is ignored if the fragment has been detached in the meantime.
				if (getActivity() != null) {
					((MainActivity) getActivity()).dismissProgressDialog();
					if (response.equals("login_failed_need_relog") && getActivity() != null) {
						((MainActivity) getActivity()).logout();
						return;
					}

					JSONObject result = NetRequests.responseToJson(response);
					JSONArray data = result.optJSONArray("data");
					// A missing or non-array "data" yields an empty list rather than null, which
					// keeps refreshLinkedEmailsList and EmailAdapter safe from nulls.
					linked = data == null ? new JSONArray() : data;

					refreshLinkedEmailsList();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the list is emptied, so refreshLinkedEmailsList shows the network
				// message if the device is offline. Nothing is shown once the fragment is detached.
				if (getActivity() == null) return;
				linked = new JSONArray();
				refreshLinkedEmailsList();
				((MainActivity) getActivity()).dismissProgressDialog();
				showToast(getString(R.string.network_error));
			}
		}, Request.Method.GET);
	}

	/**
	 * For an empty list, the placeholder depends on connectivity: online shows "no linked emails"
	 * with the add button, and offline shows the network error with the button hidden. A new
	 * adapter is created on each call.
	 */
	private void refreshLinkedEmailsList() {
		if (linked.length() == 0) {
			mainView.findViewById(R.id.empty_emails_list_text_wrap).setVisibility(View.VISIBLE);
			NetRequests requests = new NetRequests(getActivity());
			if (requests.networkState()) {
				((TextView) mainView.findViewById(R.id.empty_emails_list_text)).setText(getString(R.string.no_linked_emails));
				mainView.findViewById(R.id.add_email_btn).setVisibility(View.VISIBLE);
			} else {
				((TextView) mainView.findViewById(R.id.empty_emails_list_text)).setText(getString(R.string.network_error));
				mainView.findViewById(R.id.add_email_btn).setVisibility(View.INVISIBLE);
			}
		} else {
			mainView.findViewById(R.id.empty_emails_list_text_wrap).setVisibility(View.INVISIBLE);
		}

		mainView.findViewById(R.id.emails_list_wrap).setVisibility(linked.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		Log.d(TAG, "refreshLinkedEmailsList: " + linked.length());
		((ListView) mainView.findViewById(R.id.linked_emails_list)).setAdapter(new EmailAdapter());
	}

	/**
	 * Public and static, so it needs no fragment instance.
	 */
	public static boolean validate(String emailStr) {
		Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
		return matcher.find();
	}

	/**
	 * Reads `linked` live on every call; getItem returns the position, not the row.
	 */
	private class EmailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return linked.length();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Rows are recycled, so the text, color and listener below are all reassigned for
			// array rows.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.item_email, null);
			}

			JSONArray jsonArray = linked.optJSONArray(i);

			if (jsonArray != null) {
				((TextView) view.findViewById(R.id.email_value)).setText(jsonArray.optString(0));

				// A missing third element defaults to 0, so a two-element row is shown as linked
				// with its date.
				boolean unlinked = jsonArray.optInt(2, 0) == 1;

				if (!unlinked) {
					((TextView) view.findViewById(R.id.email_desc)).setTextColor(getResources().getColor(R.color.item_subtitle_color));
					((TextView) view.findViewById(R.id.email_desc)).setText(getString(R.string.linked_on) + TimeUtils.dateFromUnix(jsonArray.optLong(1)));
				} else {
					((TextView) view.findViewById(R.id.email_desc)).setTextColor(getResources().getColor(R.color.item_subtitle_color_red));
					((TextView) view.findViewById(R.id.email_desc)).setText(getString(R.string.user_have_unlinked));
				}

				view.findViewById(R.id.unlink_email).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showUnlinkDialog(jsonArray.optString(0), unlinked);
					}
				});
			}

			return view;
		}
	}

	/**
	 * The message differs when the other side has already unlinked. Choosing Yes calls
	 * unlinkEmail, and the stored fields let onStart rebuild this dialog after recreation.
	 */
	private void showUnlinkDialog(final String email, final boolean unlinked) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(String.format(getString(R.string.unlink_email_title), email));
		builder.setMessage(unlinked ? getString(R.string.remove_account) : getString(R.string.unlink_email_description));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				unlinkEmail(email);
			}
		});
		builder.setNegativeButton(getString(R.string.no), null);

		openDialog = UNLINK_EMAIL;
		currentInput = email; // kept so the dialog can be restored for the same email after a screen rotation
		this.wasUnlinked = unlinked;

		alertDialog = builder.create();

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Any dismissal, including after Yes or No, clears both fields so the dialog is
				// not restored.
				openDialog = 0;
				currentInput = "";
			}
		});

		alertDialog.show();
	}

}
