/*
 * Simulates and draws a set of round bodies moving inside the screen rectangle, with positions and
 * velocities in 16.16 fixed point. resetWorld must run first to set the bounds and the shared
 * radius. randomizeBodies then gives every remaining body a random velocity and runs one simulate
 * step, and simulate is called again for each later step. Each step moves the bodies, separates
 * overlapping pairs over four passes while trading velocity along the contact, bounces and slows
 * bodies at walls, adds wind, then damps them and picks a sprite state through updateState. The
 * draw methods read the resulting position, state and animation frame, and the static helpers
 * count, order and cycle through the bodies of one array.
 */
package unnamed;

import hg.HG;

import javax.microedition.lcdui.Graphics;

public final class Body
{
  // Position in 16.16 fixed point.
  public int x;
  public int y;

  // Velocity in 16.16 fixed point.
  private int vx;
  private int vy;

  private int pushX, pushY;

  /**
   * A hit flag means the body touches that wall, either directly through clampToBounds or passed
   * on from a neighbour pressed against it; damp uses these flags to zero velocity that points
   * into the wall.
   */
  private boolean hitLeft, hitRight, hitTop, hitBottom;
  /**
   * An impact flag means the body met that wall while moving toward it or standing still; simulate
   * reverses the matching velocity component only when one of these is set.
   */
  private boolean leftImpact, rightImpact, topImpact, bottomImpact;

  /**
   * Running sum of |vx| + |vy|; updateState resets it after it passes 65536000 while the body is
   * above the warn speed.
   */
  private int distanceTravelled;
  private int level;
  /**
   * Selects the Layouts.pointIndices row for an idle level-6 body, is passed as face + 1 to
   * drawFrame for other idle bodies, and is the sort key for removed or caught bodies in
   * sortByDepth.
   */
  public int face;
  /**
   * Animation counter; animFrame is this value modulo the frame count of the current state.
   */
  private int cycle;
  private int animFrame;
  private int state;

  public boolean removed;
  public boolean caught;

  public static int nearestDistance;
  /**
   * HG.frameTime of the last hit sound; all bodies share it, so the sound plays at most once per
   * 200 frameTime units.
   */
  private static int lastHitTime;

  // State codes for this body's level.
  private int idleState;  // sprite drawn with label overlay
  private int warnState;  // medium-speed sprite
  private int dangerState; // fast sprite (same as warn in current design)

  // Collision effect position in pixels.
  private int effectX, effectY;

  // Collision effect animation timer; restarted at 0 on a hard collision.
  private int effectTimer = Integer.MAX_VALUE;

  private int labelId;
  /**
   * Value of (HG.frameTime / 500) % 6 at which an idle body shows its label text; the default
   * level case leaves it at 0.
   */
  private int labelPhase;

  private static int tickCount = 0;
  
  /**
   * Top edge for y in clampToBounds, while the left edge is always 0.
   */
  public static int floorY = 0;

  // Room dimensions in fixed point, from the screen size.
  private static int boundsWidth;
  private static int boundsHeight;

  // ---- Physics constants --------------------------------------------------

  private static int speedNormal = 62259;
  /**
   * Velocity multipliers applied on every step after bouncing: speedFull for idle bodies and a
   * blend built from speedNormal for all others, as worked out in simulate.
   */
  private static int speedFull   = 29491;

  /**
   * Bounds of the random factor that scales a velocity component when it reverses at a wall.
   */
  private static int maxSpeed  = 62259;
  private static int minSpeed  = 49152;

  /**
   * A wall bounce faster than this on either axis may play the hit sound.
   */
  private static int overSpeedLimit = 26214400;
  /**
   * damp zeroes velocity components below this value, and a contact stronger than four times it
   * starts the collision effect.
   */
  private static int stopThreshold  = 1966080;

  /**
   * One unit in 16.16; simulate moves bodies by velocity times a tenth of this and probes one unit
   * ahead when passing wall flags along.
   */
  private static int separationStep = 65536;

