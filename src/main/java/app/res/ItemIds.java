/*
 * Holds one literal int identifier, sizeId, as a constant.
 */
package app.res;

public final class ItemIds {
    public static final int sizeId = 2131165300;
}
