/*
 * Decides whether a checked URL result should be blocked, using parental control categories and
 * then web reputation scores. shouldIntercept reads the shared ParentalControlPrefs instance,
 * tries checkParentControl first, falls back to checkWebReputation, and records any block on the
 * CheckResult it is given. Both check methods return false for levels outside 0 to 2, so an
 * unknown stored level never blocks.
 */
package webfilter;

import app.parentalcontrol.ParentalControlPrefs;
import app.url.CategoryUtils;
import app.urlcheck.CheckResult;

import com.pelsavio.tmmssuite.core.sys.Log;

import java.util.List;

public class FilterDecider {

    /**
     * Parental control is checked first; web reputation runs only if that did not block. A block
     * sets blockedFlag and blockedType on resObj: 1 for parental control, 0 for reputation.
     */
    public boolean shouldIntercept(CheckResult resObj) {
        ParentalControlPrefs appPrefs = ParentalControlPrefs.getInstance();
        // message is used as a package name; trusted packages skip parental control but still
        // face the reputation check.
        boolean intercept =
                appPrefs.get(ParentalControlPrefs.pcStatus) &&
                !resObj.pcException &&
                FilterConfig.isNotTrustedPackage(resObj.message) &&
                checkParentControl(
                        appPrefs.get(ParentalControlPrefs.pcLevel),
                        resObj.resultType
                );
        if ( intercept ) {
            resObj.blockedFlag = true;
            resObj.blockedType = 1;
        }
        // This branch runs only when parental control did not block, so a result is never marked
        // with both block types.
        if ( !intercept &&
             appPrefs.get(ParentalControlPrefs.wrsStatus) &&
             !resObj.wrsException ) {
            // check app specific setting
            if ( !(appPrefs.getBoolean(resObj.message,true)) ) {
                // A package whose own switch is off returns here before any reputation check,
                // which leaves blockedFlag and blockedType unchanged.
                Log.debug(resObj.message+" is turned off");
                return false;
            }
            intercept = checkWebReputation(
                    appPrefs.get(ParentalControlPrefs.wrsLevel),
                    resObj.score,
                    appPrefs.get(ParentalControlPrefs.wrsUnratedStatus)
            );
            if (intercept) {
                resObj.blockedFlag = true;
                resObj.blockedType = 0;
            }
        }
        return intercept;
    }

    public boolean checkParentControl(int nPCLevel, int nType) {
        int[] parentalCategories;
        if (nPCLevel == 0) {
            parentalCategories = FilterConfig.parentalCategories0;
        }
        else if (nPCLevel == 1) {
            parentalCategories = FilterConfig.parentalCategories1;
        }
        else if (nPCLevel == 2) {
            parentalCategories = FilterConfig.parentalCategories2;
        }
        else {
            return false;
        }

        // The result type is turned into a category list, and the request is blocked when
        // containsAny reports a match against the chosen level's list.
        List<Integer> type = CategoryUtils.getCategories(nType);
        Log.info("In checkParentControl, nType = " + nType + ", type=" + type);
        return CategoryUtils.containsAny(type, parentalCategories);
    }

    public boolean checkWebReputation(int nWRSLevel, int nScore, boolean bWRSUnrated) {

        // Rejecting other levels also keeps the threshold lookup below inside the three-element
        // array.
        if (nWRSLevel != 0 && nWRSLevel != 1 && nWRSLevel != 2)
            return false;


        int[] WRSSensitiveLevel = FilterConfig.wrsLevelScores;
        Log.info("In checkWebReputation, nScore = " + nScore + " WtpBlockConfig.WRS_LEVEL_SCORES[nWRSLevel] = " + WRSSensitiveLevel[nWRSLevel]);

        // Low scores are blocked: a score of 60 is blocked at level 1 (threshold 65) but passes at
        // level 0 (threshold 50), and a score equal to the threshold is also blocked.
        if (nScore <= WRSSensitiveLevel[nWRSLevel]) {
            // score 71 at level 2 is only blocked when unrated blocking is on
            if (bWRSUnrated == false && nWRSLevel == 2 && nScore == 71) {

                Log.info("In checkWebReputation, unrated website block is OFF!");
                return false;
            }

            return true;
        } else
            return false;
    }

}
