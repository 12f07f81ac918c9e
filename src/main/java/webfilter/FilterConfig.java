/*
 * Static filter settings read by FilterDecider. They hold the reputation score thresholds indexed
 * by level, one list of blocked categories for each parental control level, and the package names
 * exempt from parental control. Each parental level's list contains every category of the level
 * below it, so raising the level only adds blocked categories.
 */
package webfilter;

import java.util.Arrays;
import java.util.List;

public class FilterConfig {



    /**
     * WRS score thresholds, indexed by level 0 to 2
     */
    public final static int[] wrsLevelScores = {50, 65, 80};
    /**
     * categories blocked at parental control level 0
     */
    public final static int[] parentalCategories0 = {
            1,
            3,
            6,
            8,
            9,
            11,
            16,
            14,
            25,
            26,
            39,
            73,
            74,
            75,
            76,
            78,
            79,
            81,
            82,
            84,
            85,
    };
    /**
     * categories blocked at parental control level 1
     */
    public final static int[] parentalCategories1 = {
            1,
            3,
            4,
            5,
            6,
            8,
            9,
            11,
            14,
            15,
            16,
            22,
            25,
            26,
            30,
            35,
            39,
            44,
            47,
            59,
            63,
            73,
            76,
            75,
            74,
            78,
            79,
            81,
            82,
            84,
            85,
    };

    /**
     * categories blocked at parental control level 2
     */
    public final static int[] parentalCategories2 = {
            1,
            3,
            4,
            5,
            6,
            8,
            9,

            10,
            11,
            14,
            15,
            16,
            22,
            24,
            23,
            25,
            26,
            30,
            33,
            35,
            42,
            47,
            39,
            43,
            44,
            45,
            48,
            50,
            51,
            52,
            53,
            55,
            56,
            57,
            58,
            59,

            63,
            69,
            70,
            71,

            73,
            76,
            82,
            88,
            75,
            74,
            78,
            79,
            81,
            84,
            85,
            77,
            80,
            83,
    };

    /**
     * Arrays.asList gives a fixed-size list: adding or removing names throws
     * UnsupportedOperationException, so changing the exemptions means editing this literal.
     */
    public static final List<String> trustedPackages = Arrays.asList(
            "jp.naver.line.android",
            "com.twitter.android"
    );

    /**
     * Matching is exact and case-sensitive through String.equals, so "com.twitter.android" is
     * exempt but "Com.Twitter.Android" is not; null is never in the list and so yields true.
     */
    public static boolean isNotTrustedPackage(String strMessage) {
        return !trustedPackages.contains(strMessage);
    }

}
