package blackboard.platform.plugin;

import blackboard.base.BbEnum;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.db.logging.DbSchemaStringLogger;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaXmlParser;
import blackboard.platform.dataintegration.framework.DataIntegrationHandler;
import blackboard.platform.dataintegration.framework.DataIntegrationHandlerLink;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.proxytool.WebServiceConsumer;
import blackboard.platform.proxytool.impl.WebServiceConsumerImpl;
import blackboard.platform.security.Entitlement;
import blackboard.portal.data.Channel;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.util.PlatformUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The definition of the configuration of plugin contained within a wrapper JAR that was extracted for
 * further installation.
 */
public class PackageDef implements WebServiceConsumer
{
  /**
   * A mapping of data integration handlers to their links.
   */
  private final Map<DataIntegrationHandler, List<DataIntegrationHandlerLink>> _dataIntegrationHandlerLinks = new HashMap<DataIntegrationHandler, List<DataIntegrationHandlerLink>>();


  /**
   * Keyed by entitlement id; adding the same id again replaces the earlier template name.
   */
  private final Map<String, String> _entitlementToTemplate = new HashMap<String, String>();

  /**
   * A map of Module Groups associated with the Module
   */
  private final Map<Module, List<ModuleGroup>> _moduleGroupsByModule = new HashMap<Module, List<ModuleGroup>>();
  
  /**
   * A map of  Module Layouts associated with the Module
   */
  private final Map<Module, List<ModuleLayout>> _moduleLayoutsByModule = new HashMap<Module, List<ModuleLayout>>();

  /**
   * Holds the database name used internally and the external name found in the package definition;
   * toString gives the external name.
   */
  public enum SchemaDatabase
  {
    Stats("stats", "stats"),
    /**
     * The default database has an empty internal name and is matched by the external name
     * "default".
     */
    Default("", "default");
    
    private final String  _dbName;
    private final String  _external;
    
    private SchemaDatabase(String dbName, String external)
    {
      _dbName = dbName;
      _external = external;
    }
    
    public String getDbName()
    {
      return _dbName;
    }
    
    public static SchemaDatabase getFromExternal(String external)
    {
      for(SchemaDatabase db: SchemaDatabase.values())
      {
        // Comparing the constant against the argument means a null name does not throw here; it
        // falls through to the exception below.
        if(db._external.equals(external))
          return db;
      }
      
      // Unknown names, including null and differences in letter case, are rejected with an
      // unchecked exception instead of being mapped to Default.
      throw new EnumConstantNotPresentException(SchemaDatabase.class, external);
    }
    
    @Override
    public String toString()
    {
      return _external;
    }
  }

  /**
   * A map of the database name to the schema directory. The iteration order
   * will be the order of earliest declaration in the package definition XML.
   */
  private final Map<SchemaDatabase, List<String>> _schemaDirs = new LinkedHashMap<SchemaDatabase, List<String>>();

  /**
   * A list of application navigation applications we're interested on adding on to.
   */
  private final List<NavigationApplication> _applications = new ArrayList<NavigationApplication>();

  /**
   * A list of channels owned by this plugin.
   */
  private final List<Channel> _channels = new ArrayList<Channel>();


  /**
   * A list of data integration handlers.
   */
  private final List<DataIntegrationHandler> _dataIntegrationHandlers = new ArrayList<DataIntegrationHandler>();

  /**
   * The array of entitlements declared within the plugin package descriptor.
   */
  private final List<Entitlement> _entitlements = new ArrayList<Entitlement>();

  /**
   * The array of extension contexts declared within the plugin package descriptor.
   */
  private final List<ExtensionTemplate> _extensions = new ArrayList<ExtensionTemplate>();

  /**
   * The array of handlers declared within the plugin package descriptor.
   */
  private final List<ContentHandler> _handlers = new ArrayList<ContentHandler>();

  /**
   * The array of modules declared within the plugin package descriptor.
   */
  private final List<Module>  _modules = new ArrayList<Module>();

  /**
   * The list of module types declared within the plugin package descriptor.
   */
  private final List<ModuleType> _moduleTypes = new ArrayList<ModuleType>();

