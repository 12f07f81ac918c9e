/*
 * Keeps one URL list in the content provider and mirrors it into the shared UrlRuleStore under
 * listType. Subclass constructors set contentUri and listType and then call reload, which reads
 * every row and hands the urls and ids to the store. Each change goes to the provider first and
 * reaches the store only after that call succeeds. Every operation acquires its own client; a
 * missing provider or failed call becomes false, 0 or null instead of an exception.
 */
package app.wtp.store;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;

import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

import webfilter.UrlRuleStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Manipulation of white/black list on content provider.
 */
public abstract class UrlListBase {
    /**
     * May be null: each public method then returns false, 0 or null, but loadFromProvider needs it
     * non-null.
     */
    private Context context;

    /**
     * Singleton shared by all list instances; listType selects which rule set each one touches.
     */
    protected UrlRuleStore ruleStore;

    protected Uri contentUri = null;
    /**
     * Per the debug logs, 0 is WTP_ALLOW, 1 PC_ALLOW, 2 WTP_DENY and 3 PC_DENY; both fields must
     * be set before reload.
     */
    protected int listType = 0;

    public UrlListBase(Context context) {
        this.context = context;

        ruleStore = UrlRuleStore.getInstance();
    }

    private ContentProviderClient acquireClient() {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(WtpProvider.baseUri);

        if (client == null) {
            throw new NullPointerException("Can't instance client of WtpProvider");
        }

        return client;
    }

    /**
     * Append a wildcard to a URL that ends with '/' and has no query.
     * 
     * @param url A string represents an URL
     * @return A normalized url
     */
    private String normalizeUrl(String url) {
        if (!url.contains("?") && (url.endsWith("/")))
            url += "*";

        return url;
    }

