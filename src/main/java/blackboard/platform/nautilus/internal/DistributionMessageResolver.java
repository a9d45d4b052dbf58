package blackboard.platform.nautilus.internal;

import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ResolverComponent;

/**
 * Contains the definitions for all the tokens/variables that are replaced
 * into the distribution messages. Every variable is formatted as follow:
 * @X@nautilus.<variable_name>@X@
 */
public class DistributionMessageResolver implements ResolverComponent
{
  private static final String ULTRA_REDIRECT_PATH = "/ultra/redirect";
  private static final String ULTRA_UI_REDIRECT_PATH = ULTRA_REDIRECT_PATH + "?redirectType=ui";
  private static final String ULTRA_NAUTILUS_REDIRECT_PATH = ULTRA_REDIRECT_PATH
      + "?redirectType=nautilus";
  private static final String CLASSIC_REDIRECT_PATH = "/webapps/blackboard/execute/nautilus/notificationResponse?action=dispatch";
  
  /**
   * Shared by all instances and threads; holds the default host name once it has been looked up.
   */
  private static String _hostName;

  protected final NotificationDistributionInfo _distribution;
  
  /**
   * Constructor
   */
  public DistributionMessageResolver(NotificationDistributionInfo notificationDistributionInfo)
  {
    _distribution = notificationDistributionInfo;
  }

  /* (non-Javadoc)
   * @see blackboard.util.resolver.ResolverComponent#getKeys()
   */
  @Override
  public String[] getKeys()
  {
    return new String[] { "nautilus" };
  }

  /* (non-Javadoc)
   * @see blackboard.util.resolver.ResolverComponent#resolve(java.lang.String, java.lang.String[])
   */
  @Override
  public String resolve(String method, String[] attributes)
  {
    // Method names match case-insensitively; any unknown name throws, so a template using an
    // undefined token fails to render.
    if ("title".equalsIgnoreCase(method))
    {
      return _distribution.getTitle();
    }
    else if ("course_name".equalsIgnoreCase(method))
    {
      return _distribution.getCourseName();
    }
    else if ("course_description".equalsIgnoreCase(method))
    {
      return _distribution.getCourseDescription();
    }
    else if ("context".equalsIgnoreCase(method))
    {
      return getContextLabel(_distribution);
    }
    else if ("url".equalsIgnoreCase(method))
    {
      return buildNotificationResponseUrl(_distribution);
    }
    else if ("settingsUrl".equalsIgnoreCase(method))
    {
      return buildSettingsUrl(_distribution.getUserId().toExternalString());
    }
    else if ("owner".equalsIgnoreCase(method))
    {
      return _distribution.getOwner();
    }
    else if ("start_date".equalsIgnoreCase(method))
    {
      return _distribution.getStartDate();
    }
    else if ("end_date".equalsIgnoreCase(method))
    {
      return _distribution.getEndDate();
    }
    else if ("due_date".equalsIgnoreCase(method))
    {
      return _distribution.getDueDate();
    }
    else if ("senders_names".equalsIgnoreCase(method))
    {
      // senders_names and owner resolve to the same value.
      return _distribution.getOwner();
    }
    else if ("announcement".equalsIgnoreCase(method))
    {
      String announcementBody = "";
      // Any failure loading the announcement is logged and yields an empty body, so one bad source
      // does not stop the email.
      try
      {
        Id announcementId = Id.generateId(Announcement.DATA_TYPE, BaseSourceId.getPk1ExternalString(_distribution.getSourceId()));
        ExtendedAnnouncement announcement = AnnouncementManagerFactory.getInstance()
            .getAnnouncement(announcementId);
        announcementBody = announcement.getAnnouncement().getBody().getFormattedText();
      }
      catch (Exception e)
      {
        NautilusToolbox.getLog()
            .logError("Could not get announcement body for email distribution notification. Notification title: " + _distribution.getTitle(), e);
      }
      return announcementBody;
    }
    else
    {
      throw new RuntimeException(method + " is not defined");
    }
  }

  /**
   * Build the correct URL given a Distribution object full URL.
   * @param distribution The Distribution object
   * @return The full URL.
   */
  private static String buildNotificationResponseUrl(NotificationDistributionInfo distribution)
  {
    // Missing ids become null here; courseId and userId are then written as the text "null" in the
    // redirect query.
    String userId = distribution.getUserId() == null ? null : distribution.getUserId()
        .toExternalString();
    String courseId = distribution.getCourseId() == null ? null : distribution.getCourseId()
        .toExternalString();
    String contentId = distribution.getContentId() == null ? null : distribution.getContentId()
        .toExternalString();

    String redirectUrl = buildRedirectUrl(userId, courseId, contentId, distribution);
    String frameUrl = NautilusToolbox.frameUrl(redirectUrl);

    StringBuilder responseUrl = new StringBuilder();
    responseUrl.append("/webapps/login/?action=login");
    responseUrl.append("&");
    responseUrl.append("new_loc");
    responseUrl.append("=");
    // The framed redirect is encoded once more because it is nested as the value of new_loc.
    responseUrl.append(UrlUtil.encodeUrl(frameUrl));

    // Uses the user's branded host when one is available, otherwise the default host.
    if (StringUtil.notEmpty(userId))
    {
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      String brandedHost = brandingManager.getFirstAvailableBrandedHostName(userId);
      if (brandedHost != null)
      {
        return UrlUtil.calculateFullUrl(brandedHost, responseUrl.toString(), false, false, true);
      }
    }

    return getFullUrl(responseUrl.toString());
  }

