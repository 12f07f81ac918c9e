/*
 * Static helpers for the button updater: HTTP GET streams with retries, file open, copy and
 * recursive delete, SHA-256 of a file, JSON parsing, and zip extraction confined to a target
 * directory. Most helpers log and report failure by returning null or false instead of throwing.
 * openUrlStreamWithRetry throws IOException, and unzip may throw IOException or SecurityException.
 * readJsonObject, unzip and copyStreamToFile close the stream they are given in finally blocks
 * once they get past their argument checks.
 */
package lola.button;

import logging.AppConfig;
import logging.LogUtil2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** ネットワーク/ファイルI/Oユーティリティ */
public class ResourceIo
{
    // ZipEntryパストラバーサル防止策の共通チェック関数
    static boolean isInsideDirectory(String targetDirCanonicalPath, String zipFileEntryCanonicalPath)
    {
        // The separator is appended so a sibling is rejected: target /a/b accepts /a/b and /a/b/f
        // but rejects /a/bc/f.
        String targetDirPrefix = targetDirCanonicalPath.endsWith(File.separator) ? targetDirCanonicalPath : targetDirCanonicalPath + File.separator;
        if (!zipFileEntryCanonicalPath.equals(targetDirCanonicalPath) && !zipFileEntryCanonicalPath.startsWith(targetDirPrefix))
        {
            LogUtil2.logError("ZipPathTraversal error. targetDirCanonicalPath:" + targetDirCanonicalPath + ", zipFileEntryCanonicalPath:" + zipFileEntryCanonicalPath);
            return false;
        }
        return true;
    }

