/*
 * Checks that a freshly built Glide picks up the app's module named in the manifest and so prefers
 * ARGB_8888 decoding.
 */
package com.elvaria.Baby.Knitting.Patterns;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheModuleTheManifestNames() {
        // Without the tear-down an instance from an earlier test would be returned instead of a
        // new one.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
