package blackboard.platform.blti;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.IMultiFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.BasicLTIProviderCredPermission;
import blackboard.data.blti.BasicLTIProviderCredential;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIProviderCredPermissionDAO;
import blackboard.persist.blti.BasicLTIProviderCredentialDAO;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.blti.impl.BasicLTIParameterFilterHelper;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.PersonalStyleHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.lti.GradableContentSourcedIdResolver;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.impl.OAuthSecurityProfileArgs;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.BundleUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.HostUtil;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used for launching LTI tools in a frame or through a
 * redirection.
 *
 * @see Content
 */
@PublicAPI
public class BasicLTILauncher
{
  /**
   * BIT Handles the user properties that is sent to an external tools in a LTI
   * rendering request.
   */
  public static final class IdTypeToSend extends BbEnum
  {
    private static final long serialVersionUID = -4373391889639772881L;

    /** Send the pk1 id of the user (default) */
    public static final IdTypeToSend PK1 = new IdTypeToSend("pk1");

    /** Send the batch_uid id of the user */
    public static final IdTypeToSend BATCH_UID = new IdTypeToSend("batch_uid");

    /** Send the uuid id of the user */
    public static final IdTypeToSend UUID = new IdTypeToSend("uuid");

    public IdTypeToSend(String enumFieldName)
    {
      super(enumFieldName);
    }
  }

  protected final Map<String, String> _parameters = new HashMap<String, String>();
  protected final Map<String, String> _customParameters = new HashMap<String, String>();

  private String _url;
  private String _host;
  private String _key;
  private String _secret;
  private String _resourceLinkId;
  private Id _parentId;
  private Integer _position;
  private boolean _fromUltra = false;
  private User _user;
  private Course _course;
  private String _ltiVersion;
  private BasicLTIPlacement _placement;

  private boolean _openInNewWindow = false;
  private boolean _isFromAdmin = false;
  private final boolean _isCredentialCachingEnabled;

  /**
   * BIT Creates a BasicLTILauncher object with the default LTI version
   *      ('LTI-1p0'). Calls the following overloaded constructor to handle
   *      this.
   *
   * @param url The target url of where the content is supposed to go to.
   * @param key The shared key of the system that you are connecting to.
   * @param secret The shared secret of the system that you are connecting to.
   * @param resourceLinkId Identifies the icon that invoked the launch. This
   *     value cannot be empty.
   */
  public BasicLTILauncher(String url, String key, String secret, String resourceLinkId)
  {
    this(url, key, secret, resourceLinkId, true);
  }

  /**
   * BIT Creates a BasicLTILauncher object. Launch credentials are not saved for
   * the provider. This scenario is used when we do not expect back channel
   * communications from the LTI Provider. Calls the following overloaded
   * constructor to handle this.
   *
   * @param url The target url of where the content is supposed to go to.
   * @param key The shared key of the system that you are connecting to.
   * @param secret The shared secret of the system that you are connecting to.
   * @param resourceLinkId Identifies the icon that invoked the launch. This
   *     value cannot be empty.
   * @param cacheCredentials Indicates if the launch credentials should be
   *     cached for the provider (used with back channel communications) (true).
   */
  public BasicLTILauncher(String url, String key, String secret, String resourceLinkId, boolean cacheCredentials)
  {
    this(url, key, secret, resourceLinkId, cacheCredentials, "LTI-1p0");
  }

  /**
   * BIT Creates a BasicLTILauncher object.
   *
   * @param url The target url of where the content is supposed to go to.
   * @param key The shared key of the system that you are connecting to.
   * @param secret The shared secret of the system that you are connecting to.
   * @param resourceLinkId Identifies the icon that invoked the launch. This
   *     value cannot be empty.
   * @param cacheCredentials Indicates if the launch credentials should be
   *     cached for the provider (used with back channel communications).
   * @param version The LTI version for the launch message.
   */
  public BasicLTILauncher(String url, String key, String secret, String resourceLinkId, boolean cacheCredentials, String version)
  {
    try
    {
      // The host is taken from the unrewritten URL and is used for every permission check and for
      // the credential lookup. A malformed URL fails the constructor with an unchecked exception.
      _host = new URI(url).getHost();
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException(e);
    }
    // The host-level permission is checked before any state is set, so a refused host never yields
    // a launcher.
    SecurityUtil.checkPermission(new BasicLTIPermission(_host, null));

    _ltiVersion = version;
    _parameters.put("lti_message_type", "basic-lti-launch-request");
    _parameters.put("lti_version", _ltiVersion);
    _parameters.put("resource_link_id", resourceLinkId);
    _parameters.put("tool_consumer_instance_guid", GeneralUtil.getSystemInstallationId());
    String instanceName = GeneralUtil.getSystemInstanceName();
    if (StringUtil.notEmpty(instanceName))
    {
      _parameters.put("tool_consumer_instance_name", instanceName);
      _parameters.put("tool_consumer_instance_description", instanceName);
    }
    String sysadminEmail = GeneralUtil.getSystemAdminEmail();
    if (StringUtil.notEmpty(sysadminEmail))
    {
      _parameters.put("tool_consumer_instance_contact_email", sysadminEmail);
    }
    _parameters.put("ext_lms", getLmsExt());
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The locale tag uses a hyphen, so "en_US" is sent as "en-US".
    _parameters.put("launch_presentation_locale", locale.getLocale().replace('_', '-'));

    BasicLTIParameterFilterHelper paramFilterHelper = BasicLTIParameterFilterHelper.Factory.getInstance();

    // The key and secret are rewritten against the rewritten URL, so the URL has to be rewritten
    // first.
    _url = paramFilterHelper.rewriteUrl(url);
    _key = paramFilterHelper.rewriteKey(_url, key);
    _secret = paramFilterHelper.rewriteSecret(_url, secret);
    _resourceLinkId = resourceLinkId;
    _isCredentialCachingEnabled = cacheCredentials;
    // Credential caching is fixed at construction time, and no setter changes it.
    _openInNewWindow = false;
  }

