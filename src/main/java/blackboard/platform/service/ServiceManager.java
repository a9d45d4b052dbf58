/*
 * Declares the platform service manager: initializing services from system properties, a single
 * service key, a properties list or a service-list file; looking services up by class or by name;
 * signalling readiness and shutdown; and diagnostic and configuration logging. Each initialization
 * form has an overload that also takes initInline.
 */
package blackboard.platform.service;

import blackboard.base.IFactory;
import blackboard.base.InitializationException;
import blackboard.base.SingletonFactory;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.LicenseManager;
import blackboard.platform.RuntimeBbServiceException;

import java.io.File;
import java.util.List;
import java.util.Properties;

public interface ServiceManager
{
	/**
	 * Factory obtained from SingletonFactory for the ServiceManagerImpl class.
	 */
	public static final IFactory<? extends ServiceManager> Factory = SingletonFactory.getFactory(ServiceManagerImpl.class);

	public boolean isServiceInitialized(String serviceName);

	public BbServiceManager.State getState();

	public void initFromSystemProps()
		throws InitializationException;

	public void init(String serviceKey)
		throws InitializationException;

	public void init(String serviceKey, boolean initInline)
		throws InitializationException;

	public void init(String serviceKey, Properties serviceList)
		throws InitializationException;

	public void init(String serviceKey, Properties serviceList, boolean initInline)
		throws InitializationException;

	public void init(File serviceList, Properties config)
		throws InitializationException;

	public void init(File serviceList, Properties config, boolean initInline)
		throws InitializationException;

	/**
	 * These lookups declare BbServiceException and InitializationException, while the
	 * safeLookupService variants declare only RuntimeBbServiceException.
	 */
	public CorePlatformService lookupService(Class<?> serviceClass)
		throws BbServiceException, InitializationException;

	public CorePlatformService lookupService(String serviceName)
		throws BbServiceException, InitializationException;

	public LicenseManager getLicenseManager();

	public void systemReadyForRequests();

	public void prepareToShutdown();

	public void shutdown();

	public CorePlatformService safeLookupService(Class<?> serviceClass)
		throws RuntimeBbServiceException;

	public CorePlatformService safeLookupService(String serviceName)
		throws RuntimeBbServiceException;

	public boolean isVerboseLoggingEnabled();

	/**
	 * Parameters follow the message as varargs, and the other overload also carries a Throwable
	 * cause.
	 */
	public void logDiagnosticEvent(String message, Object... parameters);

	public void logDiagnosticEvent(String message, Throwable cause, Object... parameters);

	public void logConfiguration(String title, List<String> entries);
}
