package blackboard.platform.sharablelock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class SharableLockManagerTest
{
  @Test
  public void sharedLocksCoexistAndExcludeAnExclusiveOne() throws Exception
  {
    TestProgram.start();
    final SharableLockManager locks = SharableLockManagerFactory.getInstance();
    final AtomicBoolean innerShared = new AtomicBoolean();
    final AtomicBoolean innerExclusive = new AtomicBoolean(true);
    boolean ran = locks.performSharedLockWork("services.test", 0, new SharableLockWork()
    {
      public void run()
      {
        // a second caller, on its own thread and connection, while the shared lock is held
        Thread other = new Thread(() -> {
          innerShared.set(locks.performSharedLockWork("services.test", 0, () -> { }));
          innerExclusive.set(locks.performExclusiveLockWork("services.test", 1, () -> { }));
        });
        other.start();
        try
        {
          other.join();
        }
        catch (InterruptedException e)
        {
          throw new IllegalStateException(e);
        }
      }
    });
    assertTrue(ran);
    assertTrue(innerShared.get());
    assertFalse(innerExclusive.get());
    assertTrue(locks.performExclusiveLockWork("services.test", 1, () -> { }));
  }
}
