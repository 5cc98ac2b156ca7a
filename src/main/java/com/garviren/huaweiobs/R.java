package com.garviren.huaweiobs;

/**
 * No resource.
 */
public final class R {
    private R(){}
}
