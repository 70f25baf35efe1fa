// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base; the real
// client needs the Play services app on the device): the key of an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
