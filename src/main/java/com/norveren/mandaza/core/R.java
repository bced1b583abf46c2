package com.norveren.mandaza.core;

public final class R {
    private R() {
    }
}
