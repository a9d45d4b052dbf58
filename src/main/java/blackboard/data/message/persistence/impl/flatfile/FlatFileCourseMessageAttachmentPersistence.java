/*
 * Stores course message attachments on disk, one directory per attachment id under the message
 * box's "attachments" directory, with the attachment file as the entry in it. getDirectory
 * resolves that directory from the id and the box's flat-file data, and getFile takes the first
 * file in it. loadAttachment, getAttachedFile, getAttachmentUrl and delete all build on these two
 * helpers. createAttachment only assigns a fresh id and file names and links the attachment to the
 * message without writing to disk; copyTo does the disk copy for a copied attachment. Failures
 * surface as messaging exceptions with localized text.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.BbFile;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;

public class FlatFileCourseMessageAttachmentPersistence implements CourseMessageAttachmentPersistence
{
   /**
    * {@inheritDoc}
    */
   @Override
   public MessageAttachment loadAttachment(Message message) throws MessageLoadingException
   {
      try
      {
         // The id from the message header is applied only when non-empty; with no id, getDirectory
         // returns null, the file lookup finds nothing and the method returns null.
         MessageAttachment attachment = new MessageAttachment(message);
         if(StringUtil.notEmpty(message.getAttachmentId()))
         {
            attachment.setId(message.getAttachmentId());
         }
         
         // A missing or empty attachment directory ends the load here, so no attachment is set on
         // the message.
         BbFile bbFile = new FlatFileCourseMessageAttachmentPersistence().getAttachedFile(attachment);
         if(bbFile == null)
         {
            //if we can't find the file, there's no point loading the data
            return null;
         }

         //only load an attachment if the file exists on disk
         attachment.setId(message.getAttachmentId());
         if(StringUtil.notEmpty(attachment.getId()))
         {
            attachment.setTempFile(bbFile);
            attachment.setAttachmentFileName(message.getAttachmentName());
            // The display name comes from the header, while the file name is the actual name found
            // on disk.
            attachment.setFileName(bbFile.getFilename());
            message.setAttachment(attachment);
         }
         return attachment;
      }
      catch(Exception e)
      {
         // Every exception in the load, including a failed cast of the box data, is reported as an
         // attachment load error.
         BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
         throw new MessageLoadingException(bundle.getString("message.error.attachment.load"),e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public MessageAttachment createAttachment(Message message, BbFile tempFile, String fileName)throws MessageLoadingException
   {
      try
      {
         MessageAttachment attachment = new MessageAttachment(message);
         // A new UUID gives each created attachment its own directory; the stored file name is the
         // encoded form of the display name, which copyTo decodes again to build the path on disk.
         attachment.setId(UuidFactory.createUuid());
         attachment.setTempFile(tempFile);
         attachment.setAttachmentFileName(fileName);
         attachment.setFileName(FileUtil.encodeFileName(fileName));
         message.setAttachment(attachment);
         return attachment;
      } catch (Exception e)
      {
         BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
         throw new MessageLoadingException(bundle.getString("message.error.attachment.create"),e);
      }
   }



   /**
    * {@inheritDoc} 
    */
   @Override
   public void delete(MessageAttachment matt) throws MessagePersistingException
   {
      // Needs an attachment with a non-empty id, since getDirectory returns null otherwise; the
      // whole id directory is recycled, not just the file.
      File dir = getDirectory(matt);
      if(dir.exists())
      {
         try
         {
            FileUtil.recycle(dir);
         }
         catch (Exception e)
         {
            throw new MessagePersistingException(e);
         }
      }
   }

   /**
    * {@inheritDoc} 
    */
   @Override
   public BbFile getAttachedFile(MessageAttachment matt)
   {
      // Null when the id is empty, the directory is missing or it holds no files.
      BbFile bbFile = null;
      File file = getFile(matt);
      if(file != null)
      {
         bbFile = new BbFile(file, file.getName());
      }
      return bbFile;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void copyTo(MessageAttachment matt, Message targetMessage) throws Exception
   {
      // The copy gets a new id from createAttachment, so the file lands in the target box at
      // attachments/<newId>/<decoded name> and the source is left in place; the source attachment
      // needs its temp file set, as loadAttachment does.
      FlatFileSpecificData flatFileBox = (FlatFileSpecificData) targetMessage.getFolder().getMessageBox().getImplementationSpecificData();
      File attDir = new File(flatFileBox.getMessageBoxDir(), "attachments");
      MessageAttachment copied = createAttachment(targetMessage, matt.getTempFile(), matt.getAttachmentFileName());
      File dir = new File(attDir,copied.getId());
      File file = new File(dir, FileUtil.decodeFileName(copied.getFileName()));
      FileUtil.copyFile(matt.getTempFile().getFile(), file);
   }

   /**
    * {@inheritDoc} 
    */
   @Override
   public String getAttachmentUrl(MessageAttachment matt) throws Exception
   {
      String attachmentUrl = null;
      File file = getFile(matt);      
      if(file != null)
      {
         MessageBox box = matt.getMessage().getFolder().getMessageBox();
         // The URL mirrors the disk layout: box web path, "/attachments/", the id, then the name
         // found on disk.
         String baseUrl = MessageBox.getMessageBoxWebPath(box.getOwner(),box.getCourse()) + "/attachments/";
         attachmentUrl = baseUrl + matt.getId() + "/" + file.getName();
      }
      return attachmentUrl;
   }
   
   private File getFile(MessageAttachment matt)
   {
      File file = null;
      File dir = getDirectory(matt);
      if(dir != null && dir.exists())
      {
         // Only the first listed entry is used; File.listFiles gives no defined order, so a
         // directory with several files may yield any of them.
         File[] atts = dir.listFiles();
         if(atts.length > 0)
         {
            file = atts[0];
         }
      }
      return file;
   }

   // get the directory using the attachment ID; null if there is no id yet
   private File getDirectory(MessageAttachment attachment)
   {
      File dir = null;
      if(StringUtil.notEmpty(attachment.getId()))
      {
         FlatFileSpecificData flatFileBox = (FlatFileSpecificData) attachment.getMessage().getFolder().getMessageBox().getImplementationSpecificData();
         File attDir = new File(flatFileBox.getMessageBoxDir(), "attachments");
         dir = new File(attDir,attachment.getId());
      }
      return dir;
   }


}
