/*
 * Exposes one permission-name string as a static constant under Manifest.permission.
 */
package it.telveren.flashlight4;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "example.it.flashligth.permission.C2D_MESSAGE"; 
    }
}