  /**
   * The array of navigation links declared within the plugin package descriptor.
   */
  private final List<NavigationItem> _navigationLinks = new ArrayList<NavigationItem>();

  /**
   *  Package file containing reports to be imported into the database.
   */
  private final List<String> _reportPackageFileNames = new ArrayList<String>();

  /**
   * The array of ScoreProviders declared within the plugin package descriptor.
   */
  private final List<ScoreProvider> _scoreProviders = new ArrayList<ScoreProvider>();

  /**
   * The list of versions supported by this plugin.
   */
  private final List<VersionRange> _supportedVersions = new ArrayList<VersionRange>();

  /**
   * The required Blackboard Content System version.
   */
  private Version _contentSystemVersion;

  /**
   * The action to take when Blackboard Content System version requirements are
   * not met.
   */
  private MissingRequirementAction _contentSystemMissingAction;

  /**
   * The required webservices by this plugin.
   */
  private final WebServiceConsumer _wsDelegate = new WebServiceConsumerImpl(false);  

  /**
   * The plugin install information associated with the plugin.
   */
  private PlugIn _pin;

  /**
   * A map that holds the various domain [domain_hosts] and the placements for
   * each such domain defined in the package-def.xml file
   */
  private final Map<BasicLTIDomainConfig, List<BasicLTIPlacement>> _LTIDomainMap = new HashMap<BasicLTIDomainConfig, List<BasicLTIPlacement>>();

  /**
   * A map that contains the content handler id as the key and placement handle as value
   */
  private final Map<String, String> _contentHandlerPlacementMap = new HashMap<String, String>();

  
  /**
   * Returns the preferred platform version for this plugin.
   * 
   * @return Version object describing the desired platform version.
   */
  public Version getRequiredPlatformVersion()
  {
    // No declared range means no requirement, so null is returned instead of throwing.
    if(_supportedVersions.isEmpty())
    {
      return null;
    }
    else
    {
      // Only the first declared range is used; ranges added later do not change the required or
      // maximum version.
      return _supportedVersions.get(0).getLowerBound();
    }
  }

  /**
   * Get the maximum desired platform version for this plugin.
   * 
   * @return Version object describing the desired platform version.
   */
  public Version getMaximumDesiredPlatformVersion()
  {
    if(_supportedVersions.isEmpty())
    {
      return null;
    }
    else
    {
      return _supportedVersions.get(0).getUpperBound();
    }
  }

  /**
   * Retrieves a list of versions that this plugin provides support for.
   * 
   * @return  The list of supported versions.
   */
  public List<VersionRange> getSupportedVersions()
  {
    // This is the live list, not a copy; changes made through it affect later lookups.
    return _supportedVersions;
  }


  /**
   * Adds a supported version to the local version list.
   * 
   * @param r Version range object.
   */
  protected void addSupportedVersion(VersionRange r)
  {
    _supportedVersions.add( r );
  }


  /**
   * Set the required Blackboard Content System version.
   * 
   * @param contentSystemVersion
   */
  void setRequiredContentSystemVersion( Version contentSystemVersion )
  {
    _contentSystemVersion = contentSystemVersion;
  }


  /**
   * Get the required Blackboard Content System version
   * 
   * @return
   */
  public Version getRequiredContentSystemVersion()
  {
    return _contentSystemVersion;
  }


  /**
   * Set the action that should be taken when the required Blackboard Content System version is not met.
   * 
   * @param contentSystemMissingAction
   */
  void setContentSystemMissingAction( MissingRequirementAction contentSystemMissingAction )
  {
    _contentSystemMissingAction = contentSystemMissingAction;
  }


  /**
   * Get the action that should be taken when the required Blackboard Content System version is not met.
   * 
   * @return
   */
  public MissingRequirementAction getContentSystemMissingAction()
  {
    return _contentSystemMissingAction;
  }



  /**
   * Set instance of PlugIn class associated with this PackageDef object.
   * 
   * @param pin  PlugIn object
   */
  void setPlugIn( PlugIn pin )
  {
    _pin = pin;
  }


  /**
   * Get PlugIn class associated with the PackageDef
   * 
   * @return  The PlugIn 
   */
  public PlugIn getPlugIn()
  {
    return _pin;
  }