  /**
   * Scratch vectors shared by all bodies; their contents only hold meaning while simulate handles
   * a single pair.
   */
  private static int[] separation       = new int[2];
  private static int[] relativeVelocity = new int[2];
  /**
   * Contact radius, half the height of sprite 12 in fixed point, set by resetWorld; two bodies
   * touch when their centres are closer than twice this.
   */
  public  static int radius;

  // ---- Constructor --------------------------------------------------------

  private Body() { }

  /**
   * Places the body at a random point anywhere on the screen and picks its three sprite states,
   * label and label phase from its level. Levels not listed reuse the last set of states, look up
   * the label from the level's decimal text and keep labelPhase at 0.
   */
  public Body(int level)
  {
    this.level   = level;
    removed      = false;
    caught       = false;

    x = MathUtil.randomInRange(0, MathUtil.screenWidth << 16);
    y = MathUtil.randomInRange(0, MathUtil.screenHeight << 16);

    switch (level)
    {
      case 4:
      {
        idleState   = 17;
        warnState   = 18;
        dangerState = 18;
        labelId     = 62;
        labelPhase  = 1;
        break;
      }

      case 6:
      {
        idleState   = 12;
        warnState   = 14;
        dangerState = 14;
        labelId     = 63;
        labelPhase  = -1;
        break;
      }

      case 8:
      {
        idleState   = 19;
        warnState   = 20;
        dangerState = 20;
        labelId     = 64;
        labelPhase  = 1;
        break;
      }

      case 10:
      {
        idleState   = 21;
        warnState   = 22;
        dangerState = 22;
        labelId     = 57;
        labelPhase  = 1;
        break;
      }

      case 12:
      {
        idleState   = 23;
        warnState   = 24;
        dangerState = 24;
        labelId     = 59;
        labelPhase  = 1;
        break;
      }

      case 20:
      {
        idleState   = 25;
        warnState   = 26;
        dangerState = 26;
        labelId     = 60;
        labelPhase  = 1;
        break;
      }

      case 30:
      {
        idleState   = 27;
        warnState   = 28;
        dangerState = 28;
        labelId     = 61;
        labelPhase  = 1;
        break;
      }

      case 100:
      {
        idleState   = 29;
        warnState   = 30;
        dangerState = 30;
        labelId     = 58;
        labelPhase  = 1;
        break;
      }
      
      default:
      {
        idleState   = 29;
        warnState   = 30;
        dangerState = 30;
        labelId     = MathUtil.lookupLabel(String.valueOf(level), false);
        break;
      }  

    }

    // face and cycle are seeded through MathUtil.randomInt; velocity is still zero here, so
    // updateState picks the first state from the speed tests with a speed of 0.
    face = MathUtil.randomInt(level);
    cycle = MathUtil.randomInt(Integer.MAX_VALUE);

    updateState();
  }

  /**
   * Draws the sprite centred on the body's pixel position, then, only in the idle state, an
   * overlay: dots from Layouts for level 6, or else either the drawFrame output or the label text.
   */
  final public void draw(Graphics g)
  {
    if (removed) // destroyed
    {
      return;
    }

    // Converts fixed point to whole pixels, for example x = 3276800 gives cx = 50.
    int cx = x / 65536;
    int cy = y / 65536;
    
    //Draw shape
    MathUtil.drawSprite(g, cx, cy, state, animFrame);
    
    if (state == idleState)
    {
      // Top-left corner of the sprite, which the Layouts offsets are measured from.
      int left  = (cx - (MathUtil.spriteWidth(state) / 2));
      int top   = (cy - (MathUtil.spriteHeight(state) / 2));

      switch (level)
      {
        case 6:
        {
          // face selects which dots to show and must index one of the six rows, and animFrame
          // selects one of the four offset rows, so it must stay below 4 here.
          int[] coords = Layouts.pointIndices[face];

          for (int i = 0; i < coords.length; i++)
          {
            MathUtil.drawImage(g,
              (left + Layouts.xOffsets[animFrame][coords[i]]),
              (top + Layouts.yOffsets[animFrame][coords[i]]), 15);
          }
          break;
        }

        default:
        {
          // The phase steps through 0 to 5, moving on every 500 frameTime units, and the label
          // shows during one phase in six. With labelPhase 1 and frameTime 1200, 1200 / 500 = 2, so
          // drawFrame is used; between 500 and 999 the label shows.
          if ((((HG.frameTime / 500) % 6) != labelPhase))
          {
            MathUtil.drawFrame(g, (x / 65536), (y / 65536), (face + 1), (Graphics.HCENTER | Graphics.VCENTER), 51);
          }
          else
          {
            g.setFont(MathUtil.font(0));
            g.setColor(0x404040);
            // Centred horizontally and raised by half the font height, so the text sits on the
            // body's centre.
            g.drawString(MathUtil.labelText(labelId), (x / 65536), ((y / 65536) - (MathUtil.fontHeight(0) / 2)), (Graphics.HCENTER | Graphics.TOP));
          }
        }
      }
    }
  }

