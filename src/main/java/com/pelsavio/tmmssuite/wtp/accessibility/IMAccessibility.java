/*
 * Watches LINE chats and browser tabs through accessibility events and sends URLs found in them to
 * UrlChecker. shouldHandleEvent filters each event by settings, overlay permission, network,
 * package and event mask, remembers the last non-browser app in packageBeforeBrowser and passes it
 * on in the Bundle; onAccessibilityEvent then takes the active application window's root and
 * handles it at once or, for scroll events, through a debounced DelayedEventTask on the executor.
 * LINE trees are walked breadth-first and text URLs are checked asynchronously, while browser URL
 * bars are checked synchronously only when the toolbar matches a tab opened from Twitter. Blocked
 * results return through EventBus to onUrlBlocked, and a static map of detect times keyed by
 * package plus URL suppresses repeats within ten minutes.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.pelsavio.billingsecurity.common.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.LogTag;
import app.util2.PermissionHelper;

import app.zenlenor.UrlChecker;
import app.urlcheck.CheckResult;
import app.urlcheck.UrlCheckResult;
import app.wtp.store.HistoryRecords;
import com.pelsavio.tmmssuite.wtp.common.RealtimeAlert4Line;
import com.pelsavio.tmmssuite.wtp.common.RealtimeAlert4SingleUrl;
import com.pelsavio.tmmssuite.wtp.common.RealtimeAlert4Url;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.parentalcontrol.ParentalControlPrefs;

import preferences.PreferenceManager2;

import app.url.UrlParser;
import app.url.CategoryUtils;

import accessibility.ChatRoomInfo;

import accessibility.AccessibilityEventHandler;
import accessibility.AccessibilityNodeUtils;
import accessibility.AccessibilityServiceUtils;
import accessibility.NodeWithDepth;

import app.accessibility.AccessibilityNotifier;

/**
 * Its constructor registers the instance with EventBus and onDestroy unregisters it and stops its
 * executor, while the static maps and the running flag are shared by all instances.
 */
public class IMAccessibility extends AccessibilityNotifier implements AccessibilityEventHandler {

    /**
     * Padlock reading for a browser root: NONE when no security icon is found, HTTP when one is
     * found without a secure-connection description, HTTPS when its description contains one of
     * secureConnectionTexts.
     */
    private enum connectionSecurityStatus {
        NONE, HTTPS, HTTP
    }

    private static final String logTag = LogTag.buildTag(IMAccessibility.class);

    /**
     * Event types wanted from LINE and Twitter; shouldHandleEvent drops LINE events outside this
     * mask.
     */
    private static int lineEventMask =
            AccessibilityNodeUtils.baseEventType | AccessibilityNodeUtils.scrollEventType;

    /**
     * Event types wanted from the browsers and Twitter; shouldHandleEvent drops browser and
     * Twitter events outside this mask.
     */
    private static int browserEventMask =
            AccessibilityNodeUtils.browserEventType | AccessibilityNodeUtils.baseEventType | AccessibilityNodeUtils.browserExtraEventType;

    /**
     * Last check time in milliseconds for each package-plus-URL key; static, so it is shared by
     * all instances for the life of the process, and used to skip repeats within ten minutes.
     */
    private static ConcurrentHashMap<String, Long> lastDetectTimes = new ConcurrentHashMap<>();

    /**
     * Last non-browser target package that passed the early checks; a later browser event is
     * attributed to it and only goes on when it is Twitter.
     */
    private String packageBeforeBrowser = null;

    /**
     * Browser package to its toolbar view IDs, filled in the constructor; other packages get null
     * here, so the find methods return empty lists for them.
     */
    private Map<String, BrowserProperties> browserProperties = new HashMap<>();

    public static String linePackage = "jp.naver.line.android";
    public static String twitterPackage = "com.twitter.android";
    public static String chromePackage = "com.android.chrome";
    public static String sbrowserPackage = "com.sec.android.app.sbrowser";

    /**
     * Complete view IDs; for sbrowser two IDs per role are tried in order and the first one that
     * matches wins.
     */
    public static final String[] chromeCloseButtonIds = {
            chromePackage + ":id/close_button"
    };
    public static final String[] chromeSecurityButtonIds = {
            chromePackage + ":id/security_button"
    };

    public static final String[] sbrowserCloseButtonIds = {
            sbrowserPackage + ":id/customtab_close",
            sbrowserPackage + ":id/custom_tab_toolbar_close_icon",
    };
    public static final String[] sbrowserSecurityButtonIds = {
            sbrowserPackage + ":id/security_icon",
            sbrowserPackage + ":id/custom_tab_toolbar_security_icon",
    };

    /**
     * Suffixes only: findUrlBarNodes prepends the root node's package name, unlike the close and
     * security IDs, which are complete.
     */
    private static final String[] urlBarIds = {":id/url_bar"};
    private static final String[] urlBarTextIds = {":id/url_bar_text",
            ":id/custom_tab_toolbar_url_bar_text"};