  /**
   * BIT Adds the resource link information such as the title and the
   * description of the component to be opened or redirected to the outside
   * system to the launcher's parameters.
   *
   * @param title The title of the component that is being sent.
   * @param description Description of the component that is being sent.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addResourceLinkInformation(String title, String description)
  {
    if (StringUtil.notEmpty(title))
    {
      _parameters.put("resource_link_title", title);
    }
    if (StringUtil.notEmpty(description))
    {
      // Line breaks are normalised to CRLF with the same rule as convertToPlainText, then tags are
      // stripped.
      StringBuilder descriptionBuilder = new StringBuilder(TextFormat.stripTags(description.replaceAll("(?<!\r|\\\\)\n", "\r\n")));
      // &nbsp; is replaced here as well as later, so the description stored in the parameters
      // already has plain spaces.
      StringUtil.replace(descriptionBuilder, "&nbsp;", " ");
      _parameters.put("resource_link_description", descriptionBuilder.toString());
    }
    return this;
  }

  /**
   * BIT Calls the overloading addCurrentUserInformation() to handle the
   * IdTypeToSend for backward compatibility. This is @deprecated. Send uuid
   * instead.
   *
   * @param includeRoles Indicates if roles of the user need to be sent.
   * @param includeName Indicates if name of the user needs to be sent.
   * @param includeEmail Indicates if email of the user needs to be sent.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addCurrentUserInformation(boolean includeRoles, boolean includeName, boolean includeEmail)
  {
    return addCurrentUserInformation(includeRoles, includeName, includeEmail, IdTypeToSend.PK1);
  }

  /**
   * BIT Calls the overloading addCurrentUserInformation() to handle the
   * IdTypeToSend for backward compatibility. This is @deprecated. Send uuid
   * instead.
   * 
   * @param includeRoles Indicates if roles of the user need to be sent.
   * @param includeName Indicates if name of the user needs to be sent.
   * @param includeEmail Indicates if email of the user needs to be sent.
   * @param sendBatchUid Indicates if batch_uid needs to be sent instead of the
   *     user's pk1 id.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addCurrentUserInformation(boolean includeRoles, boolean includeName, boolean includeEmail, boolean sendBatchUid)
  {
    return addCurrentUserInformation(includeRoles, includeName, includeEmail, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  /**
   * BIT Adds some basic information about the current user using the provided
   *      parameters.
   * 
   * @param includeRoles Indicates if roles of the user need to be sent.
   * @param includeName Indicates if name of the user needs to be sent.
   * @param includeEmail Indicates if email of the user needs to be sent.
   * @param idTypeToSend The type of id for the user that needs to be sent to
   *     the external system.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCurrentUserInformation(boolean includeRoles, boolean includeName, boolean includeEmail, IdTypeToSend idTypeToSend)
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    final User user = ctx.getUser();
    if (user != null)
    {
      addUserInformation(user, ctx.getCourseMembership(), includeRoles, includeName, includeEmail, idTypeToSend);
    }
    return this;
  }

  /**
   * BIT Calls the overloading addUserInformation() to handle the IdTypeToSend
   * for backward compatibility. This is @deprecated. Send uuid instead.
   *
   * @param user The user.
   * @param membership The membership of the user in a particular course.
   * @param includeRoles Indicates if roles of the user need to be sent.
   * @param includeName Indicates if name details of the user need to be sent.
   * @param includeEmail Indicates if email of the user needs to be sent.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addUserInformation(User user, CourseMembership membership, boolean includeRoles, boolean includeName, boolean includeEmail)
  {
    return addUserInformation(user, membership, includeRoles, includeName, includeEmail, IdTypeToSend.PK1);
  }

  /**
   * BIT Calls the overloading addUserInformation() to handle the IdTypeToSend
   * for backward compatibility. This is @deprecated. Send uuid instead.
   * 
   * @param user The user.
   * @param membership The membership of the user in a particular course.
   * @param includeRoles Indicates if roles of the user need to be sent.
   * @param includeName Indicates if name details of the user need to be sent.
   * @param includeEmail Indicates if email of the user needs to be sent.
   * @param sendBatchUid Indicates if batch_uid needs to be sent instead of the
   *     user's pk1 id.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addUserInformation(User user, CourseMembership membership, boolean includeRoles, boolean includeName, boolean includeEmail, boolean sendBatchUid)
  {
    return addUserInformation(user, membership, includeRoles, includeName, includeEmail, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  /**
   * BIT Adds the user id (pk1, batch_uid or uuid) of the given user.
   *
   * @param user The user involved in the launch.
   * @param idTypeToSend The type of id that needs to be sent to the external
   *     system.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addUserId(User user, IdTypeToSend idTypeToSend)
  {
    // The id type decides which id goes into user_id. Only batch_uid needs its own permission;
    // uuid and pk1 need only the host permission checked in the constructor.
    if (idTypeToSend.equals(IdTypeToSend.UUID))
      _parameters.put("user_id", user.getUuid());
    else if (idTypeToSend.equals(IdTypeToSend.BATCH_UID))
    {
      SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendbatchuid"));
      _parameters.put("user_id", user.getBatchUid());
    }
    else
      _parameters.put("user_id", user.getId().toExternalString());
    return this;
  }

  /**
   * Adds the username of the given user.
   *
   * @param user The user involved in the launch.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addUserName(User user)
  {
    // The key here is not an lis_ name and not a custom parameter, and it is posted as given.
    _parameters.put("User.username", user.getUserName());
    return this;
  }

  /**
   * BIT Adds some basic information about a given user using the provided
   *      parameters. Typically the User object may have come from the content
   *      but the course membership may have come from the current context
   *      (since content can be copied from one course to another).
   * 
   * @param user The user.
   * @param membership The membership of the user in a particular course.
   * @param includeRoles Indicates if roles of the user need to be sent.
   * @param includeName Indicates if name of the user needs to be sent.
   * @param includeEmail Indicates if email of the user needs to be sent.
   * @param idTypeToSend The type of id for the user that needs to be sent to
   *     the external system.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addUserInformation(User user, CourseMembership membership, boolean includeRoles, boolean includeName, boolean includeEmail, IdTypeToSend idTypeToSend)
  {
    if (user != null)
    {
      _user = user;
      addUserId(user, idTypeToSend);
      // lis_person_sourcedid always carries the batch uid, whatever id type is chosen for user_id,
      // and it needs no extra permission check.
      addPersonSourcedId(user);
      if (includeRoles)
      {
        // Each optional block checks its own permission, so a refused permission throws before
        // that block's fields are added. Fields added before the check stay in place.
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendroles"));
        // Roles are always mapped with the 1.0 version here, whatever version was given to the
        // constructor.
        addRoles(user, membership, "LTI-1p0");
      }
      if (includeEmail)
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendemail"));
        addPrimaryContactEmail(user);
      }
      if (includeName)
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendname"));
        addPersonNameFull(user);
        addPersonFamilyName(user);
        addPersonNameGiven(user);
      }
    }
    return this;
  }

  /**
   * BIT Sets the role fields using the provided user membership.
   *
   * @param user The User.
   * @param membership The course membership.
   * @param ltiVersion The LTI version for the launch message.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addRoles(User user, CourseMembership membership, String ltiVersion)
  {
    String ltiRole = ProxyToolUtil.getInstance().getLtiRole(user, membership, ltiVersion);
    _parameters.put("roles", ltiRole);
    return this;
  }

  /**
   * Sets the email address field using the provided user.
   *
   * @param user The User.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addPrimaryContactEmail(User user)
  {
    // An empty address leaves the parameter out instead of sending an empty value.
    if (StringUtil.notEmpty(user.getEmailAddress()))
      _parameters.put("lis_person_contact_email_primary", user.getEmailAddress());
    return this;
  }

  /**
   * Sets the person source ID using the provided user.
   *
   * @param user The User.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addPersonSourcedId(User user)
  {
    _parameters.put("lis_person_sourcedid", user.getBatchUid());
    return this;
  }

  /**
   * Set name fields using the provided user name.
   *
   * @param user The User.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addPersonNameGiven(User user)
  {
    _parameters.put("lis_person_name_given", user.getGivenName());
    return this;
  }

  /**
   * Sets name fields using the provided user name.
   *
   * @param user The User.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addPersonNameFull(User user)
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    _parameters.put("lis_person_name_full", locale.formatName(user, BbLocale.Name.LONG));
    return this;
  }

  /**
   * Sets name fields using the provided user name.
   *
   * @param user The User.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addPersonFamilyName(User user)
  {
    _parameters.put("lis_person_name_family", user.getFamilyName());
    return this;
  }

  /**
   * BIT Calls the overloading addCurrentCourseInformation() to handle the
   * IdTypeToSend for backward compatibility. This is @deprecated. Send uuid
   * instead.
   * 
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addCurrentCourseInformation()
  {
    return addCurrentCourseInformation(IdTypeToSend.PK1);
  }

  /**
   * BIT Calls the overloading addCurrentCourseInformation() to handle the
   * IdTypeToSend for backward compatibility. This is @deprecated. Send uuid
   * instead.
   * 
   * @param sendBatchUid Indicates if batch_uid needs to be sent instead of the
   *     course's pk1 id.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addCurrentCourseInformation(boolean sendBatchUid)
  {
    return addCurrentCourseInformation(sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  /**
   * BIT Adds some basic information about the current course using the provided
   *      parameters.
   * 
   * @param idTypeToSend The type of id for the user that needs to be sent to
   *     the external system.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCurrentCourseInformation(IdTypeToSend idTypeToSend)
  {
    final Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (course != null)
    {
      addCourseInformation(course, idTypeToSend);
    }
    return this;
  }

  /**
   * BIT Calls the overloading addCourseInformation() to handle the
   * IdTypeToSend for backward compatibility. This is @deprecated. Send uuid
   * instead.
   * 
   * @param course The course for the view/navigation.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addCourseInformation(Course course)
  {
    return addCourseInformation(course, IdTypeToSend.PK1);
  }

  /**
   * BIT Calls the overloading addCourseInformation() to handle the
   * IdTypeToSend for backward compatibility. This is @deprecated. Send uuid
   * instead.
   * 
   * @param course The course for the view/navigation.
   * @param sendBatchUid Indicates if batch_uid needs to be sent instead of the
   *     user's pk1 id.
   * @return The launcher (for fluent programming style).
   */
  @Deprecated
  public BasicLTILauncher addCourseInformation(Course course, boolean sendBatchUid)
  {
    return addCourseInformation(course, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  /**
   * BIT Adds the basic information about the given course using the provided
   *      parameters.
   * 
   * @param course The course for the view/navigation.
   * @param idTypeToSend The type of id for the user that needs to be sent to
   *     the external system.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCourseInformation(Course course, IdTypeToSend idTypeToSend)
  {
    if (course != null)
    {
      _course = course;
      // The id type works as it does in addUserId, and batch_uid again needs the extra permission.
      if (idTypeToSend.equals(IdTypeToSend.UUID))
        _parameters.put("context_id", course.getUuid());
      else if (idTypeToSend.equals(IdTypeToSend.BATCH_UID))
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendbatchuid"));
        _parameters.put("context_id", course.getBatchUid());
      }
      else
        _parameters.put("context_id", course.getId().toExternalString());
      _parameters.put("context_label", course.getCourseId());
      _parameters.put("context_title", course.getTitle());
    }

    return this;
  }

  /**
   * Adds the specified context information.
   * 
   * @param title The title of a portal/portlet or a view/navigation
   *              for the course.
   * @param id The identifier of a portal/portlet or a view/navigation
   *              the context is within.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addContextInformation(String title, String id)
  {
    // This writes the same keys as addCourseInformation, so whichever of the two runs last decides
    // the values.
    _parameters.put("context_id", id);
    _parameters.put("context_label", title);
    _parameters.put("context_title", title);

    return this;
  }

  /**
   * BIT Adds the course section source id using the provided parameters.
   *
   * @param course The course for the view/navigation.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCourseSectionSourcedId(Course course)
  {
    _parameters.put("lis_course_section_sourcedid", course.getBatchUid());
    return this;
  }

  /**
   * Adds the user specific grading callback information. Used for Outcomes.
   *
   * @param content The generic {@link Content} that can be graded
   * @param cm The {@link CourseMembership} object for the student
   * @return The launcher (for fluent programming style).
   *
   * @see BasicLTILauncher#addGradingInformation(HttpServletRequest, Content, CourseMembership)
   */
  @Deprecated
  public BasicLTILauncher addGradingInformation(Content content, CourseMembership cm)
  {
    final Id gradableItemId = GradableItemDAO.get().getIdFromContentId(content.getId());
    if (Id.isValid(gradableItemId))
    {
      String url = UrlUtil.calculateFullUrl("/webapps/gradebook/lti11grade");
      String sourcedId = null;
      // Only students get a result sourced id. Other roles still receive the outcome service URL
      // but no lis_result_sourcedid.
      if (RoleUtil.isStudentRole(cm.getRole()))
      {
        sourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItemId);
      }
      addGradingInformation(url, sourcedId);
    }
    return this;
  }

  /**
   * Adds the user specific grading callback information. Used for Outcomes.
   *
   * @param request The {@link HttpServletRequest}
   * @param content The generic {@link Content} that can be graded
   * @param cm The {@link CourseMembership} object for the student
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addGradingInformation(HttpServletRequest request, Content content, CourseMembership cm)
  {
    final Id gradableItemId = GradableItemDAO.get().getIdFromContentId(content.getId());
    if (Id.isValid(gradableItemId))
    {
      String url = UrlUtil.calculateFullUrl(request, "/webapps/gradebook/lti11grade", false);
      String sourcedId = null;
      if (RoleUtil.isStudentRole(cm.getRole()))
      {
        sourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItemId);
      }
      addGradingInformation(url, sourcedId);
    }
    return this;
  }

  /**
   * Adds grading callback information. Used for Outcomes.
   * 
   * @param gradingURL The url where grading information is posted.
   * @param sourcedId The student specific source id for grading.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addGradingInformation(String gradingURL, String sourcedId)
  {
    // An empty sourced id leaves lis_result_sourcedid out, but the service URL is always set.
    if (StringUtil.notEmpty(sourcedId))
      _parameters.put("lis_result_sourcedid", sourcedId);

    _parameters.put("lis_outcome_service_url", gradingURL);

    return this;
  }

  /**
   * Add launch presentation information (return URL, width and etc). The names
   * of the parameters in the map must start with "launch_presentation_" for
   * them to be considered.
   *
   * This could be used when launching an external resource as a view or
   * navigation or from the Object Model (ORD). These customizations have
   * nothing to do with capabilities.
   *
   * @param params The passed in parameters for launch presentation information.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addLaunchPresentationInformation(Map<String, String> params)
  {

    for (Map.Entry<String, String> entry : params.entrySet())
    {
      // Keys without the launch_presentation_ prefix and entries with empty values are skipped
      // without notice.
      if (entry.getKey().startsWith("launch_presentation_") && StringUtil.notEmpty(entry.getValue()))
      {
        _parameters.put(entry.getKey(), entry.getValue());
      }
    }
    return this;
  }

  /**
   * Adds the top level tool consumer product information.
   *
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addProductInformation()
  {
    _parameters.put("tool_consumer_info_product_family_code", "Blackboard Learn");
    _parameters.put("tool_consumer_info_version", GeneralUtil.getReleaseNumber());
    return this;
  }

  /**
   * Adds custom tool parameters to the set of parameters.
   *
   * @param params The custom tool parameters to add to the set of parameters.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCustomToolParameters(Map<String, String> params)
  {
    // Later calls overwrite earlier custom entries that have the same key, and this method and
    // addToolSettings write to the same map.
    _customParameters.putAll(params);
    return this;
  }

  /**
   * Adds a (non-custom) capability parameter to the basic LTI launch parameters.
   *
   * @param name An LTI capability parameter name.
   * @param value A parameter value.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCapabilityParameter(String name, String value)
  {
    _parameters.put(name, value);
    return this;
  }

  /**
   * Adds tool settings and creates custom tool parameters with each key/value
   * pair.
   *
   * @param params The tool settings to add to the set of parameters.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addToolSettings(Map<String, String> params)
  {
    _customParameters.putAll(params);
    return this;
  }

  /**
   * Adds the copy history course/content ids to the set of parameters.
   *
   * @param course_history_id The old course ID.
   * @param content_history_id The old resource/content ID.
   * @return The launcher (for fluent programming style).
   */
  public BasicLTILauncher addCopyHistoryInformation(String course_history_id, Id content_history_id)
  {
    if (Id.isValid(content_history_id))
    {
      _parameters.put("resource_link_id_history", content_history_id.toExternalString());
    }

    if (StringUtil.notEmpty(course_history_id))
    {
      _parameters.put("context_id_history", course_history_id);
    }
    return this;
  }

  /**
   * @param placement the {@link BasicLTIPlacement} that kicked off this launch.
   */
  public BasicLTILauncher setPlacement(BasicLTIPlacement placement)
  {
    _placement = placement;
    return this;
  }

  /**
   * Returns the created parameters.
   *
   * @return the created parameters.
   */
  public Map<String, String> prepareParameters()
  {
    String key = _key;
    String secret = _secret;

    boolean isUnsigned = false;
    if (StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret))
    {
      isUnsigned = true;
      // With no key or secret the message is still signed, using placeholder credentials, so the
      // transform runs the same way; the oauth_ fields it produces are removed again below,
      // leaving an unsigned launch.
      key = "dummy";
      secret = "dummy";
    }

    Map<String, String> result;
    try
    {
      addCssParameters();
      // The placement type picks the message shape: a content-item placement sends a selection
      // request, and anything else, including no placement at all, sends a normal launch request.
      if (_placement != null && _placement.getType() == BasicLTIPlacement.Type.ContentItemMessage)
      {
        // If this is a content-item launch we only want certain parameters.
        addContentItemLaunchParameters();
      }
      else
      {
        // If this is a full lti-launch we addLaunchParameters
        addLaunchParameters();
      }

      // EXT LAUNCH ID
      // Create a unique launch ID and append it, with the launch time and link id,
      // to the launch_presentation_return_url.

      final String oldUrl = _parameters.get("launch_presentation_return_url");
      // The launch id and the extra return-url arguments are added only when a return URL was
      // supplied, for example through addLaunchPresentationInformation.
      if (StringUtil.notEmpty(oldUrl))
      {
        final String launchId = UuidFactory.createFormattedUuid();
        _parameters.put("ext_launch_id", launchId);
        // For a link id of "abc", the return URL gains
        // "launch_time=<millis>&launch_id=<uuid>&link_id=abc", so the return handler can match the
        // return to this launch. Content-item launches have already dropped the return URL, so
        // this step does nothing for them.
        final String extraArgs = String.format("%s=%d&%s=%s&%s=%s", "launch_time", System.currentTimeMillis(), "launch_id", launchId, "link_id", _parameters.get("resource_link_id"));
        final String newUrl = UrlUtil.appendQueryParamStringToUrl(oldUrl, extraArgs);
        _parameters.put("launch_presentation_return_url", newUrl);
      }

      final BasicLTIParameterFilterHelper filterHelper = BasicLTIParameterFilterHelper.Factory.getInstance();
      // Filtering runs after the return URL is rewritten and before plain-text conversion, so the
      // filter sees the final parameter set and its output is still converted.
      filterHelper.filterParameters(_url, _parameters, _customParameters);

      // Convert parameter values to plain text.
      convertParameterValuesToPlainText(_parameters);
      // Both maps are converted in place before signing, because the signature has to cover
      // exactly the values that are posted. Null values become empty strings here.
      convertParameterValuesToPlainText(_customParameters);

      final Map<String, String> empty = Collections.emptyMap();
      // No extra parameter map is passed. The message type given here is always the basic launch
      // type, even when the content-item branch replaced lti_message_type in the parameters.
      result = ProxyToolUtil.getInstance().transformAndSign(_parameters, _customParameters, empty, "lti_oauth_hash_message_security", new OAuthSecurityProfileArgs("POST", _url, key, secret),
          _ltiVersion, "basic-lti-launch-request");
    }
    catch (RuntimeException runtime)
    {
      // Unchecked exceptions pass through unchanged. Checked ones are wrapped so the method needs
      // no throws clause.
      throw runtime;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    // This runs after signing, so an unsigned launch carries no oauth_ fields at all.
    if (isUnsigned)
    {
      // Remove parameters having a prefix of "oauth_".
      result.keySet().removeIf(p -> p.startsWith("oauth_"));
    }

    // Save the launch credentials along with the matching callback permissions.
    saveLaunchCredentials();

    return result;
  }

  private void addLaunchParameters()
  {
    // These three values are put again because caller methods such as addCapabilityParameter can
    // overwrite the ones set in the constructor.
    _parameters.put("lti_version", _ltiVersion);
    _parameters.put("lti_message_type", "basic-lti-launch-request");
    _parameters.put("resource_link_id", _resourceLinkId);
    
    // Add the tool consumer profile url.
    _customParameters.put("tc_profile_url", UrlUtil.calculateFullUrl("/learn/api/v1/lti/profile"));
  }

  protected void addContentItemLaunchParameters()
  {
    _parameters.put("lti_message_type", "ContentItemSelectionRequest");
    _parameters.put("accept_media_types", "application/vnd.ims.lti.v1.ltilink,image/*,text/html");
    _parameters.put("accept_presentation_document_targets", "iframe,window");
    _parameters.put("content_item_return_url", UrlUtil.calculateFullUrl("/webapps/blackboard/controller/lti/contentitem"));
    // data is an opaque pass-through and must be return back to us on content-item return.
    final String data = String.format("%s::%s::%s::%s::%s::%s::%s", _course.getId().toExternalString(), _parentId.toExternalString(), _position != null ? _position.toString() : "",
        isOpenInNewWindow(), _fromUltra, _url, _placement != null ? _placement.getId().toExternalString() : "");
    _parameters.put("data", data);

    // We delete params that are not needed in content-item launch.
    final String[] notNeeded = { "resource_link_id", "resource_link_title", "resource_link_description", "launch_presentation_return_url", "lis_result_sourcedid" };
    for (String remove : notNeeded)
    {
      _parameters.remove(remove);
    }
  }

  /**
   * Convert parameters value to plain text.
   *
   * @param parameters The parameters whose values are converted in place.
   */
  private void convertParameterValuesToPlainText(Map<String, String> parameters)
  {
    for (Map.Entry<String, String> entry : parameters.entrySet())
    {
      entry.setValue(convertToPlainText(entry.getValue()));
    }
  }

  /**
   * Convert text value to plain text.
   *
   * @param text The text to convert; null gives an empty string.
   * @return plain text
   */
  private String convertToPlainText(String text)
  {
    // A null value becomes an empty string, not a missing entry.
    String plainText = "";

    if (text != null)
    {
      plainText = TextFormat.stripTags(text);
      // Any <br> text that is still present after tag stripping becomes a CRLF line break.
      plainText = plainText.replaceAll("(?i)\\<br\\>", "\r\n");
      // A bare \n becomes \r\n. A \n that already follows \r or a backslash is left alone, so
      // "a\nb" becomes "a\r\nb" while "a\r\nb" stays the same.
      plainText = plainText.replaceAll("(?<!\r|\\\\)\n", "\r\n");
      plainText = StringUtil.replace(plainText, "&quot;", "\"");
      plainText = StringUtil.replace(plainText, "&#39;", "'");
      plainText = StringUtil.replace(plainText, "&lt;", "<");
      plainText = StringUtil.replace(plainText, "&gt;", ">");
      plainText = StringUtil.replace(plainText, "&nbsp;", " ");
      // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<"; each entity is decoded
      // only once.
      plainText = StringUtil.replace(plainText, "&amp;", "&");
    }

    return plainText;
  }

  /**
   * Adds the absolute CSS urls of the current branding as a launch parameter
   * when there is a request context.
   */
  private void addCssParameters()
  {
    final Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx.hasRequestContext())
    {
      final HttpServletRequest request = ctx.getRequest();

      List<String> cssUrls = BrandingUtil.getCssUrls(request, _user, _course, null, PersonalStyleHelper.isHighContrast(request), !LocaleUtil.isLeftToRight());

      if (!cssUrls.isEmpty())
      {
        // Convert the list of relative urls/uris to a comma separated list of absolute ones.
        final StringBuilder paramValue = new StringBuilder();
        boolean first = true;
        for (String url : cssUrls)
        {
          if (!first)
            paramValue.append(",");
          paramValue.append(UrlUtil.calculateFullUrl(request, url));
          first = false;
        }
        _parameters.put("ext_launch_presentation_css_url", paramValue.toString());
      }
    }
  }

