/*
 * Lazily creates one WirisEditorServiceImpl on the first getInstance call and returns that same
 * object on later calls.
 */
package blackboard.platform.math;

import blackboard.platform.math.impl.WirisEditorServiceImpl;

public class WirisEditorServiceFactory
{
  private static WirisEditorService INSTANCE;
  
  public static WirisEditorService getInstance()
  {
    if (INSTANCE == null)
    {
      try
      {
        INSTANCE = new WirisEditorServiceImpl();
      }
      catch (Exception e)
      {
        // INSTANCE stays null after this throw, so the next call tries construction again.
        throw new ExceptionInInitializerError(e);
      }
    }
    return INSTANCE;
  }

}
