package protection;

import android.content.Context;
import android.widget.Toast;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Tells the user that web protection is on once they come back from turning its accessibility
 * service on.
 */
public final class ProtectionTipHelper {
    private ProtectionTipHelper() {
    }

    public static void showTip(Context context) {
        Toast.makeText(context, R.string.status_protected, Toast.LENGTH_LONG).show();
    }
}
