package blackboard.platform.plugin;

import blackboard.platform.depend.Dependency;
import blackboard.platform.depend.MavenArtifactDependency;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the container classes for a plugin manifest
 */
public class PlugInManifest
{

  private String _contextPath;
  private boolean _mandatory;
  private boolean _associatedSchema;
  /**
   * Collections start empty rather than null, so callers can iterate without checks. The setters
   * below, however, can replace the lists with null.
   */
  private Set<Dependency> _dependencies = new HashSet<Dependency>();
  private Set<MavenArtifactDependency> _libraryDependencies = new HashSet<MavenArtifactDependency>();
  private List<String> _requiredWebservices = new ArrayList<String>();
  private List<String> _requiredToolEntitlements = new ArrayList<String>();
  private List<String> _requiredTicketEntitlements = new ArrayList<String>();
  /**
   * Left null on purpose. Null means the manifest did not declare provided-packages, which
   * triggers the fallback in getProvidedPackages.
   */
  private List<String> _providedPackages;
  private boolean _requiresBeanInfo;
  private String _nameForLogging;

  /**
   * A manifest counts as valid until something marks it otherwise.
   */
  private boolean _validForRunningVersion = true;
  
  public boolean isValidForRunningVersion()
  {
    return _validForRunningVersion;
  }

  public void setValidForRunningVersion(boolean validForRunningVersion)
  {
    _validForRunningVersion = validForRunningVersion;
  }


  /**
   * Default constructor
   */
  PlugInManifest()
  {
    _mandatory = false;
  }

  /**
   * for log messages about the manifest, allows for the manifest might not specify provided-packages
   * @param name
   */
  void setNameForLogging(String name)
  {
    _nameForLogging = name;
  }

  /**
   * Set the context path for this WAR
   *
   * @param contextPath the context path
   */
  void setContextPath(String contextPath)
  {
    _contextPath = contextPath;
  }

  /**
   * Returns the context path of this WAR, if one was
   * specified in the manifest.
   *
   * @return the context path, or null if none was
   *         specified.
   */
  public String getContextPath()
  {
    return _contextPath;
  }

  /**
   * returns true if this plugin declares it is mandatory
   *
   * @return
   */
  public boolean isMandatory()
  {
    return _mandatory;
  }

  void setMandatory(boolean mandatory)
  {
    _mandatory = mandatory;
  }

  /**
   * returns true if this plugin declares it has an associated schema
   *
   * @return
   */
  public boolean hasAssociatedSchema()
  {
    return _associatedSchema;
  }

  void setAssociatedSchema(boolean associatedSchema)
  {
    _associatedSchema = associatedSchema;
  }

  /**
   * returns the collected dependencies for this plug-in
   *
   * @return
   */
  public Set<Dependency> getDependencies()
  {
    return _dependencies;
  }

  /**
   * @return the list of artifact dependencies.
   */
  public Set<MavenArtifactDependency> getLibraryDependencies()
  {
    return _libraryDependencies;
  }

  /**
   * returns the collected required webservices for this plug-in
   *
   * @return
   */
  public List<String> getRequiredWebservices()
  {
    return _requiredWebservices;
  }

  void setRequiredWebservices(List<String> webservices)
  {
    _requiredWebservices = webservices;
  }

  /**
   * returns the collected required tool entitlements for this plug-in
   *
   * @return
   */
  public List<String> getRequiredToolEntitlements()
  {
    return _requiredToolEntitlements;
  }

  void setRequiredToolEntitlements(List<String> entts)
  {
    _requiredToolEntitlements = entts;
  }
  /**
   * returns the collected required ticket entitlements for this plug-in
   *
   * @return
   */
  public List<String> getRequiredTicketEntitlements()
  {
    return _requiredTicketEntitlements;
  }

  void setRequiredTicketEntitlements(List<String> entts)
  {
    _requiredTicketEntitlements = entts;
  }

  /**
   * Providers the list of package prefixes (ex "com.example.blah", "org.whatever.finance"), provided by classes in this plugin
   *
   * When the manifest omits this list, we fall back to "blackboard" and "com.blackboard"
   * ("com.blackboard.partners" for bbgs-partner-cloud)
   *
   * @return
   */
  public List<String> getProvidedPackages()
  {
    // The fallback is computed once and stored, so the error is logged only on the first call.
    // After that the defaults look as if they had been declared.
    if(_providedPackages == null)
    {
      // bbgs-partner-cloud falls back to its partner package
      if("bbgs-partner-cloud".equals(_nameForLogging))
      {
        // This plug-in name gets a narrower default than the generic one below.
        LogServiceFactory.getInstance().logError(_nameForLogging + ":" + (_contextPath == null ? "auto-context" : _contextPath ) + " did not declare provided-packages in bb-manifest.xml - falling back to 'com.blackboard.partners'");
        _providedPackages = Lists.newArrayList("com.blackboard.partners");
      }
      else
      {
        LogServiceFactory.getInstance().logError((_nameForLogging == null ? "noname" : _nameForLogging) + ":" + (_contextPath == null ? "auto-context" : _contextPath ) + " did not declare provided-packages in bb-manifest.xml - falling back to 'blackboard', 'com.blackboard'");
        _providedPackages = Lists.newArrayList("blackboard", "com.blackboard");
      }
    }
    return _providedPackages;
  }

  public void setProvidedPackages(List<String> packages)
  {
    _providedPackages = packages;
  }

  public boolean isRequiresBeanInfo()
  {
    return _requiresBeanInfo;
  }

  public void setRequiresBeanInfo(boolean beanInfo)
  {
    _requiresBeanInfo = beanInfo;
  }

}
