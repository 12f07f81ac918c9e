package control

import android.content.Context
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService

/**
 * The notice that the browser accessibility service is off (id 34444).
 */
object AccessibilityNotifier {

    /**
     * With force the notice is posted whatever the settings say: the "service off" text while the
     * system has the service enabled, else the permission text. Without force it is posted or
     * removed as the licence, service and web-protection settings say.
     */
    @JvmStatic
    fun showAccessibilityNotification(context: Context, force: Boolean) {
        if (force) {
            ServiceNotification4Accessibility.showNotification(context, if (WTPService.isServiceEnabled(context)) 1 else 0)
        } else {
            ServiceNotification4Accessibility.refreshNotification(context)
        }
    }
}
