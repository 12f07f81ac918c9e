package support;

import android.content.Context;
import android.net.Uri;

import resources.ResourceIds;

/**
 * Builds the address of one online support article: the online FAQ page with the article's
 * category and id as query parameters.
 */
public class SupportUrlResolver {

    public static String buildUrl(Context context, String category, String articleId) {
        return Uri.parse(context.getString(ResourceIds.onlineFaqUrl)).buildUpon()
                .appendQueryParameter("category", category)
                .appendQueryParameter("id", articleId)
                .build()
                .toString();
    }
}
