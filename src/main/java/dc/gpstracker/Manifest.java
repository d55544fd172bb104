package dc.gpstracker;

/**
 * Inner-class container used to represent the merged application's manifest
 * entry.
 */
public final class Manifest {
  /**
   * Permissions added by this module.
   */
  public static final class permission {
    /**
     * Permission name built from the application package; it must match the manifest declaration.
     */
    public static final String C2D_MESSAGE = "dc.gpstracker.permission.C2D_MESSAGE";
  }
}
