/*
 * Holds per-environment URL tables keyed by release, test_k1 and test_k3, filled once in the
 * static initializer when the class loads. OidcOptions looks up authUrls through
 * AppConfig.getServerValue with params.environment and turns a null result into INTERNAL_ERROR.
 */
package com.lanretix.android.lola.client.oidc;

import java.util.HashMap;
import java.util.Map;

/**
 * 環境ごとの接続先URL
 */
final class OidcEndpoints {
    static final Map<String, Object> authUrls;
    static final Map<String, Object> latestVersionUrls;

    static {
        authUrls = new HashMap<>();
        authUrls.put("release", "https://auth.service.example/net/id/hny_oidc_rt_net/cca?ID=OIDCAcpt");
        authUrls.put("test_k1", "https://test.auth.service.example/net/id/hny_oidc_rt_net/cca?ID=OIDCAcpt");
        authUrls.put("test_k3", "https://test.auth.service.example/net/id/k3_hny_oidc_rt_net/cca?ID=OIDCAcpt");

        latestVersionUrls = new HashMap<>();
        latestVersionUrls.put("release", "https://assets.service.example/res/LOLa/resources/Android/latest_version.json");
        latestVersionUrls.put("test_k1", "https://test.assets.service.example/res/LOLa/resources/Android/latest_version.json");
        latestVersionUrls.put("test_k3", "https://test.assets.service.example/res/LOLa/resources/Android/latest_version.json");
    }
}
