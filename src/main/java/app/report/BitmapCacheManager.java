/*
 * Lazily builds one shared pool of chart slice bitmaps, each paired with a Canvas that draws into
 * it, plus a decoded nine-patch image. The pool has a 7-, 14- and 30-slice set for each of two
 * groups, A and B, and every slice is a screen-width fraction at the chart height. getInstance
 * hands out the single manager, and every getter calls allocate when its list is null. allocate
 * builds everything at once and only from a fully empty state. destroy recycles the bitmaps and
 * nulls every field, so the next getter rebuilds the whole pool.
 */
package app.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.util.Log;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;

import app.util2.UiUtils;

public class BitmapCacheManager {
    /**
     * Created by the first getInstance call, which reads it outside the lock first and again
     * inside it.
     */
    private static BitmapCacheManager instance;
    /**
     * Only the context from the first getInstance call is kept; allocate uses it for screen width,
     * the chart height dimension and the nine-patch resource.
     */
    private final Context appContext;
    /**
     * Wraps averageNumBitmap with that bitmap's own nine-patch chunk, so it must be cleared
     * whenever averageNumBitmap is recycled.
     */
    private NinePatch ninePatch;
    private Bitmap averageNumBitmap;

    /**
     * Bitmap lists come in A/B pairs of equal size: 7 for week, 14 for two weeks and 30 for month.
     */
    private ArrayList<Bitmap> weekBitmapA;
    private ArrayList<Bitmap> weekBitmapB;
    private ArrayList<Bitmap> twoWeekBitmapA;
    private ArrayList<Bitmap> twoWeekBitmapB;
    private ArrayList<Bitmap> monthBitmapA;
    private ArrayList<Bitmap> monthBitmapB;

    /**
     * The canvas at index i of each list draws into the bitmap at index i of the same-named bitmap
     * list.
     */
    private ArrayList<Canvas> weekCanvasA;
    private ArrayList<Canvas> weekCanvasB;
    private ArrayList<Canvas> twoWeekCanvasA;
    private ArrayList<Canvas> twoWeekCanvasB;
    private ArrayList<Canvas> monthCanvasA;
    private ArrayList<Canvas> monthCanvasB;


    /**
     * Fixed once per process by the static block below and shared by every bitmap allocate
     * creates.
     */
    private static final Bitmap.Config bitmapConfig;

