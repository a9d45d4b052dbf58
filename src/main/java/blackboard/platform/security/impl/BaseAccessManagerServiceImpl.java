/*
 * Shared base for access manager services. It names AccessManagerService as the service interface,
 * returns the configured security Provider, and sets up code-level security in serviceInit. When
 * the code-level access control property is true, serviceInit wraps any installed Policy in a
 * BbPolicy kept in _policy for subclasses. It also replaces an installed security manager with a
 * BbSecurityManager. When the property is false, it clears the security manager. Any failure
 * becomes an InitializationException.
 */
package blackboard.platform.security.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.encryption.SecurityProvider;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessManagerService;
import blackboard.platform.security.BbPolicy;
import blackboard.platform.security.BbSecurityManager;

import java.security.Policy;
import java.security.Provider;

/**
 * <p>Title: BaseAccessManagerServiceImpl.java</p>
 * <p>Description: Shared access manager methods</p>
 *
 */

public abstract class BaseAccessManagerServiceImpl implements AccessManagerService
{
	private static final String SECURE_CODE_PARAM = "blackboard.service.accessmanager.param.code-level-access-control";
	/**
	 * Null unless code-level control was on and a system Policy existed at init; subclasses check
	 * it before use.
	 */
	protected BbPolicy _policy;
	/**
	 * Set first in serviceInit; subclasses log through it, so serviceInit must run before their
	 * methods are used.
	 */
	protected LogService _log;

	/**
	 * @see blackboard.platform.security.AccessManagerService#getServiceInterface
	 */
	public Class<?> getServiceInterface()
	{
		return AccessManagerService.class;
	}

	/**
	 * @see blackboard.platform.security.AccessManagerService#serviceInit
	 */
	public void serviceInit(ConfigurationService config) 
		throws InitializationException
	{
		// first init common stuff
		try {
			_log = LogServiceFactory.getInstance();
			// initialize the security policy
    		boolean secureCode = Boolean.valueOf( ConfigurationServiceFactory.getInstance().getBbProperty(SECURE_CODE_PARAM) );
			// Boolean.valueOf yields false for a missing property or any value other than "true",
			// ignoring case, so code-level control is off by default.
			if (secureCode)
			{
				if(Policy.getPolicy() != null)
				{
					_policy = new BbPolicy(Policy.getPolicy());
					Policy.setPolicy(_policy);
				}
				
				// Replaced only when a security manager is already installed, so none is added
				// where none existed.
				if (System.getSecurityManager() != null)
				{
					System.setSecurityManager(new BbSecurityManager());
				}
			}
			else	
			{
				System.setSecurityManager(null);
			}
			_log.logDebug("AccessManager.serviceInit(): Initialization "
				+ "complete.");	
		}	
		catch(Exception e)
		{
			throw new InitializationException(e);
		}
	}

	/**
	 * @see blackboard.platform.security.AccessManagerService#getConfiguredProvider
	 */
	public Provider getConfiguredProvider()
	{
		return SecurityProvider.getSecurityProvider();
	}
}
