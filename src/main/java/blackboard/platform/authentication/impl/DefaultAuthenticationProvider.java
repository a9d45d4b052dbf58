/*
 * Describes the built-in username/password authentication provider type. It reports user/password
 * mode, a localized display name, its extension id and support for password changes. It hands a
 * DefaultUsernamePasswordValidator bound to the given provider record. The static getId builds the
 * fixed Id of that provider record.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AbstractAuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.UsernamePasswordValidator;
import blackboard.util.BundleUtil;

@NotDeletable
@NotCreatable
public class DefaultAuthenticationProvider extends AbstractAuthenticationProviderHandler
{
  public static final String EXTENSION_ID = "blackboard.platform.defaultAuthProviderType";

  @Override
  public AuthenticationMode getAuthenticationMode()
  {
    return AuthenticationProviderHandler.AuthenticationMode.USER_PASS;
  }

  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("auth_provider", "default.provider.display.name");
  }

  @Override
  public UsernamePasswordValidator getUsernamePasswordValidator(AuthenticationProvider ap)
  {
    return new DefaultUsernamePasswordValidator(ap);
  }

  @Override
  public String getExtensionId()
  {
    return EXTENSION_ID;
  }

  /**
   * Always yields the same Id for one fixed key, so callers such as the migration hook can load
   * this provider's record directly. A PersistenceException from Id creation is rethrown
   * unchecked.
   */
  public static Id getId()
  {
    try
    {
      return Id.generateId(AuthenticationProvider.DATA_TYPE, "_1_1");
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.authentication.AuthenticationProviderHandler#supportsChangingPassword()
   */
  @Override
  public boolean supportsChangingPassword()
  {
    return true;
  }
}
