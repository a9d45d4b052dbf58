package blackboard.data.content;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

@PublicAPI
public final class ContentWrapper
{
    /**
     * Context attribute key; the first wrapper made keeps that context's course for all later
     * calls.
     */
    private static final String CONTENT_WRAPPER_ON_CONTEXT = "blackboard.data.content.ContentWrapper:Default";
    private final Course _course;

    // private constructor for getInstance
    private ContentWrapper(Course crs)
    {
        _course = crs;
    }

    /**
     * Initializes a ContentWrapper instance based on the input parameters and returns it.
     * 
     * @param crs  the <code>Course</code> to use
     * @return a ContentWrapper instance
     */
    public static ContentWrapper getInstance(Course crs)
    {
        return new ContentWrapper(crs);
    }

    /**
     * Initializes a ContentWrapper instance based on what's on the context and returns it.  If not on the
     * context, initialize it and stores on the context for performance issues.
     *
     * @return a ContentWrapper instance
     */
    public static ContentWrapper getDefaultInstance()
    {
        Context ctx = ContextManagerFactory.getInstance().getContext();
        ContentWrapper cw = (ContentWrapper)ctx.getAttribute(CONTENT_WRAPPER_ON_CONTEXT);
        if (cw == null)
        {
            cw = new ContentWrapper(ctx.getCourse());
            ctx.setAttribute(CONTENT_WRAPPER_ON_CONTEXT, cw);
        }
        return cw;
    }

    /**
     * Retrieves the content for a given contentId.
     *
     * @param contentId the id of the content to load
     * @param userId the id of the user (not used for loading)
     * @param con the connection to use, may be null
     * @return content 
     * @throws KeyNotFoundException Thrown if contentId is not available
     * @throws PersistenceException
     */
    public Content loadAvailableContent(Id contentId, Id userId, Connection con)
            throws KeyNotFoundException, PersistenceException
    {
        // userId is not used; an id that matches no row raises KeyNotFoundException.
        Content content = ContentDbLoader.Default.getInstance().loadById(contentId, con, true, false);
        if (content == null)
        {
            throw (new KeyNotFoundException("" + contentId));
        }

        return content;
    }

    public Content loadAvailableContent(Id contentId, Id userId) throws KeyNotFoundException, PersistenceException
    {
        return loadAvailableContent(contentId, userId, null);
    }

    /**
     * Retrieves Attachments for a given content item
     * 
     * @param _content The Content to load attachments for
     * @param con the connection to use
     * @return the files of the content, or an empty list if the content is not persisted
     */
    public List<ContentFile> loadContentFiles(Content _content, Connection con) throws PersistenceException
    {
        // If this is a persisted content item, load files
        List<ContentFile> contentFiles;
        // Only items with a persisted key have files in the store; a new item gets an empty list
        // without a query.
        if (_content.getId() instanceof PkId)
        {
            contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(_content.getId(), con);
        }
        else
        {
            contentFiles = new ArrayList<ContentFile>();
        }

        return contentFiles;
    }

    /**
     * Adds a File to a Content object. The physical File on the filesystem will be 
     * moved to the course content directory.
     * 
     * @param content The Content to add the file to
     * @param file The File to move to the course content directory
     * @param fileName Either the same as File.getName() or a modified name, in case of a collision 
     * @return The created ContentFile, or null if the file does not exist
     * @throws ValidationException
     * @throws PersistenceException
     * @throws IOException 
     * @throws FileSystemException 
     */
    public ContentFile addContentFile(Content content, File file, String fileName, String linkName, ContentFile.Action contentFileAction, Connection con)
            throws PersistenceException, ValidationException, IOException, FileSystemException
    {
        // A missing source file returns null and nothing is persisted.
        if (!file.exists()) return null;
        
        File newFileDest = getUniqueTargetFile(content, fileName);
        
        ContentFile cf = new ContentFile();
        cf.setContentId(content.getId());
        // An empty or null link name falls back to the final stored name, which may carry a "_n"
        // suffix.
        if (linkName == null || linkName.equals(""))
        {
            cf.setLinkName(newFileDest.getName());
        }
        else
        {
            cf.setLinkName(linkName);
        }
        cf.setName(newFileDest.getName());
        // Size is read before the move, while the source path still exists.
        cf.setSize(file.length());
        cf.setAction(contentFileAction);

        // The file is moved before the database row is written, so a failed persist leaves the
        // moved file on disk without a row.
        FileUtil.moveFile(file, newFileDest);

        // Save to database
        ContentFileDbPersister.Default.getInstance().persist(cf, con);
        
        return cf;
    }

    /*
     * If a file with the same name already exists, 
     * we add underscore numbers to the filename to avoid name conflicts.
     */
    private File getUniqueTargetFile(Content content, String fileName) throws FileSystemException
    {
        CourseContentFileManager cMgr =
            (CourseContentFileManager)FileSystemServiceFactory.getInstance().getFileManager(Content.DATA_TYPE);
        File contentDir = cMgr.getRootDirectory(this._course.getId(), content.getId());
        File newFileDest = new File(contentDir, fileName);

        boolean fileExists = newFileDest.exists();

        // There is no conflict so we return the target file
        if (!fileExists)
        {
            return newFileDest;
        }

        // If we get to this point, there is a filename conflict with an existing file on disk

        // If the name does not have a dot in the filename, simply return the newFileDest to overwrite the existing file
        int dotPos = fileName.lastIndexOf('.');
        // A name without a dot is returned unchanged, so the existing file is overwritten.
        if (dotPos > -1)
        {
            String fileStub = fileName.substring(0, dotPos);
            String fileExt = fileName.substring(dotPos + 1);

            // Iterate and add an underscore number until we land on a file that is unclaimed on the filesystem  
            int i = 1;
            while (fileExists)
            {
                // Numbers start at 1 and take the first free slot, e.g. "notes.txt" with
                // "notes_1.txt" present becomes "notes_2.txt".
                String newFileName = fileStub + "_" + i + "." + fileExt;
                File tmpFile = new File(contentDir, newFileName);
                if (!tmpFile.exists())
                {
                    newFileDest = tmpFile;
                    return newFileDest;
                }
                i++;
            }
        }

        return newFileDest;
    }

    /**
     * Deletes a ContentFile
     * 
     * @param removeId The ID of the ContentFile to delete
     * @throws PersistenceException
     */
    public void removeContentFile(Id removeId, Connection con) throws PersistenceException
    {
        ContentFileDbPersister.Default.getInstance().deleteById(removeId, con);
    }

}
