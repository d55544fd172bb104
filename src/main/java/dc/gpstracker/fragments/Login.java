/*
 * Sign-in screen that keeps the navigation drawer locked closed and asks MainActivity whether the
 * user is logged in, both on each start and whenever connectivity returns. showSignInForm reveals
 * the Google sign-in button with MainActivity's scopes, and its clicks start googleLogin only when
 * NetRequests reports a connection.
 */
package dc.gpstracker.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.interfaces.AppFragment;
import dc.gpstracker.network.NetRequests;

public class Login extends AppFragment {
	
	View mainView;
	
	public static Login newInstance() {
		Login fragment = new Login();
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_login, null);

		return mainView;
	}

	/**
	 * When online it clears the error text and rechecks login; when offline it shows the
	 * no-connection message.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetRequests requests = new NetRequests(getActivity());
			if (requests.networkState()) {
				((TextView) mainView.findViewById(R.id.error_message)).setText("");
				checkLogin();
			} else {
				((TextView) mainView.findViewById(R.id.error_message)).setText(getString(R.string.no_network_connection));
			}
		}
	};


	@Override
	public void onStart() {
		super.onStart();
		((MainActivity) getActivity()).getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The login check runs before the receiver is registered, so one check happens even
		// without a connectivity broadcast.
		checkLogin();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		getActivity().registerReceiver(connectivityReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart.
		getActivity().unregisterReceiver(connectivityReceiver);
	}

	/**
	 * Delegates entirely to MainActivity.isLoggedIn and ignores any result.
	 */
	public void checkLogin() {
		((MainActivity) getActivity()).isLoggedIn();
	}

	/**
	 * The button is shown even when offline, with the no-connection message, but its clicks do
	 * nothing until a connection exists.
	 */
	public void showSignInForm() {
		NetRequests requests = new NetRequests(getActivity());
		if(!requests.networkState()) {
			((TextView) mainView.findViewById(R.id.error_message)).setText(getString(R.string.no_network_connection));
		}
		mainView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
		SignInButton signInButton = (SignInButton) mainView.findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setScopes(((MainActivity) getActivity()).getGoogleSignInOption().getScopeArray());

		mainView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				NetRequests requests = new NetRequests(getActivity());
				if (requests.networkState()) {
					((MainActivity) getActivity()).googleLogin();
				}
			}
		});
	}
}
