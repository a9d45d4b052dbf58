package blackboard.db;

/**
 * Thread base class that releases and logs leaked {@link BbDatabase} connections when it finishes.
 * The class does nothing more than invoke the template method {@link #doRun()} on {@link #run()}.
 *
 */
public abstract class LeakCheckThread extends Thread
  {
  /**
   * Default constructor for subclasses 
   */
  public LeakCheckThread()
    { }

  /**
   * Thread constructor for subclasses
   * 
   * @param name - the unique name of the thread
   */
  public LeakCheckThread(String name)
    {
    super(name);
    }
  
  /**
   * Override of {@link Runnable#run()} that wraps the call to the subclass's {@linkplain #doRun() default run method} with logic to check for leaked connection conditions
   */
  @Override
  public void run()
  {
  // Running the leak check in finally makes connections get released and leaks logged even when
  // doRun throws.
  try
    { 
    doRun();
    }
  finally
    {
    // The name of the running thread is passed as the scope used for the release and the leak log.
    String scope = Thread.currentThread().getName();
    BbDatabase.releaseAllConnectionsOnThreadAndLogLeaks(scope);
    }
  }

  /**
   * Implement this method to perform the steps that may employ {@link BbDatabase} connection usage.
   */
  public abstract void doRun();
  }
