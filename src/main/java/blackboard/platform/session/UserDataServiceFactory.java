package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.session.impl.UserDataServiceImpl;

@PublicAPI
public class UserDataServiceFactory
{
  /**
   * Created once when the class loads; every caller shares this one service.
   */
  private static final UserDataService INSTANCE = new UserDataServiceImpl();

  /**
   * @return the singleton instance of the UserDataService implementation
   */
  public static final UserDataService getInstance()
  {
    return INSTANCE;
  }

}
