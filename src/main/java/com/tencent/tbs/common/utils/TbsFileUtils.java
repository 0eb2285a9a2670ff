/*
 * Places the ad data in a fixed file under the context's files directory; the file need not exist
 * yet.
 */
package com.tencent.tbs.common.utils;

import android.content.Context;

import java.io.File;

public class TbsFileUtils {
    /**
     * The ad data file, in the app's private files.
     */
    public static File getTbsAdDataJsonFile(Context context) {
        return new File(context.getFilesDir(), "tbs_ad_data");
    }
}