  /**
   * Draws the shadow image at the body's pixel position; removed bodies draw nothing, as in draw.
   */
  final public void drawShadow(Graphics g)
  {
    if (removed)
    {
      return;
    }
    MathUtil.drawImage(g, (x / 65536), (y / 65536), HG.shadowImage);
  }

  /**
   * The effect sprite shows each frame for two calls and stops once effectTimer reaches twice the
   * frame count of sprite 16, so 4 frames stay visible for 8 calls. The starting value
   * Integer.MAX_VALUE keeps it hidden until simulate sets the timer to 0.
   */
  final public void drawEffect(Graphics g)
  {
    // The effect animation does not advance while paused.
    if (effectTimer < (MathUtil.frameCount(16, 2) << 1))
    {
      if (!HG.paused)
      {
        MathUtil.drawSprite(g, effectX, effectY, 16, (effectTimer++ / 2));
      }
      else
      {
        MathUtil.drawSprite(g, effectX, effectY, 16, (effectTimer / 2));
      }
    }
  }

  /**
   * Must run before simulate, because it sets the bounds and radius that the collision code reads
   * and moves the top wall back to 0. A sprite 12 height of 24 pixels gives radius 12 << 16 =
   * 786432.
   */
  public static void resetWorld()
  {
    Body.floorY  = 0;
    Body.tickCount = 0;
    boundsWidth  = MathUtil.screenWidth << 16;
    boundsHeight = MathUtil.screenHeight << 16;
    radius       = ((MathUtil.spriteHeight(12) << 16) / 2);
  }

  /**
   * Counts the bodies that are removed or caught, not the ones still in play.
   */
  public static int countActive(Body[] bodies)
  {
    int n = 0;

    for (int i = 0; i < bodies.length; i++)
    {
      if (bodies[i].removed || bodies[i].caught)
      {
        n++;
      }
    }

    return n;
  }

  public static int countCaught(Body[] bodies)
  {
    int n = 0;

    for (int i = 0; i < bodies.length; i++)
    {
      if (bodies[i].caught)
      {
        n++;
      }
    }

    return n;
  }

