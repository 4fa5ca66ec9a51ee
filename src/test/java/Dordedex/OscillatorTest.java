/*
 * Drives Oscillator alone, with no host. make sets up a sequence from a length, flags and a loop
 * count. run then calls advance until it returns true, recording the position after each call and
 * end when it finishes.
 */
package Dordedex;

import static org.junit.Assert.*;

import org.junit.Test;

public class OscillatorTest
{
  /** Steps until the sequence finishes or the calls run out; returns the positions seen. */
  static String run(Oscillator o, int calls)
  {
    StringBuffer seen = new StringBuffer();
    for (int i = 0; i < calls; i++)
    {
      if (o.advance())
      {
        return seen.append("end").toString();
      }
      seen.append(o.position);
    }
    return seen.toString();
  }

  static Oscillator make(int length, int flags, int loops)
  {
    Oscillator o = new Oscillator();
    o.setup(0, 0, 0, length, 0, flags);
    o.loopCount = loops;
    return o;
  }

  @Test
  public void eachEndBehaviour()
  {
    // Flags 0 stops after the last position, 1 wraps, 2 holds at the last, 3 drops to 0 and stays,
    // 4 repeats loopCount passes, 5 goes back and forth, and 7 with loopCount 2 makes two passes
    // then holds.
    assertEquals("12end", run(make(3, 0, 0), 9));
    assertEquals("1201201", run(make(3, 1, 0), 7));
    assertEquals("122222", run(make(3, 2, 0), 6));
    assertEquals("120000", run(make(3, 3, 0), 6));
    assertEquals("12012012end", run(make(3, 4, 3), 12));
    assertEquals("12101210", run(make(3, 5, 0), 8));
    assertEquals("1201222", run(make(3, 7, 2), 7));
  }

  @Test
  public void directionPeriodAndPauses()
  {
    // Bit 4 runs backwards from the last position and wraps to it.
    assertEquals("1021", run(make(3, 1 | (1 << 4), 0), 4));

    // Period 2 steps on every third call.
    Oscillator o = new Oscillator();
    o.setup(0, 0, 0, 3, 2, 1);
    assertEquals("001112", run(o, 6));

    // Bit 5 starts paused; another nonzero pause allows one more call.
    o = make(3, 1 | (1 << 5), 0);
    assertEquals("000", run(o, 3));
    o.pauseState = 1;
    assertEquals("111", run(o, 3));

    // An empty sequence finishes at once; flags bits 8..11 give the mode.
    assertEquals("end", run(make(0, 1, 0), 1));
    assertEquals(5, make(1, 5 << 8, 0).mode);
  }
}
