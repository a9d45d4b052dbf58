/*
 * Holds the state of one deployment: identity and context, the texts for e-mail, course and system
 * announcements and feedback pages, scheduling and report-distribution dates, recipient and
 * response counts, and a status of Created, Deployed or Complete. Almost every member is a plain
 * field with a getter and setter that store and return the value as given, with no checks or
 * copying. validate is the only place where rules are enforced. getErrors exposes a report object
 * that belongs to this instance alone.
 */
package blackboard.platform.deployment;

import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.deployment.service.internal.DeploymentReport;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * A deployment of an instrument (such as a survey) to a set of recipients; the columns are mapped
 * by DeploymentMappingFactory on the names of DeploymentDef.
 */
public class Deployment implements Identifiable
{
  /**
   * One DataType is shared by every Deployment and returned by getDataType for each instance.
   */
  public static final DataType DATA_TYPE = new DataType(Deployment.class);

  /**
   * Life cycle of a deployment, stored as a two-letter code.
   */
  @EnumValueMapping(values = { "CR", "DP", "CO" })
  public enum Status
  {
    // The @EnumValueMapping codes are listed in the same order as these constants: CR with
    // Created, DP with Deployed, CO with Complete. Keep the two lists aligned when adding a
    // constant.
    Created, Deployed, Complete;

    /**
     * The localized name of the status ("deployment.statusValue.Created" and so on).
     */
    public String getLabel()
    {
      // The bundle is fetched on every call, not cached. For Complete the key is
      // "deployment.statusValue.Complete", so each constant needs a matching entry in that bundle.
      return BundleManagerFactory.getInstance().getBundle("clp_instrument_core").getString("deployment.statusValue." + name());
    }
  }

  /**
   * A new deployment carries Id.UNSET_ID until a stored id is set through setId.
   */
  private Id _id = Id.UNSET_ID;
  private FormattedText _alreadySubmittedFeedback;
  /**
   * Context and parent are plain ids, and nothing here checks that they refer to existing objects.
   */
  private Id _contextId;
  private Id _parentDeploymentId;
  /**
   * Course and system announcements each have a subject, a formatted body and an inst-link
   * message. The getIsCourseAnnouncement and getIsSystemAnnouncement flags are separate fields, so
   * the text can be held while its flag is off.
   */
  private String _courseAnnouncementSubject;
  private FormattedText _courseAnnouncement;
  private String _courseAnnInstLinkMessage;
  private String _systemAnnouncementSubject;
  private FormattedText _systemAnnouncement;
  private String _systemAnnInstLinkMessage;
  /**
   * The collection key is one of the four values DeploymentManager.getDeployment(String, String,
   * String, Id) takes to find a deployment, together with name, instrument type and work context
   * id.
   */
  private String _deploymentCollectionKey;
  /**
   * The e-mail subject, message, sender and link text are stored whether or not
   * getIsEmailDeployment is true.
   */
  private String _emailMessage;
  private String _emailSubject;
  private String _emailFrom;
  private String _emailInstLinkMessage;
  /**
   * Calendar fields are stored and handed out as the same objects, so a caller that changes a
   * returned Calendar changes this deployment's date.
   */
  private Calendar _endDate;
  /**
   * The instrument type is a string key, not an InstrumentType object, and validate rejects a
   * deployment without one.
   */
  private String _instrumentType;
  /**
   * Every boolean flag starts as false until set.
   */
  private boolean _isAnonymous;
  private boolean _isCourseAnnouncement;
  private boolean _isEmailDeployment;
  private boolean _generateContextList;
  private boolean _isPermanentSystemAnnouncement;
  private boolean _isPermanentCourseAnnouncement;
  private boolean _isSystemAnnouncement;
  private String _name;
  private String _description;
  private FormattedText _notAvailableFeedback;
  private FormattedText _submittedFeedback;
  private Calendar _startDate;
  private Calendar _scheduledStartDate;
  private Calendar _scheduledEndDate;
  /**
   * New deployments start as Created. setStatus accepts any constant at any time, so the order of
   * the life cycle is not enforced here.
   */
  private Status _status = Status.Created;
  /**
   * DeploymentCriterionType.isValid reads these three flags. Course, Organization, Term,
   * CourseRole and OrgRole criteria fit when either of the first two is set. User and PortalRole
   * criteria fit only when the third is set, and Node criteria always fit.
   */
  private boolean _courseDeployment;
  private boolean _orgDeployment;
  private boolean _userDeployment;
  private boolean _forUnavailableCourses;
  /**
   * The enabled flag and the two distribution dates are independent fields, and nothing here
   * checks that the start comes before the end.
   */
  private boolean _reportDistributionEnabled;
  private Calendar _reportDistributionStartDate;
  private Calendar _reportDistributionEndDate;
  /**
   * The counts are plain ints set from outside. Nothing here keeps them consistent with each other
   * or non-negative.
   */
  private int _responseCount;
  private int _recipientCount;
  private Calendar _modifiedDate;
  /**
   * Transient, so Java serialization skips it, and final, so each instance keeps one report for
   * its whole life.
   */
  private final transient DeploymentReport _errors = new DeploymentReport();

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public FormattedText getAlreadySubmittedFeedback()
  {
    return _alreadySubmittedFeedback;
  }

