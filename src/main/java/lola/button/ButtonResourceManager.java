/*
 * Decides whether button images come from the bundled assets or from a newer set unpacked into app
 * storage, and keeps that set current in the background. getButtonInfo sets the paths and the
 * server base URL, reads the local version file to pick the source, then starts a worker thread.
 * That thread fetches the server's version JSON, downloads and hash-checks a newer zip, unpacks it
 * and records the new version. The version file is read and written under dataLock, while the
 * running flag under stateLock keeps at most one update thread going until finishUpdate clears it.
 * Fields set by initPaths and resolveButtonInfo are read by the worker, so they must be set before
 * it starts.
 */
package lola.button;

import android.content.Context;

import image.ImageLoaderFacade;
import logging.AppConfig;
import logging.LogUtil2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ボタン画像をローカルから取得する機能を提供する。
 */
public class ButtonResourceManager
{
    /**
     * Guards the running flag, so the check-and-set in startUpdateThread and the reset in
     * finishUpdate cannot interleave.
     */
    private final Object stateLock = new Object();

    /**
     * Serializes access to the local version file between the caller's thread in resolveButtonInfo
     * and the update thread in downloadAndExtract.
     */
    private final Object dataLock = new Object();

    //シングルトンインスタンス
    private static final ButtonResourceManager instance = new ButtonResourceManager();

    /** 更新処理の実行中フラグ*/
    private boolean running;

    //ローカル、ダウンロード先の共通パス
    private String dataDir;
    //ダウンロードフォルダのフルパス、zipをここにダウンロードする
    private String downloadDir;
    //ローカルのバージョンを管理するファイルのフルパス
    private String localVersionJsonPath;
    //サーバーの取得URL、Urlデータはビルドタイプ毎に変える必要があるが、それはServerUrlsで行う
    private String serverBaseUrl;
    //例：000001
    private String localVersion;
    //例：000071
    private String serverVersion;
    /**
     * Set only by fetchLatestVersionJson, and compared with the computed hash of the downloaded
     * zip.
     */
    private String serverHash;

    /**
     * インスタンス取得
     * @return ButtonResourceManager
     */
    public static synchronized ButtonResourceManager getInstance()
    {
        // The instance is built when the class loads, so every caller shares its paths, versions
        // and running flag.
        return instance;
    }

    /**
     * ローカルのlatest_version.jsonを読み込み、中からバージョンを取得する
     * 読み込みに失敗した場合は空文字列を返す
     *
     * @return jsonデータのバージョン情報 例：000001
     */
    private String readLocalVersion()
    {
        LogUtil2.logEntry("");
        // The empty string is the failure value, and resolveButtonInfo treats it as having no data
        // version, which means falling back to assets.
        String result = "";

        InputStream in = ResourceIo.openFileStream(localVersionJsonPath);
        if (in == null)
        {
            LogUtil2.logExit("");
            return result;
        }

        // readJsonObject closes in in every case, so the early return below leaves no stream open.
        JSONObject task_version_data = ResourceIo.readJsonObject(in);
        if (task_version_data == null)
        {
            LogUtil2.logExit("");
            return result;
        }

        try
        {
            // getString throws JSONException when the key is missing or null; it is caught below
            // and result stays empty.
            result = task_version_data.getString("button_version");
        }
        catch (JSONException e)
        {
            LogUtil2.logException(e);
        }
        finally
        {
            ResourceIo.closeQuietly(in);
        }

        LogUtil2.logExit("version:" + result);
        return result;
    }

