/*
 * clearWebCookies deletes four named WebView database files under a given directory, then empties
 * the app cache directory through clearFolder. clearFolder walks a directory tree depth-first and
 * deletes every entry last modified before a cutoff of a number of days ago. It returns how many
 * deletes succeeded.
 */
package com.fenrotix.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Date;

public class FileIoUtil {

    public static void clearWebCookies(Context context, String strFilePath){
        // File.delete just returns false for a file that does not exist, so absent databases are
        // skipped silently.
        new File(strFilePath+"/webview.db").delete();
        new File(strFilePath+"/webview.db-journal").delete();
        new File(strFilePath+"/webviewCookiesChromium.db").delete();
        new File(strFilePath+"/webviewCookiesChromiumPrivate.db").delete();
        // numDays 0 puts the cutoff at the current moment, so nearly everything in the cache is
        // removed.
        clearFolder(context.getCacheDir(), 0);
    }

    /**
     * 清除資料夾
     * @param dir           要清除的資料夾
     * @param numDays       預計存活天數
     * @return int          刪除的檔案數
     */
    public static int clearFolder(File dir,  int numDays){
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory())
        {
            try
            {
                for (File child : dir.listFiles())
                {
                    if (child.isDirectory() )
                    {
                        // Children are cleared first so that a subdirectory may already be empty
                        // when its own delete is tried; a directory that still holds files fails
                        // to delete and is not counted.
                        deletedFiles += clearFolder(child, numDays);
                    }
                    // The int days times the long DAY_IN_MILLIS yields a long; for example,
                    // numDays 2 puts the cutoff 172,800,000 ms before now.
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS)
                    {
                        if (child.delete())
                        {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e)
            {
            }
        }
        return deletedFiles;
    }

}