  public void setAlreadySubmittedFeedback(FormattedText alreadySubmittedFeedback)
  {
    _alreadySubmittedFeedback = alreadySubmittedFeedback;
  }

  public Id getContextId()
  {
    return _contextId;
  }

  public void setContextId(Id contextId)
  {
    _contextId = contextId;
  }

  public Id getParentDeploymentId()
  {
    return _parentDeploymentId;
  }

  public void setParentDeploymentId(Id parentDeploymentId)
  {
    _parentDeploymentId = parentDeploymentId;
  }

  public String getCourseAnnouncementSubject()
  {
    return _courseAnnouncementSubject;
  }

  public void setCourseAnnouncementSubject(String courseAnnouncementSubject)
  {
    _courseAnnouncementSubject = courseAnnouncementSubject;
  }

  public FormattedText getCourseAnnouncement()
  {
    return _courseAnnouncement;
  }

  public void setCourseAnnouncement(FormattedText courseAnnouncement)
  {
    _courseAnnouncement = courseAnnouncement;
  }

  public String getCourseAnnInstLinkMessage()
  {
    return _courseAnnInstLinkMessage;
  }

  public void setCourseAnnInstLinkMessage(String courseAnnInstLinkMessage)
  {
    _courseAnnInstLinkMessage = courseAnnInstLinkMessage;
  }

  public String getSystemAnnouncementSubject()
  {
    return _systemAnnouncementSubject;
  }

  public void setSystemAnnouncementSubject(String systemAnnouncementSubject)
  {
    _systemAnnouncementSubject = systemAnnouncementSubject;
  }

  public FormattedText getSystemAnnouncement()
  {
    return _systemAnnouncement;
  }

  public void setSystemAnnouncement(FormattedText systemAnnouncement)
  {
    _systemAnnouncement = systemAnnouncement;
  }

  public String getSystemAnnInstLinkMessage()
  {
    return _systemAnnInstLinkMessage;
  }

  public void setSystemAnnInstLinkMessage(String systemAnnInstLinkMessage)
  {
    _systemAnnInstLinkMessage = systemAnnInstLinkMessage;
  }

  public String getDeploymentCollectionKey()
  {
    return _deploymentCollectionKey;
  }

  public void setDeploymentCollectionKey(String deploymentCollectionKey)
  {
    _deploymentCollectionKey = deploymentCollectionKey;
  }

  public String getEmailMessage()
  {
    return _emailMessage;
  }

  public void setEmailMessage(String emailMessage)
  {
    _emailMessage = emailMessage;
  }

  public String getEmailSubject()
  {
    return _emailSubject;
  }

  public void setEmailSubject(String emailSubject)
  {
    _emailSubject = emailSubject;
  }

  public String getEmailFrom()
  {
    return _emailFrom;
  }

  public void setEmailFrom(String emailFrom)
  {
    _emailFrom = emailFrom;
  }

  public String getEmailInstLinkMessage()
  {
    return _emailInstLinkMessage;
  }

