package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Interface defines methods for managing Authentication Providers.
 */
@PublicAPI
public interface AuthenticationProviderManager 
{
  /**
   * Factory method to create and obtain an instance of an AuthenticationProviderManager object.
   * <pre>
   * AuthenticationProviderManager apm = AuthenticationProviderManager.Factory.getInstance();
   * </pre>
   */
  public static final IFactory<? extends AuthenticationProviderManager> Factory = AuthenticationProviderManagerEx.Factory;

  /**
   * Load an authentication provider record using the Id.
   *
   * @param id
   * @return The Authentication Provider with the given Id or null if the Id is invalid.
   */
  AuthenticationProvider loadAuthenticationProvider(Id id);

  /**
   * Persist the given authentication provider.
   *
   * @param authProvider The Authentication Provider to persist.
   */
  void persist(AuthenticationProvider authProvider);

  /**
   * Returns the authentication provider handler with the specified type name, or null if one is not found.
   *
   * @param extTypeName
   * @return AuthenticationProviderHandler
   */
  AuthenticationProviderHandler getAuthProviderHandler(String extTypeName);
}
