/*
 * Chooses the path of an avatar image. getAvatarType reads the registry setting. Both
 * getAvatarImage overloads return DEFAULT_AVATAR unless the type is USER and the profile provider
 * gives a non-empty URL. The Id overload loads the user first and wraps any failure in
 * FileSystemException.
 */
package blackboard.platform.user;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.social.profile.ProfileProviderFactory;
import blackboard.util.StringUtil;

/**
 * The avatar shown for a user: the profile provider's picture where the institution uses user
 * avatars, otherwise the stock image.
 */
public class MyPlacesUtil
{
  public static final String DEFAULT_AVATAR = "/images/ci/ng/default_profile_avatar.png";

  /**
   * Which avatars the institution shows (system registry "avatar_type").
   */
  public enum AvatarType
  {
    NONE, DEFAULT, USER
  }

  public static AvatarType getAvatarType()
  {
    // A missing setting defaults to USER. A stored value that does not exactly match a constant
    // name, such as "user" in lower case, also falls back to USER below.
    String type = SystemRegistryUtil.getString("avatar_type", AvatarType.USER.name());
    try
    {
      return AvatarType.valueOf(type);
    }
    catch (IllegalArgumentException e)
    {
      return AvatarType.USER;
    }
  }

  public static String getAvatarImage(User user) throws FileSystemException
  {
    // A null user, or a type of NONE or DEFAULT, skips the provider and gives the stock image.
    if (user != null && getAvatarType() == AvatarType.USER)
    {
      String url = ProfileProviderFactory.getInstance().getAvatarUrl(user);
      if (StringUtil.notEmpty(url))
      {
        return url;
      }
    }
    return DEFAULT_AVATAR;
  }

  public static String getAvatarImage(AvatarType type, Id userId) throws FileSystemException
  {
    // The type passed in is checked here, but the User overload called below reads getAvatarType
    // again. Both must be USER for a profile picture to come back.
    if (type != AvatarType.USER)
    {
      return DEFAULT_AVATAR;
    }
    try
    {
      return getAvatarImage(UserDbLoader.Default.getInstance().loadById(userId));
    }
    catch (Exception e)
    {
      // Every exception from loading the user or from the provider becomes a FileSystemException.
      throw new FileSystemException(e);
    }
  }
}
