/*
 * Shows the user's finance and shopping apps as two grid cards of launchable icons, and routes
 * each tap either to a risk screen or uninstall prompt for restricted apps, or to a launching
 * screen for the rest. The two lists are read from the dispatcher's MOBILE_PAY_DATA store when the
 * view is built and again whenever an EventBus PackageRecord event names a list change.
 * onCreateView must run first: it builds both LauncherCard sections, which later steps such as
 * onActivityCreated, onResume and the event handler all use. A foreground mask over the launcher
 * root blocks taps until the license, service and protection checks in refreshDisableMask pass.
 * Column count and item spacing depend on screen size and on whether the fragment was opened as a
 * shortcut.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseRecyclerAdapter;
import app.adapter.BaseRecyclerAdapter.OnItemClickListener;
import app.adapter.BaseViewHolder;

import com.pelsavio.billingsecurity.common.AppEntry;
import com.pelsavio.billingsecurity.common.BillingAppHelper;
import app.prilavan.PackageRecord;
import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.consumer.scanner.privacy.PrivacyAppDetailActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import app.issue.IssueInfo;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogTag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import resources.PrefKeys;

import guard.GuardSettings;

import app.shortcut.ShortcutHelper;

import app.ui.BillingSecurityChecker;
import app.ui.GridSpacingDecoration;

public class EvriVoLauncherFragment extends Fragment {

    private static final String TAG = LogTag.buildTag(EvriVoLauncherFragment.class);
    /**
     * Created in onCreateView and used by the mask, span and refresh methods, so those must not
     * run before the view exists.
     */
    LauncherCard financeCard;
    LauncherCard shoppingCard;
    
    /**
     * Bound to the main looper; onDestroy clears every callback and message queued on it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Grid column count for both cards: 4 by default, 3 at start in shortcut mode, then adjusted
     * by updateSpanCount.
     */
    private int spanCount = 4;
    private TextView descView;
    private TextView noTargetView;
    private View rootView;
    /**
     * Read from the "EXTRA_IS_SHORTCUT" argument in onCreateView and stays false when no arguments
     * were set.
     */
    private boolean isShortcut = false;
    /**
     * Replaced by a fresh list from the data store on each refresh rather than edited in place.
     */
    private ArrayList<AppEntry> financeApps = new ArrayList<>();
    private ArrayList<AppEntry> shoppingApps = new ArrayList<>();
    private ValueAnimator financeAnimator;
    private ValueAnimator shoppingAnimator;
    private ValueAnimator maskAnimator;
    /**
     * Looked up in the host activity's view tree, not in this fragment's own inflated view, and
     * only set in onActivityCreated.
     */
    private FrameLayout launcherRoot = null;

    public abstract class LauncherAdapter<T> extends BaseRecyclerAdapter<T> {

        public LauncherAdapter(Context context, int layoutResId,
                List<T> items) {
            super(context, layoutResId, items);
        }

        /**
         * Swaps in the new list reference and redraws the whole grid, because no finer change
         * notification is computed.
         */
        void updateData(List<T> list) {
            this.items = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Bundles one card's views, adapter and click listener, so the listener can be detached and
     * later reattached to the same adapter.
     */
    static class LauncherCard {
        int cardIndex;
        private final View cardView;
        private final RecyclerView recyclerView;
        private final LauncherAdapter adapter;
        private final OnItemClickListener clickListener;
        TextView titleView;
        
        public LauncherCard(int type, View cardView, RecyclerView recyclerView, LauncherAdapter adapter,
                OnItemClickListener itemClickListener, TextView titleView) {
            this.cardIndex = type;
            this.cardView = cardView;
            this.recyclerView = recyclerView;
            this.adapter = adapter;
            this.clickListener = itemClickListener;
            this.titleView = titleView;
        }
        
        static LauncherAdapter getAdapter(LauncherCard card) {
            return card.adapter;
        }

        static View getCardView(LauncherCard card) {
            return card.cardView;
        }
        
        static RecyclerView getRecyclerView(LauncherCard card) {
            return card.recyclerView;
        }
        
        // do not want to get onItemClick while in the mask mode
        public void unbindClickListener() {
            adapter.setClickListener(null);
        }
        
        /**
         * Restores the listener kept at construction, undoing unbindClickListener.
         */
        public void bindClickListener() {
            adapter.setClickListener(clickListener);
        }
    }

    /**
     * Gives the grid a spacing decoration sized from the screen width less 40 dp, using 80% of the
     * width in shortcut mode. Example at 1080 px wide and 3 px per dp: shortcut gives 0.8 × 1080 −
     * 120 = 744 px, otherwise 1080 − 120 = 960 px, and the padding is 60 dp = 180 px. Each call
     * adds another decoration, so it is called once per RecyclerView when the card is created.
     */
    private void setupItemDecoration(RecyclerView rv) {

        if (rv == null) {
            return;
        }

        int pixel = 0;
        if (isShortcut) {
            // The multiplication binds first, so only the 80% share is scaled before the 40 dp is
            // taken off and the result cut to an int.
            pixel =
                    (int) (0.8
                            * getScreenWidth() - ShortcutHelper.dpToPixels(getContext(), 40.0F));

            int padding = ShortcutHelper.dpToPixels(getContext(), 60.0F);
            rv.addItemDecoration(new GridSpacingDecoration(pixel, padding));
        } else {
            pixel =
                    (getScreenWidth() - ShortcutHelper.dpToPixels(getContext(), 40.0F));
            int padding = ShortcutHelper.dpToPixels(getContext(), 60.0F);
            rv.addItemDecoration(new GridSpacingDecoration(pixel, padding));
        }
    }

    /**
     * The mask drawable is set only while the fragment is attached, since getResources needs a
     * host. The listeners are removed either way.
     */
    private void showDisableMask() {
        // masked, abort the gestures
        if (isAdded()) {
            Drawable maskImg = getResources().getDrawable(R.drawable.img_disable_mask, null);
            launcherRoot.setForeground(maskImg);
        }
        
        financeCard.unbindClickListener();
        shoppingCard.unbindClickListener();
    }

    /**
     * Clears the foreground mask and reattaches both cards' stored listeners, so taps reach the
     * launcher again.
     */
    private void hideDisableMask() {
        launcherRoot.setForeground(null);
        financeCard.bindClickListener();
        shoppingCard.bindClickListener();
    }

    /**
     * In landscape the height is used instead of the width, so the value tracks the short side of
     * the display and stays about the same after the screen turns.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = dm.heightPixels;
        } else {
            width = dm.widthPixels;
        }
        return width;
    }

    /**
     * Both cards start hidden; refreshFinanceCards and refreshShoppingCards show a card again only
     * once its list has at least one app.
     */
    private void hideCardViews() {
        LauncherCard.getCardView(financeCard).setVisibility(View.GONE);
        LauncherCard.getCardView(shoppingCard).setVisibility(View.GONE);
    }

    /**
     * The description line is dropped in shortcut mode.
     */
    private void initData() {
        Log.d(TAG, "initData, " + this);
        if (isShortcut) {
            descView.setVisibility(View.GONE);
        }

        hideCardViews();

    }

    /**
     * The flag is stored in the arguments bundle so it survives re-creation and is read back in
     * onCreateView.
     */
    public static EvriVoLauncherFragment newInstance(boolean isShortcut) {
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_SHORTCUT", isShortcut);
        EvriVoLauncherFragment frag = new EvriVoLauncherFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only changes the grid in shortcut mode; otherwise the layout managers set in
     * createCardSection stay as they are. On screens wider than 4 inches there are 4 columns. On
     * smaller screens the count moves between 2 and 3 based on list sizes. Example: spanCount 3
     * with 5 finance and 7 shopping apps drops to 2, and later, with 10 finance apps, it goes back
     * up to 3.
     */
    private void updateSpanCount() {
        Log.d(TAG, "ScreenWidth (px) = " + getScreenWidth() + ", ScreenWidth (inch) = "
                + ShortcutHelper.pixelsToInches(getContext(), getScreenWidth()));
        if (isShortcut) {
            if (ShortcutHelper.pixelsToInches(getContext(), getScreenWidth()) > 4) {
                spanCount = 4;
            } else {
                int financeSize = LauncherCard.getAdapter(financeCard).getItemCount();
                int shoppingSize = LauncherCard.getAdapter(shoppingCard).getItemCount();
                // Once at 4 columns the count stays at 4 on a small screen, since only the values
                // 2 and 3 are switched here.
                if (spanCount == 2) {
                    if (financeSize > 9 || shoppingSize > 9) {
                        spanCount = 3;
                    }
                } else if (spanCount == 3) {
                    if (financeSize <= 9 && shoppingSize <= 9) {
                        spanCount = 2;
                    }
                }
            }

            // New GridLayoutManagers are attached so a changed count takes effect. The full data
            // notify then rebinds every cell.
            LauncherCard.getRecyclerView(financeCard).setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
            LauncherCard.getRecyclerView(shoppingCard).setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
            LauncherCard.getAdapter(financeCard).notifyDataSetChanged();
            LauncherCard.getAdapter(shoppingCard).notifyDataSetChanged();
        }
    }

    /**
     * Binds each app cell with its icon, its label and a badge whose image depends on whether the
     * app is restricted.
     */
    class AppAdapter extends LauncherAdapter<AppEntry> {

        AppAdapter(Context context, int layoutResId, List<AppEntry> list) {
            super(context, layoutResId, list);
        }

        @Override
        public void bindItem(BaseViewHolder holder, AppEntry entry,
                List<Object> payloads) {
            // Partial binds that carry payloads leave the cell as it is; only a full bind sets the
            // icon, label and badge.
            if (payloads == null || payloads.isEmpty()) {
                holder.setImage(R.id.iv_app_icon, entry.icon);
                holder.setText(R.id.tv_app_name, entry.label);
                // The restriction check gets a new AppEntry built from the entry's name, label and
                // icon rather than the bound entry itself.
                Drawable drawable =
                        BillingSecurityChecker.isRestricted(
                                new AppEntry(entry.name, entry.label, entry.icon)) ? getResources().getDrawable(
                                R.drawable.img_evrivo_badge_risk) : getResources().getDrawable(
                                R.drawable.img_evrivo_badge);
                holder.setImage(R.id.iv_locked_mark, drawable);
                holder.setVisibility(R.id.iv_locked_mark, View.VISIBLE);
            }
        }
    }

    /**
     * Shown instead of launching an app when the click handler finds no network connection.
     */
    private void showNoNetworkDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(R.string.evrivo_no_network)
                .setMessage(R.string.network_error_send_super_key)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Search or back closes the dialog and consumes the key. Any other key is
                        // passed on, so the dialog's default key handling still applies.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                                || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                })
                .create().show();
    }

    /**
     * Rereads both lists, because the visibility of the "no target" text depends on whether the
     * other list is empty too. The finance card is shown and refilled only when it has apps.
     */
    private void refreshFinanceCards() {
        financeApps = BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA)
                .getFinanceApps();
        shoppingApps = BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA)
                .getShoppingApps();
        if (financeApps.size() == 0) {
            if (shoppingApps.size() != 0) {
                LauncherCard.getCardView(financeCard).setVisibility(View.GONE);
                noTargetView.setVisibility(View.GONE);
            } else {
                noTargetView.setVisibility(View.VISIBLE);
            }
        } else {
            noTargetView.setVisibility(View.GONE);
            LauncherCard.getCardView(financeCard).setVisibility(View.VISIBLE);
            LauncherCard.getAdapter(financeCard).updateData(financeApps);
        }
    }

    /**
     * Mirrors refreshFinanceCards for the shopping card, reading both lists for the same reason.
     */
    private void refreshShoppingCards() {
        financeApps = BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA)
                .getFinanceApps();
        shoppingApps = BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA)
                .getShoppingApps();
        if (shoppingApps.size() == 0) {
            if (financeApps.size() != 0) {
                LauncherCard.getCardView(shoppingCard).setVisibility(View.GONE);
                noTargetView.setVisibility(View.GONE);
            } else {
                noTargetView.setVisibility(View.VISIBLE);
            }
        } else {
            noTargetView.setVisibility(View.GONE);
            LauncherCard.getCardView(shoppingCard).setVisibility(View.VISIBLE);
            LauncherCard.getAdapter(shoppingCard).updateData(shoppingApps);
        }
    }

    /**
     * Builds one card: it sets the title, a grid of spanCount columns with spacing, an adapter
     * over the given list and the click listener. The listener is bound now and also stored in the
     * LauncherCard so the mask can detach and restore it.
     */
    LauncherCard createCardSection(int type, View parentView, int cardViewId, int titleId, List<AppEntry> apps) {

        View cardView = parentView.findViewById(cardViewId);
        TextView cardName = (TextView) cardView.findViewById(R.id.tv_card_name);
        cardName.setText(titleId);

        RecyclerView recyclerView = (RecyclerView) cardView.findViewById(R.id.id_evrivo_app_launcher);

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        setupItemDecoration(recyclerView);
        AppAdapter appAdapter = new AppAdapter(getActivity(), R.layout.evrivo_launcher_app_item, apps);
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object data, int position) {
                AppEntry entry = (AppEntry) data;
                // The network check comes first; with no connection neither the tracking event nor
                // any navigation happens.
                if (!ShortcutHelper.isNetworkConnected(getActivity())) {
                    showNoNetworkDialog();
                    return;
                }

                boolean isRestricted = BillingSecurityChecker.isRestricted(entry);
                FireBaseTracker.getInstance(getContext()).logEvriVoLaunch(entry.label, entry.name, isRestricted);

                // A restricted app with a matching threat record opens the privacy detail screen,
                // filled from that record. If no record is found, the system uninstall prompt for
                // the package opens instead.
                if (isRestricted) {
                    IssueInfo issueInfo = BaseApplication.getInstance().getDispatcher()
                            .getData(PrefKeys.MOBILE_PAY_DATA).findThreatByPackage(entry.name);
                    if (issueInfo != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), PrivacyAppDetailActivity.class);
                        intent.putExtra("KEY_PACKAGE_NAME", issueInfo.getPkgName());
                        intent.putExtra("KEY_APP_NAME", issueInfo.getAppName());
                        intent.putExtra("KEY_LEAK_BITS", issueInfo.getLeakBits());
                        intent.putExtra("KEY_FILE_PATH", issueInfo.getFilePath());
                        intent.putExtra("KEY_TYPE", "APP");
                        intent.putExtra("KEY_RATING", issueInfo.getVirusType());
                        intent.putExtra("KEY_FROM_EVRIVO", true);
                        startActivity(intent);
                    } else {
                        Intent removeIntent =
                                new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + entry.name));
                        getActivity().startActivity(removeIntent);
                    }

                } else {
                    // An intro state of −1 is moved to 0 on the first allowed launch. Other values
                    // are left alone.
                    if (GuardSettings.getInstance(BaseApplication.getInstance()).getIntroState() == -1) {
                        GuardSettings.getInstance(BaseApplication.getInstance()).setIntroState(0);
                    }
                    int launchCount = GuardSettings.getInstance(BaseApplication.getInstance()).getLaunchCount();
                    // The launch count is raised only from 0 to 1, so it marks that at least one
                    // launch happened rather than counting every launch.
                    if (launchCount == 0) {
                        GuardSettings.getInstance(BaseApplication.getInstance())
                                .setLaunchCount(++launchCount);
                    }
                    EvriVoLaunchingActivity.start(getActivity(), entry.icon, entry.name, entry.label);
                }
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object data,
                    int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        };
        appAdapter.setClickListener(clickListener);
        recyclerView.setAdapter(appAdapter);

        LauncherCard card = new LauncherCard(type, cardView, recyclerView, appAdapter, clickListener, cardName);
        return card;
    }

    /**
     * Taps are allowed only when the license check reports inactive, EvriVo is active and
     * protection is enabled. Any other mix shows the mask and detaches the listeners.
     */
    private void refreshDisableMask() {
        if (!LicenseManager.isLicenseActive(getContext()) && Utility.isEvriVoActive(BaseApplication.getInstance())) {
            if (GuardSettings.getInstance(BaseApplication.getInstance()).isProtectionEnabled()) {
                hideDisableMask();
                return;
            }
        }

        showDisableMask();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the host activity is created. Because the instance is retained, the
        // guarded register below avoids a second EventBus subscription after a configuration
        // change.
        launcherRoot = (FrameLayout) getActivity().findViewById(R.id.evrivo_launcher_root);

        initData();

        if (!EventBus.getDefault().isRegistered(EvriVoLauncherFragment.this)) {
            EventBus.getDefault().register(EvriVoLauncherFragment.this);
        }
        // Asks the store to reload the app lists and to start an asynchronous threat scan; the
        // cards stay hidden until a refresh shows them.
        BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA).refreshApps();
        BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA).startThreatScanAsync();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields and EventBus subscription, across activity
        // re-creation; onDestroy then runs only when the fragment is really finished.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isShortcut must be read before spanCount is chosen and the cards are built, since
        // createCardSection and setupItemDecoration use both.
        Bundle args = getArguments();
        if (null != args) {
            isShortcut = args.getBoolean("EXTRA_IS_SHORTCUT");
        }
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.evrivo_frag_launcher, container, false);
        descView = (TextView) rootView.findViewById(R.id.id_launcher_desc);

        if (isShortcut) {
            spanCount = 3;
        }

        financeApps = BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA)
                .getFinanceApps();
        shoppingApps = BaseApplication.getInstance().getDispatcher().getData(PrefKeys.MOBILE_PAY_DATA)
                .getShoppingApps();

        financeCard =
                createCardSection(BillingAppHelper.TYPE_FINANCE, rootView, R.id.id_finance_launcher_card,
                        R.string.evrivo_launcher_finance, financeApps);
        shoppingCard =
                createCardSection(BillingAppHelper.TYPE_SHOPPING, rootView, R.id.id_shopping_launcher_card,
                        R.string.evrivo_launcher_shopping, shoppingApps);
        noTargetView = (TextView) rootView.findViewById(R.id.evrivo_no_target_app);
        return rootView;
    }

    /**
     * Drops queued handler work, cancels any running animators and ends the EventBus subscription
     * made in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        if (financeAnimator != null) {
            financeAnimator.cancel();
            financeAnimator = null;
        }
        if (shoppingAnimator != null) {
            shoppingAnimator.cancel();
            shoppingAnimator = null;
        }
        if (maskAnimator != null) {
            maskAnimator.cancel();
            maskAnimator = null;
        }

        EventBus.getDefault().unregister(EvriVoLauncherFragment.this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Each event is told apart by the package name string: finance change, shopping change, or the
     * initial load, which refreshes both cards and then prompts protection setup on whichever host
     * activity type is present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PackageRecord packageRecord) {
        String packageName = packageRecord.getPackageName();
        Log.i(TAG, "onMessageEvent: " + packageRecord.getPackageName());
        if (packageName.equals("launcher_finance_changed")) {
            refreshFinanceCards();
        } else if (packageName.equals("launcher_shopping_changed")) {
            refreshShoppingCards();
        } else if (packageName.equals("launcher_app_loaded")) {
            refreshFinanceCards();
            refreshShoppingCards();

            // show protection setup if getting the app list is success
            if (getActivity() instanceof EvrivoMainActivity) {
                ((EvrivoMainActivity) getActivity()).showProtectionSetup();
            } else if (getActivity() instanceof EvriVoShortCutActivity) {
                ((EvriVoShortCutActivity) getActivity()).checkAndPrompt();
            }
        }

        // Runs for every event, including names not matched above, so the scrolling content
        // becomes visible after the first event of any kind.
        rootView.findViewById(R.id.scroll_launcher_content).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        refreshDisableMask();
        updateSpanCount();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static entry point that shows the no-network dialog for a given fragment instance, with that
     * fragment's activity as the dialog's context.
     */
    static void showNoNetworkDialogFor(EvriVoLauncherFragment fragment) {
        fragment.showNoNetworkDialog();
    }
}
