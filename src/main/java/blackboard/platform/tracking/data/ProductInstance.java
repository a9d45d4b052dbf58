/*
 * Describes one virtual installation by its default virtual host and the activity summaries loaded
 * from the database. The constructor switches the context to the given installation and asks the
 * VirtualInstallationManager for all virtual hosts. It picks the first host whose hostname
 * resolves back to that same installation. Activity summaries are loaded while that context is
 * still set, and the finally block releases the context whatever happens. Failures after the null
 * check are logged rather than thrown, so getters may return null.
 */
package blackboard.platform.tracking.data;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.persist.ProductInstanceActivityDbLoader;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;

import java.util.Iterator;
import java.util.List;

/**
 * This is the companion to the Product object.  A Product holds a list of
 * ProductInstance objects, one per virtual installation.
 * 
 */
public class ProductInstance {
    /**
     * Concatenating the Class object uses its toString, so the message begins with "class"
     * followed by the qualified name.
     */
    private static final String NULL_CONSTRUCTOR_PARAMS = ProductInstance.class + " constructor requires the following input: a valid VirtualInstallation object and a valid VirtualHost object.";
    
    private VirtualInstallation _vi                            = null;
    /**
     * All hosts returned under this installation's context; within this class it serves only as
     * the search space for the default host.
     */
    private List<VirtualHost> _vhList                          = null;
    private VirtualHost _defaultVh                             = null;
    private List<ProductInstanceActivity> _activitySummaries   = null;
    
    public ProductInstance(VirtualInstallation vi) throws VirtualSystemException {
        if(vi == null) {
            // A null installation is rejected before the try, so unlike later failures this one
            // reaches the caller.
            throw new VirtualSystemException(NULL_CONSTRUCTOR_PARAMS);
        }
        
        ContextManager ctxMgr 			  = null; 
        
        try {
            ctxMgr = ContextManagerFactory.getInstance();
            ctxMgr.setContext(vi);
            
            VirtualInstallationManager vxiMgr = VirtualInstallationManagerFactory.getInstance();
            
            if(vxiMgr == null) {
                throw new RuntimeException("Cannot instantiate ProductInstance object without the following services: VirtualInstallationManager.");
            }

            _vhList = vxiMgr.getAllVirtualHosts();
            
            // find _defaultVh for this vi
            VirtualHost defaultVh = null;
            if(_vhList != null && _vhList.size() > 0) {
                VirtualInstallation viIter = null;
                Iterator<VirtualHost> vhIter = _vhList.iterator();
                VirtualHost vh = null;
                
                // The loop stops at the first match, so when several hosts resolve to this
                // installation the earliest in list order wins.
                while(vhIter.hasNext() && defaultVh == null) {
                    vh = vhIter.next();
                    
                    viIter = vxiMgr.getVirtualInstallation(vh.getHostname());
                    if(vi.equals(viIter)) {
                        defaultVh = vh;
                    }
                }
            }
            
            if(defaultVh == null) {
                // Thrown inside the try, this is caught and logged below, so the instance ends
                // with no installation, host or summaries set.
                throw new VirtualSystemException(NULL_CONSTRUCTOR_PARAMS);
            }
            
            this.setVirtualInstallation(vi);
            this.setDefaultVirtualHost(defaultVh);

            ProductInstanceActivityDbLoader activityDbLoader = ProductInstanceActivityDbLoader.Default.getInstance();
            // loadAll runs while the context for vi is still set, before the finally block
            // releases it.
            List<ProductInstanceActivity> activitySummaries  = activityDbLoader.loadAll();

            this.setActivitySummaries(activitySummaries);
        } catch(Exception e) {
            LogServiceFactory.getInstance().logError("Unable to instantiate ProductInstance object correctly.", e);
        } finally {
            if(ctxMgr != null) {
                ctxMgr.releaseContext();
            }
        }
    }
    
    void setVirtualInstallation(VirtualInstallation vi) {
        _vi = vi;
    }
    
    void setDefaultVirtualHost(VirtualHost vh) {
        _defaultVh = vh;
    }

    void setActivitySummaries(List<ProductInstanceActivity> summaries) {
        _activitySummaries = summaries;
    }
    
    public VirtualInstallation getVirtualInstallation() {
        return _vi;
    }
    
    public VirtualHost getDefaultVirtualHost() {
        return _defaultVh;
    }
    
    public List<ProductInstanceActivity> getActivitySummaries() {
        return _activitySummaries;
    }
}
