/*
 * Stand-in for the phone's Facebook integration, which can't be had here: creates the
 * SemcFacebook entry point of this stand-in.
 */
package com.sonyericsson.facebook.proxy;

public class SemcFacebookFactory {

    public static SemcFacebook createSemcFacebook() {
        return new SemcFacebook();
    }
}
