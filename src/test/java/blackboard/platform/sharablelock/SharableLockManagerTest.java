/*
 * Exercises the sharable lock manager and the dispatch of content resource events inside the
 * running program. The first test holds a shared lock on one name and, from inside that work, runs
 * a second thread that tries a shared lock and then an exclusive one, recording each result. It
 * then checks the outer result, the two inner results and a later exclusive attempt. The second
 * test registers a handler through module XML and fires a created event at it.
 */
package blackboard.platform.sharablelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.contentsystem.event.AbstractContentResourceLifecycleEventListener;
import blackboard.platform.contentsystem.event.ContentResourceLifecycleEventListener;
import blackboard.platform.contentsystem.event.ContentResourceLifecycleEventManager;
import blackboard.platform.extension.source.ModuleXmlParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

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
    // Starts true so that assertFalse below passes only if the inner exclusive attempt ran and
    // returned false.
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
          // Joining keeps the outer shared lock held until the other thread has made both
          // attempts.
          other.join();
        }
        catch (InterruptedException e)
        {
          // run() declares no checked exceptions, so an interruption is rethrown unchecked.
          throw new IllegalStateException(e);
        }
      }
    });
    assertTrue(ran);
    assertTrue(innerShared.get());
    assertFalse(innerExclusive.get());
    // Once the outer shared work has returned, an exclusive lock on the same name succeeds.
    assertTrue(locks.performExclusiveLockWork("services.test", 1, () -> { }));
  }

  /**
   * volatile, so a value set by the handler on another thread is visible to the test's read.
   */
  static volatile String _created;

  /** A plug-in's handler: keeps the resource id of the created resource. */
  public static class CreatedHandler extends AbstractContentResourceLifecycleEventListener
  {
    @Override
    public void resourceCreated(String resourceId, Id courseId)
    {
      _created = resourceId;
    }
  }

  @Test
  public void aDispatchedEventReachesTheRegisteredHandler() throws Exception
  {
    TestProgram.start();
    String module = "<modules><module namespace=\"test.events\"><extension id=\"created\" point=\""
                    + ContentResourceLifecycleEventListener.EXTENSION_POINT + "\" class=\""
                    + CreatedHandler.class.getName() + "\"/></module></modules>";
    new ModuleXmlParser().register(new ByteArrayInputStream(module.getBytes(StandardCharsets.UTF_8)));
    // The event carries a null course id; the handler keeps only the resource id.
    ContentResourceLifecycleEventManager.Factory.getInstance().fireCreated("resource-1", null);
    assertEquals("resource-1", _created);
  }
}
