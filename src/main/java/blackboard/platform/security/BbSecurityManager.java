package blackboard.platform.security;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtilEx;

import com.google.common.annotations.VisibleForTesting;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.PropertyPermission;

/**
 * Our security manager.
 * <p/>
 * Restricts security manager changes to signed plugins, reports code setting the DocumentBuilderFactory system
 * property, and caches the values of {@link Thread#getContextClassLoader()} and
 * {@link Thread#setContextClassLoader(ClassLoader)}.
 */
public class BbSecurityManager extends SecurityManager
{
  @Override
  public void checkPermission(Permission perm)
  {
    if (perm instanceof RuntimePermission)
    {
      switch (perm.getName())
      {
        case "setContextClassLoader":
          // Only a stack of exactly one entry, the loader cached by a first getContextClassLoader
          // call, is dropped on a direct context classloader change. Deeper stacks stay, because
          // setContextClassLoader here is nested inside a set/restore pair.
          if (CONTEXT_CLASSLOADERS.get().size() == 1)
          {
            clearContextClassLoaders();
          }
          // Returning skips actuallyCheckPermission, so these two runtime permissions are always
          // granted whatever the installed policy says.
          return;
        case "getClassLoader":
          return;

        case "setSecurityManager":
        case "createSecurityManager":
          final PlugIn currentPlugIn = PlugInUtilEx.getCurrentPlugIn();
          // With no current plugin, the call falls through to the standard policy check below.
          if (currentPlugIn != null)
          {
            Boolean signed = currentPlugIn.isSigned();
            // A null signed flag counts as unsigned, so only a plugin that reports true may
            // replace or create a security manager.
            if (signed == null)
            {
              signed = Boolean.FALSE;
            }
            if (!signed)
            {
              final String error = String.format("The following permission %s is not allowed for %s.", perm.toString(), currentPlugIn.getUniqueHandle());
              LogServiceFactory.getInstance().logError(error);
              throw new AccessControlException(error, perm);
            }
          }
        // Signed plugins and non-plugin code still go through actuallyCheckPermission.
        break;
      }
    }
    else if (perm instanceof PropertyPermission) {
      /*
       * Log the call stack of code writing the DocumentBuilderFactory system property so the caller can be identified.
       */
      final String actions = perm.getActions();
      if (null != actions && actions.contains("write")) {
        if ("javax.xml.parsers.DocumentBuilderFactory".equals(perm.getName())) {
          // The exception is created only to capture the current stack; it is never thrown.
          final Exception e = new Exception();
          boolean foundWiris = false;
          for (final StackTraceElement se : e.getStackTrace()) {
            if ("com.wiris.std.Xml".equals(se.getClassName())) {
              foundWiris = true;
              break;
            }
          }
          if (foundWiris)
          {
            LogServiceFactory.getInstance().logError("com.wiris.std.Xml is still incorrectly setting the javax.xml.parsers.DocumentBuilderFactory system property - See LRN-118484");
          }
          else
          {
            // The stack is logged, and then the permission is still checked normally.
            LogServiceFactory.getInstance().logError("Call stack setting the javax.xml.parsers.DocumentBuilderFactory property", e);
          }
        }
      }
    }

    // Every permission that reaches this line, including the logged property writes, is decided by
    // the standard check.
    actuallyCheckPermission(perm);
  }

  /**
   * Delegates to the standard permission check.
   * <p/>
   * This is a package private method to allow the test to call this directly.
   */
  @VisibleForTesting
  void actuallyCheckPermission(Permission perm)
  {
    super.checkPermission(perm);
  }

  /* ------------------------------------------------------------------------------------------------------------------------------------
   * Per-thread stack of context classloaders, used to avoid repeated calls to Thread#getContextClassLoader().
   * ---------------------------------------------------------------------------------------------------------------------------------- */

  private static final ThreadLocal<Deque<ClassLoader>> CONTEXT_CLASSLOADERS = new ThreadLocal<Deque<ClassLoader>>()
  {
    @Override
    protected Deque<ClassLoader> initialValue()
    {
      // Each thread starts with an empty stack. The head is the loader currently in effect for
      // that thread.
      return new ArrayDeque<>();
    }
  };

  /**
   * @see Thread#getContextClassLoader()
   */
  public static ClassLoader getContextClassLoader()
  {
    return getContextClassLoader(Thread.currentThread());
  }

