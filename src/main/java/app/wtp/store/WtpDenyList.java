/*
 * Points the shared list logic at wrsBlackListUri as list type 2, then loads its rows.
 */
package app.wtp.store;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

public class WtpDenyList extends UrlListBase {
    public WtpDenyList(Context context) {
        super(context);

        contentUri = WtpProvider.wrsBlackListUri;
        listType = 2;

        reload();
    }
}
