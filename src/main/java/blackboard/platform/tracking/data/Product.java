/*
 * Collects licensing and installation facts: the build number, the client and product-owned ids
 * from the license manager, and one ProductInstance per virtual installation. All the work happens
 * in the constructor. It sets a context for the first virtual installation just long enough to
 * read the build number, then releases it before building instances, so that each ProductInstance
 * can set and release its own context. Any exception is logged and swallowed, so callers must
 * expect null fields for whatever was not reached.
 */
package blackboard.platform.tracking.data;

import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.LicenseUtil;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Product {
    private String _clientId      		= null;
    private String _productOwnedId	    = null;
    private String _productVersion 		= null;
    /**
     * Stays null rather than empty when no virtual installation yields an instance, and also when
     * construction fails before the list is assigned.
     */
    private List<ProductInstance> _instances = null;
    
    public Product() {
        boolean contextReleased           = false;
        ContextManager ctxMgr             = null;

        try {
            LicenseManager licenseMgr         = LicenseManagerFactory.getInstance();
            VirtualInstallationManager vxiMgr = VirtualInstallationManagerFactory.getInstance();

            ctxMgr = ContextManagerFactory.getInstance();
            // The build number is read under the first virtual installation's context; an empty
            // installation list makes get(0) throw, which the catch logs, leaving every field
            // null.
            ctxMgr.setContext(vxiMgr.getAllVirtualInstallations().get(0));
            
            this.setProductVersion(LicenseUtil.getBuildNumber());
            
            ctxMgr.releaseContext();
            // Recording the release here keeps the finally block from releasing the same context a
            // second time.
            contextReleased = true;
            
            this.setClientId(licenseMgr.getClientId());
            this.setProductOwnedId(licenseMgr.getProductOwnedId());
            
            // get instance information...
            List<VirtualInstallation> viList = vxiMgr.getAllVirtualInstallations();
            List<ProductInstance> instances  = new ArrayList<ProductInstance>();
            Iterator<VirtualInstallation> iterator = viList.iterator();
            VirtualInstallation vi = null;
            ProductInstance instance = null;
            
            // get product instance information
            while(iterator.hasNext()) {
                vi = iterator.next();
                // ProductInstance catches its own failures after its null check, so an
                // installation without a matching host still adds an instance whose fields are
                // null.
                instance = new ProductInstance(vi);
                
                instances.add(instance);
            }
            
            // Set instance list into this Product
            if (!instances.isEmpty()) {
                this.setInstances(instances);
            }
        } catch(Exception e) {
            LogServiceFactory.getInstance().logError("Failed to instantiate Product object correctly.", e);
        } finally {
            // release the VirtualInstallation context if we haven't done
            // so already.
            if(!contextReleased && ctxMgr != null) {
                ctxMgr.releaseContext();
            }
        }
    }
    
    public void setClientId(String clientId) {
        _clientId = clientId;
    }
    
    public void setProductOwnedId(String productOwnedId) {
        _productOwnedId = productOwnedId;
    }
    
    private void setProductVersion(String productVersion) {
        _productVersion = productVersion;
    }
    
    private void setInstances(List<ProductInstance> instances) {
        _instances = instances;
    }
    
    public String getClientId() {
        return _clientId;
    }
    
    public String getProductOwnedId() {
        return _productOwnedId;
    }
    
    public String getProductVersion() {
        return _productVersion;
    }
    
    public List<ProductInstance> getInstances() {
        return _instances;
    }
}
