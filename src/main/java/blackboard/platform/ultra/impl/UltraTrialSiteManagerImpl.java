package blackboard.platform.ultra.impl;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.ultra.UltraTrialSiteManager;
import blackboard.platform.user.impl.UltraSiteRegistrationHelper.UltraSiteRegistryKeyConstants;
import blackboard.platform.user.impl.UltraSiteRegistrationHelper;

import java.util.Map;

/**
 * Registers the user of a trial site: saves the user and the registration answers, then creates
 * the user's sample courses.
 */
public class UltraTrialSiteManagerImpl implements UltraTrialSiteManager
{
  private static final String[] REGISTRY_KEYS = {
      UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_VERTICAL,
      UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_INSTITUTION_OR_ORGANIZATION_ROLE_NAME,
      UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_INSTITUTION_OR_ORGANIZATION_NAME,
      UltraSiteRegistryKeyConstants.BB_ULTRA_SITE_REGISTRATION_SEND_BLACKBOARD_NEWS_TIPS_INFORMATION };

  /**
   * Each registration answer is read from the request parameter named by the last part of its
   * registry key (e.g. "vertical").
   */
  @Override
  public Course registerUltraTrialSiteUser(User user, Map<String, String[]> params) throws Exception
  {
    // The user is saved first; createShellCourses then gets the saved user.
    UserDbPersister.Default.getInstance().persist(user);
    for (String key : REGISTRY_KEYS)
    {
      // The parameter name is the text after the last dot of the key, for example "a.b.vertical"
      // gives "vertical". A key with no dot is used whole.
      String[] values = params.get(key.substring(key.lastIndexOf('.') + 1));
      // A missing or empty parameter leaves the registry value as it was; only the first value is
      // stored.
      if (values != null && values.length > 0)
      {
        SystemRegistryUtil.setString(key, values[0]);
      }
    }
    return UltraSiteRegistrationHelper.createShellCourses(user);
  }
}
