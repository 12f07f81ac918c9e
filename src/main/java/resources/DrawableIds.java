/*
 * Maps the code's drawable names to drawable resources. Four of them (alertIcon,
 * groupNotificationIcon, ic_notification_small, notificationIcon) resolve to ic_notification, so
 * changing that one drawable changes all four.
 */
package resources;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Drawables that the code names: app icon, notification icons, pictures.
 */
public final class DrawableIds {
    public static final int alertIcon = R.drawable.ic_notification;
    public static final int arrowIcon = R.drawable.ic_arrow;
    public static final int eula_big_picture = R.drawable.img_eula_big_picture;
    public static final int groupNotificationIcon = R.drawable.ic_notification;
    public static final int ic_notification_expired = R.drawable.ic_notification_expired;
    /**
     * Although named small, this is the same drawable as notificationIcon.
     */
    public static final int ic_notification_small = R.drawable.ic_notification;
    public static final int ICON = R.drawable.ic_launch;
    public static final int loginLogo = R.drawable.img_login_logo;
    public static final int notificationIcon = R.drawable.ic_notification;

    private DrawableIds() {
    }
}
