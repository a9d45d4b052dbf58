package blackboard.platform.email;

public class BbMailManagerFactory
{

  /**
   * volatile lets readers see an instance published by setManager without taking the lock.
   */
  private static volatile BbMailManager _instance = null;

  public final static BbMailManager getInstance()
  {
    // Two threads may both see null and each install a fresh default; the last write wins, and
    // since the default manager holds no state either instance works.
    if (null == _instance)
    {
      setManager(new BbMailManager());
    }
    return _instance;
  }

  /**
   * Override the default mail manager. This will be needed to set an alternate
   * implementation of the mail manager.
   * 
   * @param mailManager
   *          an instance of a non default mail manager.
   */
  synchronized static final void setManager(BbMailManager mailManager)
  {
    _instance = mailManager;
  }

}
