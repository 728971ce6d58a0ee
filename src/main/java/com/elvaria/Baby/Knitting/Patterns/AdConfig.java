package com.elvaria.Baby.Knitting.Patterns;

/**
 * Where on a screen an ad is placed.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