  /**
   * Add an entitlement to the local cache repository.
   * 
   * @param entitlement  The entitlement to be added to the local cache repository.
   */
  protected void addEntitlement( Entitlement entitlement )
  {
    _entitlements.add( entitlement );
  }


  /**
   * Retrieve the total list entitlements within the package definition.
   * 
   * @return     The array of entitlements within the package definition
   */
  public List<Entitlement> getEntitlements()
  {
    return _entitlements;
  }

  /**
   * Add an entitlement id to entitlement template mapping.
   *
   * @param entitlement
   * @param template The file name of the template
   */
  public void addEntitlementTemplate( String entitlement, String template )
  {
    _entitlementToTemplate.put(entitlement, template);
  }

  /**
   * Retrieve entitlement template filename based on entitlement id
   *
   * @param entitlement
   * @return      The file name of the template
   */
  public String getEntitlementTemplate(String entitlement)
  {
    return _entitlementToTemplate.get(entitlement);
  }

  /**
   * Add a handler to the local cache repository.
   * 
   * @param handler  The handler to be added.
   */
  protected void addContentHandler( ContentHandler handler )
  {
    _handlers.add( handler );
  }


  /**
   * Retrieve the total list handlers within the package definition.
   * 
   * @return     The array of handlers within the package definition
   */
  public List<ContentHandler> getContentHandlers()
  {
    return _handlers;
  }
  
  /**
   * Add a ScoreProvider to the local cache repository.
   * 
   * @param scoreProvider  The ScoreProvider to be added.
   */
  protected void addScoreProvider( final ScoreProvider scoreProvider )
  {
  	_scoreProviders.add( scoreProvider );
  }


  /**
   * Retrieve the total list ScoreProviders within the package definition.
   * 
   * @return     The array of ScoreProviders within the package definition
   */
  public List<ScoreProvider> getScoreProviders()
  {
  	return _scoreProviders;
  }

  /**
   * Add a navigation link to the local cache repository.
   * 
   * @param navigationLink  The navigation link to be added.
   */
  protected void addNavigationLink( NavigationItem navigationLink )
  {
    _navigationLinks.add( navigationLink );
  }


  /**
   * Retrieve the total list navigation links within the package definition.
   * 
   * @return     The array of navigation links within the package definition
   */
  public List<NavigationItem> getNavigationLinks()
  {
    return _navigationLinks;
  }


  /**
   * Adds a navigation application to the list of applications to add navigation items to.
   * 
   * @param app The navigation application to add.
   */
  protected void addApplication( NavigationApplication app )
  {
    _applications.add( app );
  }


  /**
   * Get the list of navigation applications to add navigation items to.
   * 
   * @return
   */
  public List<NavigationApplication> getApplications()
  {
    return _applications;
  }


  /**
   * Add a module type to the local cache repository.
   * 
   * @param moduleType  The module type to be added.
   */
  protected void addModuleType( ModuleType moduleType )
  {
    _moduleTypes.add( moduleType );
  }


  /**
   * Retrieve the total list module types within the package definition.
   * 
   * @return     The array of module types within the package definition
   */
  public List<ModuleType> getModuleTypes()
  {
    return _moduleTypes;
  }

  /**
   * Add a module to the local cache repository.
   * 
   * @param module  The module to be added.
   */
  protected void addModule( Module module )
  {
    _modules.add( module );
  }


  /**
   * Add a report package file to the local cache repository.
   *  
   * @param reportPackageFileName The report file name to be associated with this plugin.
   */
  protected void addReportPackageFileName( String reportPackageFileName )
  {
    _reportPackageFileNames.add( reportPackageFileName );
  }


  /**
   * Add a directory path containing schema related files (e.g. property files, sql scripts). This path will be
   * relative to the plugin root directory (as stipulated in the package definition).
   * @param database
   * @param schemaDir
   */
  protected void addSchemaDir(SchemaDatabase database, String schemaDir)
  {
    // Creates the list on first use, so each database keeps its first declaration position in the
    // LinkedHashMap and collects all its directories in order.
    List<String> dirs = _schemaDirs.get(database);
    if(null == dirs)
    {
      dirs = new ArrayList<String>();
      _schemaDirs.put(database, dirs);
    }
    
    dirs.add(schemaDir);
  }
  