  /**
   * @param request to check the page framework
   * @return should this be launched in an iframe
   */
  protected boolean shouldOpenInFrame(HttpServletRequest request)
  {
    // Frame use needs both host support and no new-window request.
    return HostUtil.shouldOpenInFrame(request, _url) && !isOpenInNewWindow();
  }

  /**
   * @param useSplashScreen Indicates that a splash screen is shown to the user
   *     before the contents are exchanged with the other site.
   */
  public void launch(HttpServletRequest request, HttpServletResponse response, boolean useSplashScreen, FormattedText splashScreenMessage)
  {
    try
    {
      Map<String, String> params = prepareParameters();

      // The filter helper may override the caller's splash-screen choice and message for this URL.
      useSplashScreen = BasicLTIParameterFilterHelper.Factory.getInstance().isUseSplashScreen(_url, useSplashScreen);
      if (useSplashScreen)
      {
        splashScreenMessage = BasicLTIParameterFilterHelper.Factory.getInstance().getSplashScreenMessage(_url, splashScreenMessage);
      }

      request.setAttribute("toolUrl", _url);
      request.setAttribute("bltiParams", params);
      request.setAttribute("useSplashScreen", useSplashScreen);
      request.setAttribute("splashScreenMessage", splashScreenMessage);
      request.setAttribute("shouldOpenInFrame", shouldOpenInFrame(request));
      request.setAttribute("isOriginalLearn", isOriginalLearn());
      request.setAttribute("isFromAdmin", isFromAdmin());
      // The request is forwarded to the launch page in another webapp context. The attributes set
      // above are what that page reads.
      request.getServletContext().getContext("/webapps/blackboard").getRequestDispatcher("/blti/launch.jsp").forward(request, response);
    }
    catch (RuntimeException re)
    {
      throw re;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Raises error if key or secret is empty. When it raises error, instead of
   * passing the error message, it uses bundles and gets the referenced error
   * message.
   *
   * @param target The target name.
   * @return this A reference to the same object.
   */
  public BasicLTILauncher requireKeySecret(String target)
  {
    // Launching without credentials is refused here, while prepareParameters would otherwise send
    // the launch unsigned.
    if (!StringUtil.isEmpty(_key) && !StringUtil.isEmpty(_secret))
    {
      // If both key and secret are good, then return this; otherwise
      // throw the error message.
      return this;
    }
    throw new BasicLTILaunchRejected(BundleUtil.getFormattedMessage("blti", "launch.error.not.configured", target));
  }

  private boolean isOpenInNewWindow()
  {
    return _openInNewWindow;
  }

  /**
   * @param openInNewWindow Set the type of target where the external tool will be
   *                        launched
   */
  public void setOpenInNewWindow(boolean openInNewWindow)
  {
    _openInNewWindow = openInNewWindow;
  }

  /**
   * Sets the Id of the placement's parent.
   */
  public void setParentId(Id parentId)
  {
    this._parentId = parentId;
  }

  /**
   * Sets the placement position
   */
  public void setPosition(Integer position)
  {
    this._position = position;
  }

  private boolean isFromAdmin()
  {
    return _isFromAdmin;
  }

  public BasicLTILauncher setFromAdmin(boolean fromAdmin)
  {
    _isFromAdmin = fromAdmin;
    return this;
  }

  public BasicLTILauncher setFromUltra(boolean fromUltra)
  {
    _fromUltra = fromUltra;
    return this;
  }

  /**
   * @return Bb build number.
   */
  public static String getLmsExt()
  {
    // For example, build number "1234" gives "bb-1234".
    return String.format("bb-%s", LicenseManagerFactory.getInstance().getBuildNumber());
  }

  /**
   * Return all parameters as key value pairs for the launch.
   */
  protected Map<String, String> getParameters()
  {
    return _parameters;
  }

  protected void saveLaunchCredentials()
  {
    // Nothing is stored unless caching is enabled and both the key and the secret are present.
    if (_isCredentialCachingEnabled && StringUtil.notEmpty(_key) && StringUtil.notEmpty(_secret))
    {
      final IMultiFactory<CallbackRequiredPermissions> callbackPermFactory = ExtensionIFactory.getMultiFactory(CallbackRequiredPermissions.class,
          "blackboard.platform.bltiCallbackRequiredPermissions", true);
      final Collection<CallbackRequiredPermissions> exposedCallbackRequiredPerms = callbackPermFactory.getInstances();
      final Map<String, CallbackPermission> exposedPerms = new HashMap<String, CallbackPermission>();
      for (CallbackRequiredPermissions requiredPerms : exposedCallbackRequiredPerms)
      {
        final List<CallbackPermission> perms = requiredPerms.getRequiredPermissions();
        for (CallbackPermission perm : perms)
        {
          // Permissions are keyed by their encoded form, so duplicates from several extensions
          // collapse into one entry.
          exposedPerms.put(CallbackPermission.encodePermission(perm), perm);
        }
      }

      // Only exposed permissions that the calling code itself holds are stored for the provider.
      final Map<String, CallbackPermission> matchingPerms = resolveMatchingPermissions(exposedPerms);
      final BasicLTIProviderCredentialDAO credDAO = BasicLTIProviderCredentialDAO.getInstance();

      // When no permission matches, any stored credential for this key and host is deleted, so it
      // gives no callback access.
      if (!matchingPerms.isEmpty())
      {
        final BasicLTIProviderCredPermissionDAO permDAO = BasicLTIProviderCredPermissionDAO.getInstance();

        BasicLTIProviderCredential cred;
        try
        {
          cred = credDAO.loadByKeyAndDomain(_key, _host);
        }
        catch (KeyNotFoundException knfe)
        {
          // Create a BasicLTIProviderCredential...
          cred = new BasicLTIProviderCredential();
          cred.setKey(_key);
          cred.setSecret(_secret);
          cred.setDomain(_host);
          credDAO.persist(cred);
        }

        // Make sure we have the correct secret for this key.
        if (!_secret.equals(cred.getSecret()))
        {
          cred.setSecret(_secret);
          credDAO.persist(cred);
        }

        final List<BasicLTIProviderCredPermission> perms = permDAO.loadByProviderCredentialId(cred.getId());
        final List<String> authorizedPerms = new ArrayList<String>(matchingPerms.keySet());
        // A new credential with no rows gets inserts only. Stored rows are replaced wholesale only
        // when they differ from the authorized set.
        if (perms.isEmpty())
        {
          updateCredPerms(permDAO, cred.getId(), authorizedPerms, false);
        }
        else if (!doPermsMatch(authorizedPerms, perms))
        {
          updateCredPerms(permDAO, cred.getId(), authorizedPerms, true);
        }
      }
      else
      {
        try
        {
          final BasicLTIProviderCredential cred = credDAO.loadByKeyAndDomain(_key, _host);

          credDAO.deleteById(cred.getId());
        }
        catch (KeyNotFoundException knfe)
        {
          // No credentials to delete...
        }
      }
    }
  }

  private void updateCredPerms(BasicLTIProviderCredPermissionDAO permDAO, Id credId, List<String> permStrings, boolean deleteExisting)
  {
    if (deleteExisting)
      permDAO.deleteByProviderCredentialId(credId);
    for (String permString : permStrings)
    {
      final BasicLTIProviderCredPermission perm = new BasicLTIProviderCredPermission();
      perm.setProviderCredIdId(credId);
      perm.setPermission(permString);
      permDAO.persist(perm);
    }
  }

  private Map<String, CallbackPermission> resolveMatchingPermissions(Map<String, CallbackPermission> exposedPerms)
  {
    final Map<String, CallbackPermission> matchingPerms = new HashMap<String, CallbackPermission>();
    for (Map.Entry<String, CallbackPermission> exposedPerm : exposedPerms.entrySet())
    {
      if (SecurityUtil.hasPermission(exposedPerm.getValue()))
        matchingPerms.put(exposedPerm.getKey(), exposedPerm.getValue());
    }

    return matchingPerms;
  }

  protected boolean doPermsMatch(List<String> authorizedPerms, List<BasicLTIProviderCredPermission> perms)
  {
    // The size check together with the containment check treats the two sets as equal. Duplicate
    // stored rows change the size and force a rewrite.
    return authorizedPerms.size() == perms.size() && containsPerms(authorizedPerms, perms);
  }

  protected boolean containsPerms(List<String> authorizedPerms, List<BasicLTIProviderCredPermission> perms)
  {
    boolean permsMatch = true;
    final Map<String, BasicLTIProviderCredPermission> permMap = new HashMap<String, BasicLTIProviderCredPermission>(perms.size());
    for (BasicLTIProviderCredPermission perm : perms)
    {
      permMap.put(perm.getPermission(), perm);
    }

    for (String authorizedPerm : authorizedPerms)
    {
      if (!permMap.containsKey(authorizedPerm))
      {
        permsMatch = false;
        break;
      }
    }

    return permsMatch;
  }

  private boolean isOriginalLearn()
  {
    // Admin launches always count as original Learn, and so do launches in a non-Ultra course.
    return (_course != null && !_course.getUltraStatus().isUltra()) || isFromAdmin();
  }
}