    /**
     * Add an URL to list.
     * 
     * @param url A string represents an URL
     * @param category A name stored with the URL
     * @return true if succeeded, false otherwise
     */
    public boolean addUrl(String url, String category) {
        if (url == null || url.length() == 0 || context == null)
            return false;

        // Use empty string if category is null
        if (category == null) {
            category = "";
        }

        url = normalizeUrl(url);

        // Runs after normalization with id -1, so any existing row with the same URL, ignoring
        // case, makes this a duplicate.
        if (exists(-1, url))
            return false;

        ContentProviderClient client = null;

        try {
            client = acquireClient();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("name", category);

            Uri newUri = null;
            try {
                newUri = client.insert(contentUri, values);
            } catch (RemoteException e) {
                Log.error("Access " + contentUri + " failed");
                e.printStackTrace();

                return false;
            }

            // The rule store gets the row id parsed from the returned Uri; a parse or store
            // failure is only printed, and the method still returns true, as it also does when no
            // Uri came back.
            if (newUri != null) {
                long rowId = 0;
                try {
                    rowId = ContentUris.parseId(newUri);
                    ruleStore.addRule(listType, url, rowId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            switch (listType) {
            case 0:
                Log.debug("WTP_ALLOW add");
                break;
            case 2:
                Log.debug("WTP_DENY add");
                break;
            case 1:
                Log.debug("PC_ALLOW add");
                break;
            case 3:
                Log.debug("PC_DENY add");
                break;
            default:
                break;
            }

            return true;
        } catch (SQLException e) {
            e.printStackTrace();

            return false;
        } finally {
            // Releases the client on every path after it was acquired, including the
            // RemoteException return.
            client.release();
        }

    }

    /**
     * Get records count
     * 
     * @return count of items in content provider
     */
    public int count() {
        if (context == null)
            return 0;

        int ret = 0;
        ContentProviderClient client = null;

        try {
            client = acquireClient();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        Cursor c = null;

        try {
            // Counts by fetching every row and reading the cursor's size.
            c = client.query(contentUri, null, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            client.release();
            return 0;
        }

        if (c != null) {
            ret = c.getCount();
            c.close();
        }
        client.release();

        return ret;
    }

    /**
     * Delete an URL by specifying _id.
     * 
     * @param id An integer.
     * @return true if succeeded, false otherwise.
     */
    public boolean deleteById(int id) {
        if (context == null)
            return false;

        ContentProviderClient client = null;
        try {
            client = acquireClient();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Uri uri = ContentUris.withAppendedId(contentUri, id);

        try {
            client.delete(uri, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } finally {
            client.release();
        }

        // Reached only when the provider call did not throw, whether or not any row matched id.
        ruleStore.removeRule(listType, id);

        switch (listType) {
        case 0:
            Log.debug("WTP_ALLOW Deleted");
            break;
        case 2:
            Log.debug("WTP_DENY Deleted");
            break;
        case 1:
            Log.debug("PC_ALLOW Deleted");
            break;
        case 3:
            Log.debug("PC_DENY Deleted");
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Delete all URLs.
     * 
     * @return true if succeeded, false otherwise.
     */
    public boolean clear() {
        if (context == null)
            return false;

        ContentProviderClient client = null;
        try {
            client = acquireClient();
            // A null selection is passed for the whole list; the rule store is cleared only after
            // this succeeds.
            client.delete(contentUri, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (client != null)
                client.release();
        }

        ruleStore.clearRules(listType);

        switch (listType) {
        case 0:
            Log.debug("WTP_ALLOW Deleted all");
            break;
        case 2:
            Log.debug("WTP_DENY Deleted all");
            break;
        case 1:
            Log.debug("PC_ALLOW Deleted all");
            break;
        case 3:
            Log.debug("PC_DENY Deleted all");
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Update an URL by specifying _id.
     * 
     * @param id An integer.
     * @param new_url The new URL
     * @param category A name stored with the URL
     * @return true if succeeded, false otherwise.
     */
    public boolean updateUrl(int id, String new_url, String category) {
        if (new_url == null || new_url.length() == 0 || context == null)
            return false;

        // Use empty string if category is null
        if (category == null) {
            category = "";
        }

        // Fails when a different row already holds new_url ignoring case; the same row keeping its
        // own URL passes.
        if (exists(id, new_url))
            return false;

        ContentProviderClient client = null;
        try {
            client = acquireClient();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("url", new_url);
        values.put("name", category);

        Uri uri = ContentUris.withAppendedId(contentUri, id);

        try {
            client.update(uri, values, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } finally {
            client.release();
        }

        // The store is updated with new_url only after the provider update did not throw.
        ruleStore.updateRule(listType, id, new_url);

        switch (listType) {
        case 0:
            Log.debug("WTP_ALLOW Modified");
            break;
        case 2:
            Log.debug("WTP_DENY Modified");
            break;
        case 1:
            Log.debug("PC_ALLOW Modified");
            break;
        case 3:
            Log.debug("PC_DENY Modified");
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Retrieve all stored URLs from content provider.
     * 
     * @return A cursor points to all stored data.
     */
    public Cursor queryAll() {
        if (context == null)
            return null;

        ContentProviderClient client = null;
        try {
            client = acquireClient();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Cursor c = null;

        try {
            c = client.query(contentUri, null, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            client.release();
            return null;
        }

        if (c == null) {
            client.release();
            return null;
        }

        // The client must stay acquired while the cursor is read, so the wrapper releases it on
        // the first close; the flag keeps a second close from releasing again. Callers must close
        // the returned cursor.
        final ContentProviderClient owner = client;
        return new CursorWrapper(c) {
            private boolean released = false;

            @Override
            public void close() {
                super.close();
                if (!released) {
                    released = true;
                    owner.release();
                }
            }
        };
    }

    /**
     * Called by subclass constructors once contentUri and listType are set.
     */
    protected void reload() {
        loadFromProvider();
    }

    /**
     * Query full-list from content provider and store it in UrlRuleStore.
     */
    protected void loadFromProvider() {
        ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            Log.error("Failed to get content resolver");
            return;
        }

        Cursor c = null;
        try {
            // Uses the ContentResolver rather than a client; a failed query returns before the
            // store is touched.
            c = cr.query(contentUri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        List<String> urls = new ArrayList<String>();
        List<Integer> ids = new ArrayList<Integer>();

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                urls.add(c.getString(c
                        .getColumnIndex("url")));
                ids.add(c.getInt(c
                        .getColumnIndex("_id")));
                c.moveToNext();
            }

            c.close();
        }

        // The two lists are parallel, urls[i] belonging to ids[i]; both are empty when the cursor
        // is null.
        ruleStore.setRules(listType, urls, ids);
    }

    /**
     * Check whether a URL exists in list.
     * 
     * @param id Record id of URL. If value of record id equals -1, it means
     *        caller wants to check existence of this URL regardless its id.
     * @param url The URL to be checked
     * @return true if URL exists, otherwise false
     */
    public boolean exists(int id, String url) {
        if (url == null)
            return false;

        if (context == null)
            return false;

        ContentProviderClient client = null;
        try {
            client = acquireClient();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Cursor c = null;
        try {
            c = client.query(contentUri, null, "url"
                    + " = ? COLLATE NOCASE", new String[] { url }, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            client.release();
            return false;
        }

        boolean exists = false;
        if (c != null) {
            if (c.moveToFirst()) {
                if (id == -1) {
                    // Here means this record exists
                    exists = true;
                } else {
                    // Compare its record id
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        // Column 0 is read as the row id. With id 5 and matching rows 5 and 8, row
                        // 8 makes this true; with only row 5 it stays false.
                        if (!c.getString(0).equals(String.valueOf(id))) {
                            exists = true;
                        }
                        c.moveToNext();
                    }
                }
            }

            c.close();
        }
        client.release();

        return exists;
    }
}
