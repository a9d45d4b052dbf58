package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.service.ImportResults;
import blackboard.platform.reporting.service.ImportValidationException;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionDbPersister;
import blackboard.platform.reporting.service.ReportDefinitionTypeDbPersister;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.reporting.util.ReportingPaths;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.zip.StreamingZipUtil;
import blackboard.util.zip.ZipUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.xml.sax.SAXException;

// Unpacks a zip file containing one or more report definitions. Validates the
// zip file as well as each report definition in the package.
public class ReportDefinitionPackageImporter
{
    /**
     * Constructor
     * 
     * @param zipStream Stream to zip file.
     */
    public ReportDefinitionPackageImporter(ZipInputStream zipStream)
    {
        _zipIn = zipStream;
    }

    /**
     * Constructor
     * 
     * @param zipFile Input Zip file
     */
    public ReportDefinitionPackageImporter(File zipFile)
    {
        _zipFileIn = zipFile;
    }

    /**
     * Pulls definitions from the package and adds them to the system. If an
     * existing definition with the same name is found in the same package, the
     * matching definition is updated and all other definitions of the package
     * are removed.
     * 
     * @return The import results object 
     * @throws ImportValidationException When the package or one or more
     *         definitions aren't formatted correctly.
     */
    public ImportResults execute() throws ImportValidationException
    {
        // The temp folder is reset so the finally block only deletes a folder created by this run;
        // if initDirs fails before creating one, nothing is deleted.
        _tempFolder = null;

        try
        {
            initDirs();

            if (_zipIn != null)
            {
                // A stream given to the constructor takes precedence over a file; with neither set
                // the import fails before any manifest is read.
                StreamingZipUtil.Default.unzip(_zipIn, _tempFolder);
            }
            else if (_zipFileIn != null)
            {
                ZipUtil.Default.unzip(_zipFileIn, _tempFolder);
            }
            else
            {
                throw new RuntimeException("A null File or ZipInputStream was passed to constructor");
            }

            parseAndValidateManifest();
            doImport();

            return new ImportResults(new ReportPackage(_packageName), _numCreated, _numUpdated, _numDiscarded);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // The extracted folder is always removed, whether the import succeeded or threw. After
            // a successful local move it no longer exists, so the exists check skips the delete.
            if (_tempFolder != null && _tempFolder.exists())
            {
                FileUtil.delete(_tempFolder);
            }
        }
    }