  /**
   * Build the correct redirect URL given the userId, courseId and contentId.
   * @param userId The user id.
   * @param courseId The course id.
   * @param contentId the content id.
   * @param distribution
   * @return
   */
  private static String buildRedirectUrl(String userId, String courseId,
      String contentId, NotificationDistributionInfo distribution)
  {
    StringBuilder redirectUrl = new StringBuilder();
    redirectUrl.append("&userId=");
    redirectUrl.append(userId);
    redirectUrl.append("&courseId=");
    redirectUrl.append(courseId);
    redirectUrl.append("&contentId=");
    // An absent content id is sent as an empty value instead of the text "null".
    redirectUrl.append(StringUtil.valueOf(contentId, ""));
    redirectUrl.append("&sourceId=");
    redirectUrl.append(URLUTF8Encoder.encode(distribution.getSourceId()));
    redirectUrl.append("&parentId=");
    redirectUrl.append(URLUTF8Encoder.encode(distribution.getParentId()));
    redirectUrl.append("&sourceType=");
    redirectUrl.append(distribution.getSourceType());
    redirectUrl.append("&eventType=");
    redirectUrl.append(distribution.getEventType());

    // Classic path is used when either the Ultra notifications feature or the Ultra UI is off.
    if (!GeneralUtil.isDevelopmentFeatureEnabled("feature.ultraNotifications")
        || !UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      // Can't go to Ultra
      return redirectUrl.insert(0, CLASSIC_REDIRECT_PATH).toString();
    }
    else if (distribution.getCourseId() != null)
    {
      // Need to determine if this is a course or org
      try
      {
        Course course = CourseDbLoader.Default.getInstance()
            .loadById(distribution.getCourseId());
        // Only courses marked Ultra get the direct Ultra redirect; otherwise control falls through
        // to the legacy link.
        if (course.getUltraStatus().isUltra())
        {
          // Let nautilus determine the redirect URL for Ultra
          return redirectUrl.insert(0, ULTRA_NAUTILUS_REDIRECT_PATH).toString();
        }
      }
      catch (PersistenceException e)
      {
        // A load failure is only logged and treated like a non-Ultra course.
        NautilusToolbox.logWarning("Failed to load course " + courseId
            + " while generating notification URL", e);
      }

      redirectUrl.insert(0, CLASSIC_REDIRECT_PATH);
      // The classic URL is encoded because it rides as the legacyUrl parameter inside the Ultra
      // redirect.
      String legacyUrl = UrlUtil.encodeUrl(redirectUrl.toString());
      return ULTRA_NAUTILUS_REDIRECT_PATH + "&legacyUrl=" + legacyUrl + "&courseId=" + courseId;
    }
    else
    {
      // We know it's going to Ultra, but we don't know exactly where
      // Let nautilus determine the redirect URL
      return redirectUrl.insert(0, ULTRA_NAUTILUS_REDIRECT_PATH).toString();
    }
  }

  /**
   * Build the correct notification settings URL given the user Id.
   * @param userId The user Id.
   * @return The full settings URL.
   */
  private String buildSettingsUrl(String userId)
  {
    if (!GeneralUtil.isDevelopmentFeatureEnabled("feature.ultraNotifications")
        || !UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      // Can't go to Ultra
      String host;

      // Without a user id the configured front-end host name is used instead of a branded one.
      if (StringUtil.notEmpty(userId))
      {
        BrandingManager brandingManager = BrandingManager.Factory.getInstance();
        host = brandingManager.getFirstAvailableBrandedHostName(userId);
      }
      else
      {
        host = ConfigurationServiceFactory.getInstance().getBbProperty(
            "bbconfig.frontend.fullhostname");
      }

      String notificationsUrl = "/webapps/blackboard/execute/nautilus/notificationSettingsCaret"
          + "?action=display&user_id=" + userId;
      String framesetUrl = FramesetUtil.getDefaultTabUrl(notificationsUrl);

      return UrlUtil.calculateFullUrl(host, framesetUrl, false, false, true);
    }
    else
    {
      // We know it's going to Ultra, but we don't know exactly where
      // Let nautilus determine the settings URL
      return getFullUrl(ULTRA_UI_REDIRECT_PATH + "&screen=email-notifications-settings");
    }
  }

  private static String getFullUrl(String url)
  {
    // Looks up the default host once and reuses it; once set it is never cleared.
    if (_hostName == null)
    {
      _hostName = UrlUtil.getHostName(null);
    }

    return UrlUtil.calculateFullUrl(_hostName, url, false, false, true);
  }

  private static String getContextLabel(NotificationDistributionInfo distribution)
  {
    // Reads the bundle in the system default locale, not the recipient's.
    String bundleName = BundleManagerFactory.getInstance().getBundle("nautilus").getBundleName();  
    String localeName = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(bundleName, localeName);

    // Community courses are labelled as organizations; every other service level gets the course
    // label.
    if (distribution.getCourseServiceLevel() == Course.ServiceLevel.COMMUNITY)
    {
      return bundle.getString("nautilus.distribution.org");
    }
    else
    {
      return bundle.getString("nautilus.distribution.course");
    }
  }
}
