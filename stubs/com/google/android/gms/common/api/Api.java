/*
 * Stand-in for Google Play services' Api: the key of an API added to a GoogleApiClient, typed by
 * the options it takes.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
