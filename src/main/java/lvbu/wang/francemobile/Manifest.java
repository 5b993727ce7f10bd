/*
 * Declares the app's custom permission string as a nested constant.
 */
package lvbu.wang.francemobile;

public final class Manifest {

    public static final class permission {
        public static final String bridge = "lvbu.wang.racer.smartbike.andpermission.bridge";
    }
}
