/*
 * Saves content file records and, for a new file, adds the row that joins it to its content item.
 * After the first save it may move the file from the course's content directory into the content
 * system. It then persists the record again with the new name and storage type. Two context
 * attributes shape this path: the key "ContentFileDbPersister" turns the move off, and
 * CONTENT_FILE_CONTENT_OBJECT can supply the owning Content so it need not be loaded. In persist,
 * the plain save must come first so the record has an Id before the move and the join step use it.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.content.ContentFileHelper;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class ContentFileDbPersisterImpl extends NewBaseDbPersister<ContentFile> implements ContentFileDbPersister {
   
    /**
     * Context attribute key where a caller may place the Content that owns the file being saved;
     * it is used only when that object's id equals the file's content id.
     */
    public static final String CONTENT_FILE_CONTENT_OBJECT = "blackboard.persist.content.ContentFileDbPersisterImpl.impl.ContentFileContentObject";
    
    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion) {
        super.init(pm, appVersion);
        initPermissions("ContentFile");
    }

    @Override
    public void persist(ContentFile target) throws ValidationException, PersistenceException {
        persist(target, (Connection) null);
    }
    
    //To disable Content System Integration - You must toggle the contextManager like this:
    // ContentFileDbPersisterImpl.overrideMoveToContentSystem(true);
    // <do stuff>
    // ContentFileDbPersisterImpl.overrideMoveToContentSystem(false);
    public static void overrideMoveToContentSystem(boolean override) {
        // The flag lives in the current context, so it only affects work done under that context,
        // and it stays set until a matching call with false removes it.
        Context context = ContextManagerFactory.getInstance().getContext();

        if (override) {
            context.setAttribute("ContentFileDbPersister", "toggle");

        } else {
            context.removeAttribute("ContentFileDbPersister");
        }
    }//end of overrideMoveToContentSystem()

    private boolean isMoveToCSDisabled() {
        // Only the presence of the attribute is tested; the stored value "toggle" is never read.
        return ContextManagerFactory.getInstance().getContext().getAttribute("ContentFileDbPersister") != null;

    }
    
    /**
     * Returns without doing anything when the move is switched off in the context or the user has
     * no file manager. A file already stored in the content system only has its resource link
     * registered. Otherwise the local copy is written into the course home directory, the record
     * is renamed and persisted again, its link is registered, and the local file is deleted.
     */
    private void prepareForContentSystemStorage(ContentFile target, Connection con) throws PersistenceException {
        if(isMoveToCSDisabled()) {
            return;
        }
        if (!ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            return;
        }
        // A matching Content from the context saves a database load; otherwise the owning item is
        // loaded on the same connection.
        Content cnt = getContentObjectForContentFileFromContext( target );
        if (cnt == null) {
            cnt = ContentDbLoader.Default.getInstance().loadById(target.getContentId(), con);
        }
        
        if (target.getStorageType() == AbstractContentFile.StorageType.CS) {
            // already stored in the content system, just register the resource link
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().
                    registerResourceLink(cnt.getCourseId(), target.getId(), target.getName());
            return;
        }
        try {
            CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance()
                    .getFileManager(Content.DATA_TYPE);
            Course crs = CourseDbLoader.Default.getInstance().loadById(cnt.getCourseId(), con);
            File contentDir = cMgr.getRootDirectory(crs, target.getContentId());            
            File newFileDest = new File(contentDir, FileUtil.encodeFileName(target.getName()));

            // When no file with the encoded name exists under the content directory, the record
            // keeps the name and storage type it was saved with.
            if (!newFileDest.exists()) return;
            DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
            String courseHome = docMgr.findOrCreateCourseHomeDirectory(crs).getLocation();
            // With Rename handling, a name clash in the course home gives a new name, so the
            // returned id can differ from target.getName().
            List<String> xythosIds = docMgr.writeToContentSystem(newFileDest, courseHome, target.getName(), 
                    IDocumentManager.DuplicateFileHandling.Rename);
            // Only the first returned id is used, and it becomes both the stored name and the
            // linked resource.
            String xythosId = xythosIds.get(0);
            
            target.setName(xythosId);

            if (target.getAction() == ContentFile.Action.PACKAGE) {
                // move the package folder to the right location
                String packageDirName = ContentFileHelper.createPackageDirName(newFileDest.getName());
                File packageDirectory = new File(contentDir, packageDirName);
                // The id begins with a slash that is dropped, so an id of "/a/b" moves the package
                // folder to contentDir/a/b.
                File targetDirectory = new File(contentDir, xythosId.substring(1)); //do not include leading slash
                FileUtilEx.moveFile(packageDirectory, targetDirectory);                
            } 
            
            target.setStorageType(AbstractContentFile.StorageType.CS);
            //call super's persist
            super.doPersist(ContentFileDbMap.MAP, target, con);
            //register this resource link
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().
                    registerResourceLink(crs.getId(), target.getId(), xythosId);                
            // The local copy is removed only after the second save and the link registration have
            // succeeded. Emptied directories are then pruned from the file's folder upward,
            // bounded by the parent of the content directory.
            FileUtil.delete(newFileDest); 
            FileUtilEx.deleteEmptyDirectories(newFileDest.getParentFile(), contentDir.getParentFile());
        } catch (Exception exc){
            // Every failure in the move, including a failed course load, reaches the caller as a
            // PersistenceException.
            throw new PersistenceException(exc);
        }                
    }//end of prepareForContentSystemStorage()
         
    private Content getContentObjectForContentFileFromContext(ContentFile target)
    {
        Content content = (Content)ContextManagerFactory.getInstance().getContext().getAttribute(CONTENT_FILE_CONTENT_OBJECT);
        // If the context object belongs to some other content item, it is ignored and null is
        // returned.
        return (content != null && target.getContentId().equals(content.getId())) ? content : null;
    }
    
    @Override
    public void persist(ContentFile target, Connection con) throws ValidationException, PersistenceException {
        // This must be read before doPersist, because saving a new file gives it a valid Id. After
        // that point the check would always say the file already exists, and no join row would be
        // written.
        boolean saveJoin = !_pm.getContainer().isValidId(target.getId());
        super.doPersist(ContentFileDbMap.MAP, target, con); // Save the content file
        // Runs after the save so that target.getId() is set for link registration.
        prepareForContentSystemStorage(target, con);
        if (saveJoin) {

            try {
                // Setup the query
                SaveJoinQuery query = new SaveJoinQuery(target.getContentId(), target.getId());

                // Run the query
                _pm.runDbQuery(query, con);
            } catch (Exception e) {
                //load the content bundle
                BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content");
                // The error is reported with a localized message; the file row saved above is not
                // removed here.
                throw new PersistenceException(bundle.getString("content.error.save.join"), e);
            }
        }
    }

    @Override
    public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
        deleteById(id, true, (Connection) null);
    }

    @Override
    public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        deleteById(id, true, con);
    }

    @Override
    public void deleteById(Id id, boolean unregisterResourceLinks, Connection con) throws KeyNotFoundException, PersistenceException {
        // The permission check runs before any resource link is unregistered.
        SecurityUtil.checkPermission(_deletePermission);
        // Links are unregistered only for a valid id and only when asked, passing Id.UNSET_ID in
        // place of a course id.
        if (Id.isValid(id) && unregisterResourceLinks) {
            //unregister the resource links for this file
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().
                    unregisterResourceLinks(Id.UNSET_ID, id);
        }
        DeleteProcedureQuery query = new DeleteProcedureQuery(ContentFileDbMap.COURSE_CONTENTS_FILES_MAP);
        query.addParameter("id", id);

        super.runQuery(query, con);
    }

    @Override
    public void deleteByContentIdWithoutUnregisteringResourceLinks(Id contentId) throws KeyNotFoundException, PersistenceException {
        deleteByContentIdWithoutUnregisteringResourceLinks(contentId, (Connection) null);
    }

    @Override
    public void deleteByContentIdWithoutUnregisteringResourceLinks(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException {
        SecurityUtil.checkPermission(_deletePermission);

        // Removes every file row whose ContentId matches and leaves their resource links
        // registered.
        DeleteProcedureQuery query = new DeleteProcedureQuery(ContentFileDbMap.COURSE_CONTENTS_FILES_MAP);
        query.addParameter("ContentId", contentId);

        super.runQuery(query, con);
    }

    /**
     * Calls the stored procedure course_contents_files_cr with the content and file keys, and
     * declares pk1 as an output.
     */
    private static class SaveJoinQuery extends StoredProcedureQuery {

        private Id _contentId = null;
        private Id _fileId = null;

        public SaveJoinQuery(Id contentId, Id fileId) {
            super("course_contents_files_cr");
            _contentId = contentId;
            _fileId = fileId;
            addInputParameter("course_contents_pk1");
            addInputParameter("files_pk1");
            addOutputParameter("pk1");
        }

        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException {
            // Parameter positions are looked up by name, so they follow the order in which the
            // constructor declared them.
            Bb5Util.setId(stmt, getColumnPosition("course_contents_pk1"), _contentId);
            Bb5Util.setId(stmt, getColumnPosition("files_pk1"), _fileId);

            // The output key is registered only when the query does not read its result from a
            // result set.
            if (!getUseResultSet()) {
                stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
            }
        }
    }
}
