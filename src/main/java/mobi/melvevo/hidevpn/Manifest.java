/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package mobi.melvevo.hidevpn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "mobi.melvevo.hidevpn.permission.C2D_MESSAGE";
    public permission() {}
  }
}
