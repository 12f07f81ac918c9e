/*
 * Stand-in for the au ID sign-in SDK's g_2: the check of a token request against the sign-in in
 * progress (OidcParamUtils.checkParams).
 */
package com.lanretix.android.lola.client.oidc;

import image.ImageLoaderFacade;
import result.ConnectionMode;
import result.OidcCheckResult;

public class g_2 {

    /**
     * OK when a sign-in left its endpoint, verifier and redirect URI; PARAM_ERROR otherwise.
     */
    public static OidcCheckResult b(ImageLoaderFacade.RequestParams requestParams) {
        OidcCheckResult check = OidcParamUtils.checkParams(null);
        return check == ConnectionMode.NO_ERROR ? ConnectionMode.OK : check;
    }
}
