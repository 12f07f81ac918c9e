/*
 * Maps parental-control preferences to a stage number. The result is 0 unless wrsStatus is on and
 * browser accessibility is enabled; otherwise it is wrsLevel + 1, except that level 2 with
 * wrsUnratedStatus gives 4.
 */
package app.util2;

import app.parentalcontrol.ParentalControlPrefs;

public class ReviewStageCalculator {

    public static int computeReviewStage() {
        boolean isWrsStatus = ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsStatus);
        int wrsLevel = ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsLevel);
        if (isWrsStatus && PermissionHelper.isBrowserAccessibilityEnabled()) {
            if (wrsLevel == 2
                    && ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsUnratedStatus)) {
                return 4;
            }
            // For example, level 0 gives 1 and level 2 without unrated status gives 3.
            return wrsLevel + 1;
        } else {
            return 0;
        }
    }
}