    /**
     * Set by the constructor, cleared in onDestroy and read through isRunning.
     */
    private static boolean running = false;

    /**
     * Ten-thread pool that runs delayed scroll handling and any further window handling off the
     * event thread.
     */
    private ExecutorService executor;
    /**
     * Pending scroll events per package and window ID: each scroll event adds one, each
     * DelayedEventTask takes one away, and any other event resets the count to zero.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<Integer, Integer>> scrollEventCounts = new ConcurrentHashMap<>();

    static String[] getUrlBarIds(){
        return urlBarIds;
    }
    static String[] getUrlBarTextIds(){
        return urlBarTextIds;
    }

    /**
     * Debounces scroll events: each scroll schedules one task that holds the window's root, and
     * after 300 ms only a task that brings the counter to zero or below handles it. For example
     * three scrolls within 300 ms raise the count to 3; the tasks lower it to 2 and 1 and skip,
     * and the last lowers it to 0 and scans. After a non-scroll event resets the count to 0, any
     * tasks still sleeping push it below zero and each of them handles its node.
     */
    class DelayedEventTask implements Runnable {
        private String packageName;
        private AccessibilityNodeInfo rootNode;
        private int windowId;
        private String packageBeforeBrowser;

        public DelayedEventTask(String packageName, AccessibilityNodeInfo rootNode, int windowId, String packageBeforeBrowser) {
            this.packageName = packageName;
            this.rootNode = rootNode;
            this.windowId = windowId;
            this.packageBeforeBrowser = packageBeforeBrowser;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(300);
                int counter = changeScrollEventCount(packageName, windowId, -1);
                Log.d(logTag, packageName + " , delayed ScrollEventCount: " + counter);
                if (counter <= 0) {
                    handleNodeEvent(rootNode, packageBeforeBrowser);
                } else {
                    Log.d(logTag, "DelayCheckEventTask: skip event");
                    // A skipped task still owns its captured root, so it recycles it here; on the
                    // other path the node goes to handleNodeEvent.
                    if (rootNode != null) {
                        rootNode.recycle();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds value to the count for the package and window, treating a missing entry as zero, and
     * returns the new count; synchronized keeps the read-add-write atomic on this instance between
     * the event thread and the executor tasks.
     */
    private synchronized int changeScrollEventCount(String packageName, int windowId, int value) {
        if (!scrollEventCounts.containsKey(packageName)) {
            // putIfAbsent keeps a map that another thread may have inserted since the containsKey
            // test.
            scrollEventCounts.putIfAbsent(packageName, new ConcurrentHashMap<>());
        }
        Integer counterObj = scrollEventCounts.get(packageName).get(windowId);
        int counter = counterObj == null ? 0 : counterObj;
        counter += value;
        scrollEventCounts.get(packageName).put(windowId, counter);

        StringBuilder s = new StringBuilder("changeScrollEventCount: ");
        s.append("count = ");
        s.append(counter);

        return counter;
    }

    /**
     * Checks one URL bar address synchronously and returns the checker's result, or false when the
     * same package and URL were checked less than ten minutes ago. The time is stored only when
     * needReport is true, so without it the URL is checked again on the next event. For example a
     * URL checked at 0 ms is skipped at 300,000 ms and checked again at 600,000 ms.
     */
    private boolean checkAndReportUrl(String urlInfo, String pkgName, boolean needReport) {
        // Check the URL is reported or not.
        Long lastTime = getLastDetectTime(pkgName + urlInfo);
        long now = System.currentTimeMillis();

        if (lastTime != null) {
            if ((now - lastTime) < 10 * 60 * 1000) {
                Log.d(logTag, urlInfo + ", elapse" + (now - lastTime));
                return false;
            } else if ((now - lastTime) < 700) {
                Log.d(logTag, "received same URL in short time, ignore");
                return false;
            }
        }

        if (needReport) {
            putLastDetectTime(pkgName + urlInfo, now);
        }
        return UrlChecker.checkUrl(pkgName, urlInfo, null);
    }

    /**
     * Tries the browser's close-button IDs in order and returns the matches for the first ID that
     * has any; the list is empty for a package without BrowserProperties or when the lookup
     * throws.
     */
    private List<AccessibilityNodeInfo> findCloseButtonNodes(AccessibilityNodeInfo rootNode, String pkgName) {
        List<AccessibilityNodeInfo> buttonsList = new ArrayList<>();

        try {
            BrowserProperties browserProps = browserProperties.get(pkgName);

            if (browserProps != null) {
                String[] closeButtonIds = browserProps.getCloseButtonIds();


                for (String buttonId : closeButtonIds) {
                    buttonsList = rootNode.findAccessibilityNodeInfosByViewId(buttonId);
                    if (!buttonsList.isEmpty()){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buttonsList;
    }

    /**
     * Returns the chat room name for a LINE node and null for any other node; scanTextNode uses it
     * as the room name of a history URL.
     */
    private String getUrlFromNode(AccessibilityNodeInfo node) {
        if (node == null)
            return null;

        String urlInfo = null;
        //find LINE
        if (isLinePackage(node.getPackageName()))
            urlInfo = ChatRoomInfo.getChatRoomName(node);

        return urlInfo;
    }


    /**
     * Same search as findCloseButtonNodes, over the browser's security icon IDs.
     */
    private List<AccessibilityNodeInfo> findSecurityIconNodes(AccessibilityNodeInfo rootNode, String pkgName) {
        List<AccessibilityNodeInfo> buttonsList = new ArrayList<>();

        try {
            BrowserProperties browserProps = browserProperties.get(pkgName);

            if (browserProps != null) {
                String[] padLockIds = browserProps.getSecurityIconIds();

                for (String padLockId : padLockIds) {
                    buttonsList = rootNode.findAccessibilityNodeInfosByViewId(padLockId);
                    if (!buttonsList.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buttonsList;
    }

    /**
     * Returns a list holding only the first active window, or an empty list when no window is
     * active, so each event leads to at most one window being handled.
     */
    protected List<AccessibilityWindowInfo> getActiveWindows() {
        for (AccessibilityWindowInfo window : service.getWindows()) {
            if (window != null && window.isActive()) {
                return Collections.singletonList(window);
            }
        }
        return new ArrayList<>();
    }


    /**
     * Non-browser packages that shouldHandleEvent accepts and that configureServiceInfo registers
     * with lineEventMask.
     */
    private static String[] targetPackages = {
            linePackage,
            twitterPackage
    };

    private static String[] browserPackages = {
            chromePackage,
            sbrowserPackage
    };

    /**
     * Padlock descriptions, in English and Japanese, that mark a connection as HTTPS;
     * getNodeSecurityStatus matches them as substrings.
     */
    private static String[] secureConnectionTexts = {
            "Connection is secure",
            "接続は保護されています",
            "Secure",
            "セキュア",
            "安全な接続",
    };

    /**
     * Labels of Twitter's share control, tried in order by findShareButtonNodes.
     */
    private static String[] shareTexts = {
            "ツイートで共有する", //ja
            "Share via post", //en
            "ポストで共有",
            "共有",
    };

    /**
     * Package to share labels; only Twitter gets an entry, added by the constructor.
     */
    private static Map<String, List<String>> shareTextsByPackage = new HashMap<>();

    public IMAccessibility(AccessibilityService service, AccessibilityServiceInfo serviceInfo) {
        super(service);
        // The info is changed before it is handed to the service, so the added event types, flags
        // and package filters take effect.
        this.configureServiceInfo(serviceInfo);
        this.service.setServiceInfo(serviceInfo);

        this.executor = Executors.newFixedThreadPool(10);
        running = true;

        shareTextsByPackage.put(twitterPackage, Arrays.asList(shareTexts));

        browserProperties.put(chromePackage, BrowserProperties.CHROME);
        browserProperties.put(sbrowserPackage, BrowserProperties.SBROWSER);
        EventBus.getDefault().register(this);
    }

    /**
     * A URL the checker blocked in a watched app: recorded in the history and shown in the alert,
     * LINE's (grouped by chat room) or the one-URL alert for a page opened from another app. Hits
     * that WtpUrlFilter takes out (unrated LINE links of its categories) are neither recorded nor
     * shown.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUrlBlocked(UrlCheckResult blocked) {
        if (blocked.isFiltered()) {
            return;
        }
        Context context = service.getApplicationContext();
        CheckResult result = blocked.getResult();
        HistoryRecords.insertRecord(context, result.blockedType, blocked.getUrl(), result.resultType, String.valueOf(result.risk));
        RealtimeAlert4Url.launch(context, blocked.getUrl(), blocked.getSourceName(),
                linePackage.equals(blocked.getPackageName()) ? RealtimeAlert4Line.class : RealtimeAlert4SingleUrl.class,
                String.valueOf(result.blockedType));
    }

    private boolean isMonitoredPackage(String pkgName) {
        return Objects.equals(pkgName, linePackage) ||
                Objects.equals(pkgName, twitterPackage);
    }

    private static boolean isLinePackage(CharSequence packageName) {
        return Objects.equals(packageName, linePackage);
    }

    private boolean hasNodes(List<AccessibilityNodeInfo> nodes) {
        return nodes != null && nodes.size() != 0;
    }

    /**
     * Protection counts as on when either of the two parental-control status preferences is true.
     */
    private boolean isProtectionEnabled() {
        PreferenceManager2 parentalControlPrefs = ParentalControlPrefs.getInstance();
        return  parentalControlPrefs.get(ParentalControlPrefs.wrsStatus) ||
                parentalControlPrefs.get(ParentalControlPrefs.pcStatus);
    }

    /**
     * Looks up the browser's URL bar ID suffixes, each prefixed with the root's package name, and
     * returns the nodes of the first one that matches; the list is empty for an unknown package or
     * on error.
     */
    private List<AccessibilityNodeInfo> findUrlBarNodes(AccessibilityNodeInfo rootNode, String pkgName) {
        List<AccessibilityNodeInfo> urlBarNodes = new ArrayList<>();

        try {
            BrowserProperties browserProps = browserProperties.get(pkgName);

            if (browserProps != null) {
                String[] urlIds = browserProps.getUrlIds();

                for (String urlId : urlIds) {
                    urlBarNodes = rootNode.findAccessibilityNodeInfosByViewId(rootNode.getPackageName() + urlId);
                    if (!urlBarNodes.isEmpty()) {
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlBarNodes;
    }

    /**
     * Returns null unless pkgName is Twitter, otherwise the nodes of the first share label found,
     * or an empty list; the caller passes the app that opened the browser here, not the browser
     * itself.
     */
    private List<AccessibilityNodeInfo> findShareButtonNodes(AccessibilityNodeInfo rootNode, String pkgName) {
        boolean inTwitter = pkgName.equals(twitterPackage);
        List<AccessibilityNodeInfo> shareNodes = null;

        if (inTwitter) {
            for (String shareText : shareTextsByPackage.get(pkgName)) {
                shareNodes = rootNode.findAccessibilityNodeInfosByText(shareText);
                if (!shareNodes.isEmpty())
                    break;
            }
        }

        return shareNodes;
    }

    /**
     * Starts at root and climbs through getParent until a node yields HTTP or HTTPS, returning
     * NONE when none does. Nodes reached through getParent have depth above 1 and are recycled
     * here, while the starting node belongs to the caller and is left alone; the second loop
     * recycles any queued parent left after an early stop.
     */
    private connectionSecurityStatus findSecurityStatus(AccessibilityNodeInfo root) {
        if (root == null) {
            return connectionSecurityStatus.NONE;
        }

        connectionSecurityStatus securityStatus = connectionSecurityStatus.NONE;

        LinkedList<NodeWithDepth> bfsQueue = new LinkedList<>();
        bfsQueue.add(new NodeWithDepth(root, 1));
        while (!bfsQueue.isEmpty()) {
            NodeWithDepth currNodeWithDepth = bfsQueue.removeFirst();
            if (currNodeWithDepth == null) {
                continue;
            }
            AccessibilityNodeInfo currNode = currNodeWithDepth.getNode();

            int currDepth = currNodeWithDepth.getDepth();
            if (currNode == null) {
                continue;
            }
            securityStatus = getNodeSecurityStatus(currNode);

            if (securityStatus.equals(connectionSecurityStatus.NONE)) {
                AccessibilityNodeInfo parent = currNode.getParent();
                if (parent != null) {
                    bfsQueue.add(new NodeWithDepth(parent, currDepth + 1));
                }
                if (currDepth > 1) {
                    currNode.recycle();
                }
            } else {
                if (currDepth > 1) {
                    currNode.recycle();
                }
                break;
            }
        }

        while (!bfsQueue.isEmpty()) {// recycle
            NodeWithDepth currNodeWithDepth = bfsQueue.removeFirst();
            if (currNodeWithDepth != null && currNodeWithDepth.getNode() != null
                    && currNodeWithDepth.getDepth() > 1) {
                AccessibilityNodeInfo currNode = currNodeWithDepth.getNode();
                currNode.recycle();
            }
        }
        return securityStatus;
    }

    /**
     * Finds the browser's security icon under currNode: no icon gives NONE, an icon gives HTTP
     * unless its content description contains a secure-connection text, which returns HTTPS at
     * once.
     */
    private connectionSecurityStatus getNodeSecurityStatus(AccessibilityNodeInfo currNode) {
        connectionSecurityStatus securityStatus = connectionSecurityStatus.NONE;

        String pkgName = currNode.getPackageName().toString();
        List<AccessibilityNodeInfo> securityIconNodes = null;
        if (browserProperties.containsKey(pkgName)) {
            securityIconNodes = findSecurityIconNodes(currNode, pkgName);
        }

        if (securityIconNodes != null && securityIconNodes.size() > 0) {
            securityStatus = connectionSecurityStatus.HTTP; // find it

            for (AccessibilityNodeInfo padlockIcon : securityIconNodes) {
                String description = (String) padlockIcon.getContentDescription();
                if (TextUtils.isEmpty(description)) {
                    continue;
                }
                if (secureConnectionTexts == null)
                    continue;

                Log.d(logTag, "Inner browser PADLOCK_ID: description : " + description);
                for (String text : secureConnectionTexts) {
                    if (description.contains(text)) {
                        securityStatus = connectionSecurityStatus.HTTPS;
                        break;
                    }
                }

                if (securityStatus.equals(connectionSecurityStatus.HTTPS)) {
                    return securityStatus; // we done
                }
            }

        }
        return securityStatus;
    }

    /**
     * Tells whether the close button and the first share label sit as they do in a tab opened from
     * Twitter; it is false unless pkgName is Twitter and both lists have nodes. For example with a
     * window root whose bottom is at 2000 px the border is 500, and a close button at top 120 with
     * a share label at top 130 differ by 10, under 100, with 130 under 500, so the result is true.
     */
    private boolean isTwitterShareNearUrl(List<AccessibilityNodeInfo> closeButtonNodes, List<AccessibilityNodeInfo> shareButtonNodes, String pkgName) {
        if (closeButtonNodes == null || shareButtonNodes == null || closeButtonNodes.isEmpty() || shareButtonNodes.isEmpty())
            return false;

        Rect closeBtnRect = new Rect();
        Rect shareBtnRect = new Rect();
        boolean isValid = false;

        Rect tmpRect = new Rect();

        if (pkgName.equals(twitterPackage)) {
            closeButtonNodes.get(0).getBoundsInScreen(closeBtnRect);
            shareButtonNodes.get(0).getBoundsInScreen(shareBtnRect);

            // The bounds of the close button's window root supply the height that the quarter
            // border is measured against.
            AccessibilityNodeInfo closeBtnParent = closeButtonNodes.get(0).getWindow().getRoot();
            closeBtnParent.getBoundsInScreen(tmpRect);

            double yetBorder = tmpRect.bottom / 4.0;
            // share button must be level with the close button and in the top quarter of the window
            if (Math.abs(closeBtnRect.top - shareBtnRect.top) < 100
                    && shareBtnRect.top < yetBorder) {
                isValid = true;
            }
        }

        return isValid;
    }

    public static boolean isRunning() {
        return running;
    }


    private void handleEventInBackground(AccessibilityNodeInfo rootNode, String packageBeforeBrowser) {
        handleNodeEvent(rootNode, packageBeforeBrowser);
    }

    /**
     * Handles a browser root only when the page came from Twitter: the URL bar, the close button
     * and the share label must all be found and placed as isTwitterShareNearUrl expects. The share
     * label is searched under the opening app's package, so a tab opened from any other app
     * returns at the first check. When handling goes on, the URL bar text is checked between
     * beginEvent and endEvent, and the found nodes and the root are then recycled.
     */
    private void handleBrowserOrTwitterEvent(AccessibilityNodeInfo rootNode, String packageBeforeBrowser) {
        if (rootNode == null) {
            Log.d(logTag, "AccessibilityNodeInfo is null, return.");
            return;
        }

        String pkgName = rootNode.getPackageName().toString();

        List<AccessibilityNodeInfo> urlBarNodes = findUrlBarNodes(rootNode, pkgName);
        List<AccessibilityNodeInfo> closeButtonNodes = findCloseButtonNodes(rootNode, pkgName);

        List<AccessibilityNodeInfo> shareButtonNodes = findShareButtonNodes(rootNode, packageBeforeBrowser);


        if (!isTwitterShareNearUrl(closeButtonNodes, shareButtonNodes, packageBeforeBrowser)) {
            return;
        }

        // For the two browsers each missing piece is logged on its own, and everything found is
        // recycled before returning.
        if (pkgName.equalsIgnoreCase(chromePackage)
                || pkgName.equalsIgnoreCase(sbrowserPackage)) {
            boolean needProceed = false;

            // Cann't found url info, ignore
            if (!hasNodes(urlBarNodes)) {
                Log.d(logTag, "URL info is nothing, ignore");
            }

            // Only fully integrated chrome page show close_button
            else if (!hasNodes(closeButtonNodes)) {
                Log.d(logTag, "Chrome events without close button, maybe from browser");
            }

            // This event from Twitter through Chrome tab
            else if (!hasNodes(shareButtonNodes)) { //Twitter doesn't show
                Log.d(logTag, "This event without tweet button, maybe from other than twitter, ignore");
            } else {
                // It's twitter share event in Chrome Tab which we expected
                needProceed = true;
            }

            if (!needProceed) {
                AccessibilityNodeUtils.recycleNodes(urlBarNodes);
                AccessibilityNodeUtils.recycleNodes(closeButtonNodes);
                AccessibilityNodeUtils.recycleNodes(shareButtonNodes);

                rootNode.recycle();
                return;
            }
        }
        {
            beginEvent();

            detectUrlsInNodes(rootNode, pkgName, packageBeforeBrowser, urlBarNodes, closeButtonNodes);
            endEvent();

            AccessibilityNodeUtils.recycleNodes(urlBarNodes);
            AccessibilityNodeUtils.recycleNodes(closeButtonNodes);

            rootNode.recycle();
        }
    }

    /**
     * Dispatches a window root: a LINE root is scanned for URLs in its text and then recycled, a
     * Twitter root is left unprocessed, and any other package goes to the browser handling.
     * Exceptions from node access are caught and printed, so they do not reach the caller.
     */
    private void handleNodeEvent(AccessibilityNodeInfo rootNode, String packageBeforeBrowser) {
        if (rootNode == null) {
            return;
        }

        try {
            // of the monitored apps only LINE is scanned; other packages go to the browser handling
            String pkgName = rootNode.getPackageName().toString();
            if (isMonitoredPackage(pkgName)) {
                if (pkgName.equals(linePackage)) {
                    beginEvent();
                    // The chat-history flag is set only when ChatRoomInfo sees the chat list or a
                    // history screen; scanNodeTree then looks up a room name to attach to the
                    // checked URLs.
                    scanNodeTree(rootNode, isLinePackage(pkgName) && ChatRoomInfo.isChatListOrHistory(rootNode));
                    endEvent();
                    rootNode.recycle();
                }
            } else {
                handleBrowserOrTwitterEvent(rootNode, packageBeforeBrowser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the text of each TextView or EditText node in the URL bar list and reports the URL
     * under the app that opened the browser; the tab is skipped when that app is unknown.
     * needAlert, true when a close button was found, decides whether the check time is stored.
     */
    private void detectUrlsInNodes(AccessibilityNodeInfo rootNode, String pkgName, String packageBeforeBrowser, List<AccessibilityNodeInfo> urlNodesFound, List<AccessibilityNodeInfo> closeButtonNodes) {
        if (rootNode == null)
            return;

        Log.d(logTag, "pkgName:" + pkgName + ";" + rootNode.getClassName() + ", Text: " + rootNode.getText() + ", " + rootNode.getContentDescription() + ", " + rootNode);


        //we have close button or not
        boolean needAlert = (closeButtonNodes != null) && (closeButtonNodes.size() != 0);
        // The padlock state is read once for the whole root, before any URL node is examined.
        connectionSecurityStatus securityStatus = findSecurityStatus(rootNode);

        //URLs from a browser tab are reported under the app that opened it
        if (!TextUtils.isEmpty(pkgName) && AccessibilityNodeUtils.containsAny(pkgName, browserPackages)) {
            if (!TextUtils.isEmpty(packageBeforeBrowser)) {
                pkgName = packageBeforeBrowser;
            } else {
                return;
            }
        }

        if (urlNodesFound != null) {
            for (AccessibilityNodeInfo urlNode : urlNodesFound) {
                Log.d(logTag, urlNode.toString());
                String strClassName = "" + urlNode.getClassName();
                if (strClassName.contains(".TextView")
                        || strClassName.contains(".EditText")) {
                    if (TextUtils.isEmpty(urlNode.getText())) {
                        continue;
                    }

                    String url = urlNode.getText().toString();
                    String urlText = String.valueOf(urlNode.getText());
                    // Exclusion is tested on the bar text as shown, before any scheme is added.
                    if (CategoryUtils.isExcluded(url)) {
                        continue;
                    }

                    if (securityStatus.equals(connectionSecurityStatus.HTTPS)
                            && !urlText.startsWith("https://")
                            && !urlText.startsWith("http://")) {
                        url = "https://" + urlText;
                    }

                    // A t.co address ends the whole method, so no later URL node of this root is
                    // checked either.
                    if (url.contains("://t.co/")) {
                        Log.d(logTag, "This URL is shortened URL, ignore");
                        return;
                    }

                    Log.d(logTag, "url info : " + url);
                    checkAndReportUrl(url, pkgName, needAlert);
                }
            }
        }
    }

    /**
     * Walks the LINE tree breadth-first from the root, scanning each visible node for URLs and
     * queuing its children. An invisible node is skipped along with its whole subtree, and nodes
     * at depth 30 or more are not expanded. Nodes below the root are recycled once dequeued; the
     * root at depth 1 is recycled by handleNodeEvent.
     */
    private void scanNodeTree(AccessibilityNodeInfo rootNode, boolean isChatHistory) {
        new StringBuilder().append("Current SearchDepth: ").append(getSearchDepth());

        if (rootNode == null)
            return;

        LinkedList<NodeWithDepth> bfsQueue = new LinkedList<>();
        bfsQueue.add(new NodeWithDepth(rootNode, 1));
        String chatHistoryRoomName = null;
        // The room name is looked up once per scan, when the caller flagged a chat screen and
        // ChatRoomInfo confirms the history view.
        if (isChatHistory
                && isLinePackage(rootNode.getPackageName())
                && ChatRoomInfo.isChatHistory(rootNode)
                ) {
            chatHistoryRoomName = ChatRoomInfo.getChatHistoryRoomName(rootNode);
        }
        while (!bfsQueue.isEmpty()) {
            NodeWithDepth currNodeWithDepth = bfsQueue.removeFirst();

            if (currNodeWithDepth == null) {
                continue;
            }

            AccessibilityNodeInfo currNode = currNodeWithDepth.getNode();

            int currDepth = currNodeWithDepth.getDepth();
            if (currNode == null) {
                continue;
            }

            if (!currNode.isVisibleToUser()) { //skip invisable nodes
                continue;
            }

            // nodes at depth 30 or deeper are not scanned
            if (currDepth < 30) {
                scanTextNode(currNodeWithDepth, isChatHistory, chatHistoryRoomName);
                for (int i = 0; i < currNode.getChildCount(); i++) {
                    bfsQueue.add(new NodeWithDepth(currNode.getChild(i), currDepth + 1));
                }
            }
            if (currDepth > 1) {
                currNode.recycle();
            }
        }

    }

    /**
     * Extracts URLs from the text of a visible leaf node or TextView, skipping EditText input, and
     * sends each one to UrlChecker asynchronously with the chat room name. The detect time is
     * stored before the check, unlike in checkAndReportUrl, so the same URL found again within ten
     * minutes is only logged. chatHistoryRoomName is a local copy, so a name found here lasts only
     * for the remaining URLs of this node.
     */
    private void scanTextNode(NodeWithDepth currNodeWithDepth, boolean isChatHistory, String chatHistoryRoomName) {
        if (currNodeWithDepth == null) {
            return;
        }
        AccessibilityNodeInfo node = currNodeWithDepth.getNode();

        if (node == null || !node.isVisibleToUser()) {
            return;
        } else if (node.getChildCount() == 0 || node.getClassName().toString().contains("TextView")) {
            if (node.getClassName().toString().contains("EditText")) { // skip edit node
                return;
            }
            if (!TextUtils.isEmpty(node.getText())) {
                String pkgName = node.getPackageName().toString();
                Map<String, ?> foundUrls = UrlParser.extractUrls("" + node.getText());
                for (String foundUrl : foundUrls.keySet()) {
                    // Check the URL is reported or not.
                    Long lastTime = getLastDetectTime(pkgName + foundUrl);
                    long now = System.currentTimeMillis();

                    // For example a URL last detected 700,000 ms ago is past the 600,000 ms window
                    // and is checked again.
                    if (lastTime == null || (now - lastTime) >= 10 * 60 * 1000) {
                        putLastDetectTime(pkgName + foundUrl, now);
                        // Report url
                        if (isChatHistory && chatHistoryRoomName == null) {
                            chatHistoryRoomName = getUrlFromNode(node);
                        }
                        Log.i(logTag, "sendMsg2: " + foundUrl + ", " + chatHistoryRoomName);
                        UrlChecker.checkUrlAsync(pkgName, foundUrl, chatHistoryRoomName);
                    } else {
                        Log.i(logTag, "SearchUrlInner: " + foundUrl + " has already detected " + (now - lastTime) + " msec ago, skip it");
                    }
                }
            }
        }
    }

    @Override
    public long getNotificationTimeout() {
        return AccessibilityServiceUtils.getTimeout(this);
    }

    /**
     * Runs for events that shouldHandleEvent accepted and reads the opening app from the key that
     * method stored in info. Only application windows are handled: a scroll event raises the
     * counter and defers to DelayedEventTask, while any other event resets the counter and handles
     * the first window's root right away.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long eventTime, Bundle info) {
        int eventType = event.getEventType();
        String eventTypeName = AccessibilityEvent.eventTypeToString(eventType);
        String sourcePackage = (String) event.getPackageName();
        String packageBeforeBrowser = info.getString("keyIMPkgBeforeBrowser", null);

        StringBuilder s = new StringBuilder("onAccessibilityEvent: received ");
        s.append(sourcePackage);
        s.append(", ");
        s.append(eventTypeName);

        boolean processedOnMain = false;
        for (AccessibilityWindowInfo window : getActiveWindows()) {
            if (window == null) continue;

            int windowType = window.getType();

            if (windowType == AccessibilityWindowInfo.TYPE_APPLICATION) {
                int windowId = window.getId();
                AccessibilityNodeInfo rootNode = window.getRoot();

                if (eventType == AccessibilityNodeUtils.scrollEventType) {
                    changeScrollEventCount(sourcePackage, windowId, 1);
                    // The task takes over the root node and later recycles or handles it.
                    executor.execute(new DelayedEventTask(sourcePackage, rootNode, windowId, packageBeforeBrowser));
                } else {
                    resetScrollEventCount(sourcePackage, windowId);

                    if (!processedOnMain) {
                        handleNodeEvent(rootNode, packageBeforeBrowser);
                        processedOnMain = true;
                    } else {
                        executor.execute(
                                ()-> handleEventInBackground(rootNode, packageBeforeBrowser)
                        );
                    }
                }
            }
        }
    }

    /**
     * Creates the package map if it is missing, then zeroes the window's count so pending scroll
     * tasks see zero or less.
     */
    private void resetScrollEventCount(String packageName, int windowId) {
        if (!scrollEventCounts.containsKey(packageName)) {
            scrollEventCounts.putIfAbsent(packageName, new ConcurrentHashMap<>());
        }

        scrollEventCounts.get(packageName).put(windowId, 0);
    }

    /**
     * Clears the running flag, stops EventBus delivery to onUrlBlocked and interrupts the
     * executor; a DelayedEventTask interrupted in its sleep returns without handling its node.
     */
    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        running = false;
        EventBus.getDefault().unregister(this);
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor = null;
        }
    }

    /**
     * Merges this handler's needs into the service info: both event masks are OR-ed into the event
     * types, generic feedback and views not marked important are added, and the two package lists
     * go to addPackageFilter with their masks. It only sets bits, so settings already in info are
     * kept.
     */
    public void configureServiceInfo(AccessibilityServiceInfo info) {
        info.eventTypes |= lineEventMask;
        info.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        addPackageFilter(Arrays.asList(targetPackages), lineEventMask, info);

        info.eventTypes |= browserEventMask;

        addPackageFilter(Arrays.asList(browserPackages), browserEventMask, info);
    }

    /**
     * Per-browser toolbar IDs: Chrome reads its URL from url_bar, sbrowser from its URL bar text
     * IDs.
     */
    private enum BrowserProperties {
        CHROME() {
            @Override
            String[] getCloseButtonIds() {
                return chromeCloseButtonIds;
            }
            @Override
            String[] getSecurityIconIds() {
                return chromeSecurityButtonIds;
            }
            @Override
            String[] getUrlIds(){return IMAccessibility.getUrlBarIds();}
        },
        SBROWSER() {
            @Override
            String[] getCloseButtonIds() {
                return sbrowserCloseButtonIds;
            }
            @Override
            String[] getSecurityIconIds() {
                return sbrowserSecurityButtonIds;
            }
            @Override
            String[] getUrlIds(){return IMAccessibility.getUrlBarTextIds();}
        };

        abstract String[] getCloseButtonIds();

        abstract String[] getSecurityIconIds();

        abstract String[] getUrlIds();
    }

    /**
     * Decides on the event thread whether an event goes on to onAccessibilityEvent. It rejects
     * events while protection, the URL checker, overlay permission or the network is off, then
     * keeps only LINE and the two browsers, with event types inside their masks. Twitter events
     * are rejected but still update packageBeforeBrowser, which lets a following browser event
     * pass when the Twitter setting is on; the chosen opener is written to info for
     * onAccessibilityEvent.
     */
    @Override
    public boolean shouldHandleEvent(AccessibilityEvent event, Bundle info) {
        if (!super.isSupportedEvent(event)) {
            return false;
        }

        if (!isProtectionEnabled()) {
            return false;
        }

        if (!UrlChecker.isEnabled()) {
            return false;
        }

        if (!PermissionHelper.canDrawOverlaysCompat(service.getApplicationContext())) {
            return false;
        }

        if (!NetworkUtils.isNetworkConnected(service.getApplicationContext())) {
            return false;
        }

        int eventType = event.getEventType();
        String pkgName = (String) event.getPackageName();

        if (!AccessibilityNodeUtils.containsAny(pkgName, targetPackages)
                && !AccessibilityNodeUtils.containsAny(pkgName, browserPackages)) {
            return false;
        }

        // LINE events must match lineEventMask, while Twitter and browser events must match
        // browserEventMask.
        if (pkgName.equals(linePackage) && (lineEventMask & eventType) == 0) {
            return false;
        }

        if (pkgName.equals(twitterPackage) || AccessibilityNodeUtils.containsAny(pkgName, browserPackages)) {
            if ((eventType & browserEventMask) == 0) {
                return false;
            }
        }

        // Any non-browser event that got this far, from LINE or Twitter, becomes the opener for
        // later browser events.
        if (!AccessibilityNodeUtils.containsAny(pkgName, browserPackages))
            packageBeforeBrowser = pkgName;

        // Browser tabs are handled only after Twitter and only when its per-package preference,
        // false by default, is on; LINE is handled unless its preference, true by default, is off.
        if (AccessibilityNodeUtils.containsAny(pkgName, browserPackages)) {
            if (Objects.equals(packageBeforeBrowser, twitterPackage) &&
                    ParentalControlPrefs.getInstance().getBoolean(twitterPackage, false)) {
            } else {
                new StringBuilder().append("SafeIm using Chrome tab is turned off for ").append(packageBeforeBrowser);
                return false;
            }
        } else if (pkgName.equals(linePackage)) {
            if (!ParentalControlPrefs.getInstance().getBoolean(pkgName, true)) {
                new StringBuilder().append("SafeIm ").append(pkgName).append(" is turned off");
                return false;
            }
        } else if (pkgName.equals(twitterPackage)) {
            // Twitter events themselves are not handled
            return false;
        }

        // postAccessibilityEvent is called only for accepted events, just before true is returned.
        postAccessibilityEvent(pkgName);

        info.putString("keyIMPkgBeforeBrowser", packageBeforeBrowser);

        return true;
    }

    /**
     * Static accessors for the shared detect-time map; each key is the package name followed
     * directly by the URL.
     */
    public static void putLastDetectTime(String key, Long value) {
        lastDetectTimes.put(key, value);
    }

    public static void removeLastDetectTime(String key) {
        lastDetectTimes.remove(key);
    }

    public static Long getLastDetectTime(String key) {
        return lastDetectTimes.get(key);
    }

}
