package blackboard.platform.nautilus.internal;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import java.io.StringWriter;

/**
 * Renders a distribution message using a resolver and a distribution info object.
 */
public class DistributionMessageTemplateRenderer 
{
  private Resolver _resolver;
  private TemplateFactory _templateFactory;
  
  /**
   * Resource key looked up in the nautilus_messages bundle.
   */
  private static final String LEGACY_EMAIL_FOOTER =  "email.footer";  // from nautilus_messages bundle
  
  public DistributionMessageTemplateRenderer(Resolver resolver)
  {
    _resolver = resolver;
    _templateFactory = TemplateFactory.getInstance();
  }
  
  /**
   * Renders the specified SimpleMessage.
   * @param message The SimpleMessage to render.
   * @param notificationInfo The NotificationDistributionInfo object
   * @return
   */
  public String render(SimpleMessage message, NotificationDistributionInfo notificationInfo) 
  {    
    // The body can be null; only the legacy path guards against it.
    String body = getBody(message, notificationInfo);

    if(!GeneralUtil.isDevelopmentFeatureEnabled("feature.ultraNotifications"))
    {
      // With the Ultra notifications feature off, tokens in the body are resolved and the footer
      // appended; no template is used.
      return body != null ? appendLegacyFooter(_resolver.resolve(body)) : null;
    }
    
    Template emailTemplate = _templateFactory.loadTemplate("notification/emailTemplate.vm");

    emailTemplate.setParameter("blackboardLogoPath", UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/blackboard-logo.png"));
    emailTemplate.setParameter("blackboardLogoAltText", LocalizationUtil.getBundleString("common", "product.companyname"));
    // Subject, body, action text and settings link may all contain tokens, so each passes through
    // the resolver.
    emailTemplate.setParameter("title", _resolver.resolve(message.getSubject()));
    emailTemplate.setParameter("courseName", notificationInfo.getCourseName());
    emailTemplate.setParameter("iconPath", getIconPath(message));
    emailTemplate.setParameter("body", _resolver.resolve(body));
    emailTemplate.setParameter("actionLinkText", getActionLinkText(message));
    // The action link comes from the nautilus url token, so it gets the same login and redirect
    // wrapping as other links.
    emailTemplate.setParameter("actionLinkUrl", _resolver.resolve("@X@nautilus.url@X@"));
    emailTemplate.setParameter("settingsLink", getSettingsLink());

    StringWriter writer = new StringWriter();

    emailTemplate.evaluate(writer);
    
    return writer.toString();
  }
  
  /**
   * Get the body for the email message, based on whether the
   * notification owner is anonymous
   * @param message
   * @param notificationInfo
   * @return
   */
  private String getBody(SimpleMessage message, NotificationDistributionInfo notificationInfo)
  {
    // Anonymous owners get the anonymous body so the sender is not revealed.
    if (notificationInfo.isAnonymousOwner())
    {
      return message.getAnonymousBody();
    }
    else
    {
      return message.getBody();
    }
  }
  
  /**
   * Set up the text for the action link. If none was provided use "Open"
   * @param message
   * @return
   */
  private String getActionLinkText(SimpleMessage message)
  {
    if(StringUtil.isEmpty(message.getActionLinkText()))
    {
      return LocalizationUtil.getBundleString("common", "action.open");
    }
    else
    {
      return _resolver.resolve(message.getActionLinkText());
    }
  }
  
  /**
   * Get the default icon if the one provided in the SimpleMessage is empty
   * @param message
   * @return
   */
  private String getIconPath(SimpleMessage message)
  {
    if (StringUtil.isEmpty(message.getIconPath()))
    {
      // Same default image as digest entries when no icon is set.
      return UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/test.svg");
    }
    else
    {
      return UrlUtil.calculateFullUrl(message.getIconPath());
    }
  }

  /**
   * Get the settings link and set the text
   * @return
   */
  private String getSettingsLink()
  {
    String settingsLinkResource = LocalizationUtil.getBundleString(
        "nautilus_messages", "nautilus.email.distributor.settings");
    
    return _resolver.resolve(settingsLinkResource);
  }
  
  /**
   * Append the legacy footer to the resulting message (legacy default)
   * @param message
   * @return
   */
  private String appendLegacyFooter(String message)
  {
    String settingsUrl = _resolver.resolve("@X@nautilus.settingsUrl@X@");
    
    String bundleName = BundleManagerFactory.getInstance().getBundle("nautilus_messages").getBundleName();  
    String localeName = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(bundleName, localeName);

    // The footer resource takes the opening and closing anchor tags as its two arguments, wrapping
    // the settings URL link.
    return message + "<br/> <hr/>" 
        + bundle.getString(LEGACY_EMAIL_FOOTER, " <a href=\"" + settingsUrl + "\">", "</a>");
  }
}
