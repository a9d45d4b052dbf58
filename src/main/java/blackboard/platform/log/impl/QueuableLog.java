package blackboard.platform.log.impl;

import blackboard.base.InitializationException;

/**
 * An extension to FlushableLog that can be asynchronously processed.
 *
 * This kind of logger has the following characteristics:
 *
 * 1. It can be paused and resumed
 * 2. It doesn't just need to be flushable, but openable and closeable
 * 3. It has a queue of log entries associated with it
 */
public interface QueuableLog extends FlushableLog
{
  /**
   * Pause the logger.
   *
   * @exception InitializationException
   *                if the logger cannot be paused.
   */
  void pause() throws InitializationException;

  /**
   * Resume the logger.
   *
   * @exception InitializationException
   *                if the logger cannot be resumed (this is likely to be an
   *                error in the program logic)
   */
  void unpause() throws InitializationException;

  /** Get the number of messages in the queue */
  int numMessagesInQueue();

  /**
   * Add an entry to the queue.
   *
   * @param entry
   */
  void addEntry(LogEntry entry);

  /**
   * Take the next entry off the queue.
   *
   * @return the next entry, or null if none is available
   * @throws InterruptedException
   */
  LogEntry removeNextMessage() throws InterruptedException;

  /** Notify anybody blocked in #removeNextMessage that they should wake up and quit */
  void shutdown();

}
