/*
 * Reads, counts, inserts and deletes rows of the log table at WtpProvider.wtpLogUri. Most methods
 * acquire their own ContentProviderClient through acquireClient, make one provider call and
 * release it; deleteOlderThan goes through the ContentResolver instead. When no client can be had,
 * a method returns 0, false, an empty list or null rather than throwing. Type filters always match
 * a type together with type + 2. DateCreated holds epoch milliseconds, as insertRecord stores
 * Date.getTime(), and range queries bind those values as strings.
 */
package app.wtp.store;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

import app.util.AppPaths;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryRecords {
    private static final String tag = "f";

    public static int deleteByType(final Context context, final int type) {
        int ret = 0;
        ContentProviderClient client = acquireClient(context);
        if (client != null) {
            try {
                // Removes rows of both the given type and type + 2, e.g. type 1 deletes Type 1 and
                // Type 3 rows; the result is the provider's deleted-row count, or 0 when the
                // client is missing or the call throws.
                ret = client.delete(
                        WtpProvider.wtpLogUri,
                        "Type=" + String.valueOf(type)
                                + " or Type="
                                + String.valueOf(type + 2), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Sits after the catch so the client is released on success and on RemoteException
            // alike.
            client.release();
        }

        return ret;
    }

    public static int deleteById(final Context context, final int id) {
        int ret = 0;
        ContentProviderClient client = acquireClient(context);
        if (client != null) {
            try {
                ret = client.delete(WtpProvider.wtpLogUri,
                        "_id=" + String.valueOf(id), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            client.release();
        }

        return ret;
    }

    /**
     * The cutoff from AppPaths is used as epoch milliseconds, both in the strict "<" filter and in
     * the logged date, so a row created exactly at the cutoff is kept.
     */
    public static int deleteOlderThan(Context ctx) {
        long duration = AppPaths.getLogCutoffTime();
        int ret = 0;
        ContentResolver cr = ctx.getContentResolver();
        if (cr != null) {
            ret = cr.delete(WtpProvider.wtpLogUri,
                    "DateCreated < ?",
                    new String[] { String.valueOf(duration) });
        }

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Log.d(tag,
                "Deleted " + ret + " record(s) older than "
                        + df.format(new Date(duration)));

        return ret;
    }

    /**
     * Returns null instead of throwing when the provider can't be reached, so every caller here
     * must test the result.
     */
    private static ContentProviderClient acquireClient(final Context context) {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(WtpProvider.baseUri);
        if (client == null) {
            Log.d(tag, "Can't instance client of WtpProvider");
        }

        return client;
    }

    /**
     * Returns records newest first; BETWEEN includes both endpoints. A null context returns an
     * empty list. Any exception while querying or reading is printed, and the records collected
     * before it are returned, so a null cursor also ends in an empty list.
     */
    public static List<HistoryRecord> queryBetween(Context context,
            long startDate, long endDate) {
        List<HistoryRecord> records = new ArrayList<HistoryRecord>();
        if (context == null)
            return records;

        ContentProviderClient client = acquireClient(context);

        String whereClause = "DateCreated BETWEEN ? AND ?";

        String[] wcValues = { String.valueOf(startDate), String.valueOf(endDate) };

        if (client != null) {
            Cursor c = null;

            try {
                c = client.query(WtpProvider.wtpLogUri, null,
                        whereClause, wcValues, "DateCreated DESC");

                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Columns are looked up by name, so their order in the table does not matter;
                    // _id is read as a string.
                    records.add(new HistoryRecord(c.getString(c
                            .getColumnIndex("_id")), c
                            .getString(c
                                    .getColumnIndex("URL")), c
                            .getInt(c
                                    .getColumnIndex("Type")), c
                            .getInt(c
                                    .getColumnIndex("Category")), c
                            .getLong(c
                                    .getColumnIndex("DateCreated"))));
                    c.moveToNext();
                }

                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            client.release();
        }

        return records;
    }

    public static int countByType(final Context context, final int type) {
        int ret = 0;
        ContentProviderClient client = acquireClient(context);
        if (client != null) {
            Cursor c = null;
            try {
                c = client.query(WtpProvider.wtpLogUri, null,
                        "Type=" + String.valueOf(type)
                                + " OR Type="
                                + String.valueOf(type + 2), null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ret;
            } finally {
                // The finally releases the client on both the normal path and the RemoteException
                // return.
                client.release();
            }

            if (c == null) {
                return ret;
            }

            ret = c.getCount();
            c.close();
        }

        return ret;
    }

    /**
     * Same matching as countByType, limited to DateCreated between startDate and endDate, both
     * inclusive.
     */
    public static int countByTypeBetween(final Context context,
            final int type, long startDate, long endDate) {
        int ret = 0;
        ContentProviderClient client = acquireClient(context);

        // The parentheses are needed: AND binds tighter than OR, so without them the date range
        // would apply only to type + 2.
        String whereClause = "("
                + "Type="
                + String.valueOf(type)
                + " OR Type="
                + String.valueOf(type + 2) + ")"
                + " AND DateCreated"
                + " BETWEEN ? AND ?";

        String[] wcValues = { String.valueOf(startDate), String.valueOf(endDate) };

        if (client != null) {
            Cursor c = null;

            try {
                c = client.query(WtpProvider.wtpLogUri, null,
                        whereClause, wcValues, null);
            } catch (RemoteException e) {
                e.printStackTrace();
                return ret;
            } finally {
                client.release();
            }

            if (c == null) {
                return ret;
            }

            ret = c.getCount();
            c.close();
        }

        return ret;
    }

    /**
     * Returns the matching rows with a fixed column set, newest first, or null on failure; the
     * caller owns the cursor and must close it.
     */
    public static Cursor queryByType(final Context context, final int type) {

        ContentProviderClient client = acquireClient(context);
        Cursor c = null;
        if (client != null) {
            try {
                c = client
                        .query(WtpProvider.wtpLogUri, new String[] {
                                "_id",
                                "Type",
                                "URL",
                                "Category_str",
                                "Category",
                                "Level",
                                "DateCreated"
                        },
                                "Type="
                                        + String.valueOf(type) + " or "
                                        + "Type="
                                        + String.valueOf(type + 2),
                                null, "DateCreated desc");

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            client.release();
        }

        return c;
    }

    /**
     * Stores pattern in the URL column and stamps DateCreated with the current time. Returns true
     * whenever insert does not throw, whatever Uri it gives back.
     */
    public static boolean insertRecord(final Context context,
            final int type, final String pattern, final int category,
            final String level) {
        boolean ret = false;
        ContentProviderClient client = acquireClient(context);
        if (client != null) {
            ContentValues values = new ContentValues();
            values.put("Type", type);
            values.put("URL", pattern);
            values.put("Category", category);
            values.put("Level", level);

            values.put("DateCreated", (new Date()).getTime());

            try {
                client.insert(WtpProvider.wtpLogUri, values);
                ret = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            client.release();
        }

        return ret;
    }
}
