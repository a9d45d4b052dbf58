package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.log.Log;

/**
 * A log that is opened before use, buffers its entries, and is flushed and closed at shutdown.
 */
public interface FlushableLog extends Log
{
  /**
   * Fails with InitializationException when the log cannot be opened.
   */
  void open() throws InitializationException;

  boolean isOpen();

  void flush();

  void close();
}
