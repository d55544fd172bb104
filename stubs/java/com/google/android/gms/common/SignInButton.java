/*
 * Stand-in for Google's sign-in button (SignInButton): a plain button showing "Sign in with
 * Google" that layouts can hold; size and scopes change nothing.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }

    public void setSize(int buttonSize) { }
    public void setScopes(Scope[] scopes) { }
}