  /**
   * Add an extension definition to the local cache repository.
   * 
   * @param ex  The extension definition to be added.
   */
  protected void addExtensionDefinition( ExtensionTemplate ex )
  {
    _extensions.add( ex );
  }


  /**
   * Retrieve the total list ExtensionDefinitions within the package definition.
   * 
   * @return     The array of extensions within the package definition
   */
  public List<ExtensionTemplate> getExtensionDefinitions()
  {
    return _extensions;
  }


  /**
   * Retrieve the total list modules within the package definition.
   * 
   * @return     The array of modules within the package definition
   */
  public List<Module> getModules()
  {
    return _modules;
  }


  /**
   * Retrieve a list of package file names comprising of reports to be imported/updated into the database.
   *  
   * @return  The list of report package file names
   */
  public List<String> getReportPackageFileNames()
  {
    return _reportPackageFileNames;
  }
  

  /**
   * The location of schema files in the package WRAPPER (so the expectation is this method is passed the root package
   * directory). Looks for files within the WEB-INF\schema directory in the package WRAPPER, falling back to the
   * schema directory directly under the package root.
   * 
   * @param packageBaseDir
   * @return
   */
  public File getSchemaBaseDir(File packageBaseDir)
  {
    // WEB-INF/schema is preferred; the root-level schema directory is returned without checking
    // that it exists.
    File webinfDir = new File(packageBaseDir, "WEB-INF");
    File schemaBaseDirLoc = new File(webinfDir, "schema");
    if(!schemaBaseDirLoc.exists())
      return new File(packageBaseDir, "schema");
      
    return schemaBaseDirLoc;
  }
  
  public Map<SchemaDatabase, List<String>> getSchemaDirs()
  {
    return _schemaDirs;
  }
  
  /**
   * Lists every file whose name contains ".sql" anywhere, not only at the end, as a path relative
   * to its schema directory. For example, base/db/sub/a.sql gives "sub/a.sql" for directory
   * base/db.
   */
  public Map<SchemaDatabase, List<String>> getSchemaObjects(File schemaBaseDirectory)
  {
    // A LinkedHashMap keeps the databases in declaration order, matching _schemaDirs.
    Map<SchemaDatabase, List<String>> result = new LinkedHashMap<SchemaDatabase, List<String>>();
    
    for(Map.Entry<SchemaDatabase, List<String>> entry : _schemaDirs.entrySet() )
    {
      List<String> objects = new ArrayList<String>();
      List<File> schemaDirs = new ArrayList<File>();
      for(String schemaDir : entry.getValue())
      {
        File schemaDirLoc = new File(schemaBaseDirectory, schemaDir);
        schemaDirs.add(schemaDirLoc);        
      }
      
      for(File dir: schemaDirs)
      {
        // listFiles returns null for a missing or unreadable directory, and such a directory is
        // skipped.
        File[] files = dir.listFiles();
        if(null != files)
        {        
          for(File file: files)
          {
            if(file.isDirectory())
            {
              // Passes the top schema directory, not the subdirectory, so nested paths stay
              // relative to that schema directory.
              getSchemaObjectsRecursive(dir, file, objects);
            }
            else
            {
              if(file.getName().toLowerCase().contains(".sql"))
              {
                // provide the parser with just the relative path to schema base
                objects.add(file.getAbsolutePath().replace(dir.getAbsolutePath() + File.separator, ""));
              }
            }
          }
        }
      }
      
      // A database whose directories hold no SQL files still gets an entry, with an empty list.
      result.put(entry.getKey(), objects);
    }
    
    return result;
  }
  
  private void getSchemaObjectsRecursive(File schemaBaseDirectory, File directory, List<String> objects)
  {
    // Unlike the caller, this does not check for a null result from listFiles, so an unreadable
    // subdirectory throws NullPointerException.
    for(File file: directory.listFiles())
    {
      if(file.isDirectory())
      {
        getSchemaObjectsRecursive(schemaBaseDirectory, file, objects);
      }
      else
      {
        if(file.getName().toLowerCase().contains(".sql"))
        {
          // provide the parser with just the relative path to schema base
          objects.add(file.getAbsolutePath().replace(schemaBaseDirectory.getAbsolutePath() + File.separator, ""));
        }
      }
    }    
  }

