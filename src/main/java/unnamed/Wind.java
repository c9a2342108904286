/*
 * Holds the wind and jitter that Body.simulate adds to every live body on each step, in whole
 * pixels per step; 0 means none. A caller sets them.
 */
package unnamed;

public final class Wind
{
  public static int jitter;
  public static int windX;
  public static int windY;
}
