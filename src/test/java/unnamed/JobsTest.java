/*
 * One test a job of the game, run through hg.HG in MicroEmulator: start, roll, faces, pause and
 * resume, screen size change, keys, sound slots, wind and jitter, the helpers over one array of
 * dice, and a die of an unlisted level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import hg.HG;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class JobsTest
{
  /**
   * Game.start launches the emulator only on its first call, so every test here shares one running
   * MIDlet and its HG.dice array; tests that touch shared state hold that array's lock so the game
   * thread cannot step or reorder the dice meanwhile.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
  }

  /**
   * Checks every die of HG.dice against a box of width by height pixels in 16.16; withinWalls
   * narrows each side by Body.radius, so with width 100 x must lie from radius to (100 << 16) -
   * radius.
   */
  private static void assertInside(int width, int height, boolean withinWalls) throws Exception
  {
    int margin = withinWalls ? Body.radius : 0;

    for (int i = 0; i < HG.dice.length; i++)
    {
      Body die = HG.dice[i];
      assertTrue(die.x >= margin && die.x <= ((width << 16) - margin));
      assertTrue(die.y >= margin && die.y <= ((height << 16) - margin));
    }
  }

  @Test
  public void startShowsTheFullScreenCanvasWithEightDice() throws Exception
  {
    assertTrue(Game.display().getCurrent() instanceof GameCanvas);
    assertTrue(Game.display().isFullScreenMode());
    assertEquals(Game.canvas.getWidth(), MathUtil.screenWidth);
    assertEquals(8, HG.dice.length);

    // Holding the lock keeps the game thread from moving or reordering the dice while they are
    // checked.
    synchronized (HG.dice)
    {
      assertInside(MathUtil.screenWidth, MathUtil.screenHeight, false);
    }
  }

  @Test
  public void fireRollsTheDiceUntilTheyRestWithinTheWalls() throws Exception
  {
    // The sum of two coordinates stands for the dice's positions, so the roll must move at least
    // one of them.
    int before = HG.dice[0].x + HG.dice[1].y;
    // Game.roll waits for rolling to turn true and then false, so on return Body.simulate has
    // stopped moving the dice.
    Game.roll();

    synchronized (HG.dice)
    {
      assertNotEquals(before, HG.dice[0].x + HG.dice[1].y);
      assertTrue(Body.allStill(HG.dice));
      assertInside(MathUtil.screenWidth, MathUtil.screenHeight, true);

      for (int i = 0; i < HG.dice.length; i++)
      {
        // A face is an index from 0 to the die's level minus 1; the level is read by reflection as
        // the field is private.
        assertTrue(HG.dice[i].face >= 0 && HG.dice[i].face < Game.level(HG.dice[i]));
      }
    }
  }

  @Test
  public void aDieAtRestShowsItsPipsItsNumberOrItsLabel()
  {
    Body six = new Body(6);
    // At frameTime 0 a six shows pips, each expected to be 16 pixels of 0x202020, so face 2 (three
    // pips) gives 48.
    assertEquals(16 * (six.face + 1), Game.count(Game.paint(six, 0), 0x202020));

    Body eight = new Body(8);
    // The same eight shows a number sprite in 0x202080 at frameTime 0 and the label "8" at 700, so
    // what a face shows depends on HG.frameTime.
    assertTrue(Game.count(Game.paint(eight, 0), 0x202080) > 0);
    assertTrue(Game.showsLabel(Game.paint(eight, 700), "8"));
  }

  @Test
  public void hidingTheCanvasPausesTheGameAndItsSoundsAndStartAppResumes() throws Exception
  {
    // A new player for slot 12 first, since the emulator's players close themselves when they end.
    Game.freshSlot(12);
    MathUtil.playSound(12);
    // A device's player stays prefetched after its start. Slot 12 has no flag 2, so pausing closes
    // that player as it drops it.
    boolean[] closed = { false };
    // The proxy records whether close is called, answers PREFETCHED to getState and null to every
    // other method.
    Game.players()[12] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
        (player, method, arguments) ->
        {
          closed[0] |= method.getName().equals("close");
          return method.getName().equals("getState") ? Player.PREFETCHED : null;
        });
    // Showing another screen hides the canvas, which must leave HG paused.
    Display.getDisplay(HG.midlet).setCurrent(new Form("call"));
    Game.waitFor(() -> HG.paused);
    // Index 132 is slot 12's play state (12 * 11); pausing sets it to 3.
    assertEquals(3, MathUtil.musicData[132]);
    assertTrue(closed[0]);
    // While paused, the game thread adds no time, so frameTime stays unchanged across four 50 ms
    // steps.
    int frameTime = HG.frameTime;
    Thread.sleep(200);
    assertEquals(frameTime, HG.frameTime);

    // A second startApp takes HG's resume branch because midlet is already set: paused clears and
    // slot 12's state drops to 0.
    MIDletBridge.getMIDletAccess().startApp();
    Display.getDisplay(HG.midlet).setCurrent(Game.canvas);
    assertFalse(HG.paused);
    assertEquals(0, MathUtil.musicData[132]);
    Game.waitFor(() -> HG.frameTime > frameTime);
  }

  @Test
  public void theWallsFollowASmallerScreen() throws Exception
  {
    int width = MathUtil.screenWidth;
    int height = MathUtil.screenHeight;
    // The canvas passes the new size to HG.sizeChanged, which sets MathUtil's screen size and
    // resets the world; the roll must then keep every die inside 100 by 80.
    Game.canvas.sizeChanged(100, 80);

    try
    {
      Game.roll();
      synchronized (HG.dice)
      {
        assertInside(100, 80, true);
      }
    }
    finally
    {
      // The size is restored so later tests see the full screen again.
      Game.canvas.sizeChanged(width, height);
    }
  }

  @Test
  public void keysFoldOntoOneCodeAndKeepTheirState() throws Exception
  {
    // The emulator's key code -1 is expected under 1 and never under -1, while -7 keeps its own
    // code.
    Game.display().keyPressed(-1);
    Game.display().keyPressed(-7);
    Game.waitFor(() -> HG.keyState(1) == 1 && HG.keyState(-7) == 1);
    assertEquals(0, HG.keyState(-1));

    // Releasing 1 clears the key that was pressed as -1.
    Game.display().keyReleased(1);
    Game.display().keyReleased(-7);
    Game.waitFor(() -> HG.keyState(1) == 0 && HG.keyState(-7) == 0);
  }

  @Test
  public void aFastWallHitStartsTheHitSoundWhoseEventsReachTheSlot() throws Exception
  {
    // Both hit-sound slots get new players so their states start at 1.
    Game.freshSlot(11);
    Game.freshSlot(12);

    synchronized (HG.dice)
    {
      // A jump of 1000 ms puts this hit well past any earlier hit sound.
      HG.frameTime += 1000;
      Game.wallHit();
      // Index 121 is slot 11's state and 132 slot 12's; at difficulty 0 only slot 11 plays and
      // goes to 0.
      assertEquals(0, MathUtil.musicData[121]);
      assertEquals(1, MathUtil.musicData[132]);

      // At difficulty 3 slot 12 plays, held back within 200 ms of the last hit sound.
      HG.difficulty = 3;
      HG.frameTime += 199;
      Game.wallHit();
      // At 199 ms slot 12 stays at 1; one more millisecond reaches 200 and it plays.
      assertEquals(1, MathUtil.musicData[132]);
      HG.frameTime += 1;
      Game.wallHit();
      HG.difficulty = 0;
      assertEquals(0, MathUtil.musicData[132]);
    }

    // An error event on slot 12's player sets its state back to 1; slot 11 returns to 1 once its
    // own player's events arrive.
    MathUtil.musicPlayers.playerUpdate(Game.players()[12], "error", null);
    assertEquals(1, MathUtil.musicData[132]);
    Game.waitFor(() -> MathUtil.musicData[121] == 1);
  }

  @Test
  public void windAndJitterPushDiceAtRest()
  {
    synchronized (HG.dice)
    {
      // windX, then jitter, then neither.
      int[][] settings = { { 100, 0 }, { 0, 100 }, { 0, 0 } };

      // The finally block resets wind and jitter so other tests and the game thread see none.
      try
      {
        for (int i = 0; i < settings.length; i++)
        {
          Wind.windX = settings[i][0];
          Wind.jitter = settings[i][1];
          Body die = new Body(6);
          Body[] one = { die };
          die.x = 88 << 16;
          die.y = 100 << 16;
          Body.simulate(one);
          Body.simulate(one);
          // Two steps move a die resting at (88, 100) only when windX or jitter is set; with both
          // 0 it stays put, hence i != 2.
          assertEquals(i != 2, (die.x != (88 << 16)) || (die.y != (100 << 16)));
        }
      }
      finally
      {
        Wind.windX = 0;
        Wind.jitter = 0;
      }
    }
  }

  @Test
  public void theHelpersCountOrderAndCycleOneArray()
  {
    Body a = new Body(6);
    Body removed = new Body(4);
    Body caught = new Body(8);
    Body d = new Body(10);
    Body[] dice = { a, removed, caught, d };
    removed.removed = true;
    caught.caught = true;
    removed.face = 2;
    caught.face = 3;
    a.x = 80 << 16;
    d.x = 80 << 16;

    // Removed and caught bodies are left out of the active count, so with two active dice next and
    // previous of one give the other, wrapping around.
    assertEquals(2, Body.countActive(dice));
    assertEquals(1, Body.countCaught(dice));
    assertEquals(d, Body.nextActive(dice, a));
    assertEquals(a, Body.nextActive(dice, d));
    assertEquals(d, Body.previousActive(dice, a));
    assertEquals(a, Body.previousActive(dice, d));

    a.y = 150 << 16;
    d.y = 70 << 16;
    Body.sortByDepth(dice);
    // Caught and removed bodies come first, then live ones by ascending y: d at 70 before a at
    // 150.
    assertArrayEquals(new Body[] { caught, removed, d, a }, dice);

    // Rolled from mid-screen, the one live die of this pair reaches no wall in one step.
    Body[] pair = { removed, a };
    a.x = (MathUtil.screenWidth << 16) / 2;
    a.y = (MathUtil.screenHeight << 16) / 2;

    synchronized (HG.dice)
    {
      // The four dice as placed are not congested, while the pair is right after randomizeBodies.
      assertFalse(Body.isCongested(dice));
      Body.randomizeBodies(pair);
      assertTrue(Body.isCongested(pair));
    }
  }

  @Test
  public void aDieOfAnUnlistedLevelShowsItsOwnLabel()
  {
    Body seven = new Body(7);
    // Level 7 is not in HG's list; it shows its label at frameTime 0 and a number sprite at 600,
    // the reverse of the eight at 0 and 700.
    assertTrue(Game.showsLabel(Game.paint(seven, 0), "7"));
    assertTrue(Game.count(Game.paint(seven, 600), 0x202080) > 0);
  }
}
