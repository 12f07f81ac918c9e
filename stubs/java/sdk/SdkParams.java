/*
 * Stand-in for the au ID sign-in SDK's sdk.SdkParams: the sign-in request settings
 * (OidcParamUtils.copyParams reads them) and the token request options.
 */
package sdk;

public class SdkParams {

    public static class RequestConfig {
        public String name = null;
        public String version = null;
        public String path = null;
        public String dir = null;
        public String key = null;
        public String extra = null;
        public boolean enabled = true;
    }

    public static class RequestParams {
    }
}
