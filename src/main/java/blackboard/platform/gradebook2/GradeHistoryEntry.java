/*
 * Represents one grade-history record mapped to the gradebook_log table: the student the change
 * concerns, the user who made it, the score, comments, exemption flag and attempt dates.
 * getScoreInfo turns the stored event key, or failing that the set of filled-in fields, into a
 * language key that describes the event. getModifierWasStudent builds on that key plus the
 * STUDENT_EVENTS list, and anonymizeEntry uses it and GROUP_EVENTS to decide which names to
 * replace. Display helpers format dates, names and scores with the current locale, and the two
 * formatted-name getters cache their result in fields that are not persisted.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table("gradebook_log")
public class GradeHistoryEntry extends AbstractIdentifiable
{
  /** Used to note that an attempt was submitted, but not that a score was provided. */
  private static final String INSTRUCTOR_GRADE_DETAIL_ATTEMPT_SUBMITTED = "instructor.grade.detail.attempt.submitted";

  /**
   * Any non-empty event key other than "delegated" is turned by getScoreInfo into
   * "instructor.grade.history.event." plus the key; for example "submit" gives
   * "instructor.grade.history.event.submit".
   */
  public static final String EVENT_KEY_GROUP_SUBMISSION = "grp_submission";
  public static final String EVENT_KEY_GROUP_SUBMIT = "grp_submit";
  public static final String EVENT_KEY_GROUP_SUBMIT_OVERRIDE = "grp_submit_override";
  public static final String EVENT_KEY_REVERT_TO_GROUP_GRADE = "revert_to_grp_grade";
  public static final String EVENT_KEY_GROUP_GRADE_UPDATE = "grp_grade_update";
  public static final String EVENT_KEY_SUBMIT = "submit";
  public static final String EVENT_KEY_QUESTION_REGRADING = "question_regrading";
  public static final String EVENT_KEY_CANVAS_ELEMENT_DROPPED = "canvas_item_dropped";
  public static final String EVENT_KEY_ASSMT_POINTS_CHANGED = "assmt_points_changed";
  public static final String EVENT_FULL_CREDIT_CHANGED = "full_credit_changed";
  public static final String EVENT_KEY_ALL_LOG_CLEARED = "all_log_cleared";
  public static final String EVENT_PARTIALLY_GRADED_KEY = "partial";
  public static final String EVENT_KEY_RECONCILE_GRADE = "reconcile_grade";
  public static final String EVENT_KEY_GROUP_RECONCILE_GRADE = "grp_reconcile_grade";

  /**
   * An empty key makes getScoreInfo derive its language key from the entry's fields, and
   * convertEventToDelegateEvent maps it to "delegated".
   */
  public static final String NO_EVENT_KEY = "";
  /**
   * These private keys are produced only by convertEventToDelegateEvent; the two group variants
   * are in GROUP_EVENTS but not in STUDENT_EVENTS.
   */
  private static final String EVENT_KEY_DELEGATED_REVERT_TO_GROUP_GRADE = "dlgtd_rvrt_grp_grd";
  private static final String EVENT_KEY_DELEGATED_GROUP_GRADE_UPDATE = "dlgtd_grp_grd_pdt";
  private static final String EVENT_KEY_GENERIC_DELEGATED = "delegated";
  /**
   * STUDENT_EVENTS marks keys whose modifier counts as a student, so anonymizeEntry also hides the
   * modifier; GROUP_EVENTS selects the anonymous group label instead of the student label. The
   * three group submission keys are in both lists.
   */
  private static final List<String> STUDENT_EVENTS = new ArrayList<String>();
  private static final List<String> GROUP_EVENTS;
  public static final DataType DATA_TYPE;

  /**
   * Fills both lists and assigns the final DATA_TYPE once, before any instance can consult them.
   */
  static
  {
    STUDENT_EVENTS.add(EVENT_KEY_GROUP_SUBMISSION);
    STUDENT_EVENTS.add(EVENT_KEY_SUBMIT);
    STUDENT_EVENTS.add(EVENT_KEY_GROUP_SUBMIT);
    STUDENT_EVENTS.add(EVENT_KEY_GROUP_SUBMIT_OVERRIDE);

    GROUP_EVENTS = new ArrayList<String>();
    GROUP_EVENTS.add(EVENT_KEY_GROUP_SUBMISSION);
    GROUP_EVENTS.add(EVENT_KEY_GROUP_SUBMIT);
    GROUP_EVENTS.add(EVENT_KEY_GROUP_SUBMIT_OVERRIDE);
    GROUP_EVENTS.add(EVENT_KEY_REVERT_TO_GROUP_GRADE);
    GROUP_EVENTS.add(EVENT_KEY_GROUP_GRADE_UPDATE);
    GROUP_EVENTS.add(EVENT_KEY_DELEGATED_REVERT_TO_GROUP_GRADE);
    GROUP_EVENTS.add(EVENT_KEY_DELEGATED_GROUP_GRADE_UPDATE);

    DATA_TYPE = new DataType(GradeHistoryEntry.class);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns a language key, not a score. With the "delegated" key the basic key is prefixed; for
   * example, no attempt date and a score set gives
   * "delegated.instructor.grade.history.event.override.grade". A null or empty key returns the
   * basic key unprefixed.
   */
  public String getScoreInfo()
  {
    boolean delegatedGrade = false;

    if (EVENT_KEY_GENERIC_DELEGATED.equals(_eventKey))
    {
      delegatedGrade = true;
    }
    else if (_eventKey != null && _eventKey.length() > 0)
    {
      // new event key
      return "instructor.grade.history.event." + _eventKey;
    }

    String basicKey = getBasicLanguageKeyForEvent();
    
    if (delegatedGrade)
      return "delegated." + basicKey;
    
    return basicKey;
  }

  /**
   * Without an attempt creation date the entry is read as an override event, checked in order:
   * exemption, score, student comment, else cleared. With an attempt date, an exemption of true
   * wins over a score, a score wins over the deleted flag, and if none apply the submitted key is
   * returned.
   */
  private String getBasicLanguageKeyForEvent()
  {
    if (null == _attemptCreationDate)
    {
      if (null != _exempt)
      {
        return (_exempt ? "instructor.grade.history.exempted" : "instructor.grade.history.clearedExemption");
      }
      else if (null != _score)
      {
        return "instructor.grade.history.event.override.grade";
      }
      else if (null != _forStudentComment)
      {
        return "instructor.grade.detail.student.feedback.updated";
      }
      else
      {
        return "instructor.grade.detail.override.grade.cleared";
      }
    }
    else if (null != _exempt && _exempt)
    {
      return (_exempt ? "instructor.grade.history.attempt.ignored" : "instructor.grade.history.attempt.notIgnored");
    }
    else if (null != _score)
    {
      // An empty or whitespace-only score, such as "  ", means the attempt's grade was removed.
      if (0 == _score.trim().length())
      {
        return "instructor.grade.detail.attempt.grade.nulled";
      }

      return "instructor.grade.history.event.attempt.grade";
    }
    else if (_attemptDeleted)
    {
      return "instructor.grade.detail.attempt.grade.cleared";
    }

    return INSTRUCTOR_GRADE_DETAIL_ATTEMPT_SUBMITTED;
  }

  /**
   * Compares the formatted text length, markup included, to MAX_COMMENT_LENGTH: 81 characters
   * returns true, 80 returns false, and a null comment returns false.
   */
  public boolean isInstructorCommentTruncated()
  {
    return _instructorComment != null && _instructorComment.getFormattedText().length() > MAX_COMMENT_LENGTH;
  }

  public boolean isForStudentCommentTruncated()
  {
    return _forStudentComment != null && _forStudentComment.getFormattedText().length() > MAX_COMMENT_LENGTH;
  }

  public static final int MAX_COMMENT_LENGTH = 80;

  public String getItemDisplayTitle()
  {
    return _itemDisplayTitle;
  }

  public void setItemDisplayTitle(String itemDisplayTitle)
  {
    _itemDisplayTitle = itemDisplayTitle;
  }

  /**
   * The display title wins unless it is null or blank; for example, a display title of "  " and a
   * title of "Quiz 1" returns "Quiz 1".
   */
  public String getItemTitle()
  {
    return (null == _itemDisplayTitle || _itemDisplayTitle.trim().length() <= 0) ? _itemTitle : _itemDisplayTitle;
  }

  public void setItemTitle(String itemTitle)
  {
    this._itemTitle = itemTitle;
  }

  public Calendar getRawDate()
  {
    return _dateLogged;
  }

  /**
   * Formats with the current locale's medium date and time; _dateLogged must be set, since a null
   * value throws NullPointerException at getTime.
   */
  public String getDate()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_dateLogged.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  public String getFormattedAttemptDate()
  {
    // An entry without an attempt date yields "", so callers can print the result directly.
    if (null == _attemptCreationDate)
    {
      return "";
    }

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_attemptCreationDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  /**
   * Tests the raw fields, unlike the modifier getters, which turn null into "".
   */
  public boolean hasUserData()
  {
    return _username != null;
  }

  public boolean hasModifierData()
  {
    return _modifierUsername != null;
  }

  /**
   * Both setting an exemption (true) and clearing one (false) count; only null does not.
   */
  public boolean isExemptionEvent()
  {
    return _exempt != null;
  }

  // -------------------- Property getters/setters --------------------

  public Boolean getExempt()
  {
    return _exempt;
  }

  public void setExempt(Boolean exempt)
  {
    this._exempt = exempt;
  }

  public Calendar getAttemptCreationDate()
  {
    return _attemptCreationDate;
  }

  public void setAttemptCreationDate(Calendar attemptCreationDate)
  {
    this._attemptCreationDate = attemptCreationDate;
  }

  public boolean isAttemptDeleted()
  {
    return _attemptDeleted;
  }

  public void setAttemptDeleted(boolean attemptDeleted)
  {
    this._attemptDeleted = attemptDeleted;
  }

  public boolean isGradedAnonymously()
  {
    // A null flag reads as false.
    return _gradedAnonymously == null ? false : _gradedAnonymously;
  }

  public void setGradedAnonymously(Boolean gradedAnonymously)
  {
    this._gradedAnonymously = gradedAnonymously;
  }

  /**
   * Validation limits are enforced through these annotations, and a violation is reported with the
   * given message key.
   */
  @Length(max = 50, message = "grade.history.validation.user.name.length")
  public String getUsername()
  {
    return _username;
  }

  public void setUsername(String userName)
  {
    this._username = userName;
  }

  @Length(max = 100, message = "grade.history.validation.first.name.length")
  public String getFirstname()
  {
    return _firstname;
  }

  public void setFirstname(String firstName)
  {
    this._firstname = firstName;
  }

  @Length(max = 100, message = "grade.history.validation.last.name.length")
  public String getLastname()
  {
    return _lastname;
  }

  public void setLastname(String lastName)
  {
    this._lastname = lastName;
  }

  public String getFormattedName()
  {
    // Computed once and cached; while the cache is non-empty, later name changes are not
    // reflected. anonymizeEntry writes the cache directly.
    if (StringUtil.isEmpty(_formattedName))
    {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      _formattedName = locale.formatName(_firstname, _middleName, _lastname, _title, _otherName, _suffix, BbLocale.Name.SHORT);
    }
    return _formattedName;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id studentId)
  {
    this._userId = studentId;
  }

  public FormattedText getForStudentComment()
  {
    // Never returns null: a missing comment yields a new empty FormattedText on each call, so
    // changes to that object are not kept on the entry.
    return ifNullEmptyFormattedText(_forStudentComment);
  }

  public void setForStudentComment(FormattedText forStudentComment)
  {
    this._forStudentComment = forStudentComment;
  }

  public FormattedText getInstructorComment()
  {
    return ifNullEmptyFormattedText(_instructorComment);
  }

  public void setInstructorComment(FormattedText instructorComment)
  {
    this._instructorComment = instructorComment;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    this._gradableItemId = gradableItemId;
  }

  @Length(max = 50, message = "grade.history.validation.modifier.user.name.length")
  public String getModifierUsername()
  {
    // The modifier string getters return "" instead of null.
    return ifNullEmptyString(_modifierUsername);
  }

  public void setModifierUsername(String modifierUsername)
  {
    this._modifierUsername = modifierUsername;
  }

  @Length(max = 100, message = "grade.history.validation.modifier.first.name.length")
  public String getModifierFirstname()
  {
    return ifNullEmptyString(_modifierFirstname);
  }

  public void setModifierFirstname(String modifierFirstname)
  {
    this._modifierFirstname = modifierFirstname;
  }

  @Length(max = 100, message = "grade.history.validation.modifier.last.name.length")
  public String getModifierLastname()
  {
    return ifNullEmptyString(_modifierLastname);
  }

  public void setModifierLastname(String modifierLastname)
  {
    this._modifierLastname = modifierLastname;
  }

  public String getModifierFormattedName()
  {
    if (StringUtil.isEmpty(_modifierFormattedName))
    {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      // Only first and last names are passed, because the entry holds no other name parts for the
      // modifier.
      _modifierFormattedName = locale.formatName(_modifierFirstname, "", _modifierLastname, "", "", "", BbLocale.Name.SHORT);
    }
    return _modifierFormattedName;
  }

  public Id getModifierId()
  {
    return _modifierId;
  }

  public void setModifierId(Id modifierId)
  {
    this._modifierId = modifierId;
  }

  public String getModifierRole()
  {
    return _modifierRole;
  }

  public void setModifierRole(String roleIndentifer)
  {
    this._modifierRole = roleIndentifer;
  }

  @Length(max = 15, message = "grade.history.validation.modifier.ipaddress.length")
  public String getModifierIpAddress()
  {
    return ifNullEmptyString(_modifierIpAddress);
  }

  public void setModifierIpAddress(String modifierIpAddress)
  {
    this._modifierIpAddress = modifierIpAddress;
  }

  @Length(max = 32, message = "grade.history.validation.grade.length")
  public String getScore()
  {
    return _score;
  }

  /**
   * A null or empty score gives "". A numeric string such as "85.5" is parsed and formatted for
   * the locale. A non-numeric grade fails to parse, and the catch returns it unchanged.
   */
  public String getLocalizedScore()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    try
    {
      if (StringUtil.isEmpty(_score))
      {
        return "";
      }
      return locale.formatNumber(Double.parseDouble(_score));
    }
    catch (Exception e)
    {
      return _score;
    }
  }

  public void setScore(String score)
  {
    this._score = score;
  }

  public Calendar getDateLogged()
  {
    return _dateLogged;
  }

  public void setDateLogged(Calendar dateLogged)
  {
    this._dateLogged = dateLogged;
  }

  public String getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName(String middleName)
  {
    _middleName = middleName;
  }

  public String getOtherName()
  {
    return _otherName;
  }

  public void setOtherName(String otherName)
  {
    _otherName = otherName;
  }

  public String getSuffix()
  {
    return _suffix;
  }

  public void setSuffix(String suffix)
  {
    _suffix = suffix;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  private String ifNullEmptyString(String value)
  {
    if (value == null)
    {
      return "";
    }

    return value;
  }

  private FormattedText ifNullEmptyFormattedText(FormattedText text)
  {
    if (text == null)
      return new FormattedText();

    return text;
  }

  @Override
  public String toString()
  {
    // Id and user id are dereferenced directly, so both must be set. The modifier id and attempt
    // date print "<NULL>" when absent, and the attempt date uses the JVM default DateFormat rather
    // than BbLocale.
    return getClass().getName() + "@" + Integer.toHexString(hashCode()) + "\n    Id: " + this.getId().getExternalString() + "\n    UserId: " + this.getUserId().getExternalString() + "\n    firstname: " + this.getFirstname() + "\n    middleName: " + this.getMiddleName() + "\n    otherName: " + this.getOtherName()
        + "\n    suffix: " + this.getSuffix() + "\n    title: " + this.getTitle() + "\n    lastname: " + this.getLastname() + "\n    gradableItemId: " + this.getGradableItemId() + "\n    instructorComment: " + this.getInstructorComment() + "\n    forStudentComment: "
        + this.getForStudentComment() + "\n    modifierId: " + ((_modifierId == null) ? "<NULL>" : _modifierId.getExternalString()) + "\n    modifierIpAddress: " + this.getModifierIpAddress() + "\n    attemptCreationDate: "
        + ((_attemptCreationDate == null) ? "<NULL>" : DateFormat.getInstance().format(_attemptCreationDate.getTime()));
  }

  /**
   * Every event key defined in this class fits the 20-character limit; the longest,
   * "assmt_points_changed", is exactly 20.
   */
  @Length(max = 20, message = "grade.history.validation.entry.key.length")
  public String getEventKey()
  {
    return _eventKey;
  }

  public void setEventKey(String eventKey)
  {
    this._eventKey = eventKey;
  }

  /**
   * Replaces the user information with an anonymous student or group name,
   * and the modifier information as well if the modifier was a student.
   */
  @SuppressWarnings("deprecation")
  public void anonymizeEntry()
  {
    // The label takes the anonymizing id as its argument; a null id is rendered by String.valueOf
    // as "null".
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
    String anonReplacementName = "";

    if (isGroupEventKey())
      anonReplacementName = bundle.getString("attempt.nav.jump.to.user.anonymous.group", String.valueOf(getAnonymizingId()));
    else
      anonReplacementName = bundle.getString("attempt.nav.jump.to.user.anonymous.student", String.valueOf(getAnonymizingId()));

    // The username, first name and cached formatted name all receive the label, so every name
    // display path shows it; the user id is reset and the remaining name parts are blanked.
    _userId = Id.UNSET_ID;
    _username = anonReplacementName;
    _firstname = anonReplacementName;
    _formattedName = anonReplacementName;
    _lastname = "";
    _middleName = "";
    _otherName = "";
    _suffix = "";
    _title = "";

    // Only a modifier who was a student is hidden, while instructor modifiers stay visible. The
    // check reads event, score and date fields, not names, so the clearing above does not change
    // its outcome.
    if (getModifierWasStudent())
    {
      _modifierUsername = anonReplacementName;
      _modifierFirstname = anonReplacementName;
      _modifierFormattedName = anonReplacementName;
      _modifierLastname = "";
      _modifierIpAddress = "";
      _modifierId = Id.UNSET_ID;
    }
  }

  private boolean isGroupEventKey()
  {
    return _eventKey != null && GROUP_EVENTS.contains(_eventKey);
  }

  /**
   * True when the derived key is the submitted fallback or the event key is in STUDENT_EVENTS. A
   * "delegated" key yields a prefixed key that does not match the fallback, so it gives false.
   */
  public boolean getModifierWasStudent()
  {
    if ((INSTRUCTOR_GRADE_DETAIL_ATTEMPT_SUBMITTED).equals(getScoreInfo()))
    {
      return true;
    }
    else if (_eventKey != null && STUDENT_EVENTS.contains(_eventKey))
    {
      return true;
    }
    return false;
  }

  /**
   * Maps revert and update to their delegated forms and "" to "delegated"; any other key,
   * including null, is returned unchanged, so "submit" stays "submit".
   */
  public static String convertEventToDelegateEvent(String eventKey)
  {
    if (EVENT_KEY_REVERT_TO_GROUP_GRADE.equals(eventKey))
    {
      eventKey = EVENT_KEY_DELEGATED_REVERT_TO_GROUP_GRADE;
    }
    else if (EVENT_KEY_GROUP_GRADE_UPDATE.equals(eventKey))
    {
      eventKey = EVENT_KEY_DELEGATED_GROUP_GRADE_UPDATE;
    }
    else if (NO_EVENT_KEY.equals(eventKey))
    {
      eventKey = EVENT_KEY_GENERIC_DELEGATED;
    }

    return eventKey;
  }

  public void setGradeIdAsLong(long gradeIdLong)
  {
    // Any value other than -1 becomes an Id of the GradeDetail data type.
    if (gradeIdLong == -1L)// -1L indicates unset
    {
      _gradeId = Id.UNSET_ID;
    }
    else
    {
      _gradeId = Id.toId(GradeDetail.DATA_TYPE, gradeIdLong);
    }
  }

  public Id getGradeId()
  {
    return _gradeId;
  }

  public void setGradeId(Id id)
  {
    _gradeId = id;
  }

  public Long getAnonymizingId()
  {
    return _anonymizingId;
  }

  public void setAnonymizingId(Long anonymizingId)
  {
    this._anonymizingId = anonymizingId;
  }

  public Double getNumericGrade()
  {
    return _numericGrade;
  }

  public void setNumericGrade(Double numericGrade)
  {
    _numericGrade = numericGrade;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    this._attemptId = attemptId;
  }

  @Column(value = { "attempt_pk1" })
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  @Column(value = { "numeric_grade" })
  private Double _numericGrade;

  @Column(value = { "anonymizing_id" })
  private Long _anonymizingId;

  @Column(value = { "exempt_ind" })
  private Boolean _exempt;

  @Column(value = { "graded_anonymously_ind" })
  private Boolean _gradedAnonymously;

  @Column(value = { "event_key" }, multiByte = false)
  private String _eventKey;

  @Column(value = { "title" }, multiByte = true)
  private String _title;

  @Column(value = { "suffix" }, multiByte = true)
  private String _suffix;

  @Column(value = { "othername" }, multiByte = true)
  private String _otherName;

  @Column(value = { "middlename" }, multiByte = true)
  private String _middleName;

  @Column(value = { "lastname" }, multiByte = true)
  private String _lastname;

  @Column(value = { "firstname" }, multiByte = true)
  private String _firstname;

  @Column(value = { "username" }, multiByte = true)
  private String _username;

  @Column(value = { "modifier_role" }, multiByte = true)
  @RefersTo(CourseRole.class)
  private String _modifierRole;

  @Column(value = { "modifier_lastname" }, multiByte = true)
  private String _modifierLastname;

  @Column(value = { "modifier_firstname" }, multiByte = true)
  private String _modifierFirstname;

  @Column(value = { "modifier_username" }, multiByte = true)
  private String _modifierUsername;

  @Column(value = { "modifier_pk1" })
  @RefersTo(User.class)
  private Id _modifierId;

  @Column(value = { "modifier_ipaddress" })
  private String _modifierIpAddress;

  @Column(value = { "grade" }, multiByte = true)
  private String _score;

  @Column(value = { "user_pk1" })
  @RefersTo(User.class)
  private Id _userId;

  /**
   * Each comment spans two columns: the text and its format type.
   */
  @Column(value = { "instructor_comments", "notes_format_type" }, multiByte = true, lob = true)
  private FormattedText _instructorComment;

  @Column(value = { "for_student_comments", "feedback_format_type" }, multiByte = true, lob = true)
  private FormattedText _forStudentComment;

  @Column(value = { "date_logged" })
  private Calendar _dateLogged;

  @Column(value = { "attempt_creation" })
  private Calendar _attemptCreationDate;

  /**
   * Because this is a primitive, it is false unless set.
   */
  @Column(value = { "deletion_event_ind" })
  private boolean _attemptDeleted;

  @Column(value = { "gradebook_main_pk1" })
  @RefersTo(value = { GradableItem.class })
  private Id _gradableItemId;

  /**
   * Set by callers, not persisted; getItemTitle chooses between the two title fields.
   */
  private String _itemTitle;

  private String _itemDisplayTitle;

  private Id _gradeId;

  private String _formattedName;

  private String _modifierFormattedName;

}