    /**
     * A null argument is allowed, and any IOException from close is swallowed.
     */
    static void closeQuietly(Closeable closeable)
    {
        LogUtil2.logEntry("");
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
                // ignore
            }
        }
        LogUtil2.logExit("");
    }

    /**
     * Deletes a file or a whole tree, and ignores paths that fail AppConfig.isNotEmpty;
     * File.delete results are not checked, so failures pass silently.
     */
    static void deletePath(String _filePath)
    {
        LogUtil2.logEntry("");
        if (!AppConfig.isNotEmpty(_filePath))
        {
            LogUtil2.logExit("");
            return;
        }
        deleteRecursively(new File(_filePath));
        LogUtil2.logExit("");
    }

    private static void deleteRecursively(File _file)
    {
        LogUtil2.logEntry("");
        if (!_file.exists())
        {
            LogUtil2.logExit("");
            return;
        }

        if (_file.isFile())
        {
            _file.delete();
        }
        else if (_file.isDirectory())
        {
            // listFiles returns null on an I/O error, and children are removed first because
            // File.delete fails on a non-empty directory.
            File[] files = _file.listFiles();
            if (files != null)
            {
                for (File f : files)
                {
                    deleteRecursively(f);
                }
            }
            _file.delete();
        }
        LogUtil2.logExit("");
    }

    /**
     * Returns null after disconnecting on any IOException; on success the connection stays open
     * for the caller to read.
     */
    private static InputStream openUrlStream(String _url, int connTimeoutMillis, int readTimeoutMillis)
    {
        LogUtil2.logEntry("url:" + _url);
        if (!AppConfig.isNotEmpty(_url))
        {
            LogUtil2.logExit("null");
            return null;
        }

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(readTimeoutMillis);
            urlConnection.setConnectTimeout(connTimeoutMillis);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // HttpURLConnection throws IOException here for error status codes, so such responses
            // count as failed attempts.
            inputStream = urlConnection.getInputStream();
        }
        catch (IOException e)
        {
            LogUtil2.logException(e);
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        LogUtil2.logExit("");
        return inputStream;
    }

    //接続に失敗した場合は指定回数までリトライする
    //全て失敗した場合はIOExceptionを投げる
    static InputStream openUrlStreamWithRetry(String _url, int connTimeoutMillis, int readTimeoutMillis, int maxRetryNum) throws IOException
    {
        LogUtil2.logEntry("url:" + _url);
        if (!AppConfig.isNotEmpty(_url))
        {
            LogUtil2.logExit("null");
            return null;
        }

        InputStream inputStream = null;
        // maxRetryNum is the total number of attempts, made back to back; 3 means at most three
        // connects, and 0 means an immediate IOException.
        for (int cnt = 0; cnt < maxRetryNum; cnt++)
        {
            inputStream = openUrlStream(_url, connTimeoutMillis, readTimeoutMillis);
            if (inputStream != null)
            {
                break;
            }
        }

        if (inputStream == null)
        {
            throw new IOException();
        }

        LogUtil2.logExit("");
        return inputStream;
    }

    /**
     * Returns null for a name failing AppConfig.isNotEmpty or for a file that cannot be opened;
     * after a read error it returns null too.
     */
    static String computeSha256(String _fileName)
    {
        LogUtil2.logEntry("fileName:" + _fileName);
        if (!AppConfig.isNotEmpty(_fileName))
        {
            LogUtil2.logExit("null");
            return null;
        }

        String hashValue = null;
        InputStream inputStream = null;
        try
        {
            inputStream = openFileStream(_fileName);
            if (inputStream != null)
            {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0)
                {
                    md.update(buffer, 0, bytesRead);
                }
                byte[] hash = md.digest();
                // Signum 1 keeps the digest positive; toString(16) drops leading zeros, so a
                // digest starting 0x0a gives 63 digits, which %64s padding restores to "0a…".
                BigInteger bigInt = new BigInteger(1, hash);
                String hashHex = bigInt.toString(16);
                hashValue = String.format("%64s", hashHex).replace(' ', '0');
            }
            else
            {
                LogUtil2.logExit("null");
                return null;
            }
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            LogUtil2.logError(e.getMessage());
        }
        finally
        {
            closeQuietly(inputStream);
        }
        LogUtil2.logExit("hash:" + hashValue);
        return hashValue;
    }

    /**
     * 指定パスからファイルのInputStreamを取得する
     * 読み取りに失敗した場合はnullを返す
     *
     * @param filePath ファイルのパス
     * @return データのInputStream
     */
    static InputStream openFileStream(String filePath)
    {
        LogUtil2.logEntry("");

        if (!AppConfig.isNotEmpty(filePath))
        {
            LogUtil2.logExit("null");
            return null;
        }

        InputStream inputStream = null;
        try
        {
            // A missing file raises FileNotFoundException, an IOException, so the method returns
            // null.
            inputStream = new FileInputStream(new File(filePath));
        }
        catch (IOException e)
        {
            LogUtil2.logException(e);
        }

        LogUtil2.logExit("");
        return inputStream;
    }

    /**
     * Decodes the whole stream as UTF-8 and parses one JSON object; it returns null for null
     * input, a read error or text that is not a JSON object.
     */
    static JSONObject readJsonObject(InputStream _in)
    {
        LogUtil2.logEntry("");
        JSONObject jsonObject = null;
        if (_in == null)
        {
            LogUtil2.logExit("null");
            return null;
        }

        InputStreamReader ir = null;
        try
        {
            ir = new InputStreamReader(_in, StandardCharsets.UTF_8);

            //inputstreamからデータのロードと書式チェックだけをここで行う
            char[] buf = new char[1024];
            int i;
            StringBuilder sb = new StringBuilder();
            while ((i = ir.read(buf)) > 0)
            {
                sb.append(buf, 0, i);
            }

            jsonObject = new JSONObject(sb.toString());
        }
        catch (IOException | JSONException e)
        {
            LogUtil2.logException(e);
        }
        finally
        {
            // Closes the caller's stream as well as the reader wrapping it.
            closeQuietly(_in);
            closeQuietly(ir);
        }

        LogUtil2.logExit("jsonObject:" + jsonObject);
        return jsonObject;
    }

    //zipを指定ディレクトリに解凍する。ディレクトリ外を指すエントリがあればSecurityExceptionを投げる
    static boolean unzip(InputStream _in, String _targetDir) throws IOException
    {
        // Entries are written in stream order and existing files are overwritten; a false return,
        // when a parent directory cannot be made, leaves earlier files in place.
        LogUtil2.logEntry("targetDir:" + _targetDir);
        if (_in == null || !AppConfig.isNotEmpty(_targetDir))
        {
            LogUtil2.logExit("false");
            return false;
        }

        ZipInputStream zipInputStream = new ZipInputStream(_in);
        FileOutputStream fileOutputStream = null;
        try
        {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                File outputFile = new File(_targetDir + "/" + zipEntry.getName());
                String canonicalPath = outputFile.getCanonicalPath();
                // Canonical paths resolve "..", so an entry like "../x" lands outside the target
                // and aborts before any of its bytes are written.
                if (!isInsideDirectory(new File(_targetDir).getCanonicalPath(), canonicalPath))
                {
                    throw new SecurityException();
                }
                // Nothing is made for directory entries; folders come from mkdirs on each file's
                // parent, so empty directories in the zip are not created.
                if (zipEntry.isDirectory())
                {
                    continue;
                }
                if (outputFile.getParent() != null)
                {
                    File file = new File(outputFile.getParent());
                    if (!file.exists() && !file.mkdirs())
                    {
                        LogUtil2.logExit("false");
                        return false;
                    }
                }
                fileOutputStream = new FileOutputStream(outputFile);
                byte[] data = new byte[1024];
                try
                {
                    int size = 0;
                    // -1 marks the end of the current entry, not the whole archive.
                    while ((size = zipInputStream.read(data)) != -1)
                    {
                        fileOutputStream.write(data, 0, size);
                    }
                }
                finally
                {
                    closeQuietly(fileOutputStream);
                }
            }
            zipInputStream.closeEntry();
        }
        finally
        {
            closeQuietly(zipInputStream);
        }

        LogUtil2.logExit("true");
        return true;
    }

    /** 入力ストリームのデータを指定ファイルに保存する。入力ストリームは処理後に閉じる
     * 正常に保存が成功した場合はtrue、失敗した場合falseを返却
     * Thread Safeでの保存は処理しない
     *
     * @param _is InputStream
     * @param _outputFilePath 保存するファイルのパス
     * @return boolean
     */
    static boolean copyStreamToFile(InputStream _is, String _outputFilePath)
    {
        LogUtil2.logEntry("");
        boolean result = false;
        if (_is == null || !AppConfig.isNotEmpty(_outputFilePath))
        {
            LogUtil2.logExit("false");
            return false;
        }

        File outputFile = new File(_outputFilePath);
        String parentDirPath = outputFile.getParent();
        // A bare name with no parent, such as "file.json", is rejected.
        if (parentDirPath == null)
        {
            LogUtil2.logExit("false");
            return false;
        }

        File parentDir = new File(parentDirPath);
        if (outputFile.isDirectory())
        {
            LogUtil2.logExit("false");
            return false;
        }

        if (!parentDir.exists())
        {
            if (!parentDir.mkdirs())
            {
                LogUtil2.logExit("false");
                return false;
            }
        }

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(new File(_outputFilePath));
            byte[] buf = new byte[1024];
            int len;
            // Reads of zero bytes keep the loop going; it ends only at -1.
            while ((len = _is.read(buf)) >= 0)
            {
                fos.write(buf, 0, len);
            }
            fos.flush();
            // sync forces the bytes to storage before reporting success, so later readers such as
            // the hash check or readLocalVersion see the complete file.
            fos.getFD().sync();
            result = true;
        }
        catch (IOException e)
        {
            LogUtil2.logException(e);
        }
        finally
        {
            closeQuietly(fos);
            closeQuietly(_is);
        }

        LogUtil2.logExit("" + result);
        return result;
    }
}
