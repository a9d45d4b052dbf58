package blackboard.platform.branding.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.platform.resource.colorpalette.ColorPaletteTemplateRenderer;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.portal.persist.PortalBrandingDbLoader;
import blackboard.portal.persist.PortalBrandingDbPersister;
import blackboard.util.CssUtil;
import blackboard.util.FileUtil;
import blackboard.util.PropertiesUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Coordinates palette records in the DAO with their files in the working store and in the content
 * system's private "colorpalettes" store. Create, update and copy write files before the DB row
 * and the private-store copy.
 */
public class ColorPaletteManagerImpl implements ColorPaletteManager {
	
	// Constants
	private static final String COLORPALETTE_CSS = "colorpalette.css";
	private static final String COLORPALETTE_VM = "colorpalette.vm";
	private static final String COLORPALETTE_PROPERTIES = "colorpalette.properties";
	private static final String GENERATED = "generated";
	private static final String DEFAULT_CSS = "colorpalette.generated_default.css";
	private static final String THEME_TYPE_CSS = "colorpalette.generated.%s.css";

	public ColorPaletteManagerImpl() {
		;
	}
	
	/**
	 * The Data Access Object that we lazy instantiate
	 */
	private ColorPaletteDAO _colorPaletteDAO = null;
	/**
	 * Created on first use. There is no synchronization, so concurrent first calls may each fetch
	 * an instance.
	 */
	private ColorPaletteDAO getColorPaletteDAO(){
		if(null == _colorPaletteDAO){
			_colorPaletteDAO = ColorPaletteDAO.DEFAULT.getInstance();
		}
		return _colorPaletteDAO;
	}
	
	@Override
	public List<ColorPalette> getAllColorPalettes(){
		return getColorPaletteDAO().getAllColorPalettes();
	}
	
