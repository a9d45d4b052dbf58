/*
 * Implements provider management on top of AuthenticationProviderDAO for the providers themselves
 * and AuthenticationLogCountsDAO for each provider's log counters. Load methods go through the
 * DAO's cached lists, and the mode-based and reorder lists filter those by the handler's
 * authentication mode. Handlers come from the extension registry by extension id, and the
 * continue-on-error flag lives in the system registry. Persisting a new provider also creates its
 * log-counts row, and deletion removes any custom icon file before the database row.
 */
package blackboard.platform.authentication.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * AuthenticationProviderManagerImpl
 */
public class AuthenticationProviderManagerImpl implements AuthenticationProviderManagerEx
{
  /**
   * System registry key for the continue-on-error flag; reads default to false when it is unset.
   */
  private static final String CONTINUE_ON_ERROR_KEY = "auth_continue_on_error";
  private AuthenticationProviderDAO _apDAO;
  private AuthenticationLogCountsDAO _countsDAO;

  public AuthenticationProviderManagerImpl()
  {
    _apDAO = new AuthenticationProviderDAO();
    _countsDAO =  new AuthenticationLogCountsDAO();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUsingLegacyAuth()
  {
    AuthenticationProvider providerChain =
      loadAuthenticationProvider(LegacyAuthenticationProvider.getId());

    // Legacy authentication counts as in use only when the legacy provider row exists and is
    // enabled; loadAuthenticationProvider returns null for a missing row.
    return providerChain != null && providerChain.isEnabled();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setContinueOnError(boolean continueOnError)
  {
    SystemRegistryUtil.setBoolean(CONTINUE_ON_ERROR_KEY, continueOnError);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isContinueOnError()
  {
    return SystemRegistryUtil.getBoolean(CONTINUE_ON_ERROR_KEY, false);
  }

  /**
   * Removes the authentication provider and any custom icons that may also be present in the
   * system's file system
   *
   * @param ap Provider entry in the database to remove
   * @throws PersistenceRuntimeException
   */
  @Override
  public void delete(AuthenticationProvider ap)
  {
    if (StringUtil.notEmpty(ap.getIconLocation()))
    {
      // The icon file is resolved against the VI data directory; a failure to delete it is logged
      // and the database row is still removed.
      String iconLoc = ap.getIconUrl();
      try
      {
        FileUtil.delete(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(),iconLoc));
      }
      catch(FileSystemException e)
      {
        String msg = String.format(
            "An error occured while deleting the custom icon for Auth Provider '%s'",
            ap.getName());
        LogServiceFactory.getInstance().logError(msg ,e);
      }
    }
    _apDAO.deleteById(ap.getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationProvider> loadAllAuthenticationProviders()
  {
    return _apDAO.loadAll();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationProvider> loadEnabledAuthenticationProviders()
  {
    return _apDAO.loadEnabled();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationProvider> loadUserPassAuthenticationProviders(boolean onlyEnabled)
  {
    return loadAuthenticationProvidersByMode(
        onlyEnabled, AuthenticationProviderHandler.AuthenticationMode.USER_PASS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationProvider> loadUserPassAuthenticationProvidersForReorder()
  {
    List<AuthenticationProvider> toReorder = new ArrayList<AuthenticationProvider>();

    for (AuthenticationProvider provider :loadAllAuthenticationProviders())
    {
      boolean bValid = false;
      try
      {
        AuthenticationProviderHandler handler = provider.getHandler();
        // A provider with no handler but with a position is kept, so position-bearing providers
        // without a registered handler can still be reordered.
        boolean legacyProvider = handler == null && provider.getPosition() != null;
        // Handler-backed providers qualify only in user/password mode and only if their extension
        // id is not the legacy provider type.
        bValid = legacyProvider || (handler != null
                && !"blackboard.platform.legacyAuthProviderType".equals(provider.getExtensionId())
                && handler.getAuthenticationMode() == AuthenticationProviderHandler.AuthenticationMode.USER_PASS);
      }
      catch (Throwable th)
      {
        // Any failure while asking a handler for its mode is logged and that provider is skipped,
        // so one bad handler does not abort the whole list; checkForThreadDeath is given the
        // throwable first.
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Exception invoking handler method", th);
        continue;
      }

      if (bValid)
      {
        toReorder.add(provider);
      }
    }

    return toReorder;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationProvider> loadRedirectAuthenticationProviders(boolean onlyEnabled)
  {
    return loadAuthenticationProvidersByMode(onlyEnabled, AuthenticationProviderHandler.AuthenticationMode.REDIRECT);
  }

  /**
   * Load a list of authentication providers by their associated authentication mode
   *
   * @param onlyEnabled prevents disabled or unconfigured providers from being returned
   * @param mode can be USER_PASS or REDIRECT
   * @return list of authentication providers matching the specified criteria
   */
  private List<AuthenticationProvider> loadAuthenticationProvidersByMode(boolean onlyEnabled,
      AuthenticationProviderHandler.AuthenticationMode mode)
  {
    List<AuthenticationProvider> result = new ArrayList<AuthenticationProvider>();
    // onlyEnabled picks the cached enabled list (enabled and configured) instead of the cached
    // full list.
    List<AuthenticationProvider> allProviders =
            onlyEnabled ? loadEnabledAuthenticationProviders() : loadAllAuthenticationProviders();

    for (AuthenticationProvider provider:allProviders)
    {
      boolean bValidHandler = false;
      // Legacy-type providers are never returned here, and unlike in the reorder list, a provider
      // without a handler is dropped.
      if (!"blackboard.platform.legacyAuthProviderType".equals(provider.getExtensionId()))
      {
        try
        {
          // The handler is looked up by extension id in the extension registry rather than taken
          // from the provider.
          AuthenticationProviderHandler handler = getAuthProviderHandler(provider.getExtensionId());
          bValidHandler = handler != null && handler.getAuthenticationMode() == mode;
        }
        catch (Throwable th)
        {
          ExceptionUtil.checkForThreadDeath(th);
          LogServiceFactory.getInstance().logError("Exception invoking handler method", th);
          continue;
        }

        if (bValidHandler)
        {
          result.add(provider);
        }
      }
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AuthenticationProvider loadAuthenticationProvider(Id id)
  {
    AuthenticationProvider result = null;
    try
    {
      result = _apDAO.loadById(id);
    } catch (KeyNotFoundException e)
    {
      // A missing provider is reported as null instead of the checked KeyNotFoundException
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(AuthenticationProvider ap)
  {
    // Newness is checked before persisting because persisting assigns the id that the counts row
    // then references, after which this check would no longer see the provider as new.
    boolean newProvider = !Id.isValidPkId(ap.getId());
    _apDAO.persist(ap);
    if (newProvider)
    {
      // Each new provider gets one log-counts row keyed by its freshly assigned id; updates to
      // existing providers add none.
      AuthenticationProviderLogCounts counts = new AuthenticationProviderLogCounts();
      counts.setAuthProviderId(ap.getId());
      _countsDAO.persist(counts);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationProviderHandler> getAllAuthProviderHandlers()
  {
    Collection<AuthenticationProviderHandler> extensions =
            ExtensionRegistryFactory.getInstance().getExtensions(
                    "blackboard.platform.authProviderHandler");

    // The registry's collection is copied into a new ArrayList for the caller.
    return new ArrayList<AuthenticationProviderHandler>(extensions);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AuthenticationProviderHandler getAuthProviderHandler(String extensionId)
  {
    return (AuthenticationProviderHandler)ExtensionRegistryFactory.getInstance().getExtension(extensionId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHostnameAllowed(AuthenticationProvider provider,
      String hostname)
  {
    List<String> hostnames = provider.getRestrictedHostsAsList();

    // No restricted hosts means every hostname is allowed, including an empty one.
    if (hostnames.isEmpty())
    {
      return true;
    }

    if (StringUtil.notEmpty(hostname))
    {
      // The incoming hostname is lowercased before comparing.
      hostname = hostname.toLowerCase();

      // For example, the entry .example.edu allows both a.example.edu and example.edu, while the
      // entry example.edu allows only example.edu itself.
      for (String h : hostnames)
      {
        // A leading dot matches the domain itself and any of its subdomains
        if ((h.startsWith(".") && (hostname.endsWith(h) || hostname.equals(h.substring(1)))) || h.equals(hostname))
        {
          return true;
        }
      }

      return false;
    }

    // When restrictions are set, a null or empty hostname is rejected.
    return false;
  }

}
