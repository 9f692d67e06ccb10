/*
 * Holds one style resource id as a constant, assigned in a static initializer.
 */
package app.upload;

public final class DialogStyleRes {

    // style 资源 id
    public static final int styleRes;

    static {
        styleRes = 2131952720;
    }
}
