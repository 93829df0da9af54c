/*
 * Holds three static, non-final int resource identifiers; the abstract class cannot be
 * instantiated directly.
 */
package app.res;

public abstract class ResourceIds {
    // Resource IDs.
    public static int idFirst = 0x7f08006d;
    public static int idSecond = 0x7f0800c2;
    public static int idThird = 0x7f080103;
}
