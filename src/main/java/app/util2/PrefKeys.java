/*
 * Holds string keys, each a lowercase snake-case name, as static fields so every caller uses the
 * same spelling of each key.
 */
package app.util2;

public class PrefKeys {
    public static String ongoingKey = "ongoing";
    public static String disabledFeaturesKey = "disabled_features";
    public static String accessibilityKey = "accessibility";
    public static String eulaKey = "eula";
    public static String freeTrialKey = "free_trial";
    public static String backgroundTaskKey = "background_task";
    public static String netscanTaskKey = "netscan_task";
    public static String monthlyReportKey = "monthly_report";
    public static String whatsNewKey = "whats_new";
    public static String betaSettingKey = "beta_setting";
    public static String lolaKey = "lola";
}
