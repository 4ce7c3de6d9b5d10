/*
 * Exposes one constant string, a permission name, inside a nested permission class.
 */
package spl.infojunction.therealnews;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="spl.magnumtech.therealnews.permission.C2D_MESSAGE";
  }
}
