package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.impl.AuthenticationProviderManagerImpl;

import java.util.List;

/**
 * Internal extension of the public manager. AuthenticationProviderManager.Factory points at this
 * Factory, so public and internal callers get their instance from the same SingletonFactory over
 * AuthenticationProviderManagerImpl. The extra methods cover bulk and filtered loading, deletion,
 * handler listing, the continue-on-error switch and login domain filtering, none of which the
 * public interface exposes.
 */
public interface AuthenticationProviderManagerEx extends AuthenticationProviderManager
{
  /**
   * Factory method to create and obtain an instance of an AuthenticationProviderManagerEx
   * <pre>
   * AuthenticationProviderManagerEx apm = AuthenticationProviderManagerEx.Factory.getInstance();
   * </pre>
   */
  public static final IFactory<? extends AuthenticationProviderManagerEx> Factory = SingletonFactory.getFactory(AuthenticationProviderManagerImpl.class);

  /**
   * Returns true if it should use the old legacy authentication module
   *
   * @return boolean
   */
  boolean isUsingLegacyAuth();

  /**
   * Set continue on error. This means that if there is an error during authentication
   * then keep trying the other authentication providers.
   *
   * @param continueOnError
   */
  void setContinueOnError(boolean continueOnError);

  /**
   * Returns true if continue on error is enabled.
   *
   * @return boolean
   */
  boolean isContinueOnError();

	/**
	 * Load all authentication provider records.
	 * @return All Authentication Provider objects.
	 */
	List<AuthenticationProvider> loadAllAuthenticationProviders();

	/**
	 * Load all the enabled authentication provider records.
	 * @return All the enabled Authentication Provider objects.
	 */
	List<AuthenticationProvider> loadEnabledAuthenticationProviders();

  /**
   * Specifically load the username password authentication providers
   *
   * @param enabledOnly
   * @return List(AuthenticationProvider)
   */
  List<AuthenticationProvider> loadUserPassAuthenticationProviders(boolean enabledOnly);

  /**
   * Specifically load the username password authentication providers used in
   * the AuthenticationProviderReorderForm.
   *
   * @return List(AuthenticationProvider)
   */
  List<AuthenticationProvider> loadUserPassAuthenticationProvidersForReorder();

  /**
   * Specifically load the redirect authentication providers
   *
   * @param enabledOnly
   * @return List(AuthenticationProvider)
   */
  List<AuthenticationProvider> loadRedirectAuthenticationProviders(boolean enabledOnly);

	/**
	 * Delete an authentication provider.
	 *
	 * @param authProvider Authentication Provider to delete
	 */
	void delete(AuthenticationProvider authProvider);

	/**
	 * Gets a list of loaded authentication provider handlers
	 *
	 * @return List(AuthenticationProviderHandler)
	 */
	List<AuthenticationProviderHandler> getAllAuthProviderHandlers();

  /**
   * Returns true if the given authentication provider is allowed to authenticate the given hostname
   * based on the login domain filters.
   *
   * @param authenticationProvider The authentication provider to check
   * @param hostname The hostname to check.
   * @return boolean
   */
  boolean isHostnameAllowed(AuthenticationProvider authenticationProvider, String hostname);
}
