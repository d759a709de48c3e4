/*
 * Holds the full name of this package's custom C2D_MESSAGE permission for code references.
 */
package com.pelnodex.pelnodex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelnodex.pelnodex.permission.C2D_MESSAGE";
    }
}
