/*
 * Stand-in for the au ID sign-in SDK's OidcAuthSession: the session of one sign-in, that is the
 * tree's OidcOptions (activity, request values, state) as OidcManager keeps it.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;

public class OidcAuthSession extends OidcOptions {

    OidcAuthSession(Activity activity, OidcAuthParams params) {
        super(activity, params);
    }
}
