package com.pellenor.p2p;

public final class R {
    private R() {}
}
