/*
 * Holds one mutable static int: the recyclerViewStyle attribute id.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130904062;
}