  public void setEmailInstLinkMessage(String emailInstLinkMessage)
  {
    _emailInstLinkMessage = emailInstLinkMessage;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  public String getInstrumentType()
  {
    return _instrumentType;
  }

  public void setInstrumentType(String instrumentType)
  {
    _instrumentType = instrumentType;
  }

  public boolean getIsAnonymous()
  {
    return _isAnonymous;
  }

  public void setIsAnonymous(boolean isAnonymous)
  {
    _isAnonymous = isAnonymous;
  }

  public boolean getIsCourseAnnouncement()
  {
    return _isCourseAnnouncement;
  }

  public void setIsCourseAnnouncement(boolean isCourseAnnouncement)
  {
    _isCourseAnnouncement = isCourseAnnouncement;
  }

  public boolean getIsEmailDeployment()
  {
    return _isEmailDeployment;
  }

  public void setIsEmailDeployment(boolean isEmailDeployment)
  {
    _isEmailDeployment = isEmailDeployment;
  }

  public boolean getGenerateContextList()
  {
    return _generateContextList;
  }

  public void setGenerateContextList(boolean generateContextList)
  {
    _generateContextList = generateContextList;
  }

  public boolean getIsPermanentSystemAnnouncement()
  {
    return _isPermanentSystemAnnouncement;
  }

  public void setIsPermanentSystemAnnouncement(boolean isPermanentSystemAnnouncement)
  {
    _isPermanentSystemAnnouncement = isPermanentSystemAnnouncement;
  }

  public boolean getIsPermanentCourseAnnouncement()
  {
    return _isPermanentCourseAnnouncement;
  }

  public void setIsPermanentCourseAnnouncement(boolean isPermanentCourseAnnouncement)
  {
    _isPermanentCourseAnnouncement = isPermanentCourseAnnouncement;
  }

  public boolean getIsSystemAnnouncement()
  {
    return _isSystemAnnouncement;
  }

  public void setIsSystemAnnouncement(boolean isSystemAnnouncement)
  {
    _isSystemAnnouncement = isSystemAnnouncement;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public FormattedText getNotAvailableFeedback()
  {
    return _notAvailableFeedback;
  }

  public void setNotAvailableFeedback(FormattedText notAvailableFeedback)
  {
    _notAvailableFeedback = notAvailableFeedback;
  }

  public FormattedText getSubmittedFeedback()
  {
    return _submittedFeedback;
  }

  public void setSubmittedFeedback(FormattedText submittedFeedback)
  {
    _submittedFeedback = submittedFeedback;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  public Calendar getScheduledStartDate()
  {
    return _scheduledStartDate;
  }

  public void setScheduledStartDate(Calendar scheduledStartDate)
  {
    _scheduledStartDate = scheduledStartDate;
  }

  public Calendar getScheduledEndDate()
  {
    return _scheduledEndDate;
  }

  public void setScheduledEndDate(Calendar scheduledEndDate)
  {
    _scheduledEndDate = scheduledEndDate;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
  {
    _status = status;
  }

  public boolean isCourseDeployment()
  {
    return _courseDeployment;
  }

  public void setCourseDeployment(boolean courseDeployment)
  {
    _courseDeployment = courseDeployment;
  }

  public boolean isOrgDeployment()
  {
    return _orgDeployment;
  }

  public void setOrgDeployment(boolean orgDeployment)
  {
    _orgDeployment = orgDeployment;
  }

  public boolean isUserDeployment()
  {
    return _userDeployment;
  }

  public void setUserDeployment(boolean userDeployment)
  {
    _userDeployment = userDeployment;
  }

  public boolean isForUnavailableCourses()
  {
    return _forUnavailableCourses;
  }

  public void setForUnavailableCourses(boolean forUnavailableCourses)
  {
    _forUnavailableCourses = forUnavailableCourses;
  }

  public boolean isReportDistributionEnabled()
  {
    return _reportDistributionEnabled;
  }

  public void setReportDistributionEnabled(boolean reportDistributionEnabled)
  {
    _reportDistributionEnabled = reportDistributionEnabled;
  }

  public Calendar getReportDistributionStartDate()
  {
    return _reportDistributionStartDate;
  }

  public void setReportDistributionStartDate(Calendar reportDistributionStartDate)
  {
    _reportDistributionStartDate = reportDistributionStartDate;
  }

  public Calendar getReportDistributionEndDate()
  {
    return _reportDistributionEndDate;
  }

  public void setReportDistributionEndDate(Calendar reportDistributionEndDate)
  {
    _reportDistributionEndDate = reportDistributionEndDate;
  }

  public int getResponseCount()
  {
    return _responseCount;
  }

  public void setResponseCount(int responseCount)
  {
    _responseCount = responseCount;
  }

  public int getRecipientCount()
  {
    return _recipientCount;
  }

  public void setRecipientCount(int recipientCount)
  {
    _recipientCount = recipientCount;
  }

  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  public void setModifiedDate(Calendar modifiedDate)
  {
    _modifiedDate = modifiedDate;
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Report of the last start or mailing of this deployment (not persisted).
   */
  public DeploymentReport getErrors()
  {
    // Returns the same report object every time, so entries added by one caller are seen by the
    // next.
    return _errors;
  }

  /**
   * A deployment needs a name and an instrument.
   */
  public void validate() throws ValidationException
  {
    // All checks run before anything is thrown, so the caller gets every missing field at once.
    // With no name and no instrument type, the exception carries two warnings, under "name" and
    // "instrumentType".
    ValidationException ve = new ValidationException();
    if (StringUtil.isEmpty(_name))
    {
      ve.addWarning("name", "Deployment name is required.");
    }
    if (StringUtil.isEmpty(_instrumentType))
    {
      ve.addWarning("instrumentType", "Deployment instrument type is required.");
    }
    // Throws only when a check failed. A deployment with both fields set passes, and validate
    // returns without changing anything.
    if (!ve.getWarnings().isEmpty())
    {
      throw ve;
    }
  }
}
