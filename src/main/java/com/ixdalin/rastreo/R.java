package com.ixdalin.rastreo;

public final class R {
    private R() {}
}
