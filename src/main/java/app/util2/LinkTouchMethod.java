/*
 * Handles taps on links in TextViews. When the finger lifts, it maps the touch point to a
 * character offset and reads the URL span there. If an installed activity can view the link, the
 * standard link handling opens it. Otherwise trusted network URLs open in an in-app web view, and
 * other links show a toast. Link taps from the what's-new text view are also logged and recorded
 * in preferences.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.FallbackWebViewActivity;
import resources.ResourceIds;
import app.whatsnew.WhatsNewPreferences;

import java.util.List;

public class LinkTouchMethod extends LinkMovementMethod {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static MovementMethod instance;
    private static final String tag = LogTag.buildTag(LinkTouchMethod.class);

    /**
     * Converts view coordinates to layout coordinates by removing the padding and adding the
     * scroll offset, then finds the line and the character offset within that line.
     */
    private static int getCharOffset(TextView widget, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float x2 = x - widget.getTotalPaddingLeft();
        float y2 = y - widget.getTotalPaddingTop();
        float x3 = x2 + widget.getScrollX();
        float y3 = y2 + widget.getScrollY();
        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical((int) y3);
        return layout.getOffsetForHorizontal(line, x3);
    }

    private static String getUrlAt(Spannable spannable, int offset) {
        URLSpan[] spans = spannable.getSpans(offset, offset, URLSpan.class);
        // When no URL span covers the offset, an empty string is returned, and onTouchEvent treats
        // that as no link.
        if (spans.length <= 0) {
            return "";
        }
        return spans[0].getURL();
    }

    /**
     * True when at least one activity resolves a VIEW intent for the URL.
     */
    private static boolean canOpenUrl(Context context, String url) {
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(new Intent("android.intent.action.VIEW", Uri.parse(url)), 0);
        return !resolveInfoList.isEmpty();
    }

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only handle ACTION_UP
        if (event.getAction() != 1) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int charOffset = getCharOffset(widget, event);
        String link = getUrlAt(buffer, charOffset);
        if (link.isEmpty()) {
            return super.onTouchEvent(widget, buffer, event);
        }
        Log.d(tag, "URL found at char offset " + charOffset + ": " + link);
        Context context = widget.getContext();
        Object viewTag = widget.getTag();
        // A view tagged with the Integer 1000 marks the what's-new text, so taps on its links are
        // tracked and its information version is stored.
        if ((viewTag instanceof Integer) && ((Integer) viewTag).intValue() == 1000) {
            FireBaseTracker.getInstance(context).logWhatsNewLinkTapped();
            new WhatsNewPreferences(context).updateInformationVersion("3.7.0");
        }
        if (!canOpenUrl(context, link)) {
            Log.w(tag, "No associate package found");
            if (new TrustedHostChecker().isTrustedUrl(link) && URLUtil.isNetworkUrl(link)) {
                context.startActivity(new Intent(context, FallbackWebViewActivity.class).putExtra("url", link));
            } else {
                Toast.makeText(context, ResourceIds.noAppToOpenLinkMessage, Toast.LENGTH_SHORT).show();
            }
            // Consuming the event stops the base class from trying to open a link that no app can
            // handle.
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
