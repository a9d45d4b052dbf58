/*
 * Base for an uploaded item tied to a course membership, an upload date and a file. The
 * UploadedFile object is held in a field, while its id is mirrored into the FILE_ID attribute that
 * validate requires to be set. setFile and syncFileId keep the two in step.
 */
package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

@PublicAPI
public abstract class Upload
    extends BbObject
    implements UploadDef
{
  private static final long serialVersionUID = -4582357162411221915L;
  /**
   * Kept outside the attribute map; only its id is copied into FILE_ID by syncFileId.
   */
  private UploadedFile _uploadedFile;

  public Upload()
  {
    setCourseMembershipId(Id.UNSET_ID);
    setUploadDate(null);
    setFileId(Id.UNSET_ID);
  }

  public Id getCourseMembershipId()
  {
    return _bbAttributes.getSafeId(COURSE_MEMBERSHIP_ID);
  }

  public void setCourseMembershipId(Id courseMembershipId)
  {
    _bbAttributes.setId(COURSE_MEMBERSHIP_ID, courseMembershipId);
  }

  public Calendar getUploadDate()
  {
    return _bbAttributes.getCalendar(UPLOAD_DATE);
  }

  public void setUploadDate(Calendar uploadDate)
  {
    _bbAttributes.setCalendar(UPLOAD_DATE, uploadDate);
  }

  public UploadedFile getFile()
  {
    return _uploadedFile;
  }

  public void setFile(UploadedFile uploadedFile)
  {
    _uploadedFile = uploadedFile;
    syncFileId();
  }

  public Id getFileId()
  {
    return _bbAttributes.getSafeId(FILE_ID);
  }

  /**
   * Call again if the held file's id changes after setFile, since FILE_ID keeps the value copied
   * at the last sync; a null file resets it to Id.UNSET_ID.
   */
  public void syncFileId()
  {
    setFileId(_uploadedFile != null ? _uploadedFile.getId() : Id.UNSET_ID);
  }

  private void setFileId(Id fileId)
  {
    _bbAttributes.setId(FILE_ID, fileId);
  }

  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    if (!this.getFileId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "FileId value must be set."));
    }

    if (!ve.getWarnings().isEmpty())
    {
      throw ve;
    }
  }
}
