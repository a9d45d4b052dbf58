package blackboard.platform.plugin.discovery;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.discovery.impl.PlugInDiscoveryManagerImpl;

import java.io.File;

/**
 * Entry point for locating plug-in manifests and packages by vendor and handle; the shared
 * instance comes from Factory.
 */
public interface PlugInDiscoveryManager {
  /**
   * Singleton factory, so every caller shares one PlugInDiscoveryManagerImpl.
   */
  public static final IFactory<? extends PlugInDiscoveryManager> Factory = SingletonFactory.getFactory(PlugInDiscoveryManagerImpl.class);
  
  /**
   * Returns a PlugIn instance for the given (vendor, handle, version) or an exception
   * if the PlugIn could not be downloaded.
   * 
   * @param vendor      The vendor identifier
   * @param handle      The handle of the PlugIn to be downloaded
   * @param version     The specific version
   * @return  The PlugIn read from the downloaded manifest
   */
  public PlugIn discoverPlugInManifest(String vendor, String handle, String version)
    throws PlugInDiscoveryException;
  
  /**
   * Returns a PlugIn instance for the given (vendor, handle) or an exception
   * if the PlugIn could not be downloaded.
   * 
   * @param vendor      The vendor identifier
   * @param handle      The handle of the PlugIn to be downloaded
   * @param minVersion  The minimum acceptable version
   * @param maxVersion  The max acceptable version (non-inclusive)
   * @return  The PlugIn read from the downloaded manifest
   */
  public PlugIn discoverPlugInManifest(String vendor, String handle, String minVersion, String maxVersion)
    throws PlugInDiscoveryException;
  
  /**
   * Returns a file pointer to the downloaded or available PlugIn.
   * 
   * @param vendor      The vendor identifier
   * @param handle      The handle of the PlugIn to be downloaded
   * @param version     The specific version
   * @param isPrimary   Was the install triggered by specified or automated dependency downloading
   * @return  A file pointer to the downloaded or available PlugIn
   */
  public File discoverPlugIn(String vendor, String handle, String version, boolean isPrimary)
    throws PlugInDiscoveryException;
}
