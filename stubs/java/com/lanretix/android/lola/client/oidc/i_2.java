/*
 * Stand-in for the au ID sign-in SDK's i_2: holder of the sign-in request (b_2) that
 * LoginController.authenticate hands to OidcManager.
 */
package com.lanretix.android.lola.client.oidc;

import sdk.SdkParams;

public class i_2 {

    /**
     * The sign-in request: its settings and the server environment ("release" unless given).
     */
    public static class b_2 {
        public final SdkParams.RequestConfig config;
        public final String environment;

        public b_2(SdkParams.RequestConfig config, String environment) {
            this.config = config;
            this.environment = environment == null ? "release" : environment;
        }
    }
}
