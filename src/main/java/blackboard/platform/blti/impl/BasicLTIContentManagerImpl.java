/*
 * Turns LTI link XML descriptors into BasicLTIContent, saves links together with their per-link
 * credentials and optional gradable items, and emails the system admin when a newly saved link
 * under Ultra belongs to a domain that needs approval. The two-argument save stores the content
 * first, so the content has an id before credentials are bound to it. The three-argument save
 * wraps it and then persists or removes the grade item. Bulk credential saving clears a course's
 * credentials for a domain and rebuilds them from one template per link. Descriptor parse failures
 * are logged at debug level and come back as null rather than as exceptions.
 */
package blackboard.platform.blti.impl;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.BasicLTIContentDAO;
import blackboard.persist.blti.BasicLTILinkCredentialDAO;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.blti.BasicLTIContentManager;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.xml.XmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages the content (data) for BasicLTI tools.
 */
public class BasicLTIContentManagerImpl implements BasicLTIContentManager
{
  /**
   * The launch, custom and vendor elements are looked up in the BLTI namespace, custom properties
   * in LTICM, and vendor children (code, name, description, url, contact/email) in LTICP; a
   * descriptor using other namespaces matches nothing.
   */
  private static final String BLTI_XML_NS = "http://www.imsglobal.org/xsd/imsbasiclti_v1p0";

  private static final String LTICM_XML_NS = "http://www.imsglobal.org/xsd/imslticm_v1p0";;
  
  private static final String LTICP_XML_NS = "http://www.imsglobal.org/xsd/imslticp_v1p0";;

  public BasicLTIContentManagerImpl()
  {
  }

  /**
   * Every lookup is namespace-aware, searches all descendants rather than only direct children,
   * and uses just the first match.
   */
  public BasicLTIContent parseFromXML(Document doc)
  {
    try
    {
      Map<String, String> customParams = new HashMap<String, String>();
      String launchUrl = null;
      String secureLaunchUrl = null;
      BasicLTIContent.VendorInfo vendorInfo = null;

      Element root = doc.getDocumentElement();
      String rootNodeName = root.getNodeName();
      // The root name is compared case-insensitively; any other root leaves both URLs null, so the
      // method returns null further down.
      if (rootNodeName.equalsIgnoreCase("cartridge_basiclti_link") || rootNodeName.equalsIgnoreCase("basic_lti_link"))
      {
        // Either root element name is accepted.

        Element launchUrlElem = (Element) root.getElementsByTagNameNS(BLTI_XML_NS, "launch_url").item(0);
        if (launchUrlElem != null)
          launchUrl = launchUrlElem.getTextContent().trim();

        Element secureLaunchUrlElem = (Element) root.getElementsByTagNameNS(BLTI_XML_NS, "secure_launch_url").item(0);
        if (secureLaunchUrlElem != null)
          secureLaunchUrl = secureLaunchUrlElem.getTextContent().trim();

        Element customElem = (Element) root.getElementsByTagNameNS(BLTI_XML_NS, "custom").item(0);
        if (customElem != null)
        {
          // Parse all of the custom params.
          NodeList params = customElem.getElementsByTagNameNS(LTICM_XML_NS, "property");
          for (int i = 0; i < params.getLength(); i++)
          {
            Element param = (Element) params.item(i);
            // Properties go into a HashMap, so when a name appears twice the later value replaces
            // the earlier one.
            customParams.put(param.getAttribute("name"), param.getTextContent().trim());
          }
        }
        
        Element vendorElem = (Element) root.getElementsByTagNameNS(BLTI_XML_NS, "vendor").item(0);
        // These exceptions are caught at the bottom of the method and become a null result, so a
        // descriptor without a vendor, or a vendor without code or name, is rejected even when it
        // has a launch URL.
        if (vendorElem == null)
          throw new Exception("The vendor element is required.");
        
        String code = null;
        String name = null;
        String description = null;
        String url = null;
        String email = null;
        
        Element codeElem = (Element) vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "code").item(0);
        if (codeElem == null)
          throw new Exception("Vendor code is required if vendor information is present.");
        code = codeElem.getTextContent().trim();
        
        Element nameElem = (Element) vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "name").item(0);
        if (nameElem == null)
          throw new Exception("Vendor name is required if vendor information is present.");
        name = nameElem.getTextContent().trim();
        
        Element descriptionElem = (Element) vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "description").item(0);
        if (descriptionElem != null)
          description = descriptionElem.getTextContent().trim();
        
