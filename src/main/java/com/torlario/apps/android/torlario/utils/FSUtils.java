/*
 * Deletes the plain files in a folder and, when recursive is set, in its subfolders. Any entry
 * whose name ends in ".db" is kept, and entry and exit are logged.
 */
package com.torlario.apps.android.torlario.utils;

import java.io.File;

public class FSUtils {

    private static final String TAG = FSUtils.class.getSimpleName();

    public static void removeFolder(String path, boolean recursive) {
        Logger.info(TAG, "[>] removeFolder(folder=" + path + ", recursive=" + recursive + ")");
        removeFolder(new File(path), recursive);
        Logger.info(TAG, "[<] removeFolder(folder=" + path + ", recursive=" + recursive + ")");
    }

    public static void removeFolder(File folder, boolean recursive) {
        Logger.info(TAG, "[>] removeFolder(folder=" + folder.getAbsolutePath() + ", recursive=" + recursive + ")");

        // list returns null for a missing path or a non-directory, and then nothing is deleted;
        // the results of delete are ignored.
        String[] files = folder.list();
        if (files != null) {
            for (String file : files) {
                // The suffix check applies to folders too, so a folder whose name ends in ".db" is
                // never entered.
                if (!file.endsWith(".db")) {
                    File fileHandle = new File(folder, file);
                    if (!fileHandle.isDirectory()) {
                        fileHandle.delete();
                    } else if (recursive) {
                        removeFolder(fileHandle, recursive);
                    }
                }
            }
        }

        Logger.info(TAG, "[<] removeFolder(folder=" + folder.getAbsolutePath() + ", recursive=" + recursive + ")");
    }

}
