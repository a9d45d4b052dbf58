/*
 * Holds a stored receipt for one gradebook submission, built from either an individual attempt or
 * a group attempt against a gradable item. Both constructors share init, which stamps a fresh
 * UUID, copies the item's course, title and id, and measures the submitted text. Each constructor
 * then records which attempt the receipt came from and when it was made. The user list, file list
 * and a separate user id are plain fields that callers fill in. getAttemptReceiptUser and
 * getSubmitter search the user list, and isAnonymous reloads the item and attempt through their
 * DAOs on every call.
 */
package blackboard.data.gradebook.impl;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table("attempt_receipt")
public class AttemptReceipt extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = 4123422205219509140L;

  public static final DataType DATA_TYPE = new DataType(AttemptReceipt.class);

  @Column("uuid")
  @UpdateUse(Use.None)
  private String _uuid;

  @Column(value = "crs_main_pk1")
  @RefersTo(Course.class)
  @UpdateUse(Use.None)
  private Id _courseId;

  @Column(value = "gradable_item_pk1")
  @RefersTo(GradableItem.class)
  @UpdateUse(Use.None)
  private Id _gradableItemId;

  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  @UpdateUse(Use.None)
  private Id _attemptId;

  @Column(value = "group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  @UpdateUse(Use.None)
  private Id _groupAttemptId;

  @Column(value = "submission_date")
  @UpdateUse(Use.None)
  private Calendar _submissionDate;

  @Column(value = "submitted_content_size")
  @UpdateUse(Use.None)
  private long _submittedContentSize;

  @Column(value = "gradebook_title", multiByte = true)
  @UpdateUse(Use.None)
  private String _gradebookTitle;
  
  private List<AttemptReceiptUser> _attemptReceiptUsers;
  
  private List<AttemptReceiptFile> _attemptReceiptFiles;
  
  /**
   * Not mapped to a column. It is the key getAttemptReceiptUser matches against the user list, so
   * set it before calling that method.
   */
  private Id _userId;
  
  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public AttemptReceipt()
  {
  }

  /**
   * Sets only _attemptId, leaving _groupAttemptId null, so isAnonymous follows the
   * individual-attempt branch.
   */
  public AttemptReceipt(AttemptDetail attemptDetail, GradableItem gradableItem)
  {
    init(gradableItem, attemptDetail.getStudentSubmission());
    _attemptId = attemptDetail.getId();
    _submissionDate = attemptDetail.getAttemptDate();
  }
  
  /**
   * Sets only _groupAttemptId, leaving _attemptId null.
   */
  public AttemptReceipt(GroupAttempt groupAttempt, GradableItem gradableItem)
  {
    init(gradableItem, groupAttempt.getStudentSubmission());
    _groupAttemptId = groupAttempt.getId();
    _submissionDate = groupAttempt.getAttemptedDate();
  }

  /**
   * Runs before the caller's own fields are set, so each receipt gets a new UUID at construction
   * rather than at save time.
   */
  private void init(GradableItem gradableItem, FormattedText formattedText)
  {
    _uuid = UuidFactory.createUuid();
    _courseId = gradableItem.getCourseId();
    _gradebookTitle = gradableItem.getTitle();
    _gradableItemId = gradableItem.getId();
    // Counts UTF-8 bytes, not characters. For example, "héllo" is 5 characters but 6 bytes,
    // because é takes 2 bytes. When StringUtil.notEmpty rejects the text, the size is 0.
    _submittedContentSize = (StringUtil.notEmpty(formattedText)) ? 
        formattedText.getText().getBytes(StandardCharsets.UTF_8).length : 0;
  }
  
  public String getUuid()
  {
    return _uuid;
  }
  
  public void setUuid(String uuid)
  {
    _uuid = uuid;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    this._courseId = courseId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    this._gradableItemId = gradableItemId;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    this._attemptId = attemptId;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }
  
  public Calendar getSubmissionDate()
  {
    return _submissionDate;
  }

  public void setSubmissionDate(Calendar submissionDate)
  {
    this._submissionDate = submissionDate;
  }

  public String getGradebookTitle()
  {
    return _gradebookTitle;
  }

  public void setGradebookTitle(String gradebookTitle)
  {
    _gradebookTitle = gradebookTitle;
  }

  public long getSubmittedContentSize()
  {
    return _submittedContentSize;
  }

  public void setSubmittedContentSize(long submittedContentSize)
  {
    _submittedContentSize = submittedContentSize;
  }

  public List<AttemptReceiptFile> getAttemptReceiptFiles()
  {
    return _attemptReceiptFiles;
  }

  public void setAttemptReceiptFiles(List<AttemptReceiptFile> attemptReceiptFiles)
  {
    _attemptReceiptFiles = attemptReceiptFiles;
  }
  

  public List<AttemptReceiptUser> getAttemptReceiptUsers()
  {
    return _attemptReceiptUsers;
  }

  /**
   * Replaces any existing list with a new one-element ArrayList; it does not append.
   */
  public void setAttemptReceiptUsers(AttemptReceiptUser attemptReceiptUser)
  {
    List<AttemptReceiptUser> attemptReceiptUsers = new ArrayList<AttemptReceiptUser>();
    attemptReceiptUsers.add(attemptReceiptUser);
    _attemptReceiptUsers = attemptReceiptUsers;
  }
  
  public void setAttemptReceiptUsers(List<AttemptReceiptUser> attemptReceiptUsers)
  {
    _attemptReceiptUsers = attemptReceiptUsers;
  }
  
  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }
  
  public String getFormattedReceiptUuid()
  {
    // When the check passes, hyphens are inserted in an 8-4-4-4-12 pattern over the first 32
    // characters. For example, "0123456789abcdef0123456789abcdef" becomes
    // "01234567-89ab-cdef-0123-456789abcdef". Otherwise the raw value is returned unchanged,
    // including null.
    if(UuidFactory.isPotentiallyValidUuid(_uuid))
    {
      return String.format("%s-%s-%s-%s-%s", _uuid.substring(0, 8),_uuid.substring(8, 12), 
        _uuid.substring(12, 16), _uuid.substring(16, 20), _uuid.substring(20, 32));
    }
    return _uuid;
  }
  
  public AttemptReceiptUser getAttemptReceiptUser()
  {
    // Returns null when _userId is invalid, when the list is null, or when no entry matches. If
    // several entries match, the first one wins.
    if(Id.isValid(_userId) && _attemptReceiptUsers != null)
    {
      for(AttemptReceiptUser attemptReceiptUser: _attemptReceiptUsers)
      {
        if(_userId.equals(attemptReceiptUser.getUserId()))
        {
          return attemptReceiptUser;
        }
      }
    }
    return null;
  }
  
  public AttemptReceiptUser getSubmitter()
  {
    // Returns the first entry flagged as submitter. The constructors in AttemptReceiptUser default
    // that flag to true.
    if(_attemptReceiptUsers != null)
    {
      for(AttemptReceiptUser attemptReceiptUser: _attemptReceiptUsers)
      {
        if(attemptReceiptUser.isSubmitter())
        {
          return attemptReceiptUser;
        }
      }
    }
    // Reached when the list is null or no entry is flagged, so callers get an exception rather
    // than null.
    throw new NullPointerException("The submitter should always exist!");
  }

  public boolean isAnonymous()
  {
    if (Id.isValid(_gradableItemId))
    {
      try
      {
        GradableItem gradItem = GradableItemDAO.get().loadById(_gradableItemId);
        if (gradItem != null && gradItem.isAnonymousGrading())
        {
          // True as soon as the individual attempt exists and is not yet graded anonymously. If
          // that attempt is missing or already graded anonymously, control falls through to the
          // group-attempt check.
          if (Id.isValid(_attemptId))
          {
            AttemptDetail attempt = AttemptDAO.get().loadById(_attemptId);
            if (attempt != null && !attempt.isGradedAnonymously())
            {
              return true;
            }
          }
          // With no valid group attempt id, the result is false. With a group attempt that exists
          // and is not graded anonymously, control reaches the final return true.
          if (Id.isValid(_groupAttemptId))
          {
            GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(_groupAttemptId);
            if (groupAttempt == null || groupAttempt.isGradedAnonymously())
            {
              return false;
            }
          }
          else
          {
            return false;
          }
        }
        else
        {
          return false;
        }
      }
      catch (KeyNotFoundException knfe)
      {
        // A missing item or attempt row counts as not anonymous.
        return false;
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  public String getSubmittedContentSizeWithUnits()
  {
    // The formatting is left to FileUtil.convertBytesToKBs.
    return FileUtil.convertBytesToKBs(_submittedContentSize);
  }
}
