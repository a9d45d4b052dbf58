package blackboard.platform.contentarea.service.impl;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.Location;
import blackboard.util.StringUtil;

/**
 * Default implementation of {@link SaveEmbeddedFilesStrategy} based on a {@link Location}.
 */
public class DefaultSaveEmbeddedFilesStrategy implements SaveEmbeddedFilesStrategy {
    /**
     * Constructor
     *
     * @param location    location
     */
    public DefaultSaveEmbeddedFilesStrategy(Location location) {
       this._location = location;
    }

    /**
     * Returns true if embedded files cannot be saved to the content system.
     * @return true when the location neither uses private documents nor saves as artifact, and either the
     *         file manager is unavailable or there is no course context
     * @see blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy#cannotSaveToCs()
     */
    @Override
    public boolean cannotSaveToCs() {
        // Both lookups run on every call, so the result follows the current user and context
        // rather than anything captured at construction time.
        final boolean isFileMgrAvailable = ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser();
        final boolean hasCourseContext = ContextManagerFactory.getInstance().getContext().hasCourseContext();

        // Private-document and artifact locations can always save, whatever the user or context.
        // Otherwise saving is blocked unless the file manager is available and a course context
        // exists.
        return !_location.getUsesPrivateDocumentsForEmbeddedFiles() && !_location.getSaveAsArtifact()
                && (!isFileMgrAvailable
                || (isFileMgrAvailable && !hasCourseContext));
    }

    /**
     * Returns the content system folder where embedded files are stored: the explicitly set folder,
     * or the default location for embedded local files if none was set.
     *
     * @return a {@link String}
     * @see blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy#getTargetContentSystemFolder()
     */
    @Override
    public String getTargetContentSystemFolder() {
        // An empty string counts as unset, so setting "" falls back to the location's default
        // folder.
        return (StringUtil.notEmpty(_targetContentSystemFolder)) ? _targetContentSystemFolder
                                                                : _location.getCSLocationForEmbeddedLocalFiles();
    }

    /**
     * Set to change the default embedded storage location.
     * @param targetContentSystemFolder Set to change the default embedded storage location used
     */
    @Override
    public void setTargetContentSystemFolder(String targetContentSystemFolder) {
        // Null or empty restores the default from the location; nothing is validated here.
        this._targetContentSystemFolder = targetContentSystemFolder;
    }

    private Location _location;
    private String _targetContentSystemFolder;

}
