/*
 * Maps a device locale string to one of the locales the app supports. resolveLocale converts the
 * input to uppercase with hyphens and looks it up in the static table. When the region is not
 * listed, it falls back to EN-US. When the high-level constraint equals 1, the result is always
 * JA-JP.
 */
package app.util2;

import constraints.GlobalConstraints;

import java.util.HashMap;
import java.util.Map;

public class LocaleMap {
    public static final Map<String, String> localeMap;

    public static String resolveLocale(String locale) {
        // Normalizing lets both "zh_HK" and "zh-hk" find the key "ZH-HK", which resolves to
        // "ZH-TW". A null locale throws NullPointerException here.
        String appLocale = localeMap.get(locale.toUpperCase().replaceAll("_", "-"));
        String fallback;
        // This branch overrides any lookup result, so every input returns JA-JP.
        if (GlobalConstraints.getHighLevel() == 1) {
            appLocale = "JA-JP";
            fallback = "JA-JP";
        } else {
            fallback = "EN-US";
        }
        // Outside that branch, unlisted inputs such as "ja_JP" give EN-US.
        return appLocale == null ? fallback : appLocale;
    }

    static {
        // Keys are uppercase, hyphenated language-region codes; values are the app locale each
        // region is served in.
        Map<String, String> localeMapTmp = new HashMap<>();
        // Chinese for mainland China and Singapore goes to ZH-CN, and for Hong Kong, Macau and
        // Taiwan to ZH-TW.
        localeMapTmp.put("ZH-CN", "ZH-CN");
        localeMapTmp.put("ZH-SG", "ZH-CN");
        localeMapTmp.put("ZH-HK", "ZH-TW");
        localeMapTmp.put("ZH-MO", "ZH-TW");
        localeMapTmp.put("ZH-TW", "ZH-TW");
        localeMapTmp.put("NL-NL", "NL-NL");
        localeMapTmp.put("NL-BE", "NL-NL");
        // Every listed English region, including EN-GB, resolves to EN-US.
        localeMapTmp.put("EN-AU", "EN-US");
        localeMapTmp.put("EN-BZ", "EN-US");
        localeMapTmp.put("EN-CA", "EN-US");
        localeMapTmp.put("EN-CB", "EN-US");
        localeMapTmp.put("EN-IE", "EN-US");
        localeMapTmp.put("EN-JM", "EN-US");
        localeMapTmp.put("EN-NZ", "EN-US");
        localeMapTmp.put("EN-PH", "EN-US");
        localeMapTmp.put("EN-ZA", "EN-US");
        localeMapTmp.put("EN-TT", "EN-US");
        localeMapTmp.put("EN-GB", "EN-US");
        localeMapTmp.put("EN-US", "EN-US");
        localeMapTmp.put("EN-ZW", "EN-US");
        localeMapTmp.put("FR-FR", "FR-FR");
        localeMapTmp.put("FR-BE", "FR-FR");
        localeMapTmp.put("FR-LU", "FR-FR");
        localeMapTmp.put("FR-CH", "FR-FR");
        localeMapTmp.put("FR-MC", "FR-FR");
        localeMapTmp.put("FR-CA", "FR-FR");
        localeMapTmp.put("DE-DE", "DE-DE");
        localeMapTmp.put("DE-AT", "DE-DE");
        localeMapTmp.put("DE-LI", "DE-DE");
        localeMapTmp.put("DE-LU", "DE-DE");
        localeMapTmp.put("DE-CH", "DE-DE");
        localeMapTmp.put("IT-IT", "IT-IT");
        localeMapTmp.put("IT-CH", "IT-IT");
        localeMapTmp.put("KO-KR", "KO-KR");
        // Both Portuguese variants resolve to PT-BR.
        localeMapTmp.put("PT-PT", "PT-BR");
        localeMapTmp.put("PT-BR", "PT-BR");
        localeMapTmp.put("RU-RU", "RU-RU");
        localeMapTmp.put("RU-MO", "RU-RU");
        localeMapTmp.put("ES-ES", "ES-ES");
        localeMapTmp.put("ES-AR", "ES-ES");
        localeMapTmp.put("ES-BO", "ES-ES");
        localeMapTmp.put("ES-CL", "ES-ES");
        localeMapTmp.put("ES-CO", "ES-ES");
        localeMapTmp.put("ES-CR", "ES-ES");
        localeMapTmp.put("ES-DO", "ES-ES");
        localeMapTmp.put("ES-EC", "ES-ES");
        localeMapTmp.put("ES-GT", "ES-ES");
        localeMapTmp.put("ES-HN", "ES-ES");
        localeMapTmp.put("ES-MX", "ES-ES");
        localeMapTmp.put("ES-NI", "ES-ES");
        localeMapTmp.put("ES-PA", "ES-ES");
        localeMapTmp.put("ES-PE", "ES-ES");
        localeMapTmp.put("ES-PR", "ES-ES");
        localeMapTmp.put("ES-PY", "ES-ES");
        localeMapTmp.put("ES-SV", "ES-ES");
        localeMapTmp.put("ES-UY", "ES-ES");
        localeMapTmp.put("ES-VE", "ES-ES");
        localeMapTmp.put("TR-TR", "TR-TR");
        localeMapTmp.put("VI-VN", "VI-VN");
        // The field is assigned only after the table is filled, inside the class initializer.
        localeMap = localeMapTmp;
    }
}
