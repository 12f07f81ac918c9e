/*
 * Points the shared list logic at pcWhiteListUri as list type 1, then loads its rows.
 */
package app.wtp.store;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

public class PcAllowList extends UrlListBase {
    public PcAllowList(Context context) {
        super(context);

        contentUri = WtpProvider.pcWhiteListUri;
        listType = 1;

        reload();
    }
}