  /**
   * We intentionally make the classloader lookup method flexible so it can be tested.
   */
  @VisibleForTesting
  static ClassLoader getContextClassLoader(Thread thread)
  {
    // Caching applies only while this class is the installed security manager, because only then
    // does checkPermission clear the stack on a direct context classloader change.
    if (isSafeToCacheClassLoader(thread))
    {
      // One classloader per call stack.
      final Deque<ClassLoader> classLoaders = CONTEXT_CLASSLOADERS.get();
      // The stack is per thread, but the thread argument is used only on a miss. A thread other
      // than the current one can get the current thread's cached loader.
      ClassLoader classLoader = classLoaders.peekFirst();
      if (null == classLoader)
      {
        // On a miss, the real loader is fetched once and becomes the bottom entry. Later calls
        // return it without asking the thread.
        classLoader = thread.getContextClassLoader();
        classLoaders.push(classLoader);
      }
      return classLoader;
    }

    return thread.getContextClassLoader();
  }

  /**
   * @see Thread#setContextClassLoader(ClassLoader)
   */
  public static void setContextClassLoader(ClassLoader classLoader)
  {
    setContextClassLoader(classLoader, Thread.currentThread());
  }

  /**
   * We intentionally make the classloader setter method flexible so it can be tested.
   */
  @VisibleForTesting
  static void setContextClassLoader(ClassLoader classLoader, Thread thread)
  {
    if (isSafeToCacheClassLoader(thread))
    {
      // One classloader per call stack.
      final Deque<ClassLoader> classLoaders = CONTEXT_CLASSLOADERS.get();
      // The real current loader is seeded at the bottom first, so after one set and restore the
      // stack still holds the loader to return to.
      if (classLoaders.isEmpty())
      {
        // Force initialisation of the classloader
        getContextClassLoader(thread);
        assert !classLoaders.isEmpty() : "No classloader was cached by getContextClassLoader";
      }
      // A push must be paired with one restoreContextClassLoader; otherwise the head stays on a
      // loader that is no longer in effect.
      classLoaders.push(classLoader);
    }

    thread.setContextClassLoader(classLoader);
  }

  /**
   * Restores the classloader set using {@link #setContextClassLoader(ClassLoader)}.
   *
   * @param classLoader the classloader to be restored
   */
  public static void restoreContextClassLoader(ClassLoader classLoader)
  {
    restoreContextClassLoader(classLoader, Thread.currentThread());
  }

  /**
   * Generic version of {@link #restoreContextClassLoader(ClassLoader)}
   * <p/>
   * We make it flexible so we can test it.
   */
  @VisibleForTesting
  static void restoreContextClassLoader(ClassLoader classLoader, Thread thread)
  {
    // Restore the upstream classloader, just to keep consistent.
    assert !isSafeToCacheClassLoader(thread) || CONTEXT_CLASSLOADERS.get()
        .getFirst() == thread.getContextClassLoader() : "Out of order restore or there's an external modifier of the context class loader. Expected " +
                                                        CONTEXT_CLASSLOADERS.get()
                                                            .getFirst() + " found " + thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);

    if (isSafeToCacheClassLoader(thread))
    {
      // Pop the ThreadLocal to be in sync.
      final Deque<ClassLoader> classLoaders = CONTEXT_CLASSLOADERS.get();
      // This drops the loader pushed by the matching setContextClassLoader. On an empty stack,
      // removeFirst throws NoSuchElementException.
      classLoaders.removeFirst();

      // After the pop, the new head must be the loader being restored. For example, the stack [A]
      // becomes [B, A] after a set(B), and must go back to [A] with restore(A).
      final ClassLoader expectedClassLoader = classLoaders.getFirst();
      if (expectedClassLoader != classLoader)
      {
        // The thread's loader has already been changed at this point, even though the exception is
        // thrown.
        throw new IllegalStateException(
            "The classloader to be restored was not the last classloader set. Expected " + expectedClassLoader + ", set " +
            classLoader);
      }
    }
  }

  private static boolean isSafeToCacheClassLoader(Thread thread)
  {
    // The thread argument is ignored; the answer depends only on the installed security manager.
    return System.getSecurityManager() instanceof BbSecurityManager;
  }

  @VisibleForTesting
  static void clearContextClassLoaders()
  {
    CONTEXT_CLASSLOADERS.get().clear();
  }
}
