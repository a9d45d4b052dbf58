/*
 * Looks up pluggable report providers registered under one extension point by key, starting a
 * provider the first time it is fetched. The service shuts down every started provider when the
 * service itself shuts down. Both paths read the current extension list from the registry on each
 * call, so the list is not cached here.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportProviderService;

import java.util.Collection;
import java.util.Iterator;

public class ReportProviderServiceImpl implements ReportProviderService {

    private static final String RP_EXT_POINT_ID = "blackboard.platform.pluggableReportProvider";

    @Override
    public Class<?> getServiceInterface() {
        return ReportProviderService.class;
    }

    @Override
    public void serviceShutdown() {

        // A provider that fails to shut down is logged with its key, and the loop goes on so the
        // remaining providers are still shut down.
        for (PluggableReportProvider provider : getProviders()) {
            try {
                if (provider.isStarted()) {
                    provider.shutdown();
                }
            } catch (ReportingException re) {
                String msg = "Failed to shutdown reporting provider \"%s\".";
                LogServiceFactory.getInstance().logError(String.format(msg, provider.getProviderKey()), re);
            }
        }
    }
    
    public PluggableReportProvider getProvider(String providerKey) throws ReportingException {
        
        PluggableReportProvider provider = null;
        
        try {    
        
            for (PluggableReportProvider extension : getProviders()) {
                
                // Keys match without regard to case and the first match wins. startup runs only
                // when the provider is not yet started, so repeated lookups start it at most once.
                if (extension.getProviderKey().equalsIgnoreCase(providerKey)) {
                    provider = extension;
                    if (!provider.isStarted())
                        provider.startup();
                    break;
                }
            }
        
        } catch (Exception e) {
            
            // Any exception raised during the search, including one from startup, is wrapped in
            // ReportingException.
            throw new ReportingException(e);
        }

        
        // No match, which includes a null key because equalsIgnoreCase(null) is false, produces an
        // error that names the requested key.
        if(provider == null) {
            String msg = "Unsupported engine specified: \"%s\"";
            throw new ReportingException(String.format(msg, providerKey));
        }
        
        return provider;
    }

    @SuppressWarnings("unchecked")
    private Collection<PluggableReportProvider> getProviders() {

        return ExtensionRegistryFactory.getInstance().getExtensions(
                RP_EXT_POINT_ID);
    }
}
