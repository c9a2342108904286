/*
 * The rules that the jobs rest on: fixed-point products and unit vectors, the random ranges, the
 * walls and the label lookup.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hg.HG;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  /**
   * The emulator is started once and shared with JobsTest.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
  }

  @Test
  public void fixedPointProductsAndUnitVectors()
  {
    // 3.0 times 2.0 is 6.0 and -1.0 times 0.5 is -0.5; 20000 times 1.5 overflows int before the
    // shift, which fixedMul avoids by multiplying in long.
    assertEquals(6 << 16, MathUtil.fixedMul(3 << 16, 2 << 16));
    assertEquals(-(1 << 15), MathUtil.fixedMul(-(1 << 16), 1 << 15));
    assertEquals(30000 << 16, MathUtil.fixedMul(20000 << 16, 3 << 15));

    int[] v = { 3 << 16, -4 << 16 };
    // (3, -4) has length 5 and scales to (0.6, -0.8), truncated toward zero: 3 * 65536 / 5 =
    // 39321.6 gives 39321, -4 * 65536 / 5 = -52428.8 gives -52428.
    assertEquals(5 << 16, MathUtil.vectorLength(v));
    assertArrayEquals(new int[] { 39321, -52428 }, v);

    int[] zero = { 0, 0 };
    assertEquals(0, MathUtil.vectorLength(zero));
    assertArrayEquals(new int[] { 0, 0 }, zero);
  }

  @Test
  public void randomNumbersStayInTheirRanges()
  {
    // Six flags for the faces, then four for values -2 to 1 at index 6 + value + 2.
    boolean[] seen = new boolean[6 + 4];

    for (int i = 0; i < 2000; i++)
    {
      int face = MathUtil.randomInt(6);
      int value = MathUtil.randomInRange(-2, 1);
      assertTrue(face >= 0 && face < 6 && value >= -2 && value <= 1);
      seen[face] = true;
      seen[6 + value + 2] = true;
    }

    assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true, true, true }, seen);
    // A bound of 0 gives 0 rather than reaching Random.nextInt.
    assertEquals(0, MathUtil.randomInt(0));
  }

  @Test
  public void aDieIsClampedAtEachWallAndStopsPushingIntoIt()
  {
    synchronized (HG.dice)
    {
      try
      {
        // The top left corner, then the bottom right one, with the wind blowing into it.
        for (int side = -1; side <= 1; side += 2)
        {
          Body die = new Body(6);
          Body[] one = { die };
          // The die starts 5 pixels beyond the corner, with the wind blowing outward.
          die.x = (side < 0) ? -(5 << 16) : ((MathUtil.screenWidth + 5) << 16);
          die.y = (side < 0) ? -(5 << 16) : ((MathUtil.screenHeight + 5) << 16);
          Wind.windX = 100 * side;
          Wind.windY = 100 * side;
          Body.simulate(one);

          // One step clamps each coordinate to a radius inside the wall, and the die counts as
          // still though the wind keeps pushing.
          assertEquals((side < 0) ? Body.radius : ((MathUtil.screenWidth << 16) - Body.radius), die.x);
          assertEquals((side < 0) ? Body.radius : ((MathUtil.screenHeight << 16) - Body.radius), die.y);
          assertTrue(Body.allStill(one));
        }
      }
      finally
      {
        Wind.windX = 0;
        Wind.windY = 0;
      }
    }
  }

  @Test
  public void theLabelLookupAddsAMissingTextOnce()
  {
    // "12" is expected at id 59 of the label table; "31" is added at the end once, and "32" takes
    // the next id.
    assertEquals(59, MathUtil.lookupLabel("12", false));
    int id = MathUtil.lookupLabel("31", false);
    assertEquals(id, MathUtil.lookupLabel("31", false));
    assertEquals("31", MathUtil.labelText(id));
    assertEquals(id + 1, MathUtil.lookupLabel("32", false));
  }
}
