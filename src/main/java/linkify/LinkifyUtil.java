package linkify;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.Preference;

/**
 * Turns texts into links: HTML anchors of a string resource, or the web addresses written in
 * plain text, and the underline that marks a link.
 */
public final class LinkifyUtil {

    private LinkifyUtil() {
    }

    /**
     * Keeps the anchors an HTML text already carries; otherwise makes the web addresses in the
     * text links. The caller sets the movement method that makes them tappable.
     */
    public static void linkify(TextView view) {
        CharSequence text = view.getText();
        if (text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0) {
            return;
        }
        Linkify.addLinks(view, Linkify.WEB_URLS);
    }

    /** Shows the HTML text and makes its links. */
    public static void linkify(TextView view, String html) {
        view.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        linkify(view);
    }

    public static void addLinks(TextView view) {
        linkify(view);
    }

    public static void setHtmlText(TextView view, String html) {
        linkify(view, html);
    }

    public static void underline(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /** Underlines the title of a preference that opens a web page. */
    public static void setupLinkPreference(Preference preference) {
        if (preference != null && preference.getTitle() != null) {
            preference.setTitle(underlined(preference.getTitle()));
        }
    }

    /** Underlines the title of a menu item that opens a web page. */
    public static void styleMenuItem(Context context, MenuItem item) {
        if (item != null && item.getTitle() != null) {
            item.setTitle(underlined(item.getTitle()));
        }
    }

    private static SpannableString underlined(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
