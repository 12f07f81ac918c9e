/*
 * Maps build-type keys to server base URLs; values are stored as Object and turned into strings in
 * initPaths.
 */
package lola.button;

import java.util.HashMap;
import java.util.Map;

/** ビルドタイプ毎のサーバーURLマップ */
final class ServerUrls
{
    static final Map<String, Object> serverUrls = new HashMap<>();

    static {
        serverUrls.put("release", "https://resources.example/res/LOLa/resources/Android/");

        //テストサーバのアドレス
        serverUrls.put("test_k1", "https://test.resources.example/res/LOLa/resources/Android/");
        serverUrls.put("test_k3", "https://test.resources.example/res/LOLa/resources/Android/");
    }
}