    static {
        long heapSize = Runtime.getRuntime().maxMemory();
        // The limit is 128 MiB, or 134,217,728 bytes. Below it, ARGB_4444 uses 2 bytes per pixel
        // instead of 4. For example, a 1080-wide, 400-high chart needs about 2.6M pixels across
        // the six sets, which is about 5.2 MB instead of 10.4 MB.
        if (heapSize < 128 * 1024 * 1024) {
            bitmapConfig = Bitmap.Config.ARGB_4444;
        } else {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private BitmapCacheManager(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * Uses double-checked creation; later calls ignore their context argument and return the
     * existing manager.
     */
    public static BitmapCacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapCacheManager.class) {
                if (instance == null) {
                    instance = new BitmapCacheManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Recycles every non-null bitmap that is not already recycled, then clears and nulls all
     * lists, so bitmaps or canvases handed out earlier must not be drawn on afterwards. Any
     * exception is logged and swallowed. If that happens partway, the fields not yet reached keep
     * their values, and allocate's all-null check will not rebuild.
     */
    public synchronized void destroy() {
        try {
            // Cleared before averageNumBitmap is recycled because it draws from that bitmap's
            // pixels.
            ninePatch = null;
            if (averageNumBitmap != null && !averageNumBitmap.isRecycled()) {
                averageNumBitmap.recycle();
            }
            averageNumBitmap = null;
            if (weekBitmapB != null) {
                for (Bitmap b : weekBitmapB) {
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                weekBitmapB.clear();
            }
            if (weekBitmapA != null) {
                for (Bitmap b : weekBitmapA) {
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                weekBitmapA.clear();
            }
            if (twoWeekBitmapB != null) {
                for (Bitmap b : twoWeekBitmapB) {
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                twoWeekBitmapB.clear();
            }
            if (twoWeekBitmapA != null) {
                for (Bitmap b : twoWeekBitmapA) {
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                twoWeekBitmapA.clear();
            }
            if (monthBitmapB != null) {
                for (Bitmap b : monthBitmapB) {
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                monthBitmapB.clear();
            }
            if (monthBitmapA != null) {
                for (Bitmap b : monthBitmapA) {
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                monthBitmapA.clear();
            }
            // The canvases only wrap the bitmaps recycled above, so clearing the lists is enough.
            if (weekCanvasB != null) {
                weekCanvasB.clear();
            }
            if (twoWeekCanvasB != null) {
                twoWeekCanvasB.clear();
            }
            if (monthCanvasB != null) {
                monthCanvasB.clear();
            }
            if (weekCanvasA != null) {
                weekCanvasA.clear();
            }
            if (twoWeekCanvasA != null) {
                twoWeekCanvasA.clear();
            }
            if (monthCanvasA != null) {
                monthCanvasA.clear();
            }
            // Nulling every field here is what lets allocate's all-null guard pass again on the
            // next getter call.
            weekBitmapA = null;
            weekBitmapB = null;
            twoWeekBitmapA = null;
            twoWeekBitmapB = null;
            monthBitmapA = null;
            monthBitmapB = null;
            weekCanvasA = null;
            weekCanvasB = null;
            twoWeekCanvasA = null;
            twoWeekCanvasB = null;
            monthCanvasA = null;
            monthCanvasB = null;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BitmapCacheManager", "destroy cache failed");
        }
    }

    /**
     * All twelve getters follow this pattern: they allocate on demand, then return the live list
     * itself rather than a copy. They return null only if allocate declines to build because some
     * other field is still set.
     */
    public synchronized ArrayList<Bitmap> getTwoWeekBitmapA() {
        if (null == twoWeekBitmapA) {
            allocate();
        }
        return twoWeekBitmapA;
    }

    public synchronized ArrayList<Bitmap> getMonthBitmapA() {
        if (null == monthBitmapA) {
            allocate();
        }
        return monthBitmapA;
    }

    public synchronized ArrayList<Bitmap> getWeekBitmapA() {
        if (null == weekBitmapA) {
            allocate();
        }
        return weekBitmapA;
    }

    public synchronized ArrayList<Canvas> getTwoWeekCanvasA() {
        if (null == twoWeekCanvasA) {
            allocate();
        }
        return twoWeekCanvasA;
    }

    public synchronized ArrayList<Canvas> getMonthCanvasA() {
        if (null == monthCanvasA) {
            allocate();
        }
        return monthCanvasA;
    }

    public synchronized ArrayList<Canvas> getWeekCanvasA() {
        if (null == weekCanvasA) {
            allocate();
        }
        return weekCanvasA;
    }

    public synchronized ArrayList<Bitmap> getTwoWeekBitmapB() {
        if (null == twoWeekBitmapB) {
            allocate();
        }
        return twoWeekBitmapB;
    }

    public synchronized ArrayList<Bitmap> getMonthBitmapB() {
        if (null == monthBitmapB) {
            allocate();
        }
        return monthBitmapB;
    }

    public synchronized ArrayList<Bitmap> getWeekBitmapB() {
        if (null == weekBitmapB) {
            allocate();
        }
        return weekBitmapB;
    }

    public synchronized ArrayList<Canvas> getTwoWeekCanvasB() {
        if (null == twoWeekCanvasB) {
            allocate();
        }
        return twoWeekCanvasB;
    }

    public synchronized ArrayList<Canvas> getMonthCanvasB() {
        if (null == monthCanvasB) {
            allocate();
        }
        return monthCanvasB;
    }

    public synchronized ArrayList<Canvas> getWeekCanvasB() {
        if (null == weekCanvasB) {
            allocate();
        }
        return weekCanvasB;
    }

    /**
     * Acts as an all-or-nothing guard. It builds only when all fourteen fields are null and
     * otherwise does nothing, so repeated calls from getters never duplicate the pool.
     */
    public synchronized void allocate() {
        if (null == weekCanvasA && null == weekCanvasB && null == weekBitmapA && null == weekBitmapB && null == twoWeekCanvasA
                && null == twoWeekCanvasB && null == twoWeekBitmapA && null == twoWeekBitmapB && null == monthCanvasA
                && null == monthCanvasB && null == monthBitmapA && null == monthBitmapB && null == averageNumBitmap && null == ninePatch) {

            Bitmap bmp;
            // Slice widths are truncated to int. For example, 1080 / 7 = 154.28 becomes 154, so
            // seven slices cover 1078 px, and 1080 / 30 gives exactly 36.
            float screenWidth = UiUtils.getScreenWidth(appContext);
            int chartHeight;
            // Read in pixels from the dimension resource; every slice in every set has this same
            // height.
            chartHeight = appContext.getResources().getDimensionPixelOffset(R.dimen.chart_height);

            averageNumBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.img_average_num);
            ninePatch = new NinePatch(averageNumBitmap, averageNumBitmap.getNinePatchChunk(), null);

            weekCanvasA = new ArrayList<Canvas>();
            weekCanvasB = new ArrayList<Canvas>();
            weekBitmapA = new ArrayList<Bitmap>();
            weekBitmapB = new ArrayList<Bitmap>();
            twoWeekCanvasA = new ArrayList<Canvas>();
            twoWeekCanvasB = new ArrayList<Canvas>();
            twoWeekBitmapA = new ArrayList<Bitmap>();
            twoWeekBitmapB = new ArrayList<Bitmap>();
            monthCanvasA = new ArrayList<Canvas>();
            monthCanvasB = new ArrayList<Canvas>();
            monthBitmapA = new ArrayList<Bitmap>();
            monthBitmapB = new ArrayList<Bitmap>();

            for (int i = 0; i < 7; i++) {
                bmp = Bitmap.createBitmap((int) (screenWidth / 7), chartHeight, bitmapConfig);
                weekBitmapB.add(bmp);
            }

            for (int i = 0; i < 7; i++) {
                bmp = Bitmap.createBitmap((int) (screenWidth / 7), chartHeight, bitmapConfig);
                weekBitmapA.add(bmp);
            }

            // Each canvas wraps the bitmap at the same index, so drawing through
            // weekCanvasA.get(i) fills weekBitmapA.get(i).
            for (int i = 0; i < 7; i++) {
                weekCanvasA.add(new Canvas(weekBitmapA.get(i)));
            }

            for (int i = 0; i < 7; i++) {
                weekCanvasB.add(new Canvas(weekBitmapB.get(i)));
            }

            // The two-week sets use fourteen narrower slices, built in the same B-then-A order as
            // the week sets.
            for (int i = 0; i < 14; i++) {
                bmp = Bitmap.createBitmap((int) (screenWidth / 14), chartHeight, bitmapConfig);
                twoWeekBitmapB.add(bmp);
            }

            for (int i = 0; i < 14; i++) {
                bmp = Bitmap.createBitmap((int) (screenWidth / 14), chartHeight, bitmapConfig);
                twoWeekBitmapA.add(bmp);
            }

            for (int i = 0; i < 14; i++) {
                twoWeekCanvasA.add(new Canvas(twoWeekBitmapA.get(i)));
            }

            for (int i = 0; i < 14; i++) {
                twoWeekCanvasB.add(new Canvas(twoWeekBitmapB.get(i)));
            }

            // The month sets always use 30 slices, whatever the month's actual length.
            for (int i = 0; i < 30; i++) {
                bmp = Bitmap.createBitmap((int) (screenWidth / 30), chartHeight, bitmapConfig);
                monthBitmapB.add(bmp);
            }

            for (int i = 0; i < 30; i++) {
                bmp = Bitmap.createBitmap((int) (screenWidth / 30), chartHeight, bitmapConfig);
                monthBitmapA.add(bmp);
            }

            for (int i = 0; i < 30; i++) {
                monthCanvasA.add(new Canvas(monthBitmapA.get(i)));
            }

            for (int i = 0; i < 30; i++) {
                monthCanvasB.add(new Canvas(monthBitmapB.get(i)));
            }
        }
    }
}
