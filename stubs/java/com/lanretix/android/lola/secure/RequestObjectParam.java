/*
 * Stand-in for the au ID sign-in SDK's secure.RequestObjectParam: the values a signed request
 * object carries.
 */
package com.lanretix.android.lola.secure;

public class RequestObjectParam {
    public final String redirectUri;
    public final String state;
    public final String codeChallenge;
    public final String codeChallengeMethod;

    public RequestObjectParam(String redirectUri, String state, String codeChallenge, String codeChallengeMethod) {
        this.redirectUri = redirectUri;
        this.state = state;
        this.codeChallenge = codeChallenge;
        this.codeChallengeMethod = codeChallengeMethod;
    }
}
