/*
 * Points the shared list logic at pcBlackListUri as list type 3, then loads its rows.
 */
package app.wtp.store;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

public class PcDenyList extends UrlListBase {
    public PcDenyList(Context context) {
        super(context);

        contentUri = WtpProvider.pcBlackListUri;
        listType = 3;

        reload();
    }
}