  /**
   * Each database's directories are parsed together into one definition, in declaration order.
   */
  public Map<SchemaDatabase, SchemaDefinition> getSchemaDefinitions(File schemaBaseDirectory) throws BadPackageDefException
  {
    Map<SchemaDatabase, SchemaDefinition> result = new LinkedHashMap<SchemaDatabase, SchemaDefinition>();
    
    for(Map.Entry<SchemaDatabase, List<String>> entry : _schemaDirs.entrySet() )
    {
      List<File> schemaDirs = new ArrayList<File>();
      for(String schemaDir : entry.getValue())
      {
        File schemaDirLoc = new File(schemaBaseDirectory, schemaDir);
        schemaDirs.add(schemaDirLoc);        
      }
      
      // Only a database with no directories is skipped; addSchemaDir never leaves an empty list,
      // so in practice every entry is parsed.
      if(!schemaDirs.isEmpty())
      {
        SchemaXmlParser parser = new SchemaXmlParser(new DbSchemaStringLogger());
        try
        {
          result.put(entry.getKey(), parser.parse(schemaDirs));
        }
        catch(Exception e)
        {
          // Any parser failure, checked or unchecked, is wrapped so callers see a single
          // package-definition error.
          throw new BadPackageDefException("Invalid schema in package", e);
        }
      }
    }
    
    return result;
  }
  
  /**
   * Associates the list of Module Groups with the module.
   * @param module
   * @param groups 
   */
  protected void addModuleGroupsToModule( Module module, List<ModuleGroup> groups )
  {
    // Replaces any earlier list for the same module instead of merging with it.
    _moduleGroupsByModule.put( module, groups );
  }
  
  /**
   * Get the Module Groups corresponding to the module
   * 
   * @param module
   * @return
   */
  public List<ModuleGroup> getModuleGroups(Module module)
  {
    // Returns null for a module that was never registered.
    return _moduleGroupsByModule.get( module );
  }
  
  /**
   * Associates the list of ModuleLayouts with the Module
   * 
   * @param module
   * @param layouts
   */
  protected void addModuleLayoutsToModule( Module module, List<ModuleLayout> layouts)
  {
    _moduleLayoutsByModule.put( module, layouts );
  }
  
  /**
   * Get the corresponding ModuleLayouts for the Module
   * 
   * @param module
   * @return
   */
  public List<ModuleLayout> getModuleLayouts(Module module)
  {
    return _moduleLayoutsByModule.get( module );
  }

  /**
   * Associate a channel with this package definition.
   * 
   * @param channel  The channel that should be installed or updated.
   */
  protected void addChannel(Channel channel)
  {
    _channels.add( channel );
  }


  /**
   * Retrieve a list of channels associated with this package definition.
   * 
   * @return   The list of channels that should be installed or updated.
   */
  public List<Channel> getChannels()
  {
    return _channels;
  }

  /**
   * Retrieves the collection of data integration handlers.
   * 
   * @return  A collection of data integration handlers.
   */
  public List<DataIntegrationHandler> getDataIntegrationHandlers()
  {
    return _dataIntegrationHandlers;
  }

  /**
   * Add a data integration handler to this package instance.
   * 
   * @param handler  The data integration handler to add to this package instance.
   */
  public void addDataIntegrationHandler( DataIntegrationHandler handler )
  {
    _dataIntegrationHandlers.add( handler );
  }


  /**
   * Get the links registered for a given data integration handler.
   * 
   * @param handler  The handler for which to retrieve links.
   * @return       A list of data integration handler links.
   */
  public List<DataIntegrationHandlerLink> getDataIntegrationHandlerLinks( DataIntegrationHandler handler )
  {
    // Returns null for a handler with no registered links.
    return _dataIntegrationHandlerLinks.get( handler );
  }


