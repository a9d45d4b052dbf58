package blackboard.util.semaphore;

import java.util.concurrent.Semaphore;

/**
 * Limits how many threads run a costly section at once. {@link #acquire()} waits for a slot and
 * returns the (nonzero) time it was taken, which the caller hands back to {@link #release(long)}.
 */
public class FlowControl
{
  private final Semaphore _slots;

  /** One slot per processor. */
  public FlowControl()
  {
    // Fair, so waiting threads get slots in the order they arrived.
    _slots = new Semaphore( Runtime.getRuntime().availableProcessors(), true );
  }

  public long acquire() throws InterruptedException
  {
    _slots.acquire();
    // Kept at least 1 to hold the nonzero promise, even with a clock reading 0.
    return Math.max( 1L, System.currentTimeMillis() );
  }

  public void release( long startTime )
  {
    _slots.release();
  }
}
