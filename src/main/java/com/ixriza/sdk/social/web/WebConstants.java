package com.ixriza.sdk.social.web;

import android.os.Environment;

import java.io.File;

public class WebConstants {
    /**
     * 网页保存图片的目录：公共图片目录下的 IxriZa
     */
    public static final String DEFAULT_SAVE_IMAGE_DIR = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IxriZa").getAbsolutePath();
}
