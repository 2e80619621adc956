package com.syrerix.circlespread;

public final class R {

    private R() {
    }
}