        Element urlElem = (Element) vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "url").item(0);
        if (urlElem != null)
          url = urlElem.getTextContent().trim();
        
        Element contactElem = (Element) vendorElem.getElementsByTagNameNS(LTICP_XML_NS, "contact").item(0);
        if (contactElem != null)
        {
          Element emailElem = (Element) contactElem.getElementsByTagNameNS(LTICP_XML_NS, "email").item(0);
          if (emailElem != null)
            email = emailElem.getTextContent().trim();
        }

        vendorInfo = new BasicLTIContent.VendorInfo(code, name, description, url, email);
      }

      // When neither URL is present there is nothing to launch, so null is returned instead of an
      // empty content object.
      if (!StringUtil.notEmpty(launchUrl) && !StringUtil.notEmpty(secureLaunchUrl))
        return null;

      BasicLTIContent content = new BasicLTIContent();
      // The secure URL is preferred: with both URLs present, url is the secure one and
      // alternateUrl is the plain one; with only launch_url, url is that value and no alternate is
      // set.
      if (StringUtil.notEmpty(secureLaunchUrl))
      {
        content.setUrl(secureLaunchUrl);
        content.setAlternateUrl(launchUrl);
      }
      else
      {
        content.setUrl(launchUrl);
      }
      content.setVendorInfo(vendorInfo);
      content.setCustomParameters(customParams);
      
      return content;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("XML descriptor is not formatted correctly.", e);
      return null;
    }
  }

  /**
   * Parsing the string into a Document is also inside the try, so malformed XML yields null just
   * like a bad descriptor structure.
   */
  public BasicLTIContent parseFromXML(String xml)
  {
    try
    {
      Document doc = XmlUtil.createDocFromString(xml);
      return parseFromXML(doc);
    }
    catch (Throwable e)
    {
      ExceptionUtil.checkForThreadDeath(e);

      LogServiceFactory.getInstance().logDebug("XML descriptor is not formatted correctly.", e);
      return null;
    }
  }

  public boolean isGradableLink(Content content)
  {
    // If grading is globally disabled the result is false whatever the content is; otherwise the
    // check depends on the handler.
    boolean isGradable = BasicLTIGlobalSettingsManagerFactory.getInstance().isGradingEnabled();
    if (isGradable)
    {
      if (ContentHandlerInfo.BasicLTI.getHandle().equals(content.getContentHandler()))
      {
        // A BasicLTI link counts as gradable only when a gradable item with a valid primary key is
        // tied to its content id; other handlers are checked through the placement-link query.
        isGradable = Id.isValidPkId(GradableItemDAO.get().getIdFromContentId(content.getId()));
      }
      else
      {
        isGradable = BasicLTIContentDAO.getInstance().isGradablePlacementLink(content.getId());
      }
    }
    return isGradable;
  }

  public BasicLTIContent loadById(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    return (BasicLTIContent) ContentDbLoader.Default.getInstance().loadById(contentId);
  }

  public BasicLTILinkCredential loadCredentialsForLink(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    return BasicLTILinkCredentialDAO.getInstance().loadByContentId(contentId);
  }

  public void deleteCredentialsForLink(Id contentId)
  {
    BasicLTILinkCredentialDAO.getInstance().deleteByContentId(contentId);
  }

  public void deleteGradableItem(Id contentId)
  {
    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);

    // Nothing happens when no gradable item exists; a security exception during deletion is
    // swallowed, so a failed delete goes unreported.
    if (Id.isValid(gradableItemId)) {
      try
      {
        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().deleteGradebookItem(gradableItemId);
      }
      catch (BbSecurityException e)
      {
        // don't mind caught exceptions
      }
    }
  }

  public List<BasicLTIContent> loadHeavyByCourseId(Id courseId)
  {
    return BasicLTIContentDAO.getInstance().loadHeavyByCourseId(courseId);
  }

  public List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain)
  {
    return BasicLTIContentDAO.getInstance().loadByCourseIdAndDomain(courseId, domain);
  }

  public int loadCountByCourseIdAndDomain(Id courseId, String domain)
  {
    return BasicLTIContentDAO.getInstance().loadCountByCourseIdAndDomain(courseId, domain);
  }

  public void save(BasicLTIContent content, BasicLTILinkCredential linkSpecificCredentials) throws PersistenceException, ValidationException
  {
    // This must be computed before saveContent, which assigns the id; checked afterwards it would
    // always be false and no approval email would go out.
    boolean isNew = !Id.isValidPkId(content.getId());
    BasicLTILinkCredentialDAO credentialDao = BasicLTILinkCredentialDAO.getInstance();
    CourseContentManagerFactory.getInstance().saveContent(content);
    // Passing null credentials removes any stored ones for the link, so callers must pass the
    // existing credentials to keep them.
    if (linkSpecificCredentials != null)
    {
      linkSpecificCredentials.setContentId(content.getId());

      credentialDao.persist(linkSpecificCredentials);
    }
    else
    {
      credentialDao.deleteByContentId(content.getId());
    }
    
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled() && isNew)
      notifyApprovalNeeded(content);
  }

  private void sendAdminEmail(BasicLTIContent content) throws Exception
  {
    BbMail msg = BbMailManagerFactory.getInstance().createMessage();

    String adminEmail = GeneralUtil.getSystemAdminEmail();
    msg.setTo(adminEmail);
    msg.setFrom(adminEmail);
    msg.setSubject(BundleUtil.getFormattedMessage("blti", "approvelink.email.subject"));
    msg.setBody(getAdminEmailBody(content));
    msg.doNotBccSender();
    msg.send();
  }

  private String getAdminEmailUrl()
  {
    String relativeUrl = "ultra/admin?classicLocation=toolProviders";
    // The link in the email is built from the configured frontend full hostname, not from the
    // current request.
    String host = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
    return UrlUtil.calculateFullUrl(relativeUrl, host);
  }

  private String getAdminEmailBody(BasicLTIContent content)
  {
    // The course title comes from the current request context, not from the content's course id,
    // so this needs a context that has a course.
    String courseName = ContextManagerFactory.getInstance().getContext().getCourse().getTitle();
    return BundleUtil.getFormattedMessage("blti", "approvelink.email.mainmessage",
            courseName, content.getCourseId().toExternalString(), content.getUrl(), getAdminEmailUrl());
  }

  private void notifyApprovalNeeded(BasicLTIContent content)
  {
    try 
    {
      BasicLTIDomainConfigManager bltiDomainManager = BasicLTIDomainConfigManagerFactory.getInstance();  
      // ensureDomainConfig creates a default config for an unknown host, which makes the following
      // loadByDomain able to find one; any failure here is only logged, so the already completed
      // save stands.
      bltiDomainManager.ensureDomainConfig(content.getUrlHost());
      BasicLTIDomainConfig domainConfig = bltiDomainManager.loadByDomain(content.getUrlHost());
      if (domainConfig.getStatus() == BasicLTIDomainConfig.Status.NeedsApproval)
        sendAdminEmail(content);
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error trying to send approval e-mail to admin for LTI link " + content.getCourseId(), ex);
    }
  }
  
  public void save(BasicLTIContent content, BasicLTILinkCredential linkSpecificCredentials, GradableItem gradableItem) throws PersistenceException, ValidationException
  {
    // Captured before delegating, since the inner save gives a new link its id.
    boolean isNew = !Id.isValidPkId(content.getId());
    
    save(content, linkSpecificCredentials);

    // With an item, its title and content id are copied from the saved content; without one, an
    // existing link loses its grade item, while a new link simply gets none.
    if (null != gradableItem) {
      gradableItem.setTitle(content.getTitle());
      gradableItem.setCourseContentId(content.getId());
      gradableItem.setScoreProviderHandle("resource/x-bb-blti-link");

      try
      {
        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(gradableItem);
      }
      catch (BbSecurityException e)
      {
        // don't mind caught exceptions
      }
    } else if (!isNew) {
      deleteGradableItem(content.getId());
    }
  }

  public void saveCredentials(BasicLTILinkCredential linkSpecificCredentials)
  {
    BasicLTILinkCredentialDAO.getInstance().persist(linkSpecificCredentials);
  }

  public void saveCredentials(Id courseId, String domain, BasicLTILinkCredential template)
  {
    // Existing credentials for the course and domain are deleted first, so links left out of the
    // loop end up with none; an empty link list just clears them.
    BasicLTILinkCredentialDAO.getInstance().deleteByCourseIdAndDomain(courseId, domain);

    List<BasicLTIContent> all = loadByCourseIdAndDomain(courseId, domain);
    for(BasicLTIContent content : all)
    {
      // The same template object is reused for every link; resetting its id makes each persist
      // insert a new row. Afterwards the template still holds the last link's content id.
      template.setId(Id.UNSET_ID);
      template.setContentId(content.getId());

      saveCredentials(template);
    }
  }

  /**
   * Examples: domain config with per-link credentials off gives true even when linkCredentials is
   * null; per-link on with key set but secret empty gives false; a null domainConfig falls through
   * to the link check.
   */
  public boolean hasCredentials(BasicLTIDomainConfig domainConfig, BasicLTILinkCredential linkCredentials)
  {
    // Without per link credentials the domain credentials are used
    if (domainConfig != null && !domainConfig.isPerLinkCredentials())
    {
      return true;
    }

    // Per link credentials need both key and secret
    if (linkCredentials != null)
    {
      return !StringUtil.isEmpty(linkCredentials.getKey()) && !StringUtil.isEmpty(linkCredentials.getSecret());
    }
    return false;
  }

  public boolean isLaunchable(Id contentId, String webHostUrl)
  {
    return BasicLTILinkCredentialDAO.getInstance().isLaunchable(contentId, webHostUrl);
  }

  public String getSupportEmailForApproval(BasicLTIDomainConfig domainConfig, Id courseId) throws PersistenceException
  {
    // The admin email is offered only for domains awaiting approval and only to users who may
    // modify the course.
    if (domainConfig.getStatus().equals(BasicLTIDomainConfig.Status.NeedsApproval))
    {
      // A Course carrying just the id is enough for the entitlement check, so the course is not
      // loaded.
      Course contentCourse = new Course();
      contentCourse.setId(courseId);
      if (CourseEntitlement.hasSystemModifyOrSpecificCourseEntitlement(contentCourse, CourseEntitlement.MODIFY_COURSE))
      {
        String supportEmail = GeneralUtil.getSystemAdminEmail();
        // An empty admin email address leads to null, the same as being ineligible.
        if (!supportEmail.isEmpty())
          return supportEmail;
      }
    }

    return null;
  }
}
