/*
 * Exposes a small analytics API by wrapping one service object given at construction. Every public
 * method forwards its arguments unchanged to a single call on that service and returns that call's
 * result, so the class keeps no state beyond the reference.
 */
package analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.List;
import java.util.Map;

public class AnalyticsBridge {
    private final zzef service;

    public interface EventListener extends AppMeasurementSdk.OnEventListener {
    }


    public AnalyticsBridge(zzef service) {
        this.service = service;
    }


    /**
     * Event names must be 1 to 24 characters per the size annotation; category and bundle may be
     * null and are passed through as given.
     */
    public void logEvent(@NonNull @Size(max = 24, min = 1) String name, @Nullable String category, @Nullable Bundle bundle) {
        service.zzz(name, category, bundle);
    }


    /**
     * Marked for worker threads, so lint flags calls from the main thread; the list returned is
     * exactly what the service returns.
     */
    @NonNull
    @WorkerThread
    public List<Bundle> getConditionalUserProperties(@Nullable String string, @Nullable @Size(max = 23, min = 1) String string2) {
        return service.zzq(string, string2);
    }


    @WorkerThread
    public int getMaxUserProperties(@NonNull @Size(min = 1) String string) {
        return service.zza(string);
    }


    @NonNull
    @WorkerThread
    public Map<String, Object> getUserProperties(@Nullable String string, @Nullable @Size(max = 24, min = 1) String string2, boolean bl) {
        return service.zzr(string, string2, bl);
    }


    public void clearConditionalUserProperty(@NonNull String string, @NonNull String string2, @NonNull Bundle bundle) {
        service.zzw(string, string2, bundle);
    }


    public void setEventListener(@NonNull EventListener eventListener) {
        service.zzC(eventListener);
    }


    public void setConsentDefaults(@NonNull Bundle bundle) {
        service.zzF(bundle);
    }


    /**
     * Always passes true as the fourth argument; callers of this bridge cannot change that flag.
     */
    public void setUserProperty(@NonNull String string, @NonNull String string2, @NonNull Object object) {
        service.zzO(string, string2, object, true);
    }


    public final void setMeasurementEnabled(boolean bl) {
        service.zzL(bl);
    }
}
