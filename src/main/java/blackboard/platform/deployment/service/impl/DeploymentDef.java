/*
 * Holds the attribute-key strings that name each Deployment property. DeploymentMappingFactory
 * binds every key here to one or two database columns. DeploymentDefSearch uses STATUS as a query
 * attribute, and its SearchKey values carry the same strings as NAME and DESCRIPTION. Fields of an
 * interface are implicitly public, static and final, so code can refer to them as DeploymentDef.X.
 */
package blackboard.platform.deployment.service.impl;

public interface DeploymentDef
{
  /**
   * The string values are what get registered as mapping keys. Changing one means updating every
   * literal that repeats it, such as the "name" and "description" strings in
   * DeploymentDefSearch.SearchKey.
   */
  final String ALREADY_SUBMITTED_FEEDBACK = "alreadySubmittedFeedback";
  final String CONTEXT_ID = "contextId";
  final String COURSE_ANNOUNCEMENT_SUBJECT = "courseAnnouncementSubject";
  final String COURSE_ANNOUNCEMENT = "courseAnnouncement";
  final String COURSE_ANNOUNCEMENT_INST_LINK_MSG = "courseAnnInstLinkMessage";
  final String DEPLOYMENT_COLLECTION_KEY = "deploymentCollectionKey";
  final String DESCRIPTION = "description";
  final String EMAIL_FROM = "emailFrom";
  final String EMAIL_MESSAGE = "emailMessage";
  final String EMAIL_SUBJECT = "emailSubject";
  final String EMAIL_INST_LINK_MSG = "emailInstLinkMessage";
  final String END_DATE = "endDate";
  final String GENERATE_CONTEXT_LIST = "generateContextList";
  final String ID = "id";
  final String INSTRUMENT_TYPE = "instrumentType";
  final String IS_ANONYMOUS = "isAnonymous";
  final String IS_COURSE_ANNOUNCEMENT = "isCourseAnnouncement";
  final String IS_EMAIL_DEPLOY = "isEmailDeployment";
  final String IS_PERMANENT_COURSE_ANNOUNCEMENT = "isPermanentCourseAnnouncement"; 
  final String IS_SYSTEM_ANNOUNCEMENT = "isSystemAnnouncement";
  final String IS_PERMANENT_SYSTEM_ANNOUNCEMENT = "isPermanentSystemAnnouncement";
  final String NAME = "name";
  final String NOT_AVAILABLE_FEEDBACK = "notAvailableFeedback";
  final String PARENT_DEPLOYMENT_ID = "parentDeploymentId";
  /**
   * RECIPIENT_COUNT and RESPONSE_COUNT are mapped only in the loader map over deployment_stats_vw.
   * They are read with a Deployment but never written by the persister map.
   */
  final String RECIPIENT_COUNT = "recipientCount";
  final String RESPONSE_COUNT = "responseCount";
  final String SCHEDULED_END_DATE = "scheduledEndDate";
  final String SCHEDULED_START_DATE = "scheduledStartDate";
  final String START_DATE = "startDate";
  final String STATUS = "status";
  final String SUBMITTED_FEEDBACK = "submittedFeedback";
  final String SYSTEM_ANNOUNCEMENT_SUBJECT = "systemAnnouncementSubject";
  final String SYSTEM_ANNOUNCEMENT = "systemAnnouncement";
  final String SYSTEM_ANNOUNCEMENT_INST_LINK_MSG = "systemAnnInstLinkMessage";

  /**
   * These three keys each map to their own boolean indicator column rather than to a single enum.
   */
  final String COURSE_DEPLOYMENT = "courseDeployment";
  final String ORG_DEPLOYMENT = "orgDeployment";
  final String USER_DEPLOYMENT = "userDeployment";
  final String FOR_UNAVAILABLE_COURSES = "forUnavailableCourses";
  final String REPORT_DISTRIBUTION_ENABLED = "reportDistributionEnabled";
  /**
   * The report-distribution start and end keys map to Calendar columns.
   * REPORT_DISTRIBUTION_ENABLED maps to a separate boolean indicator.
   */
  final String REPORT_DISTRIBUTION_START_DATE = "reportDistributionStartDate";
  final String REPORT_DISTRIBUTION_END_DATE = "reportDistributionEndDate";


}
