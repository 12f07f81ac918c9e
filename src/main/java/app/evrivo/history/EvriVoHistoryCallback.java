/*
 * Passes history record lists from the data layer's singleton to the fragment given at
 * construction. The fragment receives nothing until subscribe registers this callback.
 */
package app.evrivo.history;

import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.EvriVoHistoryFragment;

import app.prilavan.PackageRecord;

import java.util.ArrayList;

public class EvriVoHistoryCallback implements EvriVoDataLayer.HistoryCallback {

    private final EvriVoHistoryFragment fragment;
    private final EvriVoDataLayer manager;

    public EvriVoHistoryCallback(EvriVoHistoryFragment fragment) {
        this.fragment = fragment;
        this.manager = EvriVoDataLayer.getInstance();
    }

    @Override
    public void onRecordsChanged(ArrayList<PackageRecord> records) {
        // The list goes to the fragment exactly as received, with no copying or thread switch
        // here.
        fragment.updateHistory(records);
    }

    public void subscribe() {
        manager.registerHistoryCallback(this);
    }
}
