/*
 * Reads a flag file to choose a storage path: the result is "/HWUserData" only when the first byte
 * of the file is the character '1'. Otherwise it is null, as it is when the file is missing or
 * cannot be read.
 */
package app.storage.path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class StoragePaths {

    public static String readStoragePath()
    {
        FileInputStream fs = null;
        String mPath = null;
        try
        {
            // The leading "./" resolves against the process working directory, not the filesystem
            // root.
            File file = new File("./dev/hw_extern_sdcard");
            fs = new FileInputStream(file);
            byte[] byte_buffer = new byte[2];
            // If the file is empty, the read returns -1 and the buffer stays zero, so the check
            // below fails and null is returned.
            fs.read(byte_buffer);
            char result = (char) byte_buffer[0];
            if(result=='1')
            {
                mPath = "/HWUserData";
            }
        }
        catch (Exception e) {
            // missing or unreadable flag file: no path
        } finally {
            if(fs != null)
            {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mPath;
    }

}
