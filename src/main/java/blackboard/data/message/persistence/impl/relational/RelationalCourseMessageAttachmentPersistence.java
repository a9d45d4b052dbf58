/*
 * Stores course message attachments in two places: the file itself goes into the private document
 * store under a directory for each message, and a CourseMessageFile row records its name and size
 * against the message id. createAttachment and copyTo only build in-memory MessageAttachment
 * objects that point at a temp file. persistAttachment later streams that temp file into storage
 * and writes the row, so the attachment needs a temp file and the message an id first. Reads go
 * through loadAttachment for the row, getAttachedFile for a local copy and getAttachmentUrl for a
 * link. getCourseMessageRoot gives the course-relative location used both when writing and by
 * deleteAttachmentIfUnused when removing.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageFileDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFile;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.CourseMessageFileManager;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;

public class RelationalCourseMessageAttachmentPersistence implements
    CourseMessageAttachmentPersistence
{

  @Override
  public MessageAttachment loadAttachment(Message message) throws MessageLoadingException
  {
    MessageAttachment messageAttachment = null;
    // At most one row is looked up per message id; when none exists the method returns null rather
    // than throwing.
    CourseMessageFile courseMessageFile = CourseMessageFileDAO.get().loadByCourseMessageId(message.getId());

    if (courseMessageFile != null)
    {
      messageAttachment = courseMessageFile.toMessageAttachment(message);
    }

    return messageAttachment;
  }

  @Override
  public MessageAttachment createAttachment(Message message, BbFile tempFile, String fileName)
      throws MessageLoadingException
  {
    try
    {
      // Nothing is written to storage here; the attachment only holds the temp file until
      // persistAttachment copies it, and any failure surfaces as MessageLoadingException.
      MessageAttachment messageAttachment = new MessageAttachment(message);
      messageAttachment.setAttachmentFileName(fileName);
      messageAttachment.setFileName(fileName);
      messageAttachment.setTempFile(tempFile);
      message.setAttachment(messageAttachment);
      return messageAttachment;
    }
    catch (Exception e)
    {
      throw new MessageLoadingException(e);
    }
  }

  @Override
  public void copyTo(MessageAttachment sourceAttachment, Message targetMessage) throws Exception
  {
    // The source's attached file becomes the target's temp file, so a later persistAttachment on
    // the target writes that file under the target message's own directory.
    BbFile tempFile = sourceAttachment.getAttachedFile();
    MessageAttachment matt = new MessageAttachment(targetMessage);
    matt.setAttachmentFileName(sourceAttachment.getAttachmentFileName());
    matt.setFileName(sourceAttachment.getFileName());
    matt.setTempFile(tempFile);
    targetMessage.setAttachment(matt);
  }

  public MessageAttachment persistAttachment(Course course, CourseMessage courseMessage, MessageAttachment matt)
  {
    try
    {
      // Requires matt to carry a temp file; the stream is closed in the finally block even when
      // createFile throws.
      FileInputStream is = new FileInputStream(matt.getTempFile().getFile());
      try
      {
        PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        // With Replace, a file of the same name already in this message's directory is overwritten
        // instead of causing an error.
        mgr.createFile(course, getCourseMessageRoot( course.getId(), courseMessage.getId().toExternalString()), matt
            .getFileName(), is, IDocumentManager.DuplicateFileHandling.Replace, null);
      }
      finally
      {
        IOUtil.silentClose(is);
      }
      
      // The row is written only after the file is stored, so a storage failure skips it. The id
      // that persist assigns is copied onto the attachment as an external string.
      CourseMessageFile courseMessageFile = new CourseMessageFile();
      courseMessageFile.setCourseMessageId(courseMessage.getId());
      courseMessageFile.setLinkName(matt.getFileName());
      courseMessageFile.setName(matt.getFileName());
      courseMessageFile.setSize(matt.getTempFile().getSize());
      CourseMessageFileDAO.get().persist(courseMessageFile);
      matt.setId(courseMessageFile.getId().toExternalString());
      return matt;   
    }
    catch (Exception e)
    {
      // Every failure, checked or not, leaves as the unchecked PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
    
  }

  /**
   * Turns the message directory into a path relative to the course root with forward slashes. For
   * example, a course root of C:\r\c1 and a message directory of C:\r\c1\m\7 give \m\7 after
   * stripping, then /m/7.
   */
  public String getCourseMessageRoot( Id courseId, String messageIdStr) throws Exception
  {
    CourseMessageFileManager courseMessageFileMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance()
        .getFileManager(CourseMessage.DATA_TYPE);
    File courseMessageDir = courseMessageFileMgr.getCourseMessageDirectory(courseId, messageIdStr);
    File crsRoot = FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE).getRootDirectory(courseId);
    String crsRootStr = crsRoot.getAbsolutePath();
    String courseMessageRootStr = courseMessageDir.getAbsolutePath();
    return StringUtil.replace(StringUtil.replace(courseMessageRootStr, crsRootStr, ""), "\\", "/");
  }

  @Override
  public void delete(MessageAttachment matt) throws MessagePersistingException
  {
  }

  @Override
  public BbFile getAttachedFile(MessageAttachment messageAttachment)
  {
    // The course comes from the current request context, not from the attachment, so a context
    // with a course is required.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    try
    {
      CourseMessageFileManager courseFileMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance()
          .getFileManager(CourseMessage.DATA_TYPE);
      String path = courseFileMgr.getWebRootDirectory(ctx.getCourseId(), messageAttachment.getMessage().getId());
      path = path + "/" + messageAttachment.getFileName();

      // The stored file is looked up by attachment file name, then copied to a local temp
      // directory; the returned BbFile is named after that copy.
      ResourceFile resFile = loadResourceFile(ctx.getCourse(), messageAttachment.getMessage().getId()
          .toExternalString(), messageAttachment.getAttachmentFileName());
      File tempFile = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().writeToLocalTempDir(
          resFile.getLocation(), resFile.getBaseName());
      return new BbFile(tempFile, tempFile.getName());
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("Cound not get attached file.", e);
    }
  }

  public ResourceFile loadResourceFile(Course course, String messageIdStr, String fileName) throws FileSystemException,
      KeyNotFoundException, PersistenceException
  {
    CourseMessageFileManager courseFileMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance()
        .getFileManager(CourseMessage.DATA_TYPE);
    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

    // Builds the link for the file inside the message directory relative to the course, which is
    // the form loadFile expects.
    String relPath = LocationUtil.getRelativeLink(course.getCourseId(), new File(courseFileMgr
        .getCourseMessageDirectory(course.getId(), messageIdStr), fileName));

    ResourceFile resFile = mgr.loadFile(course, relPath);
    return resFile;
  }

  @Override
  public String getAttachmentUrl(MessageAttachment matt) throws Exception
  {
    CourseMessageFileManager courseMessageMgr = (CourseMessageFileManager) FileSystemServiceFactory.getInstance()
        .getFileManager(CourseMessage.DATA_TYPE);
    // Like getAttachedFile, this reads the course id from the current context.
    String path = courseMessageMgr.getWebRootDirectory(ContextManagerFactory.getInstance().getContext()
        .getCourseId(), matt.getMessage().getId());
    // The file name is appended to the message's web root, and the whole path is then encoded so
    // it can be used in a URL.
    path = path + matt.getFileName();
    return UrlUtil.encodePathSafeUrl(path);
  }

  public void deleteAttachmentIfUnused(final Course course, final Id messageId) throws PersistenceException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // The row deletion and the storage removal run inside one transaction callback; a storage
      // error is rethrown from it as PersistenceException.
      connMgr.performTransaction(new DatabaseTransaction("RelationalCourseMessageAttachmentPersistence.deleteAttachmentIfUnused") 
      {
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          // A non-null result means the DAO removed the row, and only then is the stored directory
          // removed; null leaves the files untouched.
          CourseMessageFile cmf = CourseMessageFileDAO.get().deleteAttachmentIfUnused(messageId);
          
          if ( cmf != null )
          {
            try
            {
              // The whole message directory location is removed, not a single file name.
              String childLocation = getCourseMessageRoot(course.getId(), messageId.toExternalString());
              ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(course,
                  childLocation);
            }
            catch( Exception e)
            {
              throw new PersistenceException(e);
            }
          }
        }
      });
    }
    catch ( Exception e )
    {
      throw new PersistenceException("Could not delete attachment.", e);
    }
  }
}
