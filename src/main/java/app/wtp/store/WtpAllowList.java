/*
 * Points the shared list logic at wrsWhiteListUri as list type 0, then loads its rows.
 */
package app.wtp.store;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

public class WtpAllowList extends UrlListBase {
    public WtpAllowList(Context context) {
        super(context);

        contentUri = WtpProvider.wrsWhiteListUri;
        listType = 0;

        reload();
    }
}
