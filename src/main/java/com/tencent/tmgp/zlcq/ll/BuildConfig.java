package com.tencent.tmgp.zlcq.ll;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