	@Override
	public ColorPalette getColorPaletteByColorPaletteId(Id id)
			throws BrandingException {
		try{
			ColorPalette colorPalette = getColorPaletteDAO().getColorPaletteByColorPaletteId(id);
			return colorPalette;
		}catch(KeyNotFoundException | PersistenceRuntimeException ex){
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.retrieve.byid"),
					ex);
		}
	}

	@Override
	public void deleteColorPaletteById(Id id) throws BrandingException {
		try {
			PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
			PortalBrandingDbPersister pbp = PortalBrandingDbPersister.Default.getInstance();
			// 1. Remove this color palette from any brands that are using it
			List<PortalBranding> portalBrandings = pbl.loadByColorPaletteId(id);
			// Brandings are detached and persisted before the palette row is deleted, so no brand
			// keeps a reference to a removed palette.
			for (PortalBranding branding : portalBrandings) {
				branding.setColorPaletteId(null);
				pbp.persist(branding);
			}

			// 2. Remove any uses of this branding from users' personal settings
			ColorPalette colorPalette = getColorPaletteByColorPaletteId(id);
			// The palette is loaded before the DB delete because its extRef is needed afterwards
			// for the layout reset and the directory removal. Once the row is gone, this lookup
			// would throw.
			String extRef = colorPalette.getExtRef();
			LayoutDbPersister.Default.getInstance().resetUiStyle(extRef);
			
			// 3. remove the color palette from the database
			getColorPaletteDAO().deleteColorPaletteByColorPaletteId(id);
			
			// 4. Delete from file system
			BrandingUtil.deleteColorPaletteDirectory(colorPalette.getExtRef(),
					id);
			
		} catch (ValidationException | PersistenceException | PersistenceRuntimeException ex) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.delete.byid"),
					ex);
		}
	}

	@Override
	public void createColorPalette(ColorPalette colorPalette, File tempColorPaletteFileName)
			throws BrandingException {
		
		// 1 = keep the directory, 0 = clean it up afterwards
		int ret = 1;
		boolean rowCreated = false;
		File cpDir = null;
		try {
			// check if there are files already exist; they belong to another palette and are kept
			cpDir = getColorPaletteDir(colorPalette.getExtRef(), false);
			// A directory that exists but is empty is accepted. Only one with contents counts as
			// an extRef clash.
			if (cpDir.exists() && cpDir.list().length > 0) {
				ret = 1;
				throw new BrandingException(
						BrandingUtil.getLocalizedMessage("error.colorpalette.extRef"));
			}
			colorPalette.setDateModified(Calendar.getInstance());
			// Files are unpacked and verified before the DB insert, so an invalid package never
			// creates a row.
			uploadColorPaletteFile(tempColorPaletteFileName, colorPalette.getExtRef());
			getColorPaletteDAO().createColorPalette(colorPalette);
			rowCreated = true;
			// This needs the palette's Id, so it must come after the DAO create that assigns it.
			moveToPrivateStore(colorPalette);
		} catch (PersistenceRuntimeException | FileSystemException | VersionException | PersistenceException ex) {
			ret = 0;
			if (rowCreated) {
				deleteRowQuietly(colorPalette);
			}
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.create"),
					ex);
		} finally {
			// cpDir was looked up with false, the same location the upload used.
			if (ret == 0) {
				// clean up if anything went wrong
				if (null != cpDir && FileUtil.exists(cpDir)) {
					FileUtil.delete(cpDir);
				}
			}

		}

	}

	@Override
	public void updateColorPalette(ColorPalette colorPalette, File tempZipFile)
			throws BrandingException {
		try {
			colorPalette.setDateModified(Calendar.getInstance());
			
			// A null zip updates only the DB record and re-publishes the existing working-store
			// files.
			if (null != tempZipFile)	{
				// upload to working store and verify
				uploadColorPaletteFile(tempZipFile, colorPalette.getExtRef());
			}
			
			// update the DB record
			getColorPaletteDAO().updateColorPalette(colorPalette);
			// Runs on every update, so the private store is purged and rebuilt even when no new
			// zip was given.
			moveToPrivateStore(colorPalette);
		} catch (KeyNotFoundException | PersistenceRuntimeException ex) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.update"),
					ex);
		}catch (FileSystemException | PersistenceException
				| VersionException e) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.uploadcolorpalette.fail"),
					e);
		}
	}
	
	@Override
	public void copyColorPalette(ColorPalette targetColorPalette,
			File tempDir) throws BrandingException {
		// 1 = success, 0 = clean up the target directory afterwards
		int ret = 1;
		boolean rowCreated = false;
		File targetCPDir = null;
		try {
			targetColorPalette.setDateModified(Calendar.getInstance());

			// copy files
			targetCPDir = getColorPaletteDir(
					targetColorPalette.getExtRef(), false);
			// Files are copied before the DB insert. If the insert fails, the finally block
			// removes the copied directory.
			FileUtil.copyDirectoryFiles(tempDir, targetCPDir);
			getColorPaletteDAO().createColorPalette(targetColorPalette);
			rowCreated = true;

			// copy to private store
			BrandingDocumentManager mgr = ContentSystemServiceExFactory
					.getInstance().getBrandingDocumentManager();
			mgr.copyToPrivateResources("colorpalettes",
					targetColorPalette.getExtRef(), targetCPDir, targetCPDir,
					targetColorPalette.getId());

		} catch (FileSystemException | IOException e) {
			ret = 0;
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage(
							"error.colorpalette.copy.files", targetColorPalette.getExtRef()), e);
		} catch (PersistenceException | PersistenceRuntimeException ex) {
			ret = 0;
			if (rowCreated) {
				deleteRowQuietly(targetColorPalette);
			}
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.create"),
					ex);
		} finally {
			// clean up temp directory
			FileUtil.delete(tempDir);
			if (ret == 0) {
				// clean up if anything went wrong
				if (null != targetCPDir && FileUtil.exists(targetCPDir)) {
					FileUtil.delete(targetCPDir);
				}
			}

		}
	}
	
	@Override
	public ColorPalette getColorPaletteByExtRef(String extRef)
			throws BrandingException {
		try {
			return getColorPaletteDAO().getColorPaletteByExtRef(extRef);
		} catch (KeyNotFoundException | PersistenceRuntimeException ex) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.retrieve.byextref"),
					ex);
		}
	}
	
	@Override
	public ColorPalette getColorPaletteByBrandingId(Id brandingId)
			throws BrandingException {
		try{
			ColorPalette colorPalette = getColorPaletteDAO().getColorPaletteByBrandingId(brandingId);
			return colorPalette;
		}catch(KeyNotFoundException | PersistenceRuntimeException ex){
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.retrieve.bybrandingid"),
					ex);
		}
	}
	
	/*
	 * Here's the sequence of uploading the new color palette zipped file.
	 * 1. Unzip the file into the temp location (in file system)
	 * 2. Verify the unzipped files
	 * 3. Move all the files into working store folder (in file system)
	 * 4. Remove any generated sub-directory from the working store folder
	 */
	private void uploadColorPaletteFile(File fileFullName, String extRef)
			throws BrandingException, VersionException, FileSystemException  {
		File cpDir = getColorPaletteDir(extRef, false);
		
		try {
			// The zip is unpacked into a fresh temp directory first, so a package that fails
			// verification never touches the working store.
			File tempDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();

			// unzip the file into a unique temp directory
			ZipUtil.Default.unzip(fileFullName, tempDir);
			// The uploaded zip is deleted right after unzipping, even if verification later fails,
			// so a retry needs a new upload.
			FileUtil.delete(fileFullName);
			
			// verify it's a valid Color palette file 
			// we check if there's a required version number
			verifyColorPaletteFiles(tempDir);
						
			// move all files from the temp directory to the colorpalette directory in the working store
			FileUtil.moveDirectory(tempDir, cpDir);
			
			// clean up the working store directory if there's a generated sub-directory
			File generatedDir = new File(cpDir, GENERATED);
			// A "generated" folder shipped in the package is dropped. Its CSS files are
			// regenerated on demand from colorpalette.vm.
			FileUtil.delete(generatedDir);
			
			FileUtil.delete(tempDir);
		} catch (IOException e) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.file.unzip.fail"),e);
		} 
	}
	
	/**
	 * Copy all the files of this color palette's directory to private store,
	 * purging any existing folder first
	 * 
	 * @param colorPalette
	 * @throws FileSystemException
	 * @throws PersistenceException
	 */
	private void moveToPrivateStore(ColorPalette colorPalette) throws FileSystemException,
			PersistenceException {
		String extRef = colorPalette.getExtRef();
		Id id = colorPalette.getId();
		File cpDir = getColorPaletteDir(extRef, false);
		BrandingDocumentManager mgr = ContentSystemServiceExFactory
				.getInstance().getBrandingDocumentManager();
		// The folder is purged first so files removed from the package do not linger in the
		// private store.
		if (mgr.folderExists("colorpalettes", extRef)) {
			mgr.purgeFolder("colorpalettes", extRef, id);
		}
		
		mgr.copyToPrivateResources("colorpalettes", extRef, cpDir, cpDir, id);
	}

	/**
	 * Deletes the row of a palette whose create or copy failed after its insert. A failure here
	 * is ignored, so the caller reports the original error.
	 */
	private void deleteRowQuietly(ColorPalette colorPalette) {
		try {
			getColorPaletteDAO().deleteColorPaletteByColorPaletteId(colorPalette.getId());
		} catch (Exception e1) {
			;
		}
	}

	/**
	 * Helper method to get the color palette directory for an extRef referencing the system location.
	 * 
	 * @param extRef the extRef identifier of the color palette
	 * @param isDefault the boolean noting a default color palette for which we will use the built-in palette location
	 * @return file handle to the directory
	 * @throws FileSystemException
	 */
	private File getColorPaletteDir(String extRef, boolean isDefault) throws FileSystemException {
		// The cast assumes the file manager registered for Branding.DATA_TYPE is a
		// BrandingFileManager.
		BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory
				.getInstance().getFileManager(Branding.DATA_TYPE);
		File colorPaletteDir = bMgr.getColorPaletteDirectory(extRef, isDefault);
		return colorPaletteDir;
	}
	
	/**
	 * Check if the files in this temporary palette directory are valid
	 * 
	 * @param colorPaletteDir
	 * @throws BrandingException
	 * @throws IOException
	 * @throws VersionException
	 */
	private void verifyColorPaletteFiles(File colorPaletteDir)
			throws BrandingException, IOException, VersionException {
		// check 1: does the zipped colorpalette folder have colorpalette.properties?
		if (!FileUtil.exists(new File(colorPaletteDir, COLORPALETTE_PROPERTIES))) {
			// Checked first because check 3 reads its version from this file.
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage(
							"error.colorpalette.file.upload.absent", COLORPALETTE_PROPERTIES));
		}
		
		// check 2: does the zipped package have the colorpalette.css or colorpalette.vm?
		if (!FileUtil.exists(new File(colorPaletteDir, COLORPALETTE_CSS))
				&& !FileUtil.exists(new File(colorPaletteDir,
						COLORPALETTE_VM))) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage(
							"error.colorpalette.file.upload.absent", COLORPALETTE_VM));
		}
		
		// check 3: reject the palette if the platform major version is greater than the required major version
		File propertyFile = new File(colorPaletteDir, COLORPALETTE_PROPERTIES);

		Properties cpProperties = PropertiesUtil
				.loadFromFile(propertyFile);
		// Only major versions are compared. With platform 9.1 and required 9.0 the check passes;
		// with platform 10.x and required 9.0 it fails. A higher required major is accepted.
		Version cpVersion = Version
				.parse(cpProperties
						.getProperty("colorpalette.required.version"));
		Version platFormVersion = PlugInManagerFactory.getInstance().getPlatformVersion();

		if (platFormVersion.getMajor() > cpVersion.getMajor()) {
			throw new BrandingException(BrandingUtil.getLocalizedMessage("error.colorpalette.file.upload.versioncheck",
					String.valueOf(cpVersion), String.valueOf(platFormVersion.getMajor())));
		}
	}
	
	@Override
	public File downloadColorPalettePackage(ColorPalette colorPalette) throws BrandingException {
		String extRef = colorPalette.getExtRef();
		boolean isDefault = colorPalette.getIsDefault();
		FileSystemService fileSysService = FileSystemServiceFactory.getInstance();
		try {
			File colorPaletteDir = getColorPaletteDir(extRef, isDefault);
			File colorPaletteTempDir = fileSysService.getUniqueLocalTempDirectory();
			// This runs after the palette files are copied in, so a copied colorpalette.properties
			// gets the required version added when it lacks one.
			FileUtil.copyDirectory(colorPaletteDir, colorPaletteTempDir);
			buildColorPalettePropertiesFile(colorPaletteTempDir);
			File tempGeneratedFolder = new File(colorPaletteTempDir, GENERATED);
			if (tempGeneratedFolder.exists()) {
				// Generated CSS is excluded from the download so the package holds only source
				// files.
				FileUtil.delete(tempGeneratedFolder);
			}
			File colorPaletteTempZipDir = fileSysService.getUniqueLocalTempDirectory();
			// createTempFile uses extRef as the prefix, so Java requires extRef to be at least
			// three characters.
			File fileToZip = File.createTempFile(extRef, ".zip", colorPaletteTempZipDir);
			ZipUtil.Default.zip(fileToZip, colorPaletteTempDir);
			// Only the unpacked copy is removed. The zip and its temp directory are left for the
			// caller.
			FileUtil.delete(colorPaletteTempDir);
			return fileToZip;
		} catch (FileSystemException | IOException e1) {
			throw new BrandingException(
					BrandingUtil.getLocalizedMessage("error.colorpalette.file.download.fail"), e1);
		}
	}

	/**
	 * Write the colorpalette.properties file in the given directory,
	 * adding the required version number if it is missing
	 * @param colorPaletteDir the directory that points to the color palette 
	 * @return the properties file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private File buildColorPalettePropertiesFile(File colorPaletteDir) throws FileNotFoundException, IOException{
		File propertiesFile = new File(colorPaletteDir, COLORPALETTE_PROPERTIES);
		
		Properties colorPaletteProperties = PropertiesUtil.loadFromFile(propertiesFile);
		
		// add the required version number to the palette properties file if not exist
		if(null == colorPaletteProperties.getProperty("colorpalette.required.version")){
			Version platFormVersion = PlugInManagerFactory.getInstance().getPlatformVersion();
			colorPaletteProperties.setProperty("colorpalette.required.version", platFormVersion.toString());
		}
		
		PropertiesUtil.writeToFile(colorPaletteProperties, propertiesFile, "");
		return propertiesFile;
	}

	@Override
	public Map<String, String> getColorPaletteModuleCss(ColorPalette colorPalette, ThemeType themeType) 
			throws BrandingException {
		Map<String,String> result = new HashMap<String,String>();
		try {
			File cssFile = getCssFile(colorPalette, themeType);
			Map<String,String> css = CssUtil.parseCSS(cssFile.getAbsolutePath());
			
			// Keys missing from the parsed CSS are stored as null values rather than left out.
			result.put("moduleTitle", css.get("moduleTitle"));
			result.put("moduleBody", css.get("moduleBody"));
			result.put("moduleBorder", css.get("moduleBorder"));
		} catch (Exception e) {
			throw new BrandingException(e);
		}
		return result;
	}
	
	@Override
	public File getCssFile(ColorPalette colorPalette, ThemeType themeType)
			throws  BrandingException{
		File paletteFile;
		File generatedFolder;
		try{
			File paletteDir = getColorPaletteDir(colorPalette.getExtRef(), colorPalette.getIsDefault());
			// A colorpalette.vm means CSS is rendered per theme type into generated/. Otherwise
			// the static colorpalette.css is used.
			boolean useGenerated = isGenerated(paletteDir);
			if (useGenerated) {
				// Renders the file before its path is returned, so the returned File exists when
				// the template is present.
				generateCssFileFromTemplate(colorPalette, themeType);
				generatedFolder = new File(paletteDir, GENERATED);
				if ( themeType == null ) {
					paletteFile = new File(generatedFolder, DEFAULT_CSS);
				} else {
					paletteFile = new File(generatedFolder, String.format(THEME_TYPE_CSS, themeType.getType()) );
				}
			} else {
				paletteFile = new File(paletteDir, COLORPALETTE_CSS);
			}
		}catch(Exception ex){
			throw new BrandingException(ex);
		}
		return paletteFile;
	}
	
	@Override
	public String getCssLocation(ColorPalette colorPalette, ThemeType themeType)
			throws  BrandingException{
		StringBuilder path = new StringBuilder();
		try{
			File paletteDir = getColorPaletteDir(colorPalette.getExtRef(), colorPalette.getIsDefault());
			boolean useGenerated = isGenerated(paletteDir);
			// Default palettes are served from /colorpalettes/...; others from
			// /branding/colorpalettes/.... This mirrors the isDefault split in getColorPaletteDir.
			if(!colorPalette.getIsDefault()){
				path.append("/branding");
			}
			path.append("/colorpalettes/");
			path.append(colorPalette.getExtRef());
			if (useGenerated) {
				path.append("/");
				path.append("generated");
				generateCssFileFromTemplate(colorPalette, themeType);
				if ( themeType == null ) {
					path.append("/");
					path.append(DEFAULT_CSS);
				} else {
					path.append("/");
					// The file name comes from THEME_TYPE_CSS, e.g. type "dark" gives
					// colorpalette.generated.dark.css.
					path.append(String.format(THEME_TYPE_CSS, themeType.getType()) );
				}
			} else {
				path.append("/");
				path.append(COLORPALETTE_CSS);
			}
		}catch(Exception ex){
			throw new BrandingException(ex);
		}
		return path.toString();
	}
	
	/**
	 * Check if the colorpalette has to be generated
	 * @param paletteDir the color palette directory
	 * @return true if a colorpalette.vm template exists in the directory
	 */
	private boolean isGenerated(File paletteDir){
	    // check if colorpalette.vm file exists
		File colorPalette = new File(paletteDir, COLORPALETTE_VM);

		if (colorPalette.exists()) {
		    return true;	// don't even look for css file if vm is there
		}
		return false;
	}
	
	@Override
	public void generateCssFileFromTemplate (ColorPalette colorPalette, ThemeType themeType) 
			throws BrandingException{
		try{
			File paletteDir = getColorPaletteDir(colorPalette.getExtRef(), colorPalette.getIsDefault());
			// check if colorpalette.vm file exists
			File templateFile = new File(paletteDir, COLORPALETTE_VM);
			
			if(templateFile.exists()){
				File generatedFolder =new File(paletteDir,GENERATED);
				File generatedFile = null;
				if ( themeType == null ) {
					generatedFile = new File(generatedFolder, DEFAULT_CSS );
				} else {
					generatedFile = new File(generatedFolder, String.format(THEME_TYPE_CSS, themeType.getType()) );
				}
				// An existing generated file is never re-rendered. Deleting generated/, as
				// uploadColorPaletteFile does, is what forces regeneration after a palette
				// changes.
				if(!generatedFile.exists()){
					if(!generatedFolder.exists()){
						generatedFolder.mkdir();
					}
					// If render throws, fw is not closed and a partial file can remain. Because
					// existing files are skipped, it would then be served as is.
					FileWriter fw = new FileWriter(generatedFile);
					// parse the css file and replace the variables
					ColorPaletteTemplateRenderer templateRenderer = new ColorPaletteTemplateRenderer(colorPalette.getExtRef()+"/" + COLORPALETTE_VM, colorPalette.getIsDefault());
					templateRenderer.addParameter("extRef",colorPalette.getExtRef());
					// A null theme type reaches the template as an empty string.
					templateRenderer.addParameter("themeType", themeType != null ? themeType.getType() : "");
					templateRenderer.render(fw);
					fw.close();
				}
				
			}
		}catch(Exception ex){
			throw new BrandingException(ex);
		}
	}

	/**
	 * Check to see if any of the color palettes in the collection are currently in use (either by a brand or a personal setting)
	 * @param colorPaletteIds the list of color palette primary keys that need to checked
	 * @return boolean which is true if any of the palettes are in use
	 */
	@Override
	public boolean getColorPalettesInUse (List<Id> colorPaletteIds) {
		boolean colorPaletteInUse = false;
		// A null or empty list means not in use, and then no SQL runs.
		if(colorPaletteIds != null && colorPaletteIds.size() > 0){
			StringBuilder sb = new StringBuilder();
			for(Id colorPaletteId: colorPaletteIds){
				// Each Id is cast to PkId, so other Id implementations cause a ClassCastException.
				// The keys are joined into an IN list, e.g. keys 3 and 7 give "3,7".
				sb.append(((PkId)colorPaletteId).getKey()+",");
			}
			// Drops the trailing comma. The list is non-empty here, so the length is at least 2.
			String colorPaletteIdsClause = sb.substring(0, sb.length()-1).toString();

			// Check if this color palette is being used by a brand
			String sqlUsedByBrands = "select count(1) from virtual_hosts where color_palette_pk1 in (" + colorPaletteIdsClause + ")";
			JdbcQueryHelper queryUsedByBrands = new JdbcQueryHelper(sqlUsedByBrands);

			// Check to see if this color palette is currently in use by any users' personal settings
			String sqlUsedByPersonalSettings = "select count(1) from layout la where exists ( select 1 from color_palette cp where la.layout_ui_style = cp.ext_ref and cp.pk1 in (" + colorPaletteIdsClause+ "))";
			JdbcQueryHelper queryUsedByPersonalSettings = new JdbcQueryHelper(sqlUsedByPersonalSettings);

			// True if either query finds a brand or a user layout referencing any listed palette.
			colorPaletteInUse = ((queryUsedByBrands.getFirstInt(0) + queryUsedByPersonalSettings.getFirstInt(0)) > 0 );
		}
		return colorPaletteInUse;
	}

}
