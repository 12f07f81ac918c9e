package app.click;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that hands a click on to the wrapped listener, dropping the clicks that follow
 * one within half a second (a double tap opens a screen or starts a launch only once).
 */
public class ClickWrapper implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 500L;
    private final View.OnClickListener listener;
    private long lastClickTime;

    public ClickWrapper(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
