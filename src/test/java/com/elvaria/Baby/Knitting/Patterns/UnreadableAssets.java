/*
 * Shadows the asset manager so that opening an asset fails with FileNotFoundException when its
 * path starts with the static folder prefix, whether it is opened as a stream or as a file
 * descriptor. Every other path goes to Robolectric's own implementation.
 */
package com.elvaria.Baby.Knitting.Patterns;

import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric's own asset manager, but the assets of one gallery folder cannot be opened.
 */
@Implements(AssetManager.class)
public class UnreadableAssets extends ShadowArscAssetManager14 {
    /**
     * An empty value turns the blocking off, and a test sets a prefix to turn it on. Matching is
     * by plain prefix, so "gallery1" would also block "gallery10/a.jpg".
     */
    static String folder = "";

    @Implementation
    protected static long nativeOpenAsset(long ptr, String fileName, int accessMode) throws FileNotFoundException {
        if (!folder.isEmpty() && fileName.startsWith(folder)) {
            throw new FileNotFoundException(fileName);
        }
        return ShadowArscAssetManager14.nativeOpenAsset(ptr, fileName, accessMode);
    }

    @Implementation
    protected static ParcelFileDescriptor nativeOpenAssetFd(long ptr, String fileName, long[] outOffsets) throws IOException {
        if (!folder.isEmpty() && fileName.startsWith(folder)) {
            throw new FileNotFoundException(fileName);
        }
        return ShadowArscAssetManager14.nativeOpenAssetFd(ptr, fileName, outOffsets);
    }
}
