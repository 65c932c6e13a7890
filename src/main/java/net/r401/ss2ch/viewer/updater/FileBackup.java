/*
 * Reports whether the old history.db exists in the app's database directory; AppUpdater uses this
 * to decide whether to convert.
 */
package net.r401.ss2ch.viewer.updater;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class FileBackup extends Thread {

    public static Boolean hasDatabase(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        String v1Db = cw.getDatabasePath("history.db").toString();
        return new File(v1Db).exists();
    }
}