  /**
   * Returns true only when every body's velocity, after damp, is at most stopThreshold on both
   * axes. It damps each body as a side effect and returns at the first moving one, so the bodies
   * after it are left undamped.
   */
  public static boolean allStill(Body[] bodies)
  {
    for (int i = 0; i < bodies.length; i++)
    {
      bodies[i].damp();

      if (Math.abs(bodies[i].vx) > Body.stopThreshold)
      {
        return false;
      }

      if (Math.abs(bodies[i].vy) > Body.stopThreshold)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * count ends as the live bodies that are not idle and touch no wall, and the result is whether
   * these make up more than half of the live bodies. For example, 6 bodies with 1 caught give
   * total 5; if 2 of the rest are idle, count is 3, and 3 > 5 / 2 = 2 returns true.
   */
  public static boolean isCongested(Body[] bodies)
  {
    int count = bodies.length;
    int total = bodies.length;

    for (int i = 0; i < bodies.length; i++)
    {
      if (bodies[i].removed || bodies[i].caught)
      {
        total--;
        count--;
      }
      else if ((bodies[i].state == bodies[i].idleState))
      {
    	count--;
      }
      else if ((bodies[i].hitRight || bodies[i].hitLeft || bodies[i].hitBottom || bodies[i].hitTop))
      {
        count--;
      }
    }

    if (count > (total / 2))
    {
      return true;
    }

    return false;
  }

  /**
   * Clears caught and the effect on every body, including removed ones, and gives each live body a
   * speed between 19660800 and 32768000 on each axis with an independent random sign. Resetting
   * lastHitTime holds back the hit sound for 200 frameTime units.
   */
  public static void randomizeBodies(Body[] bodies)
  {
    Body.lastHitTime     = HG.frameTime;
    Body.nearestDistance = Integer.MAX_VALUE;
    boundsWidth          = MathUtil.screenWidth << 16;
    boundsHeight         = MathUtil.screenHeight << 16;

    for (int i = 0; i < bodies.length; i++)
    {
      bodies[i].caught                = false;
      bodies[i].effectTimer           = Integer.MAX_VALUE;

      if (!bodies[i].removed)
      {
        bodies[i].face = MathUtil.randomInt(bodies[i].level);

        if (MathUtil.randomBool())
        {
          bodies[i].vx = MathUtil.randomInRange(19660800, 32768000);
        }
        else
        {
          bodies[i].vx = MathUtil.randomInRange(-32768000, -19660800);
        }

        if (MathUtil.randomBool())
        {
          bodies[i].vy = MathUtil.randomInRange(19660800, 32768000);
        }
        else
        {
          bodies[i].vy = MathUtil.randomInRange(-32768000, -19660800);
        }
      }
    }

    Body.simulate(bodies);
  }

  // Picks the sprite from the current speed and advances the animation.
  private void updateState()
  {
    // Speed is the sum of the absolute components, not the Euclidean length: vx = vy = 6553600
    // gives 13107200, which is above the 9830400 warn threshold.
    int speed = (Math.abs(vx) + Math.abs(vy));

    // The danger test passes the speed through MathUtil.randomInt, while the warn test uses the raw
    // speed; both branches reseed face.
    if (MathUtil.randomInt(speed) > 22937600)
    {
      face = MathUtil.randomInt(level);
      state = dangerState;
    }
    else if (speed > 9830400)
    {
      face = MathUtil.randomInt(level);
      state = warnState;
    }
    else
    {
      state = idleState;
    }

    distanceTravelled += Math.abs(vx);
    distanceTravelled += Math.abs(vy);

    // After 65536000 of travel above warn speed the counter restarts. cycle is then reseeded
    // unless the body is idle, in which case it steps up or down by the sign of the vx and vy
    // product, wrapping between 0 and Integer.MAX_VALUE.
    if (distanceTravelled > 65536000 && (speed > 9830400))
    {
      distanceTravelled = 0;

      if (state != idleState)
      {
        cycle = MathUtil.randomInt(Integer.MAX_VALUE);
      }
      else
      {
        if (MathUtil.fixedMul(vx, vy) > 0)
        {
          if (cycle < Integer.MAX_VALUE)
          {
            cycle++;
          }
          else
          {
            cycle = 0;
          }
        }
        else if (MathUtil.fixedMul(vx, vy) < 0)
        {
          if (cycle > 0)
          {
            cycle--;
          }
          else
          {
            cycle = Integer.MAX_VALUE;
          }
        }
      }
    }

    // A level-6 idle body touching a wall rounds cycle down to a multiple of 4; with four frames,
    // a cycle of 10 becomes 8 and its animation frame becomes 0.
    if ((hitTop || hitBottom || hitLeft || hitRight) && (state == idleState))
    {
      switch (level)
      {
        case 6:
        {
          animFrame  = 0;
          cycle     -= (cycle % 4);
          break;
        }

        default:
        {
          break;
        }
      }
    }

    // Wraps cycle into the frame range of the sprite state chosen above.
    animFrame = cycle % MathUtil.frameCount(state, 2);
  }

  /**
   * Bubble sort, ascending by x + 2·y for live bodies and by -face for removed or caught ones,
   * repeating passes until one makes no swap. For example, a body at (10, 5) has key 20 and one at
   * (30, 0) has key 30, so the first stays ahead.
   */
  public static void sortByDepth(Body[] bodies)
  {
    boolean swapped;

    do
    {
      swapped = false;

      for (int i = 0; i < (bodies.length - 1); i++)
      {
        Body a = bodies[i];
        Body b = bodies[i + 1];

        int da = (a.removed || a.caught) ? (-a.face) : (a.x + (a.y << 1));
        int db = (b.removed || b.caught) ? (-b.face) : (b.x + (b.y << 1));

        if (da > db)
        {
          bodies[i]     = bodies[i + 1];
          bodies[i + 1] = a;
          swapped        = true;
        }
      }
    } while (swapped);
  }

  /**
   * Returns the first live body after current, wrapping to the start; a null or unknown current
   * starts the search at index 0. If current is the only live body it is returned again, null
   * comes back when no body is live, and the array must not be empty.
   */
  public static Body nextActive(Body[] bodies, Body current)
  {
    int start = 0;

    if (current != null)
    {
      for (int i = 0; i < bodies.length; i++)
      {
        if (bodies[i] == current)
        {
          start = ((i + 1) % bodies.length);
          break;
        }
      }
    }

    int i = start;

    do
    {
      if (!bodies[i].removed && !bodies[i].caught)
      {
        return bodies[i];
      }
      i = ((i + 1) % bodies.length);
    } while (i != start);

    return null;
  }

  /**
   * Walks backwards, like nextActive does forwards; a null or unknown current starts the search at
   * index 0 rather than at the end.
   */
  public static Body previousActive(Body[] bodies, Body current)
  {
    int start = 0;

    for (int i = 0; i < bodies.length; i++)
    {
      if (bodies[i] == current)
      {
        start = (i - 1);

        if (start < 0)
        {
          start = (bodies.length - 1);
        }

        break;
      }
    }

    int i = start;

    do
    {
      if (!bodies[i].removed && !bodies[i].caught)
      {
        return bodies[i];
      }
      i--;

      if (i < 0)
      {
        i = (bodies.length - 1);
      }
    } while (i != start);

    return null;
  }

  /**
   * Runs one physics step in a fixed order: wall flags from clamping steer which body of a pair
   * moves, and the flags passed along in the look-ahead pass decide what damp zeroes at the end.
   */
  public static void simulate(Body[] bodies)
  {
    // Reorders the caller's array in place, swapping each slot with the index that
    // MathUtil.randomInt(bodies.length) returns, so the pair order below and any earlier
    // sortByDepth order depend on that call.
    for (int i = 0; i < bodies.length; i++)
    {
      Body tmp = bodies[i];
      int  j   = MathUtil.randomInt(bodies.length);

      bodies[i] = bodies[j];
      bodies[j] = tmp;
    }

    for (int i = 0; i < bodies.length; i++)
    {
      //Clear all flags
      bodies[i].hitRight    = false;
      bodies[i].hitLeft     = false;
      bodies[i].hitBottom   = false;
      bodies[i].hitTop      = false;
      bodies[i].rightImpact = false;
      bodies[i].leftImpact  = false;
      bodies[i].bottomImpact = false;
      bodies[i].topImpact   = false;

      bodies[i].pushY = 0;
      bodies[i].pushX = 0;

      if (!bodies[i].removed)
      {
        // Moves each live body by its velocity times separationStep / 10 = 6553.
        bodies[i].x += MathUtil.fixedMul(bodies[i].vx, Body.separationStep / 10);
        bodies[i].y += MathUtil.fixedMul(bodies[i].vy, Body.separationStep / 10);
      }
    }

    // Push overlapping bodies apart and exchange velocity along the contact.
    for (int i = 0; i < 4; i++)
    {
      // Clamping before each pass refreshes the wall flags that decide which body of a pair may
      // move.
      for (int j = 0; j < bodies.length; j++)
      {
        bodies[j].clampToBounds();
      }

      for (int j = 0; j < bodies.length; j++)
      {
        Body self = bodies[j];

        // Weight of the velocity exchange, dropping with each pass through 65536, 49152, 32768 and
        // 16384, so the factor 0x10000 + speedWeight falls from 131072 to 81920.
        int speedWeight = 65536 * (4 - i) / 4;

        if (self.removed || (bodies == null))
        {
          continue;
        }

        // Every ordered pair is visited, so each touching pair is handled twice per pass, once
        // from each side.
        for (int k = 0; k < bodies.length; k++)
        {
          if ((bodies[k] == self) || bodies[k].removed)
          {
            continue;
          }

          int dx = (bodies[k].x - self.x);
          int dy = (bodies[k].y - self.y);
          int r2 = (Body.radius << 1);

          // A cheap box test runs before the squared-distance test against (2·radius)².
          if (Math.abs(dx) < r2 && Math.abs(dy) < r2)
          {
            int dist2 = (MathUtil.fixedMul(dx, dx) + MathUtil.fixedMul(dy, dy));
            int r     = (MathUtil.fixedMul(r2, r2));

            if (dist2 < r)
            {
              Body.separation[0] = dx;
              Body.separation[1] = dy;

              int dist     = MathUtil.vectorLength(Body.separation);
              int overlapX = MathUtil.fixedMul((r2 - dist), Body.separation[0]);
              int overlapY = MathUtil.fixedMul((r2 - dist), Body.separation[1]);

              // A body held by a side wall stays put while the other takes twice the overlap along
              // x and inherits the wall flags, so the push passes outward through a chain of
              // touching bodies.
              if (self.hitLeft || self.hitRight)
              {
                //self is against a side wall: push the other body
                bodies[k].x += (overlapX << 1);
                if (self.hitLeft)
                {
                  bodies[k].leftImpact = true;
                  bodies[k].hitLeft    = true;
                }
                else
                {
                  bodies[k].rightImpact = true;
                  bodies[k].hitRight    = true;
                }
              }
              else
              {
                if (bodies[k].hitLeft || bodies[k].hitRight)
                  //the other only against a side wall
                {
                  self.x     -= (overlapX << 1);
                  if (bodies[k].hitLeft)
                  {
                    self.leftImpact = true;
                    self.hitLeft    = true;
                  }
                  else
                  {
                    self.rightImpact = true;
                    self.hitRight    = true;
                  }
                }
                else //neither against a side wall
                {
                  // When neither body touches a side wall, each moves one overlap in opposite
                  // directions.
                  self.x     -= overlapX;
                  bodies[k].x += overlapX;
                }
              }

              // The same rule applies on y, using the top and bottom flags.
              if (self.hitTop || self.hitBottom)
              {
                //self is against a top or bottom wall: push the other body
                bodies[k].y += (overlapY << 1);

                if (self.hitTop)
                {
                  bodies[k].topImpact = true;
                  bodies[k].hitTop    = true;
                }
                else
                {
                  bodies[k].bottomImpact = true;
                  bodies[k].hitBottom    = true;
                }
              }
              else
              {
                if (bodies[k].hitTop || bodies[k].hitBottom)
                  //the other only against a top or bottom wall
                {
                  self.y     -= (overlapY << 1);
                  if (bodies[k].hitTop)
                  {
                    self.topImpact = true;
                    self.hitTop    = true;
                  }
                  else
                  {
                    self.bottomImpact = true;
                    self.hitBottom    = true;
                  }
                }
                else //neither against a top or bottom wall
                {
                  self.y     -= overlapY;
                  bodies[k].y += overlapY;
                }
              }

              // d is the relative velocity projected on the separation. self loses and the other
              // gains the same scaled vector, so the pair's summed velocity stays unchanged.
              Body.relativeVelocity[0] = (self.vx - bodies[k].vx);
              Body.relativeVelocity[1] = (self.vy - bodies[k].vy);

              int d = MathUtil.dotProduct(Body.relativeVelocity, Body.separation);

              MathUtil.scaleVector(MathUtil.fixedMul((d / 2), (0x10000 + speedWeight)), Body.separation);

              self.vx -= Body.separation[0];
              self.vy -= Body.separation[1];

              // A hard contact, with |d| above four times stopThreshold (7864320), puts the effect
              // at the pair's midpoint in pixels and restarts its timer.
              if (Math.abs(d) > (Body.stopThreshold << 2))
              {
                self.effectX    = (self.x + ((bodies[k].x - self.x) / 2)) / 65536;
                self.effectY    = (self.y + ((bodies[k].y - self.y) / 2)) / 65536;
                self.effectTimer = 0;
              }

              bodies[k].vx += Body.separation[0];
              bodies[k].vy += Body.separation[1];
            }
          }
        }
      }
    }

    // After separation, each body is clamped once more, its velocity is reversed and randomly
    // scaled on every axis with an impact flag, its speed is capped and wind is added.
    for (int i = 0; i < bodies.length; i++)
    {
      bodies[i].clampToBounds();

      if (!bodies[i].removed)
      {
        if (bodies[i].leftImpact || bodies[i].rightImpact)
        {
          // The hit sound needs a component above overSpeedLimit and at least 200 frameTime units
          // since the last sound from any body.
          if (Math.abs(bodies[i].vx) > Body.overSpeedLimit && ((HG.frameTime - Body.lastHitTime) >= 200))
          {
            Body.lastHitTime = HG.frameTime;
            Body.playHitSound();
          }

          bodies[i].vx = -MathUtil.fixedMul(bodies[i].vx, MathUtil.randomInRange(Body.minSpeed, Body.maxSpeed));
        }

        if (bodies[i].topImpact || bodies[i].bottomImpact)
        {
          if (Math.abs(bodies[i].vy) > Body.overSpeedLimit && ((HG.frameTime - Body.lastHitTime) >= 200))
          {
            Body.lastHitTime = HG.frameTime;
            Body.playHitSound();
          }

          bodies[i].vy = -MathUtil.fixedMul(bodies[i].vy, MathUtil.randomInRange(Body.minSpeed, Body.maxSpeed));
        }
        
        // Idle bodies are scaled by speedFull and the others by speedNormal·3/4 + speedNormal/4/2
        // = 46694 + 7782 = 54476.
        int speedLimit  = (bodies[i].state == bodies[i].idleState) ? Body.speedFull : (((Body.speedNormal * 3) / 4) + ((Body.speedNormal / 4) / 2));

        bodies[i].vx = MathUtil.fixedMul(bodies[i].vx, speedLimit);
        bodies[i].vy = MathUtil.fixedMul(bodies[i].vy, speedLimit);
        
        // A non-zero jitter replaces wind: each axis gets a random sign and a magnitude between
        // half and all of |jitter| whole pixels, shifted into fixed point.
        if (Wind.jitter != 0)
        {
          bodies[i].vx += ((MathUtil.randomBool()) ? 1 : -1) * (MathUtil.randomInRange(Math.abs(Wind.jitter) / 2, Math.abs(Wind.jitter)) << 16);
          bodies[i].vy += ((MathUtil.randomBool()) ? 1 : -1) * (MathUtil.randomInRange(Math.abs(Wind.jitter) / 2, Math.abs(Wind.jitter)) << 16);
        }
        else
        {
          // Horizontal wind pushes x fully and y by a third with the same sign, and vertical wind
          // does the reverse. For example, windX = 4 adds between 2 and 4 pixels, shifted by 16,
          // to vx.
          if (Wind.windX != 0)
          {
            bodies[i].vx += ((MathUtil.sign(Wind.windX)) * (MathUtil.randomInRange(Math.abs(Wind.windX) / 2, Math.abs(Wind.windX)) << 16));
            bodies[i].vy += (((MathUtil.sign(Wind.windX)) * (MathUtil.randomInRange(Math.abs(Wind.windX) / 2, Math.abs(Wind.windX)) << 16) / 3));
          }
          
          if (Wind.windY != 0)
          {
            bodies[i].vx += (((MathUtil.sign(Wind.windY)) * (MathUtil.randomInRange(Math.abs(Wind.windY) / 2, Math.abs(Wind.windY)) << 16)) / 3);
            bodies[i].vy += ((MathUtil.sign(Wind.windY)) * (MathUtil.randomInRange(Math.abs(Wind.windY) / 2, Math.abs(Wind.windY)) << 16));
          }
        }
      }
    }

    // Mark bodies that are about to move into a neighbour that is against a wall.
    for (int n = 0; n < 4; n++)
    {
      // Four rounds let a wall flag travel up to four bodies along a chain: a body heading toward
      // a flagged neighbour one unit ahead takes that neighbour's flag, so damp then stops its
      // motion toward the wall.
      for (int i = 0; i < bodies.length; i++)
      {
        Body self   = bodies[i];

        if (self.removed || bodies == null)
        {
          continue;
        }

        for (int j = 0; j < bodies.length; j++)
        {
          if ((bodies[j] == self) || bodies[j].removed)
          {
            continue;
          }

          // The probe point lies one unit (65536) ahead of the body in its direction of motion on
          // each axis.
          int next1X = self.x + (MathUtil.sign(self.vx) * separationStep);
          int next1Y = self.y + (MathUtil.sign(self.vy) * separationStep);

          int dx = (bodies[j].x - next1X);
          int dy = (bodies[j].y - next1Y);
          int r2 = (Body.radius << 1);

          if (Math.abs(dx) < r2 && Math.abs(dy) < r2)
          {
            if ((MathUtil.fixedMul(dx, dx) + MathUtil.fixedMul(dy, dy)) < MathUtil.fixedMul(r2, r2))
            {
              Body.separation[0] = dx;
              Body.separation[1] = dy;

              MathUtil.vectorLength(Body.separation);

              if (self.vx < 0 && bodies[j].hitLeft)
              {
                self.hitLeft = true;
              }
              else if (self.vx > 0 && bodies[j].hitRight)
              {
                self.hitRight = true;
              }

              if (self.vy < 0 && bodies[j].hitTop)
              {
                self.hitTop = true;
              }
              else if (self.vy > 0 && bodies[j].hitBottom)
              {
                self.hitBottom = true;
              }
            }
          }
        }
      }
    }

    // Damping runs before updateState, so the sprite state is picked from the final, wall-stopped
    // velocity.
    for (int i = 0; i < bodies.length; i++)
    {
      bodies[i].damp();
      bodies[i].updateState();
    }
  }

  /**
   * Difficulty 3 or 4 plays sound 12; any other difficulty plays sound 11.
   */
  private static void playHitSound()
  {
    switch (HG.difficulty)
    {
      case 3:
      case 4:
      {
        MathUtil.playSound(12);
        break;
      }
      
      default:
      {
        MathUtil.playSound(11);
      }
    }
  }

  /**
   * Keeps the centre at least radius inside the left, right, floorY and bottom edges. Hit flags
   * are set whenever an edge is reached, but impact flags only when the velocity is zero or points
   * into that wall, so a body already moving away is not bounced back.
   */
  private void clampToBounds()
  {
    if (removed)
    {
      return;
    }

    if (x <= (0 + radius))
    {
      x = (0 + radius);
      if (vx <= 0)
      {
        leftImpact = true;
      }
      hitLeft    = true;
    }
    else if (x >= (boundsWidth - radius))
    {
      x = (boundsWidth - radius);
      if (vx >= 0)
      {
        rightImpact = true;
      }

      hitRight    = true;
    }

    if (y <= (floorY + radius))
    {
      y = (floorY + radius);
      if (vy <= 0)
      {
        topImpact = true;
      }
      hitTop    = true;
    }
    else if (y >= (boundsHeight - radius))
    {
      y = (boundsHeight - radius);
      if (vy >= 0)
      {
        bottomImpact = true;
      }
      hitBottom    = true;
    }
  }

  /**
   * Removed bodies are stopped outright. Live ones lose any component under stopThreshold and any
   * component that points into a wall they are flagged against.
   */
  private void damp()
  {
    if (removed)
    {
      vy = 0;
      vx = 0;
      return;
    }

    if (Math.abs(vx) < Body.stopThreshold)
    {
      vx = 0;
    }

    if (Math.abs(vy) < Body.stopThreshold)
    {
      vy = 0;
    }

    if (hitBottom && vy > 0)
    {
      vy = 0;
    }

    if (hitTop && vy < 0)
    {
      vy = 0;
    }

    if (hitRight && vx > 0)
    {
      vx = 0;
    }

    if (hitLeft && vx < 0)
    {
      vx = 0;
    }
  }
}
