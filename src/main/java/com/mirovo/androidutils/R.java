package com.mirovo.androidutils;

public final class R {
    private R() {}
}
