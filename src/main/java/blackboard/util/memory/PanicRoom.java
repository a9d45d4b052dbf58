package blackboard.util.memory;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Safety device which watches the amount of free memory and responds when is
 * low (panic). It then runs all registerd Panicables in another thread to
 * free up any memory that it has. This means that a good bit of memory will
 * be availble when a request that needs a lot of memory comes in.
 *
 */
public class PanicRoom
      extends Thread
{
  /**
   * Single instance created when the class loads; the service starts it at most once.
   */
  private static final PanicRoom THE_PANIC_ROOM = new PanicRoom();

  private PanicRoom()
  {
    setName("PanicRoom");
    // Runs as a high-priority daemon so it can react quickly and never keeps the JVM alive.
    setPriority(MAX_PRIORITY);
    setDaemon(true);
  }

  public static PanicRoom getInstance()
  {
    return THE_PANIC_ROOM;
  }


  /**
   * Tells the MemoryChecker to check precisely once.
   */
  private static boolean MAY_NEED_MEMORY = false;

  /**
   * The number of bytes which is a panic level.
   */
  public static final long DEFAULT_PANIC_SIZE = 129 * (1024 * 1024);

  // synchronization object for keeping the panic room running
  private final Object _semaphore = new Object();

  /**
   * Not synchronized; registration is expected only at startup, before the thread iterates the
   * list.
   */
  private List<Panicable> _panicables = new ArrayList<Panicable>();

  /**
   * The soft reference is cleared by the collector under memory pressure, and its finalizer sets
   * the flag that checkMemory polls.
   */
  private SoftReference<LowMemoryIndicator> _softReference =
      new SoftReference<LowMemoryIndicator>(new LowMemoryIndicator());

  private long _panicSize = DEFAULT_PANIC_SIZE;

  private final LogService _log = LogServiceFactory.getInstance();
  

  private static class MemoryChecker
        extends Thread
  {

    private PanicRoom _panicRoom;

    public MemoryChecker(PanicRoom panicRoom)
    {
      setName("MemoryChecker");
      setPriority(MAX_PRIORITY);
      setDaemon(true);
      _panicRoom = panicRoom;
    }

    public void run()
    {
      try
      {
        while (true)
        {
          // Memory is polled once a second, so a panic is noticed up to a second after the
          // indicator is collected.
          sleep(1000);
          _panicRoom.checkMemory();
        }
      }
      catch (InterruptedException intx)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void run()
  {
    MemoryChecker memoryChecker = new MemoryChecker(this);
    memoryChecker.start();

    while (true)
    {
      try
      {
        synchronized (_semaphore)
        {
          // Waits until checkMemory signals that the soft reference has been cleared.
          _semaphore.wait();
        }
        freeMemoryIfRequired();
      }
      catch (Exception ex)
      {
        LogServiceFactory.getInstance().logError(
          "Failed while attempting to free memory", ex);
        if (ex instanceof InterruptedException)
        {
          Thread.currentThread().interrupt();
        }
      }
    }
  }


  /**
   *
   * This must be called at startup.
   *
   * @param panicable some element which will free up memory
   */
  public void registerMemoryPanic(Panicable panicable)
  {
    _panicables.add(panicable);
  }

  private void checkMemory()
  {
    // this is very risky, since a gc could happen while the memory is being
    // checked. I'm not sure if there is a fix for this, since the softreference
    // could be a gc thread. :-(
    if (MAY_NEED_MEMORY)
    {
      synchronized (PanicRoom.class)
      {
        // I don't believe this can be replaced by an AtomicBoolean, because
        // I need to make sure that the panic always happen just once
        MAY_NEED_MEMORY = false;
        
        // A new indicator is made only after a confirmed clear, so each collection produces a
        // single notification.
        if (_softReference.get() == null)
        {
          // there could be some rapid memory grabs which make this not work
          // entirely properly
          synchronized (_semaphore)
          {
            _semaphore.notifyAll();
          }
          _softReference = new SoftReference<LowMemoryIndicator>(
              new LowMemoryIndicator());
        }
      }
    }
  }


  /**
   * This system works really well if the Panic size is low, since it will
   * notice the gc and prevent an out of memory situation.
   *
   * However, if the panic size is high then we may create and delete
   * a lot of softreferences before this code will notice.
   *
   */
  private static class LowMemoryIndicator
  {
    
    private StringBuilder _sb = null;
    
    public LowMemoryIndicator()
    {
      // Allocate the resources to prevent out of memory exception
      int sbsize = 10000;
      // If even a small buffer cannot be allocated, the size shrinks by 100 each attempt and the
      // indicator is left without a buffer once it reaches zero.
      while (_sb == null)
      {
        try
        {
          _sb = new StringBuilder(sbsize);
        }
        catch (OutOfMemoryError oom)
        {
          sbsize -= 100;
          if (sbsize <= 0) return;
        }
      }
      
    }

    @Override
    protected void finalize()
          throws Throwable
    {
      MAY_NEED_MEMORY = true;
    }
  }

  public void setPanicSize(long panicSize)
  {
    _panicSize = panicSize;
  }

  private long getPanicSize()
  {
    return _panicSize;
  }

  /**
   * Frees registered caches if free memory is below the panic size and the
   * runtime could not grow enough to cover it.
   */
  private void freeMemoryIfRequired()
  {
    long freemem = Runtime.getRuntime().freeMemory();
    long panicSize = getPanicSize();
    if (freemem < panicSize)
    {
      long maxMemory = Runtime.getRuntime().maxMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      // Example: freemem 100 MB, panic 129 MB, max 2048 MB, total 1024 MB gives 1124 MB of
      // headroom, so nothing is freed because the heap can still grow.
      if (maxMemory - totalMemory + freemem >= panicSize)
      {
        /* freemem might be an incorrect value, so if Runtime could have allocated more memory after freeing up extra memory then don't even bother actually freeing anything up. */
        return;
      }
      
      actuallyFreeMemory();
    }
  }

  private void actuallyFreeMemory()
  {
    _log.logWarning("actuallyFreeMemory: Starting to free up " +
                             "registered caches");
    runPanicables(_panicables);

    // Panicables registered at this extension point are run after the directly registered ones.
    Collection<Panicable> extensionPanicables = ExtensionRegistryFactory.getInstance().
        <Panicable>getExtensions("blackboard.platform.panicRoomPanicable");
    runPanicables(extensionPanicables);

    _log.logWarning("actuallyFreeMemory: Finished freeing registered caches");
  }

  private void runPanicables(Collection<Panicable> panicables) throws java.lang.ThreadDeath
  {
    if (panicables!= null)
    {
      // call all the registered panicables
      for (Panicable panicable : panicables)
      {
        try
        {
          panicable.cleanupOnLowMemory();
        }
        catch (Throwable th)
        {
          // the panicable code should do its own error reporting, but
          // we will at the very least log that it failed...
          ExceptionUtil.checkForThreadDeath(th);
          _log.logError(
            "actuallyFreeMemory: Failure in one of the runnables - " +
            "ignoring and continuing", th);
        }
      }
    }
  }

  /** Calls actuallyFreeMemory regardless of whether freeing memory is required or not */
  public static void forceFreeMemory()
  {
    // Runs on the caller's thread, not the panic room thread, and skips the free memory check.
    getInstance().actuallyFreeMemory();
  }
}
