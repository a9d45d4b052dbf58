package blackboard.platform.session;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/*
 * Plugins that return yes or no from this method cause a bigger change in behavior for
 * full archive restore, namely the specified persistence classes also get restored
 * from the archive to the system after the archive data is wiped and the system
 * is restarted.
 */
public interface UserDataArchivable
{
  public enum UserDataIncludable
  {
    /** impl should be included */
    YES,
    /** impl should not be included */
    NO,
    /** return with this value so that default logic can be applied */
    DO_NOT_CARE,
  }

  /**
   * Name of the extension point for plugins that take part in archive restore.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.userDataArchivable";
  public static final IMultiFactory<UserDataArchivable> FACTORY =
    ExtensionIFactory.getMultiFactory(UserDataArchivable.class, EXTENSION_POINT, false);

  /**
   * DO_NOT_CARE lets the default logic decide whether the table is included.
   */
  public UserDataIncludable includeInArchiveRestore(String tableName);
}
