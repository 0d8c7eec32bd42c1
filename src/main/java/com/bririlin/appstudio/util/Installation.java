package com.bririlin.appstudio.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files, so it names this installation
 * (it changes when the app is reinstalled or its data is cleared).
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Kept for the life of the process, so the file is read at most once per process.
     */
    private static String sID = null;

    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    // The id is written only when the file is absent, so later calls and later
                    // processes read the same id.
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                FileInputStream in = new FileInputStream(installation);
                // The buffer is sized from the file length. The loop keeps reading because one
                // read may return fewer bytes, and stops early at end of file.
                byte[] bytes = new byte[(int) installation.length()];
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                in.close();
                sID = new String(bytes, 0, read, "UTF-8");
            } catch (IOException e) {
                // On an IO failure nothing is cached, so the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
