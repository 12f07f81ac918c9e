/*
 * Maps notification colour names to colour resources; three constants share notification_color,
 * and only core_color_98 uses the expired colour.
 */
package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Accent colours of the notifications.
 */
public final class ColorRes {
    public static final int core_color_100 = R.color.notification_color;
    public static final int core_color_98 = R.color.notification_color_expired;
    public static final int groupNotificationColor = R.color.notification_color;
    public static final int notificationColor = R.color.notification_color;

    private ColorRes() {
    }
}
