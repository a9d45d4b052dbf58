package blackboard.util;

import java.lang.instrument.Instrumentation;

/**
 * An agent that makes instrumentation available.
 */
public class JavaInstrumentation {
  /**
   * Set only through premain when this class is loaded as a -javaagent, and null otherwise.
   */
  private static Instrumentation _instrumentation;

  /**
   * Uses instrumentation to return the size of the specified object in bytes.  Primitive fields will be included,
   * references will not.
   *
   * @param o the object to get the size of
   * @return the shallow size, or 0 if the object is null
   */
  public static long getShallowObjectSize(Object o) {
    // The agent check comes first, so a null object without the agent also throws.
    if (_instrumentation == null) {
      throw new IllegalStateException("ObjectSizeInstrumentation not instantiated.");
    }

    if (o == null) {
      return 0L;
    }

    return _instrumentation.getObjectSize(o);
  }

  /**
   * Is the agent enabled?
   * @return true if the agent reference is not null, false otherwise
   */
  public static boolean isAgentEnabled() {
    return _instrumentation != null;
  }

  /**
   * Called by the instrumentation agent for loading.
   *
   * @param args
   * @param instrumentation
   */
  public static void premain(String args, Instrumentation instrumentation) {
    // Called by the JVM before main when the class is named as a -javaagent.
    _instrumentation = instrumentation;
  }
}
