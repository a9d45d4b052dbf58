/*
 * Looks up the session manager service and casts it to the extended interface.
 */
package blackboard.platform.session;

public class BbSessionManagerServiceExFactory
{
  public static final BbSessionManagerServiceEx getInstance()
  {
    return (BbSessionManagerServiceEx)BbSessionManagerServiceFactory.getInstance();
  }
}
