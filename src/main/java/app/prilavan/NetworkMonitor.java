/*
 * Watches Wi-Fi networks that have internet capability through a ConnectivityManager callback and
 * forwards events to the BillingSecurityManager handler as message 1, with an event code and a
 * network id in the bundle. Event 1 (available, or DNS servers changed) is posted from a new
 * thread kept in a map by network id. Event 2 (lost) first interrupts and joins that thread, then
 * posts on the caller's thread. The callback keeps the last seen LinkProperties so that DNS server
 * lists can be compared across changes. Call registerCallback before events can arrive;
 * unregisterCallback stops them.
 */
package app.prilavan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import app.billing.BillingSecurityManager;

import app.util2.LogTag;

import com.pelsavio.billingsecurity.common.NetworkUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class NetworkMonitor {
    public static final String TAG = LogTag.buildTag(NetworkMonitor.class);
    /**
     * Static, so this one lock guards register and unregister across every NetworkMonitor
     * instance.
     */
    private static final Object lock = new Object();
    /**
     * Event-1 threads keyed by Network.toString(). An entry is removed only when event 2 arrives
     * for the same id, and a second event 1 for an id replaces the stored thread.
     */
    Map<String, Thread> threads = new HashMap<>();
    private Context context;
    private NetworkChangeCallback callback;
    /**
     * Baseline for isDnsChanged: null before onAvailable and after onLost, and replaced on each
     * comparison.
     */
    private LinkProperties linkProperties;
    private Timer timer;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    public void registerCallback() {
        synchronized (lock) {
            // A call made while already registered does nothing, so the callback is never
            // registered twice.
            if (this.callback == null) {
                ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Removing NET_CAPABILITY_NOT_VPN lets VPN networks match too; the request still
                // needs internet capability and Wi-Fi transport.
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                callback = new NetworkChangeCallback();

                conMgr.registerNetworkCallback(networkRequest, callback);
            }
        }
    }

    public void unregisterCallback() {
        synchronized (lock) {
            if (callback != null) {
                ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                conMgr.unregisterNetworkCallback(callback);
                // Cleared so that a later registerCallback registers a fresh callback.
                callback = null;
            }
        }

    }

    /**
     * Does nothing unless the manager exists and is started. Event 1 is sent from a new thread
     * stored by network id. Event 2 is sent on the caller's thread after that network's thread is
     * interrupted, awaited and forgotten.
     */
    private void updateThreadState(int netEvent, String netId) {
        //send msg to BillingSecurityManager
        BillingSecurityManager manager = BillingSecurityManager.getInstance(context);
        if (manager == null || !manager.isStarted()) {
            return;
        }
        // event 2 means the network was lost
        if (netEvent != 2) {
            Thread t = new Thread(() -> this.runNetworkEvent(netEvent, netId));
            threads.put(netId, t);
            t.start();

            Log.d(TAG, "Network id: " + netId + " thread is started");
        } else {
            Thread t = threads.get(netId);
            if (t != null) {
                // The join makes the event-1 thread finish, and so queue its message, before the
                // lost event is posted.
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared, so code further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
                threads.remove(netId);
                Log.d(TAG, "Network id: " + netId + " thread is stopped");
            } else {
                Log.d(TAG, "Network id: " + netId + " thread is not found in map");
            }
            sendNetworkEvent(netEvent, netId);
        }
    }

    private void runNetworkEvent(int netEvent, String netId) {
        sendNetworkEvent(netEvent, netId);
    }

    /**
     * If the manager has no handler yet, the event is dropped.
     */
    private void sendNetworkEvent(int netEvent, String netId) {
        Handler handler = BillingSecurityManager.getInstance(context).getHandler();
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("key_net_event", netEvent);
            bundle.putString("key_net_id", netId);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }


    /**
     * Static accessors through which NetworkChangeCallback reads and writes the outer instance's
     * fields.
     */
    static Context getContext(NetworkMonitor nm) {
        return nm.context;
    }

    static LinkProperties getLinkProperties(NetworkMonitor nm) {
        return nm.linkProperties;
    }

    static Timer getTimer(NetworkMonitor nm) {
        return nm.timer;
    }

    static void setLinkProperties(NetworkMonitor nm, LinkProperties linkProperties) {
        nm.linkProperties = linkProperties;
    }

    static void setTimer(NetworkMonitor nm, Timer timer) {
        nm.timer = timer;
    }

    static void notifyNetworkChange(NetworkMonitor nm, int netEvent, String netId) {
        nm.updateThreadState(netEvent, netId);
    }

    public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "network connectivity status changed" + " - Available: " + network.toString());
            notifyNetworkChange(NetworkMonitor.this, 1, network.toString());
            ConnectivityManager conMgr = (ConnectivityManager) getContext(NetworkMonitor.this).getSystemService(Context.CONNECTIVITY_SERVICE);
            setLinkProperties(NetworkMonitor.this, conMgr.getLinkProperties(network));
            Log.d(TAG, "Started Link property monitoring");
        }

        @Override
        public void onLost(Network network) {
            Log.d(TAG, "network connectivity status changed" + " - Lost: " + network.toString());
            notifyNetworkChange(NetworkMonitor.this, 2, network.toString());
            // Clearing the baseline means the next isDnsChanged call with non-null properties
            // reports a change.
            setLinkProperties(NetworkMonitor.this, null);
        }

        /**
         * If both the old and new properties are null, returns false and stores nothing. If the
         * old is null, returns true. Otherwise the result is true when the sizes differ or a new
         * address is missing from the old list. newLink becomes the baseline before returning.
         * Example: old [A, B] and new [B, A] gives false, because order does not matter; old [A]
         * and new [A, B] gives true.
         */
        public boolean isDnsChanged(LinkProperties newLink) {
            List<InetAddress> linkAddressList = null;
            List<InetAddress> newLinkAddressList = null;
            if (getLinkProperties(NetworkMonitor.this) == null) {
                if (newLink == null) {
                    return false;
                }
            } else {
                linkAddressList = getLinkProperties(NetworkMonitor.this).getDnsServers();
                newLinkAddressList = newLink.getDnsServers();
                Log.d(TAG, " ==== oldlp: " + linkAddressList.size());
                for (int index = 0; index < linkAddressList.size(); index++) {
                    Log.d(TAG, index + ": " + linkAddressList.get(index).toString());
                }

                Log.d(TAG, " ==== newlp: " + newLinkAddressList.size());
                for (int index = 0; index < newLinkAddressList.size(); index++) {
                    Log.d(TAG, index + ": " + newLinkAddressList.get(index).toString());
                }

                if (linkAddressList.size() == newLinkAddressList.size()) {
                    for (int index = 0; index < newLinkAddressList.size(); index++) {
                        if (!linkAddressList.contains((newLinkAddressList.get(index)))) {
                            setLinkProperties(NetworkMonitor.this, newLink);
                            return true;
                        }
                    }
                    setLinkProperties(NetworkMonitor.this, newLink);
                    return false;
                }
            }
            setLinkProperties(NetworkMonitor.this, newLink);
            return true;
        }


        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.d(TAG, "onLinkPropertiesChanged(Network = " + network + ")");
            // Link changes that happen while Wi-Fi is not connected are ignored, and the baseline
            // is left unchanged.
            if (!NetworkUtils.isWifiConnected(NetworkMonitor.getContext(NetworkMonitor.this))) {
                Log.d(TAG, "Not wifi connected, ignore");
                return;
            }

            if (isDnsChanged(linkProperties)) {
                Log.d(TAG, "Perform net scan on Link property change");
                // A DNS change is reported as event 1, which starts a new thread for this id, and
                // any pending timer is cancelled and dropped.
                notifyNetworkChange(NetworkMonitor.this, 1, network.toString());
                if (NetworkMonitor.getTimer(NetworkMonitor.this) != null) {
                    NetworkMonitor.getTimer(NetworkMonitor.this).cancel();
                    NetworkMonitor.setTimer(NetworkMonitor.this, null);
                }
            }
        }
    }
}
