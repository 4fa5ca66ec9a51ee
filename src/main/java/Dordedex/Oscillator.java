package Dordedex;

/**
 * Steps a position through a sequence of positions at a fixed period.
 * The low three bits of the flags select what happens when the position
 * leaves the sequence: stop, wrap around, hold the last position, restart
 * and hold, loop a number of times, bounce back, or loop a number of times
 * and then hold.
 */
public class Oscillator {

  /* Initial position */
  int originX, originY;
  /* Frame shown at position 0; the sprite frame is firstFrame + position */
  int firstFrame;
  /* Sequence length (positions) */
  int length;
  /* Current position */
  int position;
  /* Ticks to wait between two steps */
  int period;
  /* Countdown until the next step, reloaded from the period when it reaches zero */
  int delay;
  /* Flags */
  int flags;
  /* Step direction: 1 or -1 */
  int step;
  /* Stop/pause */
  int pauseState;
  /* Value taken from bits 8-11 of the flags */
  int mode;
  /* Unused */
  int reserved;
  /* Remaining loops for the looping end behaviours */
  int loopCount;

  public void setup ( int originX, int originY, int firstFrame,int length,  int period, int flags ) {
	  this.originX = originX;
	  this.originY = originY;
	  this.firstFrame = firstFrame;
	  this.length = length;
	  this.position = 0;
	  this.period = period;
	  this.delay = period;
	  this.flags = flags;
	  // Bit 5 starts paused (-1), so advance returns false and leaves the delay untouched.
	  this.pauseState = ( (flags & (1 << 5)) == 0 ) ? 0 : -1;
	  this.mode = (flags >> 8) & 15;

	  // Bit 4 runs backwards from the last position.
	  if  ( (flags & (1 << 4)) == 0 ) {
		  this.step = 1;
	  } else {
		  this.step = -1;
		  this.position = this.length - 1;
	  }
  }
  
  public void reconfigure ( int firstFrame, int length, int period, int flags ) {
	setup( this.originX, this.originY, firstFrame, length, period, flags );  
  }

  /* Returns true when the sequence has finished */
  public boolean advance() {
	  if ( this.pauseState != 0 )
	  {
	    // Any nonzero value other than -1 allows one more call, then pauses.
	    if ( this.pauseState == -1 )
	    {
	      return false;
	    }
	    else
	    {
	      this.pauseState = -1;
	    }
	  }

	  // An empty sequence reports finished on every call unless paused.
	  if ( this.length == 0 )
	  {
	    return true;
	  }

	  // With period P the position moves once every P+1 calls; period 2 steps on calls 3, 6, 9.
	  if ( this.delay > 0 )
	  {
	    this.delay--;
	    return false;
	  }
	  
	  this.delay = this.period;
	  this.position += this.step;

	  if ( this.position < 0 || this.position >= this.length )
	  {
	    switch ( this.flags & 7 )
	    {
	      case ( 0 ):
	        return true;
	      case ( 1 ):
	        if ( this.position < 0 )
	        {
	          this.position = this.length - 1;
	        }
	        else
	        {
	          this.position = 0;
	        }

	        break;
	      case ( 2 ):
	        // Undoes the step to hold the last position reached, e.g. 3 when length is 4.
	        this.position -= this.step;
	        this.pauseState = -1;
	        break;
	      case ( 3 ):
	        // Restarts at 0 even when stepping backwards.
	        this.position = 0;
	        this.pauseState = -1;
	        break;
	      case ( 4 ):
	        // Decremented before the check, so a loopCount of 1 or less finishes at the first end,
	        // and 3 wraps twice.
	        this.loopCount--;

	        if ( this.loopCount < 1 )
	        {
	          return true;
	        }

	        if ( this.position < 0 )
	        {
	          this.position = this.length - 1;
	        }
	        else
	        {
	          this.position = 0;
	        }

	        break;
	      case ( 5 ):
	        // Length 4: position 3 steps to 4, comes back to 2 and now steps -1.
	        this.position -= this.step * 2;
	        this.step *= -1;
	        break;
	      case ( 6 ):

	        break;
	      case ( 7 ):
	        this.loopCount--;

	        if ( this.loopCount < 1 )
	        {
	          this.position -= this.step; 
	          this.pauseState = -1;
	        }
	        else
	        {
	          if ( this.position < 0 )
	          {
	            this.position = this.length - 1;
	          }
	          else
	          {
	            this.position = 0;
	          }

	          break;
	        }
	    }
	  }

	  return false;
	}
  
}
