/*
 * Decides archive and restore inclusion per user data key: keys starting with "editMode" are
 * excluded, and every other key, including null, gets no preference.
 */
package blackboard.platform.session.impl;

import blackboard.platform.session.UserDataArchivable;

public class CoreUserDataArchivable implements UserDataArchivable
{

  public static final String EDIT_MODE_KEY_PREFIX = "editMode";

  @Override
  public UserDataIncludable includeInArchiveRestore(String key)
  {
    // Checked first so a null key returns no preference instead of failing in startsWith.
    if (key == null)
    {
      return UserDataIncludable.DO_NOT_CARE;
    }
    if (key.startsWith(EDIT_MODE_KEY_PREFIX))
    {
      return UserDataIncludable.NO;
    }
    return UserDataIncludable.DO_NOT_CARE;
  }

}
