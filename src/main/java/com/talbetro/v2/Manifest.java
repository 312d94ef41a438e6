/*
 * Holds the app's custom permission names as string constants for use in code.
 */
package com.talbetro.v2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talbetro.v2.permission.C2D_MESSAGE";
        public static final String MESSAGE="com.talbetro.v2.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="com.talbetro.v2.permission.MIPUSH_RECEIVE";
    }
}
