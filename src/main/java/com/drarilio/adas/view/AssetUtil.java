/*
 * Opens files from the app's assets through one AssetManager held by a lazily created singleton.
 * getFile returns a stream the caller must close, or null if the asset cannot be opened.
 */
package com.drarilio.adas.view;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {
    private static AssetUtil sInstance;
    private AssetManager mAssetManager;

    private AssetUtil(Context context) {
        mAssetManager = context.getAssets();
    }

    /**
     * The first caller's Context supplies the AssetManager; contexts passed on later calls are
     * ignored.
     */
    public static AssetUtil getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AssetUtil.class) {
                if (sInstance == null) {
                    sInstance = new AssetUtil(context);
                }
            }
        }
        return sInstance;
    }

    public InputStream getFile(String filePath) {
        try {
            return mAssetManager.open(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
