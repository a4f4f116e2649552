package com.elritec.jarvis.vcloud;

public final class R {

    private R() {

    }
}
