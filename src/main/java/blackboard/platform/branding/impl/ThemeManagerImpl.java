package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManager;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.PlatformUtil;
import blackboard.util.PropertiesUtil;
import blackboard.util.StringUtil;
import blackboard.util.zip.ZipUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeManagerImpl  implements ThemeManager
{

    static final Pattern FILE_IMPORT_PATTERN = Pattern.compile("@import\\s+url\\s*\\(\\s*[\"']\\s*(?![a-z]+://)(\\S.*?\\.css)(\\?.*)?\\s*[\"']\\s*\\)\\s*;", Pattern.CASE_INSENSITIVE);

    private ThemeDAO _themeDAO = null;

	/**
    *  Preserves the original CSS files of all existing themes.
    */
   public ThemeManagerImpl()
   {
      List<Theme> allThemes = getAllThemes();
      for (Theme theme : allThemes)
      {
         try
         {
            File themeDir = getThemeDir(theme.getExtRef(), theme.getIsDefault());
            preserveOriginalCssFiles(themeDir);
         }
         catch (Exception e)
         {
            LogServiceFactory.getInstance().logError("Could not load theme directory", e);
         }
      }
   }
	
	@Override
	public Theme getThemebyBrandingId(Id brandingId) throws BrandingException
	{
        try
        {
        	Theme theme = getThemeDAO().getThemeByBrandingId(brandingId);
        	return theme;
        }
        catch (KeyNotFoundException |PersistenceRuntimeException e)
		{
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.bybrandingid"), e);
		} 
	}
	
    /**
     * Lazily resolved on first use; the constructor already calls this through getAllThemes().
     */
    private ThemeDAO getThemeDAO()
    {
    	if (null == _themeDAO)
    	{
    		_themeDAO = ThemeDAO.DEFAULT.getInstance();
    	}
    	return _themeDAO;
    }
    
    @Override
    public List<Theme> getAllThemes()
    {
        return getThemeDAO().getAllThemes();
    }
    
    @Override
    public List<Theme> getCustomThemes()
    {
        return getThemeDAO().getCustomThemes();
    }

    @Override
    public Theme getThemeByThemeId(Id id) throws BrandingException
    {
        try
        {
            Theme theme = getThemeDAO().getThemeByThemeId(id);
            return theme;
        }
        catch (KeyNotFoundException | PersistenceRuntimeException e)
        {
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.byid"), e);
        }

    }

    @Override
    public Theme getThemeByExtRef(String extRef) throws BrandingException
    {
        try
        {
            Theme theme = getThemeDAO().getThemeByExtRef(extRef);
            return theme;
        }
        catch (KeyNotFoundException | PersistenceRuntimeException pre)
        {
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.retrieve.byextref"), pre);
        }

    }
    
    @Override
    public void deleteThemeById(Id id) throws BrandingException
    {
        try
        {
            BrandingManager brandingManager = BrandingManager.Factory.getInstance();
            List<Branding> brandingList = brandingManager.getBrandingsByThemeId(id);
            Theme defaultTheme = getThemeByExtRef(ThemeManagerFactory.getInstance().getDefaultSystemTheme().getValue());
            for(Branding branding : brandingList)
            {
                branding.setThemeId(defaultTheme.getId());
                brandingManager.updateBranding(branding);
            }
            // Loaded before the delete because its extRef is still needed afterwards to remove the
            // theme directory.
            Theme theme = getThemeByThemeId(id);
            getThemeDAO().deleteThemeByThemeId(id);

            BrandingUtil.deleteThemeDirectory(theme.getExtRef(), id);
        }
        catch (PersistenceException | PersistenceRuntimeException e)
        {
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.delete.byid"), e);
        }
    }
    
	/**
	 * Create a new theme.
	 * 
	 * @param theme
	 *            a theme to be created
	 * @param tempThemeFileName
	 *            the temp theme file name
	 * @throws BrandingException
	 *             a branding exception if failure happens
	 */
	@Override
    public void createTheme(Theme theme, File tempThemeFileName) throws BrandingException
	{
		boolean ret = true;
		try
		{
			final File themeDir = getThemeDir(theme.getExtRef(), false);
			// An existing but empty directory is allowed and reused.
			if(themeDir.exists() && themeDir.list().length > 0)
			{
				// This exception is not caught by the clauses below, so ret stays true and the
				// existing directory of another theme is not deleted in the finally block.
				ret = true;
				throw new BrandingException(
						BrandingUtil.getLocalizedMessage("error.theme.extRef"));
			}
			theme.setDateModified(Calendar.getInstance());

			uploadThemeFile(tempThemeFileName, theme);
			// read the extra theme settings from theme.properties
			updateThemeExtraProperties(theme);
			getThemeDAO().createTheme(theme);
			moveToPrivateStore(theme);

		}
		catch (KeyNotFoundException | PersistenceRuntimeException | IOException
				| VersionException ke)
		{
			ret = false;
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.theme.create"), ke);
		}
        catch (FileSystemException | PersistenceException e)
        {
            ret = false;
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.uploadtheme.fail"), e);
        }
        finally
        {
            // in the case of failure, we should delete the theme directory
            if (!ret)
            {
                File themeDir = null;
                try
                {
                    // Resolved with getIsDefault(), whereas the upload used false; for a custom
                    // theme both point to the same directory.
                    themeDir = getThemeDir(theme.getExtRef(), theme.getIsDefault());
                }
                catch (FileSystemException fse)
                {
                    // suppress this on purpose, since this would mean the themedir
                    // doesn't exist.
                }

                if (null != themeDir)
                {
                    if (FileUtil.exists(themeDir))
                    {
                        FileUtil.delete(themeDir);
                    }
                }
            }
        }
	}

	private File getThemeDir(String extRef, boolean isDefault) throws FileSystemException
	{
		BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory
				.getInstance().getFileManager(Branding.DATA_TYPE);
		File themeDir = bMgr.getThemeDirectory(extRef, isDefault);
		return themeDir;
	}
	
    /**
     * Reads theme.properties from the theme directory that the upload has already filled. A
     * missing or empty iconSet or type becomes null; the other keys go to their enum getEnum as
     * read, null included.
     */
    private void updateThemeExtraProperties(Theme theme) throws FileSystemException, IOException
    {
        final File propertiesFile = new File(getThemeDir(theme.getExtRef(), theme.getIsDefault()), "theme.properties");
        Properties themeProperties = loadProperties(propertiesFile);

        theme.setFrameSize(Theme.FrameSize.getEnum(themeProperties.getProperty("frameSize")));
        String iconSetValue = themeProperties.getProperty("iconSet");
        if (StringUtil.isEmpty(iconSetValue))
        {
            theme.setIconSet(null);
        }
        else
        {
            theme.setIconSet((Theme.IconSet.getEnum(themeProperties.getProperty("iconSet"))));
        }

        String typeValue = themeProperties.getProperty("type");
        if (StringUtil.isEmpty(typeValue))
        {
            theme.setThemeTypeId(null);
        }
        else
        {
            // An unknown type string is stored as a new ThemeType instead of being rejected.
            theme.setThemeTypeId(updateThemeType(typeValue));
        }
        theme.setTabAlignment(Theme.TabAlignment.getEnum(themeProperties.getProperty("tabAlignment")));
        theme.setTabStyle(Theme.TabStyleValue.getEnum(themeProperties.getProperty("tabStyle")));
        theme.setCourseNameUsage(Theme.CourseNameUsage.getEnum(themeProperties.getProperty(("courseNameUsage"))));
    }

    /**
     * Returns the Id of the existing ThemeType with this type string, or saves a new one and
     * returns the Id it was given.
     */
    private Id updateThemeType(String typeValue)
    {
        ThemeTypeManager mgr = ThemeTypeManagerFactory.getInstance();
        ThemeType themeType =  mgr.getThemeTypeByType(typeValue);
        if(themeType != null)
        {
            return themeType.getId();
        }
        else
        {
            themeType = new ThemeType();
            themeType.setType(typeValue);
            mgr.saveThemeType(themeType);
            return themeType.getId();
        }
    }

    /**
     * Rewrites theme.properties in the given directory, the "__orig__" copy when it exists, so
     * that the download holds the current database settings and the current platform version. The
     * version written there is what verifyThemeFiles checks on a later upload.
     */
    private File buildThemePropertiesFile(Theme theme, File themeDir) throws FileNotFoundException, IOException
    {
        final File propertiesFile = new File(themeDir, "theme.properties");
        Properties themeProperties = loadProperties(propertiesFile);

        themeProperties.setProperty("frameSize", theme.getFrameSize().toString());
        Theme.IconSet iconSet = theme.getIconSet();
        if (iconSet!=null)
        {
            themeProperties.setProperty("iconSet", String.valueOf(theme.getIconSet().toString()));
        }
        else
        {
            // An empty value is written, not left out, so that reading it back through
            // StringUtil.isEmpty yields a null icon set.
            themeProperties.setProperty("iconSet", "");
        }
        themeProperties.setProperty("tabAlignment", theme.getTabAlignment().toString());
        themeProperties.setProperty("tabStyle", theme.getTabStyle().toString());
        themeProperties.setProperty("courseNameUsage", theme.getCourseNameUsage().toString());
        // type is written only for a valid theme type Id; a value already in the file is kept
        // otherwise.
        if(Id.isValidPkId(theme.getThemeTypeId()))
        {
            themeProperties.setProperty("type", ThemeTypeManagerFactory.getInstance().getThemeTypeById(theme.getThemeTypeId()).getType());
        }

        // add platform version
        Version platFormVersion = PlugInManagerFactory.getInstance().getPlatformVersion();
        themeProperties.setProperty("theme.required.version", platFormVersion.toString());

        BbResourceBundle brandingBundle = BundleManagerFactory.getInstance().getBundle("branding");
        StringBuilder themeInfo = new StringBuilder();
        themeInfo.append(brandingBundle.getString("theme.download.source")+":\n")
            .append("#  " + brandingBundle.getString("theme.properties.theme.name.label")+": "+theme.getName()+"\n")
            .append("#  " + brandingBundle.getString("theme.properties.reference.name.label")+": "+theme.getExtRef());
        PropertiesUtil.writeToFile(themeProperties, propertiesFile, themeInfo.toString());
        return propertiesFile;
    }

    @Override
	public void updateTheme(Theme theme, File tempZipFile) throws BrandingException
	{
		try
		{
			theme.setDateModified(Calendar.getInstance());
			// A null zip updates only the database fields; the files on disk are still copied to
			// the private store again.
			if (null != tempZipFile)
			{
				uploadThemeFile(tempZipFile, theme);
			}
            getThemeDAO().updateTheme(theme);
			moveToPrivateStore(theme);
		}
        catch (PersistenceException | PersistenceRuntimeException pe)
		{
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.update"), pe);
		}
        catch (FileSystemException | VersionException e)
        {
            throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.uploadtheme.fail"), e);
        }
	}
	
	@Override
	public File downloadThemePackage(Theme theme) throws BrandingException
	{
		String extRef = theme.getExtRef();
		boolean isDefault = theme.getIsDefault();
		FileSystemService fileSysService = FileSystemServiceFactory
				.getInstance();
		
		try
		{
			File themeDir = getThemeDir(extRef, isDefault);
			// The unprocessed copy is preferred so that the package keeps its @import lines and
			// its uncompressed CSS; without it the merged, compressed files are zipped.
			File originalThemeDir = new File(themeDir, "__orig__");
            if (originalThemeDir.exists())
            {
                themeDir = originalThemeDir;
            }

			File themeTempDir = fileSysService.getUniqueLocalTempDirectory();
			File themeZip = File.createTempFile(extRef, ".zip", themeTempDir);
			
			buildThemePropertiesFile(theme, themeDir);
			
			Map<String, File> filesToZip = Maps.newHashMap();
            // Zip entry names are folder prefixes: "core" for the theme itself and
            // "plugins/<handle>" for each plugin, which is the layout uploadThemeFile expects.
            filesToZip.put("core", themeDir);
			
			// add the theme artifacts of any plugins
			compilePluginThemeArtifacts(theme, themeTempDir, filesToZip);
			
			ZipUtil.Default.zipFiles(themeZip, filesToZip);
			return themeZip;
		}
		catch (FileSystemException | IOException e1)
		{			
			throw new BrandingException(BrandingUtil.getLocalizedMessage("error.theme.file.download.fail"), e1);
		}
	}

	/**
	 * Adds the non-empty theme artifact folder of each plugin under "plugins/<uniqueHandle>". The
	 * README lists handle and name, sorted by handle because the map is a TreeMap.
	 */
	private void compilePluginThemeArtifacts(Theme theme, File themeTempDir, Map<String, File> filesToZip) throws IOException
	{
		// maps the plugin folder name used by the package to the name of the plugin
		Map<String, String> pluginNameMap = Maps.newTreeMap();
		
		PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
		for (PlugIn plugin : pluginMgr.getPlugIns())
		{
			File pluginThemeCssDir = pluginMgr.getThemeArtifactsDir(plugin, theme);
			if (FileUtil.exists(pluginThemeCssDir) && !FileUtil.isDirectoryEmpty(pluginThemeCssDir))
			{
				String packagePluginFolderName = plugin.getUniqueHandle();
				filesToZip.put("plugins" + File.separator + packagePluginFolderName, pluginThemeCssDir);
				pluginNameMap.put(packagePluginFolderName, plugin.getName());
			}
		}
		
		// if at least one plugin theme artifact is included, include a readme
		// file that describes the source plugins of the theme artifacts
		if (!pluginNameMap.isEmpty())
		{
			File readmeFile = new File(themeTempDir, "README.txt");
			if (readmeFile.exists())
			{
				// The temp dir may hold a README from an earlier call, so it is deleted first.
				FileUtil.delete(readmeFile);
			}

			StringBuilder pluginNamesOutput = new StringBuilder();
			String readmeComment = BrandingUtil.getLocalizedMessage("theme.zip.plugin.folders.readme.title");
			pluginNamesOutput.append(readmeComment).append("\n\n");
			for(Map.Entry<String, String> pluginNameEntry : pluginNameMap.entrySet())
			{
				pluginNamesOutput.append(pluginNameEntry.getKey())
						.append(" - ")
						.append(pluginNameEntry.getValue())
						.append("\n");
			}
			FileUtil.writeStringToFile(pluginNamesOutput.toString(), readmeFile);

            filesToZip.put("plugins" + File.separator + readmeFile.getName(), readmeFile);
		}
	}

	/**
	 * Two phases. First the zip is unpacked into a unique temp dir and "core" is checked and
	 * processed there; a failure deletes the temp dir and the theme dir only if it is empty. Then
	 * the old theme dir is replaced. A failure there deletes the whole theme dir, so the theme has
	 * no files until it is uploaded again. The uploaded zip is deleted as soon as it is unpacked,
	 * including when the later steps fail.
	 */
	private void uploadThemeFile(File fileFullName, Theme theme)
            throws BrandingException, VersionException, FileSystemException
	{

		FileSystemService fileSysService = FileSystemServiceFactory
				.getInstance();
		File tempDir = fileSysService.getUniqueLocalTempDirectory();
        File unzippedCoreThemeDir = new File(tempDir, "core");
		File unzippedPluginsThemeDir = new File(tempDir, "plugins");

		File themeDir = getThemeDir(theme.getExtRef(), false);
		boolean success = false;
		try
		{
			ZipUtil.Default.unzip(fileFullName, tempDir);
			FileUtil.delete(fileFullName);
			verifyThemeFiles(unzippedCoreThemeDir);
			// Must run before merging and compressing, so that "__orig__" holds the files as
			// uploaded. The "__orig__" folder then moves with "core" into the theme dir.
			preserveOriginalCssFiles(unzippedCoreThemeDir);
			// The order matters: imports are merged into theme.css first, both CSS files are then
			// compressed, and only the compressed theme.css is split if it is still over the size
			// limit.
			mergeThemeCssFiles(unzippedCoreThemeDir);
			compressCss(unzippedCoreThemeDir, "theme.css");
			compressCss(unzippedCoreThemeDir, "theme_rtl.css");
            splitCss(unzippedCoreThemeDir, "theme", LicenseManagerFactory.getInstance().getBuildNumber());
			// Drops loose files and folders whose handle names no installed plugin before anything
			// is moved into place.
			processPluginThemeArtifacts(unzippedPluginsThemeDir);
			success = true;
		}
		catch (IOException ie)
		{
			throw new BrandingException(BrandingUtil
					.getLocalizedMessage("error.theme.file.unzip.fail"), ie);

		}
		finally
		{
			// if failure occurred in extracting theme files, delete temp folder and check the theme folder for removal
			if (!success)
			{
				FileUtil.delete(tempDir);
				if(FileUtil.isDirectoryEmpty(themeDir))
				{
					FileUtil.delete(themeDir);
				}
			}
		}

		success = false;
		try
		{
			// delete existing theme directory
			if (themeDir.exists())
			{
				BrandingUtil
						.deleteThemeDirectory(theme.getExtRef(), theme.getId());
			}
			FileUtilEx.mkdirs(themeDir);
			// move the core files into the theme directory
			FileUtil.moveDirectory(unzippedCoreThemeDir, themeDir);
			
			File customThemePluginsDir = getCustomThemePluginsDir(theme);
			// move any plugin artifacts to the plugins dir of the theme
			if (!FileUtil.isDirectoryEmpty(unzippedPluginsThemeDir))
			{
				FileUtil.moveDirectory(unzippedPluginsThemeDir, customThemePluginsDir);
			}
			
			success = true;
		} catch (IOException | PersistenceException e)
		{
			throw new BrandingException(BrandingUtil
					.getLocalizedMessage("error.theme.upload.fail"), e);
		} finally
		{
			// if failure occurred in copy theme files, delete the theme directory
			if (!success)
			{
				//delete everything in the theme dir AND the theme dir itself
				FileUtil.delete(themeDir);				
			}
			// delete temp folder
			FileUtil.delete(tempDir);
		}
	}

	private void moveToPrivateStore(Theme theme) throws FileSystemException, PersistenceException
	{
		File themeDir = getThemeDir(theme.getExtRef(), false);
		// Copy the theme folder to the private resources store.
		BrandingDocumentManager mgr = ContentSystemServiceExFactory.getInstance()
				.getBrandingDocumentManager();
		// The same local directory is given as both arguments; the copy is keyed by extRef and
		// theme Id.
		mgr.copyToPrivateResources("themes", theme.getExtRef(),
				themeDir, themeDir, theme.getId());
	}

	/**
	 * Returns a file object representing the plugins directory.  This directory
	 * will be a subdirectory of the given custom theme's directory.
	 *
	 * @param customTheme The custom theme.  Must not be a system default theme.
	 * @return The plugins file location, not null.
	 * @throws IOException if the theme directory can't be resolved
	 */
	@Override
	public File getCustomThemePluginsDir(Theme customTheme) throws IOException
	{
		// Throws IllegalArgumentException for a default system theme, because only custom themes
		// hold a plugins folder.
		Preconditions.checkArgument(!customTheme.getIsDefault(), "Invalid argument: the given theme is a system default theme and not a custom theme");
		File themeDir;
		try
		{
			themeDir = getThemeDir(customTheme.getExtRef(), false);
		} catch (FileSystemException e)
		{
			throw new IOException("Error getting theme directory for the given custom theme: " + customTheme, e);
		}
		return new File(themeDir, "plugins");
	}

	private void processPluginThemeArtifacts(File tempPluginThemeDir)
	{
		if (FileUtil.exists(tempPluginThemeDir))
		{
			PlugInManager pluginMgr = PlugInManagerFactory.getInstance();
			for (File pluginFile : tempPluginThemeDir.listFiles())
			{
				if(pluginFile.isDirectory())
				{
					String pluginHandle = pluginFile.getName();
					// Folder names are taken as plugin handles; an unknown handle drops the whole
					// folder.
					PlugIn plugin = pluginMgr.getPlugIn(pluginHandle, true);
					if(null == plugin)
					{
						FileUtil.delete(pluginFile);
					}
				}
				else
				{
					//remove any non-directory files
					FileUtil.delete(pluginFile);
				}
			}
		}
	}

	/**
	 * Needs the unpacked "core" dir, every file in BASE_THEME_FILES_LIST, and
	 * theme.required.version. Only the major version is compared: a theme built for 9.x fails on a
	 * 10.x platform, while a newer theme major is accepted.
	 */
	private void verifyThemeFiles(File themeDir) throws BrandingException,
			VersionException, IOException
	{
		if (!FileUtil.exists(themeDir))
		{
			throw new BrandingException(BrandingUtil.getLocalizedMessage(
					"error.theme.file.upload.bad_package", themeDir.getName()));
		}

		// check if required files exist
		for (String fileName : BASE_THEME_FILES_LIST)
		{
			if (!FileUtil.exists(new File(themeDir, fileName)))
			{
				throw new BrandingException(BrandingUtil.getLocalizedMessage(
						"error.theme.file.upload.absent", fileName));
			}
		}

		// check the required version in theme file
		Properties themeProperties = loadProperties(new File(themeDir,
				"theme.properties"));
		if (null == themeProperties.getProperty("theme.required.version"))
		{
			throw new BrandingException(BrandingUtil
					.getLocalizedMessage("error.theme.file.upload.noversion"));
		} 
		else 
		{
			Version themeVersion = Version.parse(themeProperties.getProperty("theme.required.version"));
			Version platFormVersion = PlugInManagerFactory.getInstance()
							.getPlatformVersion();
			if (platFormVersion.getMajor() > themeVersion.getMajor())
			{
				throw new BrandingException(
						BrandingUtil
								.getLocalizedMessage(
										"error.theme.file.upload.versioncheck",
										String.valueOf(themeVersion),
										String.valueOf(platFormVersion.getMajor())));
			}
		}
	}

	private Properties loadProperties(File propertyFile) throws IOException
	{
		return PropertiesUtil.loadFromFile(propertyFile);
	}

	/**
	 * Copies the given directory into its '__orig__' subfolder, unless
	 * that folder already exists. When a theme is downloaded, the
	 * '__orig__' folder is zipped instead of the processed files if
	 * it exists, so the original @import statements are kept.
	 *
	 * See theme download method.
	 *
	 * @param dir The location of the original files, not null.
	 * @throws IOException
	 */
	private void preserveOriginalCssFiles(File dir) throws IOException
	{
      File originals = new File(dir, "__orig__");
      // Never overwritten, so a later run cannot replace the originals with processed files; the
      // constructor relies on this to be repeatable.
      if(!originals.exists())
      {
         FileUtil.copyDirectory(dir, originals);
      }
	}

    /**
     * splits large CSS files into smaller files and alters the import accordingly
     *
     * @param themeDir the directory containing the files to split
     * @param baseName the name of the file to split, minus .css extension
     * @param version  the version for the cache busting query param to be appended to import
     * @throws IOException if something has gone wrong
     */
    private void splitCss(File themeDir, String baseName, String version) throws IOException
    {
        File baseFile = new File(themeDir, baseName + ".css");

        // maximum number of characters written to each split file
        int maxSize = 3500000;
        if(baseFile.length() > maxSize)
        {
            BufferedReader reader = null;
            int counter = 0;
            try
            {
                // open the file for reading
                reader = new BufferedReader(new FileReader(baseFile));

                // loop through the data and write out to the temp files
                PrintWriter output = null;
                boolean dataLeft = true;
                while(dataLeft==true)
                {
                    try
                    {

                        counter++;
                        // The part names use baseName, but the import lines below always write
                        // "theme"; the only caller passes "theme".
                        File themeFileTmp = new File(themeDir, baseName + counter + ".css");
                        output = new PrintWriter(new BufferedWriter(new FileWriter(themeFileTmp)));
                        int thisFileSize = 0;
                        String line = null;
                        // loop through the data, file by file, until the file is big enough, or
                        // we run out of data
                        while((thisFileSize < maxSize) && ((line = reader.readLine()) != null))
                        {
                            output.write(line);
                            output.write(PlatformUtil.EOL());
                            thisFileSize += line.length();
                        }
                        // Input that ends exactly at a part boundary leaves one more, empty, part
                        // file, which is still imported.
                        if(line == null)
                        {
                            dataLeft = false;
                        }
                    }
                    finally
                    {
                        // close the writer for the file
                        if(output!=null)
                        {
                            output.close();
                        }
                    }

                }

            }
            finally
            {
                // close the reader for the original file
                if(reader != null)
                {
                    reader.close();
                }
            }

            // okay, now modify the original file and put the import statements
            if(!baseFile.delete())
            {
                throw new IOException("Couldn't delete old CSS file.");
            }
            PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(baseFile)));
            try
            {
                for(int i = 1; i <= counter; i++)
                {
                    if(i>1)
                    {
                        output.println();
                    }
                    output.write("@import url(\"theme" + i + ".css?v=" + version + "\");");
                }
            }
            finally
            {
                if(output!=null)
                {
                    output.close();
                }
            }
        }
    }


	/**
	 * Compresses the CSS file by first reading it into a tmp location, then
	 * writing the compressed CSS data in place of the original CSS data.
	 *
	 * @param themeDir The location of the CSS file to compress, not null.
	 * @param fileName The CSS file to compress, not null.
	 * @throws IOException
	 */
	private void compressCss(File themeDir, String fileName) throws IOException
	{
		File themeFile = new File(themeDir, fileName);
		File themeFileTmp = new File(themeDir, fileName + ".tmp");
		
		BufferedReader reader = null;
		PrintWriter output = null;
		
		try
		{      		
  		reader = new BufferedReader(new FileReader(themeFile));
  		
  		output = new PrintWriter(new BufferedWriter(new FileWriter(themeFileTmp)));
  		
  		CssCompressor compressor = new CssCompressor(reader);
  		
  		//line break position for the compressed output
  		compressor.compress(output, 2000);
		}
		finally
		{
		   if (reader != null)
		   {
		      reader.close();
		   }
		   if (output != null)
		   {
		      output.close();
		   }       		
		}
		
		// Swap Files
		if (!themeFile.delete())
      {
         throw new IOException("Couldn't delete old CSS file.");
      }
		
		if (!themeFileTmp.renameTo(themeFile))
		{
         throw new IOException("Couldn't rename compressed CSS file");
      }
	}
	
	/**
	 * Include the theme files into the main theme.css file by
	 * replacing all @import statements with the file they import into the
	 * main file.
	 * 
	 * @throws IOException
	 *             when file exceptions occur
	 */
	private void mergeThemeCssFiles(File themeDir) throws IOException
	{
   		File themeFile = new File(themeDir, "theme.css");
   		File themeFileTmp = new File(themeDir, "theme.css.tmp");
   		
   		Set<File> includedFiles = new HashSet<File>();  // Files to delete once merged.
   		includedFiles.add(themeFile);
   		
   		BufferedReader reader = null;
   		PrintWriter output = null;
   		try
   		{
   			reader = new BufferedReader(new FileReader(themeFile));
   			output = new PrintWriter(new BufferedWriter(new FileWriter(themeFileTmp)));
   			
   			String currentLine = reader.readLine();
   			while(currentLine != null)
   			{
   			   // If this line has an @import statement, process it.
      		   Matcher m = FILE_IMPORT_PATTERN.matcher(currentLine);
      		   if (m.matches())
      		   {
      			   String fileName = m.group(1);
   
      			   File includeFile = new File(themeDir, fileName);
      			   // Stops paths with ".." or absolute paths from reading or deleting files
      			   // outside the theme directory.
      			   if (isWithinDirectory(themeDir, includeFile))
      			   {
      			      includedFiles.add(includeFile);
      			      parseThemeIncludeFile(includeFile, output);
      			   }
      			   else
      			   {
      			      // Files outside the theme directory are not merged; keep the import as is.
      			      output.println(currentLine);
      			   }
      
      			   //the line should be skipped, so we don't add this line
      			   //to output
      			   
      		   }
      		   else
      		   {
   	   			// Just append the line. It's not inclusion data.
   	   			output.println(currentLine);
      		   }
   			   
   			   
   				
   		        //Read in the next line
   		        currentLine = reader.readLine();
   			}
   		}
   		finally
   		{
   			if (null != reader)
   				reader.close();
   			if ( null != output )
   				output.close();
		}
		
   		// Delete theme.css and all the included files.
   		for (File f : includedFiles) 
   		{
   			FileUtilEx.deleteFile(f);
		}
   		
   		// Move the merged temp file over theme.css, which was deleted above since it is
   		// in the includedFiles list
   		FileUtilEx.moveFile(themeFileTmp, themeFile);
	}

	/**
	 * True only for a path strictly below dir after canonical resolution, which follows symlinks;
	 * dir itself gives false.
	 */
	private boolean isWithinDirectory(File dir, File file) throws IOException
	{
		File canonicalDir = dir.getCanonicalFile();
		File canonicalFile = file.getCanonicalFile();
		return !canonicalFile.equals(canonicalDir) && canonicalFile.toPath().startsWith(canonicalDir.toPath());
	}

	/**
	 * Copies the contents of the given include file line by line into the output.
	 * 
	 * @param includeFile the CSS file to copy
	 * @param output the writer of the merged CSS file
	 * @throws IOException
	 */
	private void parseThemeIncludeFile(File includeFile, PrintWriter output) throws IOException
	{
		BufferedReader cssReader = null;

		try
		{
			cssReader = new BufferedReader(new FileReader(includeFile));

			String cssLine = cssReader.readLine();
			while (cssLine != null)
			{
				output.println(cssLine);
				cssLine = cssReader.readLine();
			}

		}
		finally
		{
			if (null != cssReader)
				cssReader.close();
		}
	}

	@Override
	public SystemThemes getDefaultSystemTheme()
	{
		// Always LEARN_2012; deleteThemeById uses its value as the extRef of the fallback theme.
		return SystemThemes.LEARN_2012;
	}
}