    /**
     * Persists in-memory representation of the zip file contents into
     * the database and file system.
     */
    private void doImport()
    {
        try
        {
            ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
            connMgr.performTransaction(new DatabaseTransaction("ReportDefinitionPackageImporter.doImport")
            {
                @Override
                public void run(Connection con) throws PersistenceException, ValidationException 
                {
                    try 
                    {
                        // Order matters: existing definitions must be loaded before updates so
                        // that each update can take its match out of the name map, leaving only
                        // unmatched definitions for removal.
                        loadAllDefinitionsForPackage(con);
                        updateOrAddDefinitions(con);
                        removeDefinitionsNotInNewPackage(con);
                        // Files are moved last, inside the transaction, so that an IOException
                        // here becomes a PersistenceException and the database changes are not
                        // committed.
                        changeTempFolderToPackageName();
                    } 
                    catch (IOException e) 
                    {
                        throw new PersistenceException(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Move the extracted report definition resources from the temporary folder
     * into the root folder for the destination report package in the
     * content management system.
     * 
     * @throws IOException if the folder move fails for any reason
     */
    private void changeTempFolderToRemote()
            throws IOException
    {
        ResourceFolder remoteLocation = ReportingPaths.getRemoteReportRootDef(_packageName, true);
        try
        {
            ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
                    .writeToContentSystem(_tempFolder, remoteLocation.getParentPath(), _packageName, IDocumentManager.DuplicateFileHandling.Replace);
        }
        catch (FileSystemException e)
        {
            // The FileSystemException is wrapped so callers see a single IOException type for
            // remote write failures.
            throw new IOException("write to xythos failed : " + _packageName, e);
        }      
    }

    /**
     * Move the extracted report definition resources from the temporary folder
     * into the root folder for the destination report package. Attempts to
     * use Xythos first, but if that fails, use the local file system root
     *
     * @throws IOException if Xythos fails and there is a file system failure
     * in moving the temp folder
     */
    private void changeTempFolderToPackageName()
            throws IOException
    {
        try
        {
            changeTempFolderToRemote();
        }
        catch (RuntimeBbServiceException e)
        {
            // Only a RuntimeBbServiceException falls back to the local file system; an IOException
            // from the remote write propagates and fails the import.
            LogServiceFactory.getInstance().logError("Failure using remote report packaging.", e);
            File backupFolder = null;
            File packageFolder = new File(ReportingPaths.getReportDefRoot(), _packageName);
            if (packageFolder.exists())
            {
                // The existing package folder is moved aside rather than deleted first, so it is
                // still on disk if moving the new folder into place fails.
                backupFolder = getTempFolder();
                FileUtilEx.moveFile(packageFolder, backupFolder);
            }
            FileUtilEx.moveFile(_tempFolder, packageFolder);
            if (null != backupFolder)
            {
                FileUtil.delete(backupFolder);
            }
        }
    }

    /**
     * Removes any definitions that weren't updated during import.
     */
    private void removeDefinitionsNotInNewPackage(Connection con) throws PersistenceException
    {
        ReportDefinitionDbPersister reportDefinitionPersister = ReportDefinitionDbPersister.Default.getInstance();
        for (ReportDefinition rd : _nameToRDMap.values())
        {
            // Every entry still in the map at this point had no counterpart in the new package,
            // because doUpdate removed each matched name.
            reportDefinitionPersister.deleteById(rd.getId(), con); 
            _numDiscarded++;
        }
    }

    /**
     * Updates definitions in the system that matched a definition in the new 
     * package, otherwise adds it to the system.
     */
    private void updateOrAddDefinitions(Connection con) throws PersistenceException, ValidationException
    {
        for (ReportDefinitionImporter rdi : _reportDefinitionImporters.values())
        {
            rdi.doImport(con);
        }
    }

    /**
     * Load all definitions from the system for this package into a map.
     */
    private void loadAllDefinitionsForPackage(Connection con) throws PersistenceException
    {
        Collection<ReportDefinition> reportDefinitions;

        reportDefinitions = ReportDefinitionDbLoader.Default.getInstance().loadPackageDefinitions(_packageName, con);

        for (ReportDefinition rd : reportDefinitions)
        {
            // Keyed by persistent name so that it can be matched against manifest definition
            // names; a later definition with the same persistent name replaces an earlier one.
            _nameToRDMap.put(rd.getPersistentName(), rd);
        }
    }

    /**
     * Parses and validates the manifest for the package. Creates a list of 
     * ReportDefinitionImporter objects for downstream processing.
     */
    private void parseAndValidateManifest() throws ImportValidationException 
    {
        File manifest = new File(_tempFolder, "manifest.xml");
        // A package without manifest.xml at its top level is rejected before any parsing.
        if (!manifest.exists() )
        {
            throw new ImportValidationException("report.import.error.no_manifest");
        }
        
        try
        {
            DOMBuilder builder = new DOMBuilder();
            Document doc = builder.build(XmlUtil.createDocFromFile(manifest.getAbsolutePath()));
            
            Element packageElement = doc.getRootElement();

            _packageName = packageElement.getAttributeValue("name");
            _catalogName = packageElement.getAttributeValue("catalog");
            // A missing source element makes getChild return null and the call throws a
            // NullPointerException instead of a validation error.
            _source = packageElement.getChild("source").getText();
            // The name is validated before it is used as a folder name under the report definition
            // root and in database lookups.
            checkPkgNameFormatValid(_packageName);
            // Packages that do not name a provider get the default, and each definition without
            // its own provider inherits the package value.
            _packageProvider = StringUtil.valueOf(packageElement.getAttributeValue("provider"), DEFAULT_PROVIDER);

            if (StringUtil.notEmpty(_catalogName))
            {
                // The catalog is optional; it is checked only when named, and must then lie inside
                // the extracted folder.
                checkFileExists(_catalogName);
            }
            checkPkgSourceFormatValid(_source);

            @SuppressWarnings("unchecked")
            List<Element> definitions = packageElement.getChildren("definition");
            for (Element element : definitions)
            {
                ReportDefinitionImporter rdi = new ReportDefinitionImporter();

                rdi.clsFileName = element.getAttributeValue("file");
                rdi.customParameterHandler = element.getAttributeValue("parameterHandler");
                checkFileExists(rdi.clsFileName);

                rdi.name = element.getAttributeValue("name");
                rdi.version = element.getAttributeValue("version");
                checkVersionFormatValid(rdi.version);

                rdi.title = element.getChild("title").getTextTrim();
                rdi.description = element.getChild("description").getTextTrim();
                rdi.provider = StringUtil.valueOf(element.getAttributeValue("provider"), _packageProvider);
                checkFormatValid(rdi.name, rdi.title, rdi.description);

                @SuppressWarnings("unchecked")
                List<Element> types = element.getChildren("type");
                for (Element type : types)
                {
                    // Each type must name a report type known to the type manager; its trimmed
                    // text is both checked and stored.
                    if (ReportTypeManagerFactory.getInstance().getReportType(type.getTextTrim()) == null)
                    {
                        throw new ImportValidationException("report.import.error.invalid_type", type.getTextTrim());
                    }

                    rdi.types.add(type.getTextTrim());
                }

                // Names must be unique within a manifest, because importers are keyed by name and
                // matched to existing definitions by name.
                if (_reportDefinitionImporters.containsKey(rdi.name))
                {
                    throw new ImportValidationException("report.import.error.duplicate_names");
                }
                
                // LinkedHashMap keeps manifest order, so definitions are created or updated in the
                // order they are listed.
                _reportDefinitionImporters.put(rdi.name, rdi);
            }
        }
        catch (IOException e)
        {
            // Can occur if we can't get an input stream on the manifest
            throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
            // The parser's message is dropped; callers receive only the generic malformed-XML key.
            throw new ImportValidationException("report.import.error.malformed_xml");
        }
    }

    /**
     * Checks to ensure the passed file exists in the temp dir. 
     */
    private void checkFileExists(String fileName) throws ImportValidationException
    {
        File file = new File(_tempFolder, fileName);
        // Besides existing, the file must resolve strictly below the temp folder, so a name such
        // as "../x" or an absolute path is rejected even if the file exists.
        if (!isWithinFolder(_tempFolder, fileName) || !file.exists())
        {
            throw new ImportValidationException("report.import.error.missing_resource");
        }
    }

    /**
     * Checks format of package name
     */
    private void checkPkgNameFormatValid(String name) throws ImportValidationException
    {
        // Lengths are measured after trimming, so 255 characters of text with surrounding spaces
        // still pass. The name must also resolve to a child of the definitions root, since it
        // later becomes a folder name there.
        if (name == null || name.trim().equals("") || name.trim().length() > 255
            || !isWithinFolder(ReportingPaths.getReportDefRoot(), name))
        {
            throw new ImportValidationException("report.import.error.invalid_pkg_name_length");
        }
    }

    /**
     * Returns whether the given relative name resolves to a location below the
     * given base folder.
     */
    private static boolean isWithinFolder(File base, String name)
    {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        // Normalizing after resolving collapses ".." segments before the prefix test. For example,
        // base /r and name "a/../../x" give /x, which fails; "a/b" gives /r/a/b, which passes.
        Path target = basePath.resolve(name).normalize();
        // A name that resolves to the base itself, such as "." or an empty string, is rejected as
        // well.
        return target.startsWith(basePath) && !target.equals(basePath);
    }

    /**
     * Checks format of package source
     */
    private void checkPkgSourceFormatValid(String source) throws ImportValidationException
    {
        if (source == null || source.trim().equals("") || source.trim().length() > 255)
        {
            throw new ImportValidationException("report.import.error.invalid_pkg_source_length");
        }
    }

    /**
     * Checks format of name, title, and description fields in the import 
     * package. 
     */
    private void checkFormatValid(String name, String title, String description) 
            throws ImportValidationException
    {
        if (name == null || name.trim().equals("") || name.trim().length() > 255)
        {
            throw new ImportValidationException("report.import.error.invalid_name_length");
        }
        else if (title == null || title.trim().equals("") || title.trim().length() > 255)
        {
            throw new ImportValidationException("report.import.error.invalid_title_length");
        }
        else if (description == null || description.trim().equals("") || description.trim().length() > 1000)
        {
            throw new ImportValidationException("report.import.error.invalid_description_length");
        }
    }

    /**
     * Checks format of version. 
     */
    private void checkVersionFormatValid(String version) throws ImportValidationException
    {

        // Blank is rejected separately because a blank value would otherwise reach Version.parse.
        if(version == null || version.trim().equals(""))
        {
            throw new ImportValidationException("report.import.error.invalid_version_format");
        }
        try
        {
            Version.parse(version);
        }
        catch(VersionException x)
        {
            throw new ImportValidationException("report.import.error.invalid_version_format");
        }
    }

    /**
     * Initializes extraction directories
     * 
     * @throws IOException if the temp folder could not be created for any
     * reason
     */
    private void initDirs() throws IOException
    {
        if (!ReportingPaths.getReportDefRoot().exists() && !ReportingPaths.getReportDefRoot().mkdirs())
        {
            // The root is made on first import; without it there is nowhere to create the temp folder or move the package.
            throw new IllegalStateException("No reporting definitions folder, cannot unpack report definitions");
        }
        
        _tempFolder = getTempFolder();
    }
    
    /**
     * Returns a new, unique, temporary folder in the report definitions root
     * folder, for extracting a report package.
     * 
     * @return the temporary folder
     */
    private File getTempFolder() throws IOException
    {
        File reportDir = ReportingPaths.getReportDefRoot();
        // The folder is created inside the definitions root, so the local fallback can move it
        // into place on the same file system.
        return Files.createTempDirectory(reportDir.toPath(), "unpack_temp_").toFile();
    }

    public int getNumberOfCreatedDefinitions()
    {
        return _numCreated;
    }
    public int getNumberOfUpdatedDefinitions()
    {
        return _numUpdated;
    }
    public int getNumberOfDeletedDefinitions()
    {
        return _numDiscarded;
    }
    
    /**
     * Sets the plugin ID
     * @param pluginId the ID
     */
    public void setPluginId(Id pluginId)
    {
        _pluginId = pluginId;
    }
    
    // Used to hold definition data from the manifest file. 
    private class ReportDefinitionImporter 
    {
        String name; 
        String title; 
        String version;
        String description;
        String clsFileName; 
        String customParameterHandler; 
        String provider;
        
        Collection<String> types = new ArrayList<String>(); 

        ReportDefinitionDbPersister reportDefinitionPersister; 
        
        void doImport(Connection con) throws PersistenceException, ValidationException
        {
            reportDefinitionPersister = ReportDefinitionDbPersister.Default.getInstance();
            ReportDefinition currentRD = _nameToRDMap.get(name);
            if (currentRD != null)
            {
                doUpdate(currentRD, con);
            }
            else
            {
                doCreate(con);
            }
        }

        private void doCreate(Connection con) throws PersistenceException, ValidationException
        {
            ReportDefinition newRD = new ReportDefinition(); 
            newRD.setPackageName(_packageName);
            newRD.setCatalogFile(_catalogName);
            newRD.setDefinitionFile(clsFileName);
            newRD.setCustomParameterHandler(customParameterHandler);
            newRD.setName(name); 
            newRD.setVersion(version);
            newRD.setDescription(description);
            newRD.setTitle(title); 
            newRD.setImportedDate(new GregorianCalendar());
            newRD.setSource(_source);
            newRD.setProvider(provider);
            newRD.setPlugInId(_pluginId);
            // Definitions imported with a set plugin id are created as not available system-wide.
            if (null != _pluginId && _pluginId.getIsSet())
            {
                newRD.setSystemAvailability(false);
            }
            
            reportDefinitionPersister.persist(newRD, con);
            _numCreated++;
            
            addTypes(newRD, con);
        }

        private void addTypes(ReportDefinition newRD, Connection con) throws PersistenceException, ValidationException
        {
            ReportDefinitionTypeDbPersister typePersister = ReportDefinitionTypeDbPersister.Default.getInstance();
            
            // Insert the types for this definition
            for (String type : types)
            {
                ReportDefinitionType rdType = new ReportDefinitionType();
                rdType.setName(type);
                rdType.setReportDefinitionId(newRD.getId());
                typePersister.persist(rdType, con);
            }
        }
        
        private void doUpdate(ReportDefinition currentRD, Connection con) throws PersistenceException, ValidationException
        {
            // Update mutable properties 
            currentRD.setCatalogFile(_catalogName);
            currentRD.setDefinitionFile(clsFileName);
            currentRD.setCustomParameterHandler(customParameterHandler);
            currentRD.setDescription(description);
            currentRD.setTitle(title); 
            currentRD.setImportedDate(new GregorianCalendar());
            currentRD.setSource(_source);
            currentRD.setProvider(provider);

            this.reportDefinitionPersister.persist(currentRD, con);
            
            // Types are replaced as a whole: all old rows are dropped and then the manifest's list
            // is inserted.
            dropAllTypes(currentRD, con);
            addTypes(currentRD, con);
            
            // Remove the matched definition from the definitions in the
            // system that didn't match an imported definition
            _nameToRDMap.remove(name);
            _numUpdated++;
        }

        private void dropAllTypes(ReportDefinition currentRD, Connection con) throws PersistenceException
        {
            ReportDefinitionTypeDbPersister typePersister = ReportDefinitionTypeDbPersister.Default.getInstance();
            typePersister.deleteAllTypesByResourceDefinition(currentRD.getId(), con);
        }
    }

    private final Map<String, ReportDefinitionImporter> _reportDefinitionImporters = new LinkedHashMap<String, ReportDefinitionImporter>();
    private final Map<String, ReportDefinition> _nameToRDMap = new HashMap<String, ReportDefinition>();

    private ZipInputStream _zipIn;
    private File _zipFileIn; 

    private String _packageName; 
    private String _source;
    private File _tempFolder;
    private String _catalogName;
    private String _packageProvider;
    private Id     _pluginId = null;

    private int _numUpdated = 0; 
    private int _numDiscarded = 0; 
    private int _numCreated = 0; 

    private static final String DEFAULT_PROVIDER = "BIRT";
}
