package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Class to capture per-user history attempt-linked information.
 */
@Table("gb2_attempt_user_vw")
public class GradingQueueAttemptVO extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GradingQueueAttemptVO.class);
  
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column("item_pk1")
  @RefersTo(GradableItem.class)
  private Id _itemId;

  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;
  
  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;
  
  @Column("category_pk1")
  @RefersTo(GradebookType.class)
  private Id _categoryId;
  
  @Column("course_user_pk1")
  @RefersTo(CourseMembership.class)
  private Id _courseUserId;
  
  @Column("group_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column("attempt_status")
  private int _status;

  @Column("attempt_date")
  private Calendar _attemptDate;

  @Column("item_due_date")
  private Calendar _itemDueDate;

  @Column("category_name") 
  private String _categoryName; 

  @Column(value = "group_name", multiByte = true)
  private String _groupName; 

  @Column("item_name")
  private String _itemName;

  @Column("score_provider_handle")
  private String _scoreProviderHandle;

  @Column("ext_atmpt_handler_url")
  private String _extAtmptHandlerUrl;
  
  @Column("firstname")
  private String _firstName;
  
  @Column("lastname")
  private String _lastName;
  
  @Column("middlename")
  private String _middleName;
  
  @Column("title")
  private String _title;
  
  @Column("othername")
  private String _otherName;
  
  @Column("suffix")
  private String _suffix;
    
  @Column("attempt_index")
  private int _attemptIndex;
  
  @Column("attempt_qty")
  private int _attemptQty;
  
  @Column("grader_user_pk1")
  @RefersTo(User.class)
  private Id _graderUserId;
  
  @Column("anonymous_ind")
  private Boolean _anonymousInd;

  @Column("reconciled_deleg_ind")
  private Boolean _delegatedReconciled;

  @Column("delegated_grading_ind")
  private Boolean _delegatedGrading;
  
  @Column("aggregation_model")
  private GradableItem.AttemptAggregationModel _aggregationModel;
  
  private int _attemptsPerItem;
  
  private Boolean _isAttemptBased;
  
  private String _anonymousName;
  
  /**
   * Rows are filled from the gb2_attempt_user_vw view by the column mapping; _attemptsPerItem,
   * _isAttemptBased and _anonymousName have no column and stay at their defaults until set or
   * computed.
   */
  public GradingQueueAttemptVO()
  {
  }
  
  /**
   * Format the full name of the student.  We handle displaying group name properly.
   * @return <b>groupName</b> if this is a group attempt, or the formatted user name if it is not.
   */
  public String getFullName()
  {
    
    // If its a group attempt, then we have a group name
    if(getGroupAttemptId() != null && getGroupId() != null)
    {
      // Both the group attempt id and the group id must be present; with only one of them the row
      // falls through to the formatted user name.
      return getGroupName();
    }
    else
    {
      // If it's any other kind of attempt (user attempt, for example), we need to format a user name.
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      // Uses the locale of the current context, so the same row can render differently per
      // request; null name parts are passed through to formatName as they are.
      return locale.formatName(getFirstName(), getMiddleName(), getLastName(), getTitle(), getOtherName(), getSuffix(),
          BbLocale.Name.SHORT);
    }

  }
  
  public String getAnonymousName()
  {
    return _anonymousName;
  }
  
  public void setAnonymousName(String anonName)
  {
    _anonymousName = anonName;
  }
  
  public String getDisplaySubmitDate()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Throws NullPointerException when the attempt date is null, unlike getItemDisplayDueDate
    // which returns an empty string for a missing date.
    return locale.formatDateTime(_attemptDate.getTime(), BbLocale.Date.LONG, BbLocale.Time.MEDIUM);
  }
  
  /**
   * Sets the course identifier of this instance.
   * 
   * @param courseId The course identifier.
   */
  public void setCourseId(Id courseId) {
    this._courseId = courseId;
  }  
  
  /**
   * Gets the course identifier of this instance.
   * 
   * @return The course identifier.
   */
  public Id getCourseId() {
    return _courseId;
  }  

  public Id getItemId()
  {
    return _itemId;
  }
  
  public void setItemId(Id id)
  {
    _itemId = id;
  }
  
  /**
   * Gets the attempt identifier of this instance.
   * 
   * @return The attempt identifier
   */
  public Id getAttemptId()
  {
    return _attemptId;
  }
  
  /**
   * Sets the attempt identifier of this instance.
   * 
   * @param id The attempt identifier
   */
  public void setAttemptId(Id id)
  {
    _attemptId = id;
  }
  
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }
  
  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }
  
  /**
   * Sets the grading category identifier of this instance.
   * 
   * @param categoryId The category identifier.
   */
  public void setCategoryId(Id categoryId) 
  {
    this._categoryId = categoryId;
  }  
  
  /**
   * Gets the grading category identifier of this instance.
   * 
   * @return The grading category identifier.
   */
  public Id getCategoryId()
  {
    return _categoryId;
  }
  
  /**
   * Returns the course user identifier
   * 
   * @return The course user identifier
   */
  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  /**
   * Sets the course user identifier of this instance.
   *
   * @param courseUserId The course user identifier
   */
  public void setCourseUserId(Id courseUserId)
  {
    _courseUserId = courseUserId;
  }
  
  /**
   * Sets the group identifier of this instance.
   * 
   * @param groupId The group identifier.
   */
  public void setGroupId(Id groupId) 
  {
    this._groupId = groupId;
  }  
  
  /**
   * Gets the group identifier of this instance.
   * 
   * @return The group identifier.
   */
  public Id getGroupId()
  {
    return _groupId;
  }
  
  /**
   * Get the status of this instance.
   * @return The status.
   */
  public int getStatus()
  {
    return _status;
  }
  
  /**
   * Set the status of this instance.
   * 
   * @param status - the status
   */
  public void setStatus(int status)
  {
    _status = status;
  }
  
  /**
   * Get the date and time of the attempt.
   * @return The date and time.
   */
  public Calendar getAttemptDate()
  {
    return _attemptDate;
  }
  
  /**
   * Sets the date and time of the attempt.
   * 
   * @param attemptDate The date and time.
   */
  public void setAttemptDate(Calendar attemptDate)
  {
    _attemptDate = attemptDate;
  }
  
  /**
   * Retrieves the grading category name.
   * 
   * @return The grading category name.
   */
  public String getCategoryName()
  {
    return _categoryName;
  }
  
  /**
   * Sets the grading category name.
   * 
   * @param categoryName The grading category name.
   */
  public void setCategoryName(String categoryName)
  {
    _categoryName = categoryName;
  }
  
  /**
   * Retrieves the group name.  If this row's attempt isn't a group attempt, then
   * this will be null.
   * 
   * @return The group name (null if not a group attempt)
   */
  public String getGroupName()
  {
    return _groupName;
  }

  /**
   * Sets the group name.  If this row's attempt isn't a group attempt, this should be null.
   * 
   * @param groupName The group name
   * @see GroupAttempt
   */
  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }

  /**
   * Retrieves the name of the gradable item.
   * 
   * @return The gradable item name.
   */
  public String getItemName()
  {
    return _itemName;
  }
  
  /** 
   * Sets the name of the gradable item.
   * 
   * @param name The gradable item name.
   */
  public void setItemName(String name)
  {
    _itemName = name;
  }
  
  /**
   * Set the score provider handle.
   */
  public void setScoreProviderHandle(String providerHandle)
  {
    _scoreProviderHandle = providerHandle;
  }
  
  /**
   * Get the score provider handle.
   */
  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }
  
  /** 
   * Set the external attempt handler URL.
   * 
   * @param url URL of external attempt handler.
   */
  public void setExtAtmptHandlerUrl(String url)
  {
    _extAtmptHandlerUrl = url;
  }

  /**
   * Get the external attempt handler URL.
   * 
   * @return URL of external attempt handler.
   */
  public String getExtAtmptHandlerUrl()
  {
    return _extAtmptHandlerUrl;
  }
  
  /**
   * Retrieves first name of the user of this history instance.
   * 
   * @return The first name.
   */
  public String getFirstName()
  {
    return _firstName;
  }
  

  /**
   * Sets the first name of the user of this history instance.
   * 
   * @param firstName The first name.
   */
  public void setFirstName(String firstName)
  {
    _firstName = firstName;
  }
  
  /**
   * Sets the last name of the user of this history instance.
   * 
   * @param lastName The last name.
   */
  public void setLastName(String lastName)
  {
    _lastName = lastName;
  }
  

  /**
   * Retrieves the last name of the user of this history instance.
   * 
   * @return The last name.
   */
  public String getLastName()
  {
    return _lastName;
  }

  /**
   * Sets the middle name of the user of this history instance.
   * 
   * @param middleName The middle name.
   */
  public void setMiddleName(String middleName)
  {
    _middleName = middleName;
  }
  
  /**
   * Retrieves the middle name of the user of this history instance.
   * 
   * @return The middle name.
   */
  public String getMiddleName()
  {
    return _middleName;
  }
  
  /**
   * Sets the title of the user of this history instance.
   * 
   * @param title The title.
   */
  public void setTitle(String title)
  {
    _title = title;
  }
  
  /**
   * Retrieves the title of the user of this history instance.
   * 
   * @return The title.
   */
  public String getTitle()
  {
    return _title;
  }
    
  /**
   * Sets the other name of the user of this history instance.
   * 
   * @param otherName The other name.
   */
  public void setOtherName(String otherName)
  {
    _otherName = otherName;
  }
  
  /**
   * Retrieves the other name of the user of this history instance.
   * 
   * @return The other name.
   */
  public String getOtherName()
  {
    return _otherName;
  }
  
  /**
   * Sets the suffix of the user of this history instance.
   * 
   * @param suffix The suffix.
   */
  public void setSuffix(String suffix)
  {
    _suffix = suffix;
  }
  
  /**
   * Retrieves the suffix of the user of this history instance.
   * 
   * @return The suffix.
   */
  public String getSuffix()
  {
    return _suffix;
  }
  
  /**
   * Retrieve the current user's specific attempt index
   * @return The integer 1-based index for the current attempt
   */
  public int getAttemptIndex()
  {
    return _attemptIndex;
  }
  
  /**
   * Set the current user's specific attempt index
   */
  public void setAttemptIndex(int index)
  {
    _attemptIndex = index;
  }
  
  /**
   * Retrieve the current user's total attempt quantity
   * @return The total number of attempts for the current user.
   */
  public int getAttemptQty()
  {
    return _attemptQty;
  }
  
  /**
   * Set the current user's specific attempt quantity
   */
  public void setAttemptQty(int qty)
  {
    _attemptQty = qty;
  }
  
  /**
   * Set the userid of the grader 
   */
  public void setGraderUserId(Id id)
  {
    _graderUserId = id;
  }

  /**
   * Retrieve the userid of the grader
   */
  public Id getGraderUserId()
  {
    return _graderUserId;
  }
  
  /**
   * Since this DTO class is ultimately used to display information in the grading queue table,
   * which contains only a single row for attempts with multiple versions (e.g. User Activity (ALL)),
   * the number of attempts is not stored on this class, so it needs to be set after retrieving the list.
   */
  public void setAttemptsPerItem(int attemptsPerItem)
  {   
    // Has no column, so it stays 0 for rows loaded from the view until the caller sets it after
    // building the list.
    _attemptsPerItem = attemptsPerItem;
  }
  
  public int getAttemptsPerItem()
  {
    return _attemptsPerItem;
  }
  
  public boolean isAnonymousInd()
  {
    // The indicator columns map to Boolean so a null column can be told apart; a null value reads
    // as false.
    if (null != _anonymousInd)
    {
      return _anonymousInd;
    }
    return false;
  }

  public void setAnonymousInd(Boolean anonymousInd)
  {
    _anonymousInd = anonymousInd;
  }

  public boolean isDelegatedReconciled()
  {
    // A null indicator reads as false.
    if(null != _delegatedReconciled)
    {
      return _delegatedReconciled;
    }
    return false;
  }

  public void setDelegatedReconciled(Boolean delegatedReconciled)
  {
    _delegatedReconciled = delegatedReconciled;
  }
  
  public boolean isDelegatedGrading()
  {
    // A null indicator reads as false.
    if(null != _delegatedGrading)
    {
      return _delegatedGrading;
    }
    return false;
  }
  
  public void setDelegatedGrading(Boolean delegatedGrading)
  {
    _delegatedGrading = delegatedGrading;
  }
  
  /**
   * Returns a displayable string that represents the User Attempt information for this instance
   * with the current locale.  Will be one of:
   * <ul>
   * <li>A String similar to "Attempt <b>N</b> / <b>T</b>" where <b>N</b> is the attempt index and <b>T</b>
   * is the total number of attempts.
   * <li>The string "User Activity".
   * 
   * @return The user-attempt information.
   */
  public String getUserAttemptInfo()
  {
    // Decides between the "Attempt N / T" text and the "User Activity" text.
    boolean attemptBased = false;
    int qty = getAttemptQty();
    
    // qty > 1 is a guarantee that we're attempt based
    if(qty > 1)
    {
      attemptBased = true;
    }
    // no score provider handle: treat as attempt based
    else if (StringUtil.isEmpty(_scoreProviderHandle))
    {
      attemptBased = true;
    }
    // if the cached flag isn't set...
    else if(_isAttemptBased == null)
    {
      // Get the score provider
      ScoreProviderDAO spDao = ScoreProviderDAO.get();
      // The lookup runs at most once per instance; the answer, including the TRUE fallback for an
      // unknown handle, is kept in _isAttemptBased for later calls.
      final ScoreProvider sp = spDao.getByHandle(_scoreProviderHandle);
       
      if(sp != null)
        _isAttemptBased = sp.isAttemptBased();
      // No provider found: fall back to attempt based
      else
        _isAttemptBased = Boolean.TRUE;
      
      // grab from the cache now
      attemptBased = _isAttemptBased;
    }
    else
    {
      // grab the attempt tracking flag from the cache
      attemptBased = _isAttemptBased;
    }
    // we now know whether or not to display the "Attempt x / y" message or the "User Activity" message.

    if (attemptBased) {
      // show the pretty user attempts message
      return BundleUtil.getFormattedMessage("gradebook2", "attempt.nav.user.attempts.indicator",
          getAttemptIndex(), qty);      

    } else {
      // show the pretty user activity message
      return BundleUtil.getFormattedMessage("gradebook2", "attempt.nav.user.activity.indicator");      
    }
  }
  
  public void setItemDueDate(Calendar itemDueDate)
  {
    _itemDueDate = itemDueDate;
  }
  
  public Calendar getItemDueDate()
  {
    return _itemDueDate;
  }
  
  public String getItemDisplayDueDate()
  {
    // A missing due date yields an empty string rather than an exception.
    if (_itemDueDate == null) {
      return "";
    }

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDate(_itemDueDate.getTime(), BbLocale.Date.LONG);
  }

  /**
   * Check if the attempt is a late submission (attempt date is after item due date).
   * @return  true if the attempt is a late submission. false otherwise.
   */
  public boolean getIsLateSubmission()
  {
    boolean rc = false;
    // Without both dates the attempt is never reported as late.
    if (_attemptDate != null && _itemDueDate != null) {
      // Strictly after: an attempt at exactly the due instant is not late.
      rc = _attemptDate.after(_itemDueDate);
    }
    return rc;
  }
  
  /*
   * Anonymous grading support is looked up lazily from the score provider handle and cached.
   */
  private boolean _anonChecked = false;
  
  /**
   * Defaults to true; only valid once _anonChecked has been set.
   */
  private boolean _supportsAnonGrading = true;
  
  /**
   * @return true if anonymous is supported for this attempt.
   */
  public boolean supportsAnonymousGrading()
  {
    // The answer is computed on the first call and cached; later changes to the score provider
    // handle do not reset it.
    if(!_anonChecked)
    {
   
        if(StringUtil.isEmpty(_scoreProviderHandle))
        {
          // no score provider
          _supportsAnonGrading = true;
        }
        else
        {
          // ask the score provider
          _supportsAnonGrading = ScoreProviderHelper.getInstance().supportsAnonymousGrading(_scoreProviderHandle); 
        }
        
        _anonChecked = true;
    }
    
    return _supportsAnonGrading;
    
  }
  
  /**
   * Get the attempt aggregation model used by the associated grade item model
   * @return the aggregation model
   */
  public GradableItem.AttemptAggregationModel getAggregationModel()
  {
    return _aggregationModel;
  }
  
  /**
   * Set the attempt aggregation model
   */
  public void setAggregationModel(GradableItem.AttemptAggregationModel model)
  {
    _aggregationModel = model;
  }
  
  /**
   * Retrieve whether the attempt in this record is the one that will count toward
   * the grade for its associated gradable item
   */
  public boolean getCountsTowardsGrade()
  {
    // FIRST counts only attempt index 1 and LAST only the index equal to the attempt quantity;
    // e.g. with 3 attempts under LAST only index 3 counts. A null model falls through to true.
    if (GradableItem.AttemptAggregationModel.FIRST.equals(_aggregationModel))
    {
      return 1 == _attemptIndex;
    }
    else if (GradableItem.AttemptAggregationModel.LAST.equals(_aggregationModel))
    {
      return _attemptIndex == _attemptQty;
    }
    
    // any other model - all attempts count towards the grade in some way
    return true;
  }
}
