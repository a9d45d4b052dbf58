/*
 * Copies local branding customizations into the private document store when run as a job through
 * execute. execute first checks that the content system and file system services are running, then
 * lists the branding data directory and sends each subdirectory to copyToXythos with a custom
 * type: "themes", "colorpalettes", or an empty string for a brand directory. copyToXythos copies
 * each non-empty customization folder that the store does not yet hold, tagging it with the record
 * Id found by getId. Failures are logged rather than thrown: per folder in copyToXythos, and for
 * the whole run in execute.
 */
package blackboard.platform.branding;

import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileFilter;

/**
 * The class executes Manage Branding Xythos Migration job. The purpose of the job is to move branding customizations
 * and artifacts from local file store to private document store.
 */
public class MoveBrandingToPrivateDocStore {

    public void execute() {

        // Both services are needed: the file system service locates the branding directory and the
        // content system service receives the copies. If either is down, the job returns without
        // logging anything.
        if (!BbServiceManager.isServiceInitialized(ContentSystemService.class.getName())
                || !BbServiceManager.isServiceInitialized(FileSystemService.class.getName())) {
            // if either content system service or file system service are not initialized we cannot continue
            return;
        }

        final LogService logService = LogServiceFactory.getInstance();
        try {
            final File brandingDir = getCustomBrandingDir();
            if (!brandingDir.exists()) {
                logService
                        .logInfo(String.format("Custom branding directory %s does not exist. Nothing to move.", brandingDir.getAbsolutePath()));
                return;
            }

            logService.logInfo(String.format("Start moving custom branding directory %s to Xythos", brandingDir.getAbsolutePath()));

            // Each listing entry is classified by the end of its path. The theme and color palette
            // directory names from BrandingManager select their custom types, and every other
            // directory except the deprecated JS cache is treated as one brand's own folder with
            // the empty type.
            final String[] brandingDirContents = FileUtil.getDirectoryListing(brandingDir);
            for (String brandingDirContent : brandingDirContents) {
                final File brandingContentDir = new File(brandingDirContent);
                if (brandingContentDir.isDirectory()) {
                    if (brandingDirContent.endsWith(BrandingManager.DIR_BRANDING_THEMES)) {
                        this.copyToXythos("themes", brandingContentDir);
                    } else if (brandingDirContent.endsWith(BrandingManager.DIR_BRANDING_COLOR_PALETTES)) {
                        this.copyToXythos("colorpalettes", brandingContentDir);
                    } else if (!brandingDirContent.endsWith(BrandingManager.DIR_DEPRECATED_JS_CACHE)) { // skipping jsCache not needed
                        this.copyToXythos("", brandingContentDir);
                    }
                }
            }

            logService.logInfo(String.format("Completed moving custom branding directory %s to Xythos successfully",
                    brandingDir.getAbsolutePath()));
        } catch (Exception e) {
            logService.logError("Error occured while moving custom branding directory to Xythos", e);
        }
    }

    /**
     * Protected method to return Custom Branding directory.
     * 
     * @throws FileSystemException
     */
    protected File getCustomBrandingDir() throws FileSystemException {
        // Protected so a subclass can supply a different source directory; execute only reads the
        // result and stops early if it does not exist.
        File brandingDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "branding");
        return brandingDir;
    }

    /**
     * Copies each non-empty customization directory that is not yet in Xythos.
     * @param customType
     * @param baseComponentDir base component directory in local file store
     */
    private void copyToXythos(final String customType, final File baseComponentDir) {
        LogService logService = LogServiceFactory.getInstance();
        logService.logInfo(String.format("Start moving custom branding %s directory %s to Xythos", customType,
                baseComponentDir.getAbsolutePath()));

        File[] extRefDirs = null;
        // With an empty type the brand folder itself is the single customization, so its own name
        // becomes the extRef. For themes and palettes each child directory is one customization,
        // named by its folder, and plain files are filtered out.
        if (StringUtil.isEmpty(customType)) { // the brand directory itself is the customization
            extRefDirs = new File[]{baseComponentDir};
        } else {
            extRefDirs = baseComponentDir.listFiles(new FileFilter() {
                public boolean accept(File baseComponentContent) {
                    return baseComponentContent.isDirectory();
                }
            });
        }

        BrandingDocumentManager brandingMgr = ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager();
        // each customization is copied over as an entire directory
        for (File extRefDir : extRefDirs) {
            // Empty folders are skipped so the store never gets a customization with no content.
            if (FileUtil.isDirectoryEmpty(extRefDir)) {
                logService.logInfo(String.format("Skip moving empty custom branding %s directory %s to Xythos", customType,
                        baseComponentDir.getAbsolutePath()));
                continue;
            }
            try {
                final String extRef = extRefDir.getName();
                // This existence check lets the job run again: folders already in the store are
                // left untouched and only new ones are copied.
                if (!brandingMgr.folderExists(customType, extRef)) {
                    // getId can return null when no theme, palette or branding matches the folder
                    // name, and the copy then goes ahead with a null id.
                    Id id = getId(customType, extRef);
                    brandingMgr.copyToPrivateResources(customType, extRef, extRefDir, extRefDir, id);
                }
            } catch (Exception e) {
                logService.logError(String.format("Error occured while moving custom branding %s directory %s to Xythos", customType,
                        extRefDir.getAbsolutePath()), e);
            }
        }

        logService.logInfo(String.format("Completed moving custom branding %s directory %s to Xythos successfully", customType,
                baseComponentDir.getAbsolutePath()));

    }

    // Helper method to get the id of the theme, color palette or branding that matches the given directory.
    private Id getId(final String customType, final String extRef) {
        Id id;
        if ("themes".equals(customType)) {
            ThemeManager manager = ThemeManagerFactory.getInstance();
            Theme theme = manager.getThemeByExtRef(extRef);
            id = theme != null ? theme.getId() : null;
        } else if ("colorpalettes".equals(customType)) {
            ColorPaletteManager cpManager = ColorPaletteManagerFactory.getInstance();
            ColorPalette colorPalette = cpManager.getColorPaletteByExtRef(extRef);
            id = colorPalette != null ? colorPalette.getId() : null;
        } else if ("".equals(customType)) {
            // A brand folder's name is read as the external form of a branding Id and turned back
            // into an Id. The branding is then loaded only to confirm that it exists; an unknown
            // branding, or any unrecognized custom type, yields null.
            Id brandingId = Id.toId(Branding.DATA_TYPE, extRef);
            BrandingManager brandingManager = BrandingManager.Factory.getInstance();
            Branding branding = brandingManager.getBrandingById(brandingId);
            id = branding != null ? branding.getId() : null;
        } else {
            id = null;
        }
        return id;
    }

}