    /**
     * バージョンをjsonファイルに書き込む
     *
     * @return 書き込みに成功した場合はtrue
     */
    private boolean writeVersionFile(String _versionName, String _jsonPath)
    {
        LogUtil2.logEntry("");
        // If either argument fails AppConfig.isNotEmpty, the method returns false without touching
        // the file.
        if (!AppConfig.isNotEmpty(_versionName) || !AppConfig.isNotEmpty(_jsonPath))
        {
            LogUtil2.logExit("false");
            return false;
        }

        JSONObject jsonObj = new JSONObject();
        ByteArrayInputStream in = null;
        try
        {
            // The file holds a one-key object such as {"button_version":"000071"}, which is the
            // key readLocalVersion reads back.
            jsonObj.put("button_version", _versionName);
            in = new ByteArrayInputStream(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
            // copyStreamToFile truncates any existing file and closes in itself.
            if (!ResourceIo.copyStreamToFile(in, _jsonPath))
            {
                LogUtil2.logExit("false");
                return false;
            }
        }
        catch (JSONException e)
        {
            LogUtil2.logException(e);
            return false;
        }
        finally
        {
            ResourceIo.closeQuietly(in);
        }

        LogUtil2.logExit("true");
        return true;
    }


    /**
     * 正しい (dir, version, type)を計算する独立メソッド
     */
    private ImageLoaderFacade.LocalImageSource buildButtonInfo(int pathType, String buttonDir, String buttonVer)
    {
        LogUtil2.logEntry("");
        // The directory is relative to app storage; for example, buttonDir a000071 gives
        // com_example_android_lola/a000071, the same folder name downloadAndExtract computes as
        // newButtonData.
        ImageLoaderFacade.LocalImageSource imageButtonPath = new ImageLoaderFacade.LocalImageSource();
        //ボタン画像フォルダの相対パス 例：.../a000001
        imageButtonPath.directory = "com_example_android_lola/" + buttonDir;
        //1: assets、2: data
        imageButtonPath.location = pathType;
        //例：000001
        imageButtonPath.label = buttonVer;

        LogUtil2.logExit("imageButtonPath:" + imageButtonPath.directory + ", pathType:" + imageButtonPath.location);
        return imageButtonPath;
    }

    /**
     * 現在ローカルに保存されているボタンデータが assets か data かを判定し、
     * 対応するボタン画像情報を返す。
     */
    private ImageLoaderFacade.LocalImageSource resolveButtonInfo()
    {
        LogUtil2.logEntry("");

        //ASSETSデータと比較して新しいデータがdata内に存在すれば
        //data内のフォルダを返す
        String localVersion = "";
        // Reading under dataLock means this never sees the version file while the update thread is
        // rewriting it.
        synchronized (dataLock)
        {
            localVersion = readLocalVersion();
        }

        ImageLoaderFacade.LocalImageSource result;
        // Versions compare as strings: "000071".compareTo("000001") > 0 selects the data folder,
        // while an empty value or "000001" falls to assets.
        if (!localVersion.equals("") && localVersion.compareTo("000001") > 0)
        {
            LogUtil2.logExit("[DATA] assets/version:000001, data/version:" + localVersion);
            //データが存在しているのでdataフォルダ内の画像を取得
            this.localVersion = localVersion;
            result = buildButtonInfo(2,
                    "a" + this.localVersion,
                    this.localVersion);
        }
        else
        {
            LogUtil2.logExit("[ASSETS] assets/version:000001, data/version:" + localVersion);
            //データが存在しないのでassets内の画像を取得
            this.localVersion = "000001";
            result = buildButtonInfo(1,
                    "a" + this.localVersion,
                    this.localVersion);
        }
        return result;
    }

    /**
     * サーバーと接続して画像を更新する
     */
    private void runUpdateCheck()
    {
        // download ディレクトリ消去
        ResourceIo.deletePath(downloadDir);

        // latest_version.json を取得してサーバーの最新バージョンを調べる
        if (!fetchLatestVersionJson())
        {
            // Nothing is downloaded in this case, but finishUpdate still runs below.
            LogUtil2.logInfo("downloadLatestVersionJson failed");
        }
        else
        {
            // ローカルのバージョンよりサーバーのバージョンが新しければダウンロードと解凍を行う
            if (serverVersion.compareTo(localVersion) > 0)
            {
                // Only a strictly newer server version triggers a download; an equal or older one
                // leaves local data alone.
                downloadAndExtract();
            }
            else
            {
                LogUtil2.logInfo("localVersion >= serverVersion");
            }
        }

        // 後始末（download ディレクトリ消去、状態リセット）
        finishUpdate();
    }

    /**
     * Makes up to 3 connection attempts with 2000 ms timeouts, then stores button_version and
     * button_sha256; it returns true only when both keys were read.
     */
    private boolean fetchLatestVersionJson()
    {
        LogUtil2.logEntry("");
        final String jsonUrl = serverBaseUrl + "latest_version.json";

        InputStream in = null;
        boolean result = false;
        try
        {
            in = ResourceIo.openUrlStreamWithRetry(jsonUrl, 2000, 2000, 3);
            // openUrlStreamWithRetry throws IOException, caught below, once every attempt fails;
            // null comes back only for a URL that fails AppConfig.isNotEmpty.
            if (in == null)
            {
                LogUtil2.logExit("false");
                return false;
            }

            JSONObject obj = ResourceIo.readJsonObject(in);
            if (obj == null)
            {
                LogUtil2.logExit("false");
                return false;
            }

            serverVersion = obj.getString("button_version");
            serverHash = obj.getString("button_sha256");
            result = true;
        }
        catch (IOException | org.json.JSONException e)
        {
            LogUtil2.logException(e);
        }
        finally
        {
            ResourceIo.closeQuietly(in);
        }
        LogUtil2.logExit("" + result);
        return result;
    }

    /**
     * Any failure returns early before the version file is touched, so the next start still
     * resolves to the previous data.
     */
    private void downloadAndExtract()
    {
        LogUtil2.logEntry("");
        // For example, serverVersion 000071 gives a000071.zip, saved in downloadDir, with unpacked
        // data expected in dataDir/a000071.
        String zipName = "a" + serverVersion + ".zip";
        String zipUrl = serverBaseUrl + zipName;
        String zipPath = downloadDir + "/" + zipName;
        String newButtonData = dataDir + "/a" + serverVersion;

        InputStream in = null;

        try
        {
            //ZIPファイルのダウンロードは1回だけ行う
            in = ResourceIo.openUrlStreamWithRetry(zipUrl, 2000, 2000, 3);
            // copyStreamToFile closes the network stream, and in is reassigned below so the
            // finally block closes the file stream.
            if (!ResourceIo.copyStreamToFile(in, zipPath))
            {
                LogUtil2.logExit("false");
                return;
            }

            //ダウンロードしたZIPのハッシュ値確認
            String calcHash = ResourceIo.computeSha256(zipPath);
            // computeSha256 yields lowercase, zero-padded 64-digit hex, so the server value must
            // match that exact form.
            if (calcHash == null || !calcHash.equals(serverHash))
            {
                LogUtil2.logExit("hash unmatched: server hash=" + serverHash + ", calc hash=" + calcHash);
                //ハッシュ不一致のファイルは削除する
                ResourceIo.deletePath(zipPath);
                return;
            }

            //zip解凍
            in = ResourceIo.openFileStream(zipPath);
            if (in == null)
            {
                LogUtil2.logExit("");
                return;
            }

            // unzip closes the stream and throws SecurityException for any entry resolving outside
            // dataDir; that exception is caught below.
            if (!ResourceIo.unzip(in, dataDir))
            {
                LogUtil2.logExit("");
                return;
            }

            boolean written;
            //バージョンファイルの読み込みと競合しないよう同期する
            synchronized (dataLock)
            {
                // The new version is recorded only after a full unzip, so readers never point at a
                // half-written folder.
                written = writeVersionFile(serverVersion, localVersionJsonPath);
                if (!written)
                {
                    //書き込みに失敗したのでバージョンファイルを削除し、元のバージョンを書き戻す
                    ResourceIo.deletePath(localVersionJsonPath);

                    // Restoring the old localVersion keeps readers on the previous folder; if that
                    // also fails, the file is removed and resolveButtonInfo then picks assets.
                    if (!writeVersionFile(localVersion, localVersionJsonPath))
                    {
                        //書き戻しにも失敗した場合はバージョンファイルを削除する
                        ResourceIo.deletePath(localVersionJsonPath);
                    }
                }
            }

            // The unpacked folder is removed only when the new version was not recorded.
            if (!written)
            {
                //解凍したファイルを含むディレクトリを削除
                ResourceIo.deletePath(newButtonData);
                LogUtil2.logExit("false");
            }
            return;
        }
        catch (IOException e)
        {
            LogUtil2.logException(e);
        }
        catch (SecurityException e)
        {
            LogUtil2.logException(e);
        }
        finally
        {
            ResourceIo.closeQuietly(in);
        }

        LogUtil2.logExit("");
    }

    /**
     * Runs at the end of every runUpdateCheck pass, including failures, and clears running so a
     * later getButtonInfo can start a new check.
     */
    private void finishUpdate()
    {
        LogUtil2.logEntry("");
        ResourceIo.deletePath(downloadDir);
        synchronized (stateLock)
        {
            running = false;
        }
        LogUtil2.logExit("");
    }

    private void startUpdateThread()
    {
        LogUtil2.logEntry("");

        // Checking and setting under one lock means two concurrent getButtonInfo calls start only
        // one thread.
        synchronized (stateLock)
        {
            if (running)
            {
                LogUtil2.logExit("RESULT_ALREADY_STARTED");
                return;
            }
            running = true;
        }

        //更新チェックはバックグラウンドスレッドで行う
        new Thread(this::runUpdateCheck).start();
        LogUtil2.logExit("");
    }

    /**
     * For a files dir /x, dataDir is /x/com_example_android_lola, with download and
     * latest_version.json inside it; a null lookup uses the same base URL as the release entry.
     */
    private void initPaths(Context ctx, String buildTypeKey)
    {
        LogUtil2.logEntry("");
        String baseFilesDir = ctx.getFilesDir().getAbsolutePath();
        dataDir = baseFilesDir + "/com_example_android_lola";
        downloadDir = baseFilesDir + "/com_example_android_lola/download";
        localVersionJsonPath = dataDir + "/latest_version.json";
        Object serverUrl = AppConfig.getServerValue(ServerUrls.serverUrls, buildTypeKey);
        serverBaseUrl = (serverUrl == null) ? "https://resources.example/res/LOLa/resources/Android/" : String.valueOf(serverUrl);
        LogUtil2.logExit("");
    }

    /**
     * 初期化とデータの格納先パス取得を行う
     * サーバーからの更新チェックはバックグラウンドスレッドで行う
     *
     * @return ImageLoaderFacade.LocalImageSource ボタン画像の格納先情報
     */
    public ImageLoaderFacade.LocalImageSource getButtonInfo(Context context, String buildType)
    {
        LogUtil2.logEntry("");
        // On bad arguments, the bundled assets set is returned and no paths are set or update
        // thread started.
        if (context == null || !AppConfig.isNotEmpty(buildType))
        {
            LogUtil2.logExit("error");
            //初期化に失敗したのでassets内のデフォルトデータを返す
            return buildButtonInfo(1,
                    "a000001",
                    "000001");
        }

        //serverUrl、各ディレクトリのパスを設定
        initPaths(context, buildType);

        //最初にjsonから検索して読み込むパスとバージョン情報
        //を確定させる（data or assets）
        ImageLoaderFacade.LocalImageSource result = resolveButtonInfo();
        // Started after resolveButtonInfo so the worker sees localVersion; it returns at once
        // while the check runs in the background.
        startUpdateThread();

        LogUtil2.logExit("");
        return result;
    }
}
