/*
 * Stand-in for Google's sign-in options (GoogleSignInOptions): only the scopes that the requests
 * name are kept, for the sign-in button.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Scope[] {new Scope("openid")});

    private final Scope[] scopes;

    private GoogleSignInOptions(Scope[] scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray() { return scopes; }

    public static class Builder {
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(Arrays.asList(options.scopes));
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestId() { return this; }

        public Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        /**
         * The server client id is ignored and no id token is requested, unlike Google's library,
         * where this asks for an id token for that server.
         */
        public Builder requestIdToken(String serverClientId) { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes.toArray(new Scope[0])); }
    }
}