  /**
   * Register the links for a given data integration handler.
   * 
   * @param handler     The handler whose links are being registered.
   * @param customLinks The list of links to register for this handler.
   */
  public void addDataIntegrationHandlerLinks( DataIntegrationHandler handler, List<DataIntegrationHandlerLink> customLinks )
  {
    // Replaces any links registered earlier for the same handler.
    _dataIntegrationHandlerLinks.put( handler, customLinks );
  }

  /**
   * parse and store the required web services for this plugin.
   * 
   * @param parentElement
   *     the root XML package-def element from a plugin package-def.xml file.
   */
  @Override
  public void parseRequiredWebservices(Element parentElement)
  {
    // Web service requirements are held by the delegate, which was created with the argument
    // false; the getters below read from it.
    _wsDelegate.parseRequiredWebservices( parentElement );
  }


  /* (non-Javadoc)
   * @see blackboard.platform.proxytool.WebServiceConsumer#getRequiredWebservices()
   */
  @Override
  public List<String> getRequiredWebservices()
  {
    return _wsDelegate.getRequiredWebservices();
  }
  
  @Override
  public List<String> getRequiredToolEntitlements()
  {
    return _wsDelegate.getRequiredToolEntitlements();
  }
 
  @Override
  public List<String> getRequiredTicketEntitlements()
  {
    return _wsDelegate.getRequiredTicketEntitlements();
  }

  /**
   * Returns the Map that holds the domain_hosts and the list of placements
   * associated with that domain_host. 
   * 
   * @return A Map of domain_hosts -> BasicLTIPlacements.
   */
  
  public Map<BasicLTIDomainConfig, List<BasicLTIPlacement>> getLTIDomainMap()
  {   
    return _LTIDomainMap;   
  }


  /**
   * Registers the supplied placements for the given domain configuration.
   * @param config
   * @param registeredPlacements
   */
  public void addLTIDomain(BasicLTIDomainConfig config, List<BasicLTIPlacement> registeredPlacements)
  {
    // Registering the same config again replaces its placements.
    _LTIDomainMap.put(config, registeredPlacements);
  }
  
  public Map<String, String> getContentHandlerPlacementMap()
  {
    return _contentHandlerPlacementMap;
  }


  @Override
  public String toString()
  {
    StringBuilder strMessage = new StringBuilder();
    String strLineSep = PlatformUtil.EOL();
    
    strMessage.append("------------------------------- ").append( strLineSep );
    strMessage.append("|     PLUGIN INFORMATION:     | ").append( strLineSep );
    strMessage.append("------------------------------- ").append( strLineSep );
    // Throws NullPointerException if no PlugIn has been set.
    strMessage.append(this.getPlugIn().toString()).append( strLineSep );
    strMessage.append( strLineSep );
    
    strMessage.append("CONTENT HANDLERS: ").append( strLineSep );
    strMessage.append("----------------- ").append( strLineSep );
    for (int i = 0; i < _handlers.size(); i++) 
    {
      ContentHandler ch = _handlers.get(i);
      // Entries are numbered from 1 for display.
      strMessage.append("Content Handler ").append(i+1).append( strLineSep );
      strMessage.append(ch.toString()).append( strLineSep );
      strMessage.append( strLineSep );
    }
    
    strMessage.append( strLineSep );
    strMessage.append("NAVIGATION LINKS: ").append( strLineSep );
    strMessage.append("----------------- ").append( strLineSep );
    
    for(int i = 0; i < _navigationLinks.size(); i++) 
    {
      NavigationItem nl = _navigationLinks.get(i);
      strMessage.append("Navigation Link ").append(i+1).append( strLineSep );
      strMessage.append(nl.toString()).append( strLineSep );
      strMessage.append( strLineSep );
    }
    
    return strMessage.toString();
  }

  /**
   * Enum that defines actions to take on a plugin, depending on how version
   * requirements are met.
   */
  public static class MissingRequirementAction extends BbEnum
  {

    public static final MissingRequirementAction WARN = new MissingRequirementAction( "WARN" );

    public static final MissingRequirementAction FAIL = new MissingRequirementAction( "FAIL" );

    /**
     * When no action is given, FAIL is the default.
     */
    public static final MissingRequirementAction DEFAULT = (MissingRequirementAction)defineDefault( FAIL );


    private MissingRequirementAction( String fieldName )
    {
      super( fieldName );
    }

  }
}
