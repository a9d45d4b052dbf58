/*
 * Connects the LMS to external proxy tools: it builds launcher and return URLs, turns course
 * memberships into LTI or native role strings, and posts signed server-to-server notifications for
 * course, group and content events. Each public send method looks up the tool's link for an event
 * type, builds an argument map and passes it to sendSimpleRequestEx and sendSimpleRequestImpl.
 * Those pick a base URL, add identity, role and scoped tool settings, sign the result in
 * transformAndSign and post it with HttpClient. When a tool is unavailable, or a post fails
 * without an answer, import and copy events and content deletions are saved as DeferredEvents
 * through DeferredEventDAO. sendDeferredEvents replays them under a lock, and every normal send
 * first flushes them when the tool's pending-events flag is set. The class is a singleton whose
 * only mutable state is a cached socket timeout.
 */
package blackboard.platform.proxytool;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.proxytool.dao.DeferredEvent;
import blackboard.platform.proxytool.dao.DeferredEventDAO;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ToolSettingsDAO;
import blackboard.platform.proxytool.dao.ToolSettingsDAO.ToolSettingScope;
import blackboard.platform.proxytool.impl.MACSecurityProfileArgs;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ws.SessionVO;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;


/**
 * All behaviour lives in instance methods on the single _instance, which callers reach through
 * getInstance; sendSimpleRequestImpl also reaches transformAndSign through getInstance.
 */
public final class ProxyToolUtil
{
  /**
   * Native, non-LTI role strings. SYSTEM:NONE and SYSTEM:ADMIN go to users with no course
   * membership unless the version is LTI-1p0. COURSE: is prefixed to Role.toFieldName() for a
   * member's own membership when the version is neither LTI string.
   */
  private static final String LEARN_NON_LTI_SYSTEM_NONE_ROLE = "SYSTEM:NONE";

  private static final String LEARN_NON_LTI_SYSTEM_ADMIN_ROLE = "SYSTEM:ADMIN";

  private static final String LEARN_NON_LTI_COURSE_ROLE_PREFIX = "COURSE:";

  /**
   * URN role names from the LTI 1 vocabulary: sysrole values for users without a membership,
   * instrole values when the membership belongs to another user, and role values mapped from the
   * course Role.
   */
  private static final String URN_LTI_SYSROLE_IMS_LIS_NONE = "urn:lti:sysrole:ims/lis/None";

  private static final String URN_LTI_SYSROLE_IMS_LIS_ADMINISTRATOR = "urn:lti:sysrole:ims/lis/Administrator";

  private static final String URN_LTI_INSTROLE_IMS_LIS_NONE = "urn:lti:instrole:ims/lis/None";

  private static final String URN_LTI_INSTROLE_IMS_LIS_OBSERVER = "urn:lti:instrole:ims/lis/Observer";

  private static final String URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT = "urn:lti:role:ims/lis/TeachingAssistant";

  private static final String URN_LTI_ROLE_IMS_LIS_LEARNER = "urn:lti:role:ims/lis/Learner";

  /**
   * LTI 2 membership role URIs, chosen only when the version equals LTI-2p0 ignoring case;
   * sub-roles such as Grader and GuestLearner appear as a fragment after their parent role's path.
   */
  private static final String LTI_ROLE_IMS_LIS_V2_LEARNER = "http://purl.imsglobal.org/vocab/lis/v2/membership#Learner";

  private static final String URN_LTI_ROLE_IMS_LIS_INSTRUCTOR = "urn:lti:role:ims/lis/Instructor";

  private static final String LTI_ROLE_IMS_LIS_V2_INSTRUCTOR = "http://purl.imsglobal.org/vocab/lis/v2/membership#Instructor";

  private static final String LTI_ROLE_IMS_LIS_V2_CONTENT_DEVELOPER = "http://purl.imsglobal.org/vocab/lis/v2/membership#ContentDeveloper";

  private static final String LTI_ROLE_IMS_LIS_V2_GRADER = "http://purl.imsglobal.org/vocab/lis/v2/membership/TeachingAssistant#Grader";

  private static final String LTI_ROLE_IMS_LIS_V2_GUEST = "http://purl.imsglobal.org/vocab/lis/v2/membership/Learner#GuestLearner";

  private static final String LTI_ROLE_IMS_LIS_V2_ASSISTANT = "http://purl.imsglobal.org/vocab/lis/v2/membership/TeachingAssistant#TeachingAssistantOffering";

  private static final String URN_LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER = "urn:lti:role:ims/lis/Learner/GuestLearner";

  private static final String URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER = "urn:lti:role:ims/lis/TeachingAssistant/Grader";

  private static final String URN_LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER = "urn:lti:role:ims/lis/ContentDeveloper";

  /**
   * Private to implement singleton design pattern
   */
  private ProxyToolUtil()
  {
  }

  /**
   * Get the singelton instance of ProxyToolUtil.
   * 
   * @return ProxyToolUtil instance.
   */
  public static ProxyToolUtil getInstance()
  {
    // The instance is built by a static field initializer when the class loads, so this never
    // returns null and needs no locking.
    return _instance;
  }


  /**
   * For admin manage agents page, system administration page and course control panel page, we
   * want to send them back to the urls corresponding to those pages. To find the urls for these
   * pages, we use this method to go through the NavigationItemControl (NIC).
   * 
   * @param handle Handle of the navigation item.
   * @return NIC url, or empty if not found.
   */
  private String getNicUrl(String handle)
  {
    // createInstance looks the navigation item up by its handle. A PersistenceException is logged
    // and becomes an empty string, so getReturnUrl gets "" rather than an exception for a missing
    // page.
    try
    {
      NavigationItemControl nic = NavigationItemControl.createInstance(handle);
      return nic.getUrl();
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load navigation item for " + handle, pe);
      return "";
    }

  }

  /**
   * Get the return url, given the href parameter in the argument list.
   * 
   * @param return_type location to determine url
   * @return url
   */
  public String getReturnUrl(String return_type, Context context)
  {
    // A null or unrecognised return type yields an empty string, the same value returned when a
    // folder-list URL cannot be built.
    if (return_type == null)
      return "";
    if (return_type.equals("returntolist"))
    {
      return getNicUrl("admin_ws_manage_agents");
    }
    else if (return_type.equals("returntosysadmin"))
    {
      return getNicUrl("admin_main");
    }
    else if (return_type.equals("returntocoursetools"))
    {
      return getNicUrl("course_tools_area");
    }
    else if (return_type.equals("returntomyinstitution"))
    {
      return ProxyToolConstants.RETURN_TO_MY_INSTITUTION_URL;
    }
    else if (return_type.equals("returntocoursecontrolpanel"))
    {
      return getNicUrl("course_top");
    }
    else if (return_type.equals("return_to_edit_folder_list"))
    {
      // Both folder-list branches need a non-null context, because its course and content ids
      // decide which content list the user goes back to.
      Id courseId = context.getCourseId();
      Id contentId = context.getContentId();
      try
      {
        ContentDbLoader loader = ContentDbLoader.Default.getInstance();
        // When the current content is an item rather than a folder, its parent id is used, so the
        // return lands on the list that holds the item. A load failure is only logged at debug
        // level, and the original content id is kept.
        Content courseDoc = loader.loadById(contentId);
        if (courseDoc != null)
        {
          if (!courseDoc.getIsFolder())
          {
            contentId = courseDoc.getParentId();
          }
        }
      }
      catch (Exception e)
      {
        LOG.logDebug("Failed to load course content with id:" + contentId, e);
      }
      // If either id is unset, no return URL can be formed, and control falls through to the empty
      // string at the end.
      if (courseId != Id.UNSET_ID && contentId != Id.UNSET_ID)
      {
        return PlugInUtil.getEditableContentReturnURL(contentId, courseId);
      }
    }
    else if (return_type.equals("return_to_view_folder_list"))
    {
      // Same parent-folder resolution as the edit branch, but the URL is built by
      // getDisplayContentReturnURL instead of getEditableContentReturnURL.
      Id courseId = context.getCourseId();
      Id contentId = context.getContentId();
      try
      {
        ContentDbLoader loader = ContentDbLoader.Default.getInstance();
        Content courseDoc = loader.loadById(contentId);
        if (courseDoc != null)
        {
          if (!courseDoc.getIsFolder())
          {
            contentId = courseDoc.getParentId();
          }
        }
      }
      catch (Exception e)
      {
        LOG.logDebug("Failed to load course content with id:" + contentId, e);
      }
      if (courseId != Id.UNSET_ID && contentId != Id.UNSET_ID)
      {
        return PlugInUtil.getDisplayContentReturnURL(contentId, courseId);
      }
    }
    else if (return_type.equals("return_to_group_page"))
    {
      return getNicUrl("agroup");
    }
    return "";
  }

  /**
   * @param digestAlgorithm
   * @param value
   * @return a cryptographic hash result
   */
  public String applyCryptographicHash(String digestAlgorithm, String value)
      throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    // This is a lot of code to do some simple things. Here's a breakdown:
    // 1. The incoming value is really a string, so in UTF-8 encoding it turns into a set of bytes
    // 2. Since we want to apply a basic hash, we do that digestion
    // 3. This generates another set of bytes that we really want as a string.
    // 4. Since these bytes are not necessarily valid UTF-8 characters, we base64 encode them when
    // converting to a string
    // 5. We want to return a String but base64 encoding inserts newline characters that we do not
    // want. Those need to be removed.
    byte[] utf8bytes = value.getBytes("UTF-8");
    // MessageDigest.getInstance throws NoSuchAlgorithmException for an unknown algorithm name, and
    // that exception reaches the caller. The digest length fixes the output length, for example 20
    // bytes for SHA-1.
    byte[] crypographicHash = MessageDigest.getInstance(digestAlgorithm).digest(utf8bytes);
    // The MIME encoder breaks output into 76-character lines joined by CRLF. A 20-byte SHA-1
    // digest becomes 28 characters with no break. A 64-byte SHA-512 digest becomes 88 characters
    // with a CRLF after the 76th, which the replace calls below strip.
    java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder();
    String result = encoder.encodeToString(crypographicHash);

    // The MIME encoder inserts line breaks in the result.
    // The code below looks for all possible instances of the newline characers and removes them
    // all.
    result = result.replace("\r", "");
    result = result.replace("\n", "");

    return result;
  }

  /**
   * Only '<' is replaced, with &lt;, while '&' and '>' pass through unchanged: "a<b>c" becomes
   * "<pre>a&lt;b>c</pre>". rawDesc must be non-null, since replace is called on it.
   */
  private String cleanDescription(String rawDesc)
  {
    String desc = "<pre>" + rawDesc.replace("<", "&lt;") + "</pre>";
    return desc;
  }

  /**
   * @param text raw description, possibly a proxy tool descriptor
   * @return the description, escaped and wrapped in a pre element
   */
  public String getAgentDescription(String text)
  {
    // When parseDescription yields a definition, its description is shown instead of the raw text;
    // when it yields null, the raw text itself is escaped and wrapped.
    ProxyToolDef def = ProxyToolInstaller.getInstance().parseDescription(text);
    if (def != null)
    {
      text = def.getDescription();
    }
    return cleanDescription(text);
  }

  /**
   * @param t proxy tool
   * @return the definition parsed from the tool's web service client description
   */
  public ProxyToolDef loadDefFromTool(ProxyTool t)
  {
    // The tool's descriptor is read from its web service client's description. The client from
    // getClientById is dereferenced directly, so the tool's client id must resolve to an existing
    // client.
    WsServiceManager wsServiceManager = WsServiceManagerFactory.getInstance();
    Id wsClientId = t.getWsClientId();
    WsClient cl = wsServiceManager.getClientById(wsClientId);
    return ProxyToolInstaller.getInstance().parseDescription(cl.getDescription());
  }

  /**
   * Maps a navigation item's family and subgroup to a return-type string that getReturnUrl
   * understands. A recognised family returns null when its subgroup does not match, while any
   * unlisted family goes to the group page. For example, family "admin_main" with another subgroup
   * gives null, but family "xyz" gives "return_to_group_page".
   */
  private String get_return_type_for_navitem(NavigationItem ni)
  {
    if (ni == null)
    {
      return null;
    }
    String family = ni.getFamily();
    String subgroup = ni.getSubGroup();

    if ("admin_main".equals(family))
    {
      if (NavigationItemSubgroup.AdminToolsAndUtilities.getSubgroup().equals(subgroup))
      {
        return "returntosysadmin";
      }
    }
    else if ("course_tools_area".equals(family))
    {
      if ("".equals(subgroup))
      {
        return "returntocoursetools";
      }
    }
    else if ("control_panel".equals(family))
    {
      if (NavigationItemSubgroup.CourseCpCourseTools.getSubgroup().equals(subgroup))
      {
        return "returntocoursecontrolpanel";
      }
    }
    else if ("0".equals(family))
    {
      // Family "0" covers two cases: an empty subgroup leads to the My Institution URL, and the
      // course tools subgroup leads to the course control panel.
      if ("".equals(subgroup))
      {
        return "returntomyinstitution";
      }
      else if (NavigationItemSubgroup.CourseCpCourseTools.getSubgroup().equals(subgroup))
      {
        return "returntocoursecontrolpanel";
      }
    }
    else
    {
      // Any other family is treated as a group navigation item.
      return "return_to_group_page";
    }

    // null means to go home.
    return null;
  }

  /**
   * Create, modify and remove launches all return to the editable folder list, view returns to the
   * display list, and any other type gives null. type must be non-null, since equals is called on
   * it.
   */
  private String get_return_type_for_content_handler(ContentHandler ch, String type)
  {
      if (type.equals("create"))
      {
        return "return_to_edit_folder_list";
      }
      else if (type.equals("modify"))
      {
    	  return "return_to_edit_folder_list";
      }
      else if (type.equals("remove"))
      {
    	  return "return_to_edit_folder_list";
      }
      else if (type.equals("view"))
      {
        return "return_to_view_folder_list";
      }
    return null;
  }

  /**
   * @param def proxy tool definition the link is added to
   * @param type link type
   * @param path link path, optionally with query arguments
   * @param ni navigation item, if any
   * @param ch content handler, if any
   * @param includeArgsInProxyLink whether the stored link url keeps the query arguments
   * @return the launcher url, or null if no path is given
   */
  public String getNavigationUri(ProxyToolDef def, String type, String path, NavigationItem ni,
      ContentHandler ch, boolean includeArgsInProxyLink)
  {
    // A null or blank path registers no link on the definition and returns null.
    if (path == null || path.trim().length() == 0)
    {
      return null;
    }
    // The query string is split off so it can be appended to the launcher URL. For
    // "/t/launch?a=1&b=2", args is "a=1&b=2" and basePath is "/t/launch".
    int argOffset = path.indexOf("?");
    String args = "";
    String basePath;
    if (argOffset != -1)
    {
      args = path.substring(argOffset + 1);
      basePath = path.substring(0, argOffset);
    }
    else
    {
      basePath = path;
    }
    // With this flag the stored link keeps "/t/launch?a=1&b=2". The args are appended to the
    // launcher URL either way, and sendSimpleRequestImpl splits a stored query off again and posts
    // it as separate parameters.
    if (includeArgsInProxyLink)
    {
      // Store the full path, query arguments included.
      basePath = path;
    }

    // Every link built here targets a new window (_blank) and starts with no content handler id; a
    // content handler, if any, is attached as pending below.
    ProxyLink link = new ProxyLink();
    link.setLinkType(type);
    link.setProxyToolId(def.getPk1());
    link.setSubmitMethod(ProxyLink.SubmitMethodType.POST);
    link.setTargetLocation("_blank");
    link.setUrl(basePath);
    link.setContentHandlerId(null);

    String chId = "";

    // A navigation item wins when both a navigation item and a content handler are passed. chId
    // stays empty when neither is given, which produces "contentHandler=" with no value.
    if (ni != null)
    {
      // ------------------------------------------------
      // This is a navigation item.
      // ------------------------------------------------
      link.setReturnType(get_return_type_for_navitem(ni));
      chId = "0";
    }
    else if (ch != null)
    {
      // ------------------------------------------------
      // This is a content handler
      // ------------------------------------------------
      link.setPendingContentHandler(ch);
      link.setReturnType(get_return_type_for_content_handler(ch, type));
      // For a content handler, the launcher URL carries the fixed token below instead of an id,
      // and the link holds the handler object only as pending.
      chId = "@X@ContentHandlerID@X@";
    }

    // The link is added to the definition before the URL is built, so any non-null return means
    // the definition gained a link.
    def.addProxyNavigationLink(link);
    Id defID = def.getPk1();
    // Example: tool id T, type "view", a content handler and args "a=1" give
    // "/webapps/blackboard/execute/proxyLauncher?ptId=T&linkType=view&contentHandler=@X@ContentHandlerID@X@&a=1".
    // A definition with a null pk shows ptId=N/A, and empty args add no trailing '&'.
    String url = "/webapps/blackboard/execute/proxyLauncher?ptId="
        + (defID == null ? "N/A" : defID.toExternalString()) + "&linkType=" + type
        + "&contentHandler=" + chId + (args == null || args.trim().length() == 0 ? "" : "&") + args;
    return url;
  }

  /**
   * @param pt proxy tool
   * @param locale locale of the bundle
   * @return the resource bundle, or null if the tool defines none
   * @throws IOException
   */
  public BbPropertyResourceBundle getProxyToolBundle(ProxyTool pt, BbLocale locale)
      throws IOException
  {
    // A tool with no bundle path gets null rather than an empty bundle, so callers must handle
    // null.
    String bundlePath = pt.getBundle();
    if (bundlePath == null || bundlePath.trim().length() == 0)
    {
      return null;
    }
    String trimmedPath = bundlePath.trim();

    boolean hasArgs = trimmedPath.indexOf('?') != -1;
    String url = pt.getBaseurl() + trimmedPath + (hasArgs ? "&" : "?") + "locale="
        + locale.getLocale() + "&ourguid=" + pt.getOurGuid();

    BbPropertyResourceBundle resBundle = new BbPropertyResourceBundle();
    InputStream stream = null;
    try
    {
      URL u = new URL(url);
      // Any IOException from opening or reading the stream reaches the caller. The locale is
      // recorded in the tool's cache only after the bundle has loaded.
      stream = u.openStream();
      resBundle.addBundle(stream);
      PTCacheHelper.addBbLocaleToCache(pt.getId(), locale);
      return resBundle;
    }
    finally
    {
      // The stream is closed on every path. A failure while closing is swallowed, so it cannot
      // replace the method's result or the original exception.
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (Exception e)
        {
          // ignore
        }
      }
    }
  }

  /**
   * Passes on the context's user and course membership; the context must be non-null.
   */
  public String getLtiRole(Context context, String ltiVersion)
  {
    return getLtiRole(context.getUser(), context.getCourseMembership(), ltiVersion);
  }

  /**
   * This method returns the LTI role.
   */
  public String getLtiRole(User user, CourseMembership membership, String ltiVersion)
  {
    // role stays null when there is no membership, and the membership branch dereferences it, so a
    // membership is expected to always carry a role.
    Role role = null;
    String myRole = null;
    boolean isObserver = false;
    boolean isMismatch = false;

    if (membership != null)
    {
      // isMismatch is set when the membership belongs to someone other than user, and only then is
      // observer status checked. Both flags affect the LTI-1p0 branch and the branch for other
      // versions; LTI-2p0 always reports the membership's own role.
      if (!membership.getUserId().equals(user.getId()))
      {
        isMismatch = true;
        if (ObserverUtil.isObserver(user))
        {
          isObserver = true;
        }
      }
      role = membership.getRole();

      // The LTI-2p0 check ignores case but the LTI-1p0 checks are exact, so "lti-1p0" ends up in
      // the native-role branch.
      if ("LTI-2p0".equalsIgnoreCase(ltiVersion))
      {
        if (role == Role.COURSE_BUILDER)
        {
          myRole = LTI_ROLE_IMS_LIS_V2_CONTENT_DEVELOPER;
        }
        else if (role == Role.GRADER)
        {
          myRole = LTI_ROLE_IMS_LIS_V2_GRADER;
        }
        else if (role == Role.GUEST)
        {
          myRole = LTI_ROLE_IMS_LIS_V2_GUEST;
        }
        else if (role == Role.INSTRUCTOR)
        {
          myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR;
        }
        else if (role == Role.STUDENT)
        {
          myRole = LTI_ROLE_IMS_LIS_V2_LEARNER;
        }
        else if (role == Role.TEACHING_ASSISTANT) 
        {
          myRole = LTI_ROLE_IMS_LIS_V2_ASSISTANT;
        }
        else
        {
          // A role with no LTI counterpart is mapped through its database role: one that acts as
          // instructor becomes Instructor, and any other becomes Learner.
          CourseRole dbRole = role.getDbRole();
          if (dbRole.isActAsInstructor())
            myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR;
          else
            myRole = LTI_ROLE_IMS_LIS_V2_LEARNER;
        }
      }
      else if ("LTI-1p0".equals(ltiVersion))
      {

        if (role == Role.COURSE_BUILDER)
        {
          myRole = URN_LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER;
        }
        else if (role == Role.GRADER)
        {
          myRole = URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER;
        }
        else if (role == Role.GUEST)
        {
          myRole = URN_LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER;
        }
        else if (role == Role.INSTRUCTOR)
        {
          myRole = URN_LTI_ROLE_IMS_LIS_INSTRUCTOR;
        }
        else if (role == Role.STUDENT)
        {
          myRole = URN_LTI_ROLE_IMS_LIS_LEARNER;
        }
        else if (role == Role.TEACHING_ASSISTANT)
        {
          myRole = URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT;
        }
        else
        {
          // need to handle non-lti role
         CourseRole dbRole = role.getDbRole();
         if (dbRole.isActAsInstructor())
           myRole = URN_LTI_ROLE_IMS_LIS_INSTRUCTOR;
         else
           myRole = URN_LTI_ROLE_IMS_LIS_LEARNER;
        }

        // For LTI-1p0 the mismatch check runs after the role mapping and overrides it, reporting
        // Observer or None from the institution vocabulary instead of a course role.
        if (isMismatch)
        {
          if (isObserver)
          {
            myRole = URN_LTI_INSTROLE_IMS_LIS_OBSERVER;
          }
          else
          {
            // none
            myRole = URN_LTI_INSTROLE_IMS_LIS_NONE;
          }
        }
      }
      else if (isMismatch)
      {
        // For versions other than the two LTI strings, another user's membership also gives the
        // instrole URNs. The user's own membership gets "COURSE:" followed by the role's field
        // name.
        if (isObserver)
        {
          myRole = URN_LTI_INSTROLE_IMS_LIS_OBSERVER;
        }
        else
        {
          // none
          myRole = URN_LTI_INSTROLE_IMS_LIS_NONE;
        }
      }
      else
      {
        myRole = LEARN_NON_LTI_COURSE_ROLE_PREFIX + role.toFieldName();
      }
    }
    else
    {
      // no membership
      if (SecurityUtil.userHasEntitlement(user, null, new Entitlement("system.administration.top.VIEW")))
      {
        // With no membership, the only distinction is whether the user holds the system
        // administration entitlement, checked with no course. LTI-1p0 gets sysrole URNs, and every
        // other version, LTI-2p0 included, gets the SYSTEM: strings.
        if ("LTI-1p0".equals(ltiVersion))
          myRole = URN_LTI_SYSROLE_IMS_LIS_ADMINISTRATOR;
        else
          myRole = LEARN_NON_LTI_SYSTEM_ADMIN_ROLE;
      }
      else
      {
        if ("LTI-1p0".equals(ltiVersion))
          myRole = URN_LTI_SYSROLE_IMS_LIS_NONE;
        else
          myRole = LEARN_NON_LTI_SYSTEM_NONE_ROLE;
      }
    }
    return myRole;
  }

  /**
   * This method returns the BB role.
   */
  public String getBbRole(Context context, String ltiVersion)
  {

    // Whenever the context has a membership, this returns the native field name of its role,
    // whatever the LTI version. Only without a membership does it defer to getLtiRole, which then
    // gives a system-level role.
    Role role = null;
    String myRole = null;
    CourseMembership membership = null;
    if (context != null)
    {
      membership = context.getCourseMembership();
    }

    // use the course membership role when there is one
    if (membership != null)
    {
      role = membership.getRole();
      myRole = role.toFieldName();
    }

    // if we have role info, set Bb role and return it...otherwise treat like non-course roles      
    if (myRole != null)
    {
      return myRole;
    }

    // fall back to the LTI role
    return getLtiRole(context, ltiVersion);
  }

  /**
   * @param proxyTool
   * @return available, no exceptions are thrown
   */
  public boolean proxyToolAvailable(ProxyTool proxyTool)
  {
    // Both the active and the available indicators must be set. If either is off, the send methods
    // skip or defer their event.
    if (proxyTool.getActiveInd() && proxyTool.getAvailableInd())
    {
      return true;
    }
    return false;
  }

  /**
   * @param proxyTool
   * @param courseId
   */
  public boolean sendCourseDeleted(ProxyTool proxyTool, String courseId)
  {
    // A missing or unavailable tool, or one with no course-deleted link, counts as success. A
    // course deletion is never deferred, so for an unavailable tool it is dropped rather than
    // saved for later.
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      // do nothing if not available at this time.
      return true;
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    // The third argument is a content handler id; course-level events look up their link with
    // none.
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-deleted", null);
    if (link != null)
    {
      HashMap<String, String> args = new HashMap<String, String>();
      args.put("course_id", courseId);
      // The course id string is sent as given under course_id. sendSimpleRequest folds both
      // FAILURE and OTHER_ERROR into false.
      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }
    return true;
  }

  /**
   * Saves the event under the client's vendor and program ids so sendDeferredEvents can replay it.
   * The event's course and content ids stay null, because both course ids travel in deferArgs.
   * Without a client nothing is saved and true is returned.
   */
  private boolean deferSendCourseCopied(ProxyTool proxyTool, Id originalCourseId, Id newCourseId,
      boolean exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();
      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      HashMap<String, String> args = buildCourseCopiedArgs(originalCourseId, newCourseId, exact);
      de.deferArgs = args;
      de.deferLinkType = "course-copied";
      de.contentHandlerHandle = null;
      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }
    return true;
  }

  /**
   * @param strPtId Proxy tool id
   * @param originalCourseId Original course id
   * @param newCourseId New course id
   * @param exact - true if this is a duplicate, false if shallow.
   * @return true on no errors, otherwise false.
   */
  public boolean sendCourseCopied(String strPtId, Id originalCourseId, Id newCourseId, boolean exact)
  {
    try 
    {
      ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
      // Id.generateId can throw for a malformed id string. That exception, like any other here, is
      // caught below, logged, and reported as true.
      Id ptId = Id.generateId(ProxyTool.DATA_TYPE, strPtId);
      ProxyTool proxyTool = ptManager.loadToolById(ptId);
      if (proxyTool == null)
      {
        // do nothing if no tool found
        return true;
      }
      if (!proxyToolAvailable(proxyTool))
      {
        // For an unavailable tool the event is saved for later, and the result of the save becomes
        // the return value.
        return deferSendCourseCopied(proxyTool, originalCourseId, newCourseId, exact);
      }
      ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-copied", null);
      if (link == null)
      {
        return true;
      }
      HashMap<String, String> args = buildCourseCopiedArgs(originalCourseId, newCourseId, exact);
      SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link.getUrl(), args, null, null, true, link.getLinkType());
      // A FAILURE answer from the tool is logged and returns false without being saved.
      // OTHER_ERROR, meaning no usable answer, is logged, saved as a deferred event for a later
      // retry, and also returns false.
      if (res != SimpleRequestResult.SUCCESS)
      {
        LOG.logError("Failed to send course copy for Tool:" + ptId.toExternalString() + " at " + proxyTool.getBaseurl() 
            + " for " + proxyTool.getOurGuid() +
            ", Original Course Id: " + originalCourseId.toExternalString() +
            ", New Course Id:" + newCourseId.toExternalString());
        if (res == SimpleRequestResult.OTHER_ERROR)
        {
          deferSendCourseCopied(proxyTool, originalCourseId, newCourseId, exact);
          return false;
        }
      }
      return res == SimpleRequestResult.SUCCESS;
    }
    catch (Exception e)
    {
      LOG.logError("Failed during send course copied", e);      
    }
    // Reached only after an exception, which has been logged; true is returned in that case.
    return true;
  }

  /**
   * Example: exact false with courses A and B gives type=shallow, oldCourseId=A and newCourseId=B,
   * all as external id strings.
   */
  private HashMap<String, String> buildCourseCopiedArgs(Id originalCourseId, Id newCourseId,
      boolean exact)
  {
    String copyType = getCopyType(exact);
    HashMap<String, String> args = new HashMap<String, String>();

    args.put("type", copyType);
    args.put("oldCourseId", originalCourseId.toExternalString());
    args.put("newCourseId", newCourseId.toExternalString());
    return args;
  }

  private String getCopyType(boolean exact)
  {
    String copyType = null;
    if (exact)
    {
      copyType = "exact";
    }
    else
    {
      copyType = "shallow";
    }
    return copyType;
  }

  /**
   * Exports are sent only while the tool is available and are never deferred; their argument set
   * is the same as for course imports.
   */
  public boolean sendCourseExported(ProxyTool proxyTool, Id course_id, String backup_id,
      boolean exact)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      // do nothing if not available at this time.
      return true;
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-exported", null);
    if (link != null)
    {
      HashMap<String, String> args = buildCourseImportedArgs(course_id, backup_id, exact);
      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }
    return true;
  }

  /**
   * The client is looked up only for its vendor and program ids; without a client nothing is saved
   * and true is returned.
   */
  private boolean deferSendCourseImported(ProxyTool proxyTool, Id course_id, String backup_id,
      boolean exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      return deferSendCourseImported(cl.getVendorId(), cl.getProgramId(),
          course_id,
          backup_id,
          exact,
          proxyTool);

    }
    return true;
  }

  /**
   * Public form that takes vendor and program ids directly. The course id is stored on the event
   * and also in the args, which are built exactly as for a live send, so a replay posts the same
   * type, backup_id and course_id.
   */
  public boolean deferSendCourseImported(String vendorId, String programId,
      Id course_id,
      String backup_id,
      boolean exact,
      ProxyTool proxyTool)
  {
    DeferredEvent de = new DeferredEvent();
    de.contentId = null;
    de.courseId = course_id.toExternalString();
    HashMap<String, String> args = buildCourseImportedArgs(course_id, backup_id, exact);
    de.deferArgs = args;
    de.deferLinkType = "course-imported";
    return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
  }

  /**
   * The course id is passed as an override, so the course-scoped tool settings posted come from
   * the imported course rather than from the current context. Failures here are not logged.
   */
  public boolean sendCourseImported(ProxyTool proxyTool, Id course_id, String backup_id,
      boolean exact)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      return deferSendCourseImported(proxyTool, course_id, backup_id, exact);
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-imported", null);
    if (link != null)
    {
      HashMap<String, String> args = buildCourseImportedArgs(course_id, backup_id, exact);
      SimpleRequestResult result = sendSimpleRequestEx(proxyTool, link.getUrl(), args, course_id,
          null, true, link.getLinkType());
      // SUCCESS gives true and FAILURE gives false. Any other result saves the event for a retry
      // and also returns false.
      if (result == SimpleRequestResult.SUCCESS)
      {
        return true;
      }
      else if (result == SimpleRequestResult.FAILURE)
      {
        return false;
      }
      else
      {
        // for now, defer the copy if some unknown error occurs.
        deferSendCourseImported(proxyTool, course_id, backup_id, exact);
      }
      return false;
    }
    return true;

  }

  /**
   * backup_id may be null. A null value stays in the map but is dropped when sendSimpleRequestImpl
   * copies extraArgs into the posted parameters.
   */
  private HashMap<String, String> buildCourseImportedArgs(Id course_id, String backup_id,
      boolean exact)
  {
    HashMap<String, String> args = new HashMap<String, String>();
    String copyType = getCopyType(exact);
    args.put("type", copyType);
    args.put("backup_id", backup_id);
    args.put("course_id", course_id.toExternalString());
    return args;
  }

  /**
   * Takes the course id as a plain string and sends it unchanged, together with the group's
   * external id. Like the other exports, it is skipped when the tool is unavailable.
   */
  public boolean sendGroupExported(ProxyTool proxyTool, String course_id, Id group_id,
      String backup_id, boolean exact)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      // do nothing if not available at this time.
      return true;
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "group-exported", null);
    if (link != null)
    {
      HashMap<String, String> args = new HashMap<String, String>();

      String copyType = getCopyType(exact);
      args.put("type", copyType);
      args.put("backup_id", backup_id);
      args.put("course_id", course_id);
      args.put("group_id", group_id.toExternalString());
      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }
    return true;
  }

  /**
   * The client is needed only for its vendor and program ids; without one nothing is saved and
   * true is returned.
   */
  private boolean deferSendGroupImported(ProxyTool proxyTool, Id course_id, String backup_id,
      boolean exact, Id oldGroupId, Id newGroupId)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      return deferSendGroupImported(cl.getVendorId(), cl.getProgramId(),
          course_id, backup_id, exact, oldGroupId, newGroupId, proxyTool);
    }
    return true;
  }

  /**
   * Stores the course id on the event. The args are the course-import set plus old_group_id and
   * new_group_id.
   */
  public boolean deferSendGroupImported(String vendorId, String programId,
      Id course_id, String backup_id,
      boolean exact, Id oldGroupId, Id newGroupId, ProxyTool proxyTool)
  {
    DeferredEvent de = new DeferredEvent();
    de.contentId = null;
    de.courseId = course_id.toExternalString();
    HashMap<String, String> args = buildGroupImportedArgs(course_id, backup_id, exact, oldGroupId,
        newGroupId);
    de.deferArgs = args;
    de.deferLinkType = "group-imported";
    return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);

  }

  /**
   * Follows sendCourseImported. It defers when the tool is unavailable or on OTHER_ERROR, returns
   * false without deferring on FAILURE, and passes the course id as the settings override.
   */
  public boolean sendGroupImported(ProxyTool proxyTool, Id course_id, String backup_id,
      boolean exact, Id oldGroupId, Id newGroupId)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      return deferSendGroupImported(proxyTool, course_id, backup_id, exact, oldGroupId, newGroupId);
    }

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "group-imported", null);
    if (link != null)
    {
      HashMap<String, String> args = buildGroupImportedArgs(course_id, backup_id, exact, oldGroupId,
          newGroupId);
      SimpleRequestResult result = sendSimpleRequestEx(proxyTool, link.getUrl(), args, course_id,
          null, true, link.getLinkType());
      if (result == SimpleRequestResult.SUCCESS)
      {
        return true;
      }
      else if (result == SimpleRequestResult.FAILURE)
      {
        return false;
      }
      else
      {
        // for now, defer the copy if some unknown error occurs.
        deferSendGroupImported(proxyTool, course_id, backup_id, exact, oldGroupId, newGroupId);
      }
      return false;
    }
    return true;
  }

  /**
   * Builds on the course-import set, so a group import posts type, backup_id, course_id,
   * old_group_id and new_group_id.
   */
  private HashMap<String, String> buildGroupImportedArgs(Id course_id, String backup_id,
      boolean exact, Id oldGroupId, Id newGroupId)
  {
    HashMap<String, String> args = buildCourseImportedArgs(course_id, backup_id, exact);
    args.put("old_group_id", oldGroupId.toExternalString());
    args.put("new_group_id", newGroupId.toExternalString());
    return args;
  }

  /**
   * @param proxyTool
   * @param contentHandlerHandle
   * @param contentHandlerId
   * @param originalContentId
   * @param originalCourseId
   * @param newContentId
   * @param newCourseId
   * @param externalContentId
   */
  public boolean sendContentCopied(ProxyTool proxyTool, String contentHandlerHandle,
      Id contentHandlerId, Id originalContentId, Id originalCourseId, Id newContentId,
      Id newCourseId, String externalContentId)
  {
    // Resolves the handler-specific content-copied link, then hands over to sendContentCopiedEx
    // with force_exact false, so the copy type depends only on whether the courses differ. The
    // availability check and any deferral happen in sendContentCopiedEx.
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-copied",
        contentHandlerId);
    if (link != null)
    {
      return sendContentCopiedEx(proxyTool, contentHandlerHandle, originalContentId,
          originalCourseId, newContentId, newCourseId, link.getUrl(), externalContentId, false);
    }
    return true;
  }

  /**
   * The handler handle is saved with the event because sendDeferredEvents needs it to find the
   * handler-specific link when replaying.
   */
  private boolean deferSendContentCopied(ProxyTool proxyTool, String contentHandlerHandle,
      Id originalContentId, Id originalCourseId, Id newContentId, Id newCourseId,
      String externalId, boolean force_exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();
      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      HashMap<String, String> args = buildContentCopiedArgs(originalContentId, originalCourseId,
          newContentId, newCourseId, externalId, force_exact);
      de.deferArgs = args;
      de.deferLinkType = "content-copied";
      de.contentHandlerHandle = contentHandlerHandle;
      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }
    return true;
  }

  /**
   * link_url is used as given, and the link type is fixed to content-copied, which
   * transformAndSign uses to look up the message type and argument remapping.
   */
  public boolean sendContentCopiedEx(ProxyTool proxyTool, String contentHandlerHandle,
      Id originalContentId, Id originalCourseId, Id newContentId, Id newCourseId, String link_url,
      String externalId, boolean force_exact)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      return deferSendContentCopied(proxyTool, contentHandlerHandle, originalContentId,
          originalCourseId, newContentId, newCourseId, externalId, force_exact);
    }
    HashMap<String, String> args = buildContentCopiedArgs(originalContentId, originalCourseId,
        newContentId, newCourseId, externalId, force_exact);
    SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link_url, args, null, null, true,
        "content-copied");
    // FAILURE is logged and returns false; OTHER_ERROR is logged, deferred and also returns false.
    if (res != SimpleRequestResult.SUCCESS)
    {
      LOG.logError("Failed to send content-copied copy for Tool:"
          + proxyTool.getId().toExternalString() + " at " + proxyTool.getBaseurl() + " for "
          + proxyTool.getOurGuid() + ", Original Course Id: "
          + originalCourseId.toExternalString() + ", OrigContent:"
          + originalContentId.toExternalString() + ", New Course Id:"
          + newCourseId.toExternalString());
      if (res == SimpleRequestResult.OTHER_ERROR)
      {
        deferSendContentCopied(proxyTool, contentHandlerHandle, originalContentId, originalCourseId,
            newContentId, newCourseId, externalId, force_exact);
        return false;
      }
    }
    return res == SimpleRequestResult.SUCCESS;
  }

  /**
   * Reuses the group-copy argument set, so oldId and newId carry the content ids, and then adds
   * external_content_id.
   */
  private HashMap<String, String> buildContentCopiedArgs(Id originalContentId, Id originalCourseId,
      Id newContentId, Id newCourseId, String externalId, boolean force_exact)
  {

    HashMap<String, String> args = buildGroupCopiedArgs(originalContentId, originalCourseId,
        newContentId, newCourseId, force_exact);
    externalId = extractExternalIdIfRequired(originalContentId, externalId);
    args.put("external_content_id", externalId);

    return args;
  }

  /**
   * The original content is loaded and its body parsed by ContentBodyTextHelper only when no
   * external id was passed. A failed load leaves null, which stays in the args map but is dropped
   * before posting.
   */
  private String extractExternalIdIfRequired(Id originalContentId, String externalId)
  {
    if (externalId == null)
    {
      try
      {
        ContentDbLoader loader = ContentDbLoader.Default.getInstance();
        Content c = loader.loadById(originalContentId);
        // Content with no body leaves the external id null.
        FormattedText ft = c.getBody();
        if (ft != null)
        {
          ContentBodyTextHelper cbth = new ContentBodyTextHelper(ft.getText());
          externalId = cbth.getExtId();
        }
      }
      catch (Exception e)
      {
        LOG.logError("Failed to load original content " + originalContentId.toExternalString()
            + " to get the external id");
      }
    }
    return externalId;
  }



  /**
   * Group copies are saved with no course, content or handler on the event; the group and course
   * ids travel only in deferArgs.
   */
  private boolean deferSendGroupCopied(ProxyTool proxyTool, Id originalGroupId, Id originalCourseId,
      Id newGroupId, Id newCourseId, boolean force_exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();
      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      HashMap<String, String> args = buildGroupCopiedArgs(originalGroupId, originalCourseId,
          newGroupId, newCourseId, force_exact);
      de.deferArgs = args;
      de.deferLinkType = "group-copied";
      de.contentHandlerHandle = null;
      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }
    return true;
  }

  /**
   * The caller supplies the link URL, and the link type is fixed to group-copied. An unavailable
   * tool defers the event. FAILURE is logged and returns false, and OTHER_ERROR is logged,
   * deferred and returns false.
   */
  public boolean sendGroupCopiedEx(ProxyTool proxyTool, Id originalGroupId, Id originalCourseId,
      Id newGroupId, Id newCourseId, String link_url, boolean force_exact)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      // defer if not available at this time.
      return deferSendGroupCopied(proxyTool, originalGroupId, originalCourseId, newGroupId,
          newCourseId, force_exact);
    }
    HashMap<String, String> args = buildGroupCopiedArgs(originalGroupId, originalCourseId,
        newGroupId, newCourseId, force_exact);
    SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link_url, args, null, null, true,
        "group-copied");

    if (res != SimpleRequestResult.SUCCESS)
    {
      LOG.logError("Failed to send group copy for Tool:" + proxyTool.getId().toExternalString()
          + " at " + proxyTool.getBaseurl() + " for " + proxyTool.getOurGuid()
          + ", Original Course Id: " + originalCourseId.toExternalString()
          + ", Original Group:" + originalGroupId.toExternalString()
          + ", New Course Id:" + newCourseId.toExternalString());
      if (res == SimpleRequestResult.OTHER_ERROR)
      {
        deferSendGroupCopied(proxyTool, originalGroupId, originalCourseId, newGroupId, newCourseId,
            force_exact);
        return false;
      }
    }
    return res == SimpleRequestResult.SUCCESS;
  }

  /**
   * A copy within one course is always exact, whatever force_exact says. Original course C1 and
   * new course C2 with force_exact false give type=shallow, while C1 to C1 gives exact.
   */
  private HashMap<String, String> buildGroupCopiedArgs(Id originalGroupId, Id originalCourseId,
      Id newGroupId, Id newCourseId, boolean force_exact)
  {
    String copyType;
    if (force_exact || originalCourseId.equals(newCourseId))
    {
      copyType = "exact";
    }
    else
    {
      copyType = "shallow";
    }
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("type", copyType);
    args.put("oldId", originalGroupId.toExternalString());
    args.put("newId", newGroupId.toExternalString());
    args.put("oldCourseId", originalCourseId.toExternalString());
    args.put("newCourseId", newCourseId.toExternalString());
    return args;
  }

  /**
   * Keeps the handler handle so a replay can find the handler-specific content-deleted link.
   */
  private boolean deferSendContentDeleted(ProxyTool proxyTool, String contentHandlerHandle,
      Id originalContentId, Id originalCourseId, String externalContentId)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();
      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      HashMap<String, String> args = buildContentDeletedArgs(originalContentId, originalCourseId,
          externalContentId);
      de.deferArgs = args;
      de.deferLinkType = "content-deleted";
      de.contentHandlerHandle = contentHandlerHandle;
      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }
    return true;
  }


  /**
   * The availability check comes before the link lookup, so an unavailable tool defers even if it
   * has no content-deleted link for this handler. sendDeferredEvents later skips such an event
   * when no link resolves.
   */
  public boolean sendContentDeleted(ProxyTool proxyTool, String contentHandlerHandle,
      Id contentHandlerId, Id originalContentId, Id originalCourseId, String externalContentId)
  {
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      return deferSendContentDeleted(proxyTool, contentHandlerHandle, originalContentId,
          originalCourseId, externalContentId);
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-deleted",
        contentHandlerId);
    if (link != null)
    {
      HashMap<String, String> args = buildContentDeletedArgs(originalContentId, originalCourseId,
          externalContentId);
      SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link.getUrl(), args, null, null,
          true, link.getLinkType());
      if (res != SimpleRequestResult.SUCCESS)
      {
        LOG.logError("Failed to send content-deleted for Tool:"
            + proxyTool.getId().toExternalString() + " at " + proxyTool.getBaseurl() + " for "
            + proxyTool.getOurGuid() + ", Original Course Id: "
            + originalCourseId.toExternalString() + ", OrigContent:"
            + originalContentId.toExternalString());
        if (res == SimpleRequestResult.OTHER_ERROR)
        {
          deferSendContentDeleted(proxyTool, contentHandlerHandle, originalContentId,
              originalCourseId, externalContentId);
          return false;
        }
      }
      return res == SimpleRequestResult.SUCCESS;
    }
    return true;
  }

  /**
   * external_content_id is sent only when it is known; content_id and course_id are always present
   * as external ids.
   */
  private HashMap<String, String> buildContentDeletedArgs(Id originalContentId, Id originalCourseId,
      String externalContentId)
  {
    HashMap<String, String> args = new HashMap<String, String>();
    if (externalContentId != null)
    {
      args.put("external_content_id", externalContentId);
    }
    args.put("content_id", originalContentId.toExternalString());
    args.put("course_id", originalCourseId.toExternalString());
    return args;
  }

  /**
   * @param proxyTool
   * @param contentHandlerId
   * @param courseId
   * @param contentId
   * @param backupId
   * @param exact
   */
  public boolean sendContentExported(ProxyTool proxyTool, Id contentHandlerId, Id courseId,
      Id contentId, String backupId, boolean exact)
  {
    // Handler-specific export links are skipped rather than deferred when the tool is unavailable,
    // and are sent as normal events with no id overrides.
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      // do nothing if not available at this time.
      return true;
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-exported",
        contentHandlerId);
    if (link != null)
    {
      HashMap<String, String> args = buildContentExportedImportedArgs(courseId, contentId, backupId,
          exact);
      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }
    return true;
  }

  /**
   * The client is needed only for its vendor and program ids; without one nothing is saved and
   * true is returned.
   */
  private boolean deferSendContentImported(ProxyTool proxyTool, String contentHandlerHandle,
      Id courseId, Id contentId, String backupId, boolean exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      return deferSendContentImported(cl.getVendorId(),
          cl.getProgramId(),
          contentHandlerHandle,
          courseId,
          contentId,
          backupId,
          exact,
          proxyTool);
    }
    return true;
  }

  /**
   * Content imports are the only deferred events that carry both a course id and a content id on
   * the event. sendDeferredEvents turns them back into Id objects and passes them as overrides.
   */
  public boolean deferSendContentImported(String vendorId, String programId,
      String contentHandlerHandle, Id courseId, Id contentId,
      String backupId, boolean exact, ProxyTool proxyTool)
  {
    DeferredEvent de = new DeferredEvent();
    de.contentId = contentId.toExternalString();
    de.courseId = courseId.toExternalString();
    HashMap<String, String> args = buildContentExportedImportedArgs(courseId, contentId, backupId,
        exact);
    de.deferArgs = args;
    de.deferLinkType = "content-imported";
    de.contentHandlerHandle = contentHandlerHandle;
    return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
  }

  /**
   * @param proxyTool
   * @param contentHandlerHandle
   * @param contentHandlerId
   * @param courseId
   * @param contentId
   * @param backupId
   * @param exact
   */
  public boolean sendContentImported(ProxyTool proxyTool, String contentHandlerHandle,
      Id contentHandlerId, Id courseId, Id contentId, String backupId, boolean exact)
  {
    // The course and content ids are passed as overrides. FAILURE returns false without deferring,
    // and any other non-success result is deferred and returns false.
    if (proxyTool == null)
    {
      // do nothing if no tool found
      return true;
    }
    if (!proxyToolAvailable(proxyTool))
    {
      return deferSendContentImported(proxyTool, contentHandlerHandle, courseId, contentId,
          backupId, exact);
    }
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-imported",
        contentHandlerId);
    if (link != null)
    {
      HashMap<String, String> args = buildContentExportedImportedArgs(courseId, contentId, backupId,
          exact);
      SimpleRequestResult result = sendSimpleRequestEx(proxyTool, link.getUrl(), args, courseId,
          contentId, true, link.getLinkType());
      if (result == SimpleRequestResult.SUCCESS)
      {
        return true;
      }
      else if (result == SimpleRequestResult.FAILURE)
      {
        return false;
      }
      else
      {
        // for now, defer the copy if some unknown error occurs.
        deferSendContentImported(proxyTool, contentHandlerHandle, courseId, contentId, backupId,
            exact);
      }
      return false;
    }
    return true;
  }

  /**
   * Shared by content export and import. type follows exact, and a null backupId is dropped at
   * posting time.
   */
  private HashMap<String, String> buildContentExportedImportedArgs(Id courseId, Id contentId,
      String backupId, boolean exact)
  {
    String copyType = getCopyType(exact);
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("type", copyType);
    args.put("content_id", contentId.toExternalString());
    args.put("course_id", courseId.toExternalString());
    args.put("backup_id", backupId);
    return args;
  }

  /**
   * SUCCESS and FAILURE reflect the tool's own answer. OTHER_ERROR means sendSimpleRequestImpl
   * threw, which covers network errors, an unsupported security scheme and a failed flush of
   * deferred events. After a send, callers defer only on OTHER_ERROR.
   */
  public enum SimpleRequestResult
  {
    SUCCESS, FAILURE, OTHER_ERROR
  };

  /**
   * @param tool
   * @param url
   * @return true on success
   */
  public boolean sendSimpleRequest(ProxyTool tool, String url, HashMap<String, String> extraArgs,
      Id courseIdOverride, Id contentIdOverride, String linkType)
  {
    // Always handled as a normal event, so pending deferred events are flushed first; FAILURE and
    // OTHER_ERROR both map to false.
    SimpleRequestResult result = sendSimpleRequestEx(tool, url, extraArgs, courseIdOverride,
        contentIdOverride, true, linkType);

    if (result == SimpleRequestResult.SUCCESS)
    {
      return true;
    }
    return false;
  }


  /**
   * @param tool
   * @param url
   * @param extraArgs
   * @return SUCCESS or FAILURE as answered by the server, OTHER_ERROR if the request failed.
   */
  private SimpleRequestResult sendSimpleRequestEx(ProxyTool tool, String url,
      HashMap<String, String> extraArgs, Id courseIdOverride, Id contentIdOverride,
      boolean handlingNormalEvents, String linkType)
  {
    // Any exception, including those sendSimpleRequestImpl rethrows after logging, is logged again
    // at debug level and becomes OTHER_ERROR.
    try
    {
      boolean res = sendSimpleRequestImpl(tool, url, extraArgs, courseIdOverride, contentIdOverride,
          handlingNormalEvents, linkType);
      if (res)
      {
        return SimpleRequestResult.SUCCESS;
      }
      else
      {
        return SimpleRequestResult.FAILURE;
      }
    }
    catch (Exception e)
    {
      LOG.logDebug("Failed during send simple response to proxy tool server", e);
    }
    return SimpleRequestResult.OTHER_ERROR;
  }

  /**
   * Cached socket timeout in milliseconds, where 0 means not yet read. Because it is static, the
   * first value read stays in effect for the life of the class.
   */
  private static int proxyServerSocketTimeout = 0;

  private int getProxyServerSocketTimeout()
  {
    // Example: a configured "500" is raised to 1000, an unparsable "abc" falls back to 120000, and
    // "30000" is used as is.
    if (proxyServerSocketTimeout == 0)
    {
      String pssTimeout = ConfigurationServiceFactory.getInstance().getBbProperty(
          "bbconfig.proxy.server.socket.timeout", "120000");
      try
      {
        proxyServerSocketTimeout = Integer.parseInt(pssTimeout);
      }
      catch (Exception e)
      {
        proxyServerSocketTimeout = 120000;
      }
      if (proxyServerSocketTimeout < 1000)
        proxyServerSocketTimeout = 1000;
    }

    return proxyServerSocketTimeout;
  }

  /**
   * ---------------- PROXY SERVER COMMUNICATION STARTS HERE ------------------------
   * 
   * @param tool
   * @param linkUrl
   * @param extraArgs
   * @param courseIdOverride
   * @param contentIdOverride
   * @param handlingNormalEvents
   * @param linkType type of event being defined
   * @return true if the server answered with success
   * @throws Exception
   */
  private boolean sendSimpleRequestImpl(ProxyTool tool, String linkUrl,
      HashMap<String, String> extraArgs, Id courseIdOverride, Id contentIdOverride,
      boolean handlingNormalEvents, String linkType) throws Exception
  {
    // The tool's client must exist, because its vendor and program ids key both the deferred
    // events and the tool settings.
    WsClient ws = WebserviceConfiguration.getWsClient(tool.getWsClientId());
    String vendorId = ws.getVendorId();
    String programId = ws.getProgramId();
    // Deferred replays pass false here, which stops sendDeferredEvents from calling itself again
    // and skips the scoped tool settings below.
    if (handlingNormalEvents)
    {
      if (tool.getPendingEventsInd())
      {
        // This case will be true only when we're trying to send a normal event,
        // which we cannot do until all deferred events have been sent.
        if (!sendDeferredEvents(vendorId, programId))
        {
          // The exception becomes OTHER_ERROR in sendSimpleRequestEx, so the caller defers the new
          // event too instead of sending it while older events are still waiting.
          throw new Exception("Failed to send deferred events to " + vendorId + ":" + programId);
        }
      }
    }
    String url = linkUrl;
    String urlArgs = null;
    // A query string on the link URL is removed from the target and posted in the body as profile
    // arguments. For "/api/event?x=1", the post goes to the base plus "/api/event" with x=1 as a
    // parameter.
    int argIndex = url.indexOf('?');
    if (argIndex != -1)
    {
      urlArgs = url.substring(argIndex + 1);
      url = url.substring(0, argIndex);
    }
    String serverToServerUrl = tool.getServerToServerBaseurl();
    String httpsUrl = tool.getSslBaseurl();
    String httpUrl = tool.getBaseurl();
    String ourguid = tool.getOurGuid();
    String attemptedUrl = "";
    PostMethod postRequest = null;
    try
    {
      Context context = ContextManagerFactory.getInstance().getContext();
      HttpClient hc = new HttpClient();
      // The base URL is chosen in the order server-to-server, then https, then plain http.
      // usedServerToServer records whether the first was chosen, which decides below whether an
      // SSL handshake failure may retry over https.
      String baseUrl = serverToServerUrl;
      boolean usedServerToServer = true;
      // fall back to the https url
      if (StringUtil.isEmpty(baseUrl))
      {
        usedServerToServer = false;
        baseUrl = httpsUrl;
      }
      // try http if https is not available.
      if (StringUtil.isEmpty(baseUrl))
      {
        baseUrl = httpUrl;
      }
      attemptedUrl = baseUrl + url;

      HttpClientParams hcp = hc.getParams();
      hcp.setContentCharset("UTF-8");
      // A connection manager timeout of 0 lets the client wait without limit for a pooled
      // connection; the socket read timeout comes from configuration.
      hcp.setConnectionManagerTimeout(0);
      hcp.setSoTimeout(getProxyServerSocketTimeout());

      // A fresh inbound ticket is generated for every request and posted under "ticket".
      String ticket = WsServiceManagerFactory.getInstance().generateInboundTicket();
      Id userid = context.getUserId();
      String userId = null;
      if (userid != null)
      {
        userId = userid.toExternalString();
      }
      // Both role strings come from the thread's current context. For deferred replays they
      // therefore describe whoever triggered the replay, not the user of the original event.
      String ltiRole = getLtiRole(context, tool.getLtiVersion());
      String bbRole = getBbRole(context, tool.getLtiVersion());
      String returnurl = "";
      Map<String, String> profileArgs = extractArgsFromUrl(urlArgs);
      Map<String, String> macArgs = new HashMap<String, String>();
      // put in the mac args ...
      if (extraArgs != null)
      {
        // Entries with a null key or value are skipped, which is how optional arguments such as a
        // missing backup_id or external id disappear. The fixed keys put afterwards overwrite any
        // extra argument with the same name.
        for (Map.Entry<String, String> entry : extraArgs.entrySet())
        {
          String key = entry.getKey();
          String value = entry.getValue();
          if (key != null && value != null)
          {
            macArgs.put(key, value);
          }
        }
      }
      macArgs.put("ticket", ticket);
      macArgs.put("userid", userId);
      macArgs.put("role", ltiRole);
      macArgs.put("tcrole", bbRole);
      macArgs.put("ourguid", ourguid);
      macArgs.put("returnurl", returnurl);

      Map<String, String> toolSettingArgs = new HashMap<String, String>();
      // System, course and content settings are merged in that order into one map, so a key
      // defined at several scopes takes the most specific value. The id overrides, when given,
      // take the place of the context's ids.
      if (handlingNormalEvents)
      {
        HashMap<String, String> systemSettings = ToolSettingsDAO.get().loadSettings(
            ToolSettingScope.System, null, vendorId,
            programId);
        addSettingsToMacArgs(systemSettings, toolSettingArgs);
        Id courseId = courseIdOverride == null ? context.getCourseId() : courseIdOverride;
        if (courseId != null && courseId != Id.UNSET_ID)
        {
          HashMap<String, String> courseSettings = ToolSettingsDAO.get().loadSettings(
              ToolSettingScope.Course, courseId.toExternalString(), vendorId, programId);
          addSettingsToMacArgs(courseSettings, toolSettingArgs);
        }
        Id contentId = contentIdOverride == null ? context.getContentId() : contentIdOverride;
        if (contentId != null && !contentId.equals(Id.UNSET_ID))
        {
          HashMap<String, String> contentSettings = ToolSettingsDAO.get().loadSettings(
              ToolSettingScope.Content, contentId.toExternalString(), vendorId, programId);
          addSettingsToMacArgs(contentSettings, toolSettingArgs);
        }
      }

      String password = ws.getSharedSecret();

      // Only the basic hash scheme is accepted here, and an empty scheme means basic. Any other
      // configured scheme throws, so the event becomes OTHER_ERROR, which the calling send method
      // may defer.
      String securityScheme = tool.getOutboundMessageSecurity();
      if (StringUtil.isEmpty(securityScheme))
      {
        securityScheme = "lti_basic_hash_message_security";
      }
      SecurityProfileArgs securityProfileArgs = null;
      if ("lti_basic_hash_message_security".equals(securityScheme))
      {
        securityProfileArgs = new MACSecurityProfileArgs(password, tool.getDigestAlgorithm());
      }
      else
      {
        throw new Exception("Unsupported security scheme: " + securityScheme);
      }

      // transformAndSign adds message_type to macArgs in place when the version has one. It
      // returns a new map with remapped keys, custom_ settings, profile arguments and the
      // signature fields.
      Map<String, String> finalArgs = getInstance().transformAndSign(macArgs, toolSettingArgs,
          profileArgs, securityScheme, securityProfileArgs, tool.getLtiVersion(), linkType);
      // Each final argument becomes one form parameter of the POST.
      postRequest = new PostMethod(attemptedUrl);
      for (Map.Entry<String, String> entry : finalArgs.entrySet())
      {
        postRequest.addParameter(entry.getKey(), entry.getValue());
      }

      try
      {
        hc.executeMethod(postRequest);
      }
      catch (SSLHandshakeException she)
      {
        // try to help out if this was thrown via the server-to-server communication federation setup
        if (usedServerToServer && StringUtil.notEmpty(httpsUrl))
        {
          LOG.logError("Server-to-server communication failed to "
              + postRequest.getURI().getURI()
              + ".  Attempting communication with the https url.  Note this error"
              + " was logged because the proxy tool descriptor contains the server-to-server"
              + " baseurl element.", she);
          // The https retry runs only after a handshake failure on the server-to-server URL and
          // only when an https URL is configured. The same request object is re-pointed and run
          // again, and any exception from that second attempt propagates.
          attemptedUrl = httpsUrl + url;
          postRequest.setURI(new URI(attemptedUrl, false));
          hc.executeMethod(postRequest);
        }
        else
        {
          throw she;
        }
      }

      // The trimmed body must equal one of the two fixed markers exactly. A null body or the error
      // marker gives false, and so does any other body, such as an HTML page.
      String result = postRequest.getResponseBodyAsString();
      if (result == null || result.trim().equals(AJAX_ERROR_RESPONSE))
      {
        return false;
      }
      else if (result.trim().equals(AJAX_SUCCESS_RESPONSE))
      {
        return true;
      }
      // Old/unexpected response
      return false;
    }
    catch (Exception e)
    {
      // Every failure is logged with the URL actually attempted, then rethrown for
      // sendSimpleRequestEx to classify as OTHER_ERROR.
      LOG.logError("Failed to communicate with the proxy tool server at " + attemptedUrl, e);
      throw e;
    }
    finally
    {
      // Release the connection once a request has been made.
      if (postRequest != null)
      {
        postRequest.releaseConnection();
      }
    }
  }

  /**
   * @param settings
   * @param macArgs
   */
  public void addSettingsToMacArgs(HashMap<String, String> settings, Map<String, String> macArgs)
  {
    // Copies settings into the target map, overwriting existing keys. Null or empty settings, and
    // entries with a null key or value, are ignored.
    if (settings == null || settings.size() == 0)
    {
      return;
    }
    for (Map.Entry<String, String> element : settings.entrySet())
    {
      String key = element.getKey();
      String value = element.getValue();
      if (key != null && value != null)
      {
        macArgs.put(key, value);
      }
    }
  }

  /**
   * @param urlArgs
   * @return the key/value pairs of the query string
   */
  public Map<String, String> extractArgsFromUrl(String urlArgs)
  {
    // Splits on '&' and then at the first '='. "a=1&flag&c=x=y" gives a=1 and c=x=y, while "flag"
    // has no '=' and is dropped. Values are kept as written, without URL decoding, a repeated key
    // keeps its last value, and null input gives an empty map.
    Map<String, String> postArgs = new HashMap<String, String>();
    if (urlArgs != null)
    {
      String args[] = urlArgs.split("&");
      for (String arg : args)
      {
        int eIndex = arg.indexOf('=');
        if (eIndex != -1)
        {
          String key = arg.substring(0, eIndex);
          String value = arg.substring(eIndex + 1);
          postArgs.put(key, value);
        }
      }
    }
    return postArgs;
  }

  /**
   * @param args
   * @param toolSettingArgs
   * @param profileArgs
   * @param securityScheme
   * @param securityProfileArgs
   * @param ltiVersion
   * @param linkType
   * @return the arguments to post, signed
   */
  public Map<String, String> transformAndSign(Map<String, String> args,
      Map<String, String> toolSettingArgs,
      Map<String, String> profileArgs,
      String securityScheme,
      SecurityProfileArgs securityProfileArgs,
      String ltiVersion,
      String linkType)
  {
    // A null version or "2.0-July08" skips message types, remapping and custom_ prefixes, and just
    // merges args, settings and profile arguments in that order.
    Map<String, String> finalArgs = new HashMap<String, String>(args.size());
    if (ltiVersion != null && !ltiVersion.equals("2.0-July08"))
    {
        // message_type is put into the caller's args map, so the remap table below can also rename
        // it.
        String messageType = LTIMapping.lookupMessageType(ltiVersion, linkType);
        if (messageType != null)
        {
          args.put("message_type", messageType);
        }
        // With a remap table, a key listed in it is renamed and any other key passes through
        // unchanged. If a table maps userid to user_id, then userid=u1 is posted as user_id=u1.
        Map<String, String> remaps = LTIMapping.lookupLinkArgumentRemapTable(ltiVersion, linkType);
        if (remaps == null)
          finalArgs.putAll(args);
        else
        {
          for (Map.Entry<String, String> entry : args.entrySet())
          {
            String key = entry.getKey();
            String value = entry.getValue();
            String newKey = remaps.get(key);
            if (newKey != null)
            {
              finalArgs.put(newKey, value);
            }
            else
              finalArgs.put(key, value);
          }
        }
        // Put in the tool settings and profile args
        // For LTI 1, we need to intercept all custom parameters, canonicalize them, and prepend with 'custom_'
        if (ltiVersion.equals("LTI-1p0"))
        {
          // LTI-1p0 posts only the canonical form: the key is lower-cased and every character
          // outside a-z, 0-9 and underscore becomes '_'. "Course Name" is posted as
          // custom_course_name.
          for (Map.Entry<String, String> entry : toolSettingArgs.entrySet())
          {
            finalArgs.put("custom_"
                + entry.getKey().toLowerCase().replaceAll("[^a-z0-9_]", "_"), entry
                .getValue());
          }
        }
        else
        {
         // Otherwise stamp the key down as provided with custom_ prepended, and also the
         // canonicalized form if it differs
         for (Map.Entry<String, String> entry : toolSettingArgs.entrySet())
         {
           // Other versions post custom_ plus the key as given, and also the canonical form when
           // it differs. "Course Name" gives custom_Course Name and custom_course_name, while
           // "level" gives only custom_level.
           String backwardVersion = "custom_"
                + entry.getKey().toLowerCase().replaceAll("[^a-z0-9_]", "_");
            String lti2Version = "custom_" + entry.getKey();
            finalArgs.put(lti2Version, entry.getValue());
            if(!lti2Version.equals(backwardVersion)) // only when the canonical form differs
            {
              finalArgs.put(backwardVersion, entry.getValue());
            }
          }            
        }
        // Profile arguments from the link URL's query are added last, so they overwrite any
        // argument or setting with the same name.
        finalArgs.putAll(profileArgs);
    }
    else
    {
      finalArgs.putAll(args);
      finalArgs.putAll(toolSettingArgs);
      finalArgs.putAll(profileArgs);
    }
    // A null scheme defaults to basic hashing.
    if (securityScheme == null)
    {
      securityScheme = "lti_basic_hash_message_security";
    }
    if (securityScheme.equals("lti_oauth_hash_message_security"))
    {
      generateMAC(finalArgs, securityScheme, securityProfileArgs);
    }
    else if (securityScheme.equals("lti_basic_hash_message_security"))
    {
      // The nonce and the millisecond timestamp are added before generateMAC, so they are in the
      // map it signs. mac is added afterwards, so it is not part of its own input.
      String timestamp = System.currentTimeMillis() + "";
      String nonce = UuidFactory.createUuid();
      finalArgs.put("nonce", nonce);
      finalArgs.put("timestamp", timestamp);
      String mac = generateMAC(finalArgs, securityScheme, securityProfileArgs);
      finalArgs.put("mac", mac);
    }
    else
    {
      // Unknown security scheme. Fallback to the basic security scheme.
      LOG.logError("Unknown security scheme requested: "
          + securityScheme
          + " - falling back to "
          + "lti_basic_hash_message_security",
          new Exception("forStackTrace"));
      // Signing falls back to the basic scheme; the exception passed to the log above only
      // supplies a stack trace.
      String timestamp = System.currentTimeMillis() + "";
      String nonce = UuidFactory.createUuid();
      finalArgs.put("nonce", nonce);
      finalArgs.put("timestamp", timestamp);
      String mac = generateMAC(finalArgs, "lti_basic_hash_message_security",
          securityProfileArgs);
      finalArgs.put("mac", mac);
    }
    return finalArgs;
  }

  /**
   * Generates the MAC token with the first registered security profile that supports the scheme.
   * @param args
   * @param securityScheme
   * @param securityProfileArgs
   * @return the token, or a random uuid if no profile could generate one
   */
  public String generateMAC(Map<String, String> args,
      String securityScheme,
      SecurityProfileArgs securityProfileArgs)
  {
    // Profiles registered under the extension point named below are tried in registry order, and
    // the first that supports the scheme makes the token. If none does, or a profile throws, the
    // error is logged and a random formatted UUID is returned in place of a signature.
    try
    {
      Collection<SecurityProfile> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
          "blackboard.platform.proxyToolSecurityProfile");
      for (SecurityProfile profile : extensions)
      {
        if (profile.supportsSecurityScheme(securityScheme))
        {
          return profile.generateMACAuthenticationToken(args, securityProfileArgs);
        }
      }
      LOG.logError("Invalid security scheme specified for MAC token generation: " + securityScheme);
    }
    catch (Exception e)
    {
      LOG.logError("Failed to generate authentication token.", e);
    }
    return UuidFactory.createFormattedUuid();
  }

  /**
   * @param args
   * @param securityScheme
   * @param securityProfileArgs
   * @return the token, or a random uuid if no profile could generate one
   */
  public String generateWebserviceAuthenticationToken(Map<String, String> args,
      String securityScheme,
      SecurityProfileArgs securityProfileArgs)
  {
    // Same lookup and fallback as generateMAC, but asks the profile for a web service
    // authentication token instead of a message MAC.
    try
    {
      Collection<SecurityProfile> extensions = ExtensionRegistryFactory.getInstance().getExtensions(
          "blackboard.platform.proxyToolSecurityProfile");
      for (SecurityProfile profile : extensions)
      {
        if (profile.supportsSecurityScheme(securityScheme))
        {
          return profile.generateWebserviceAuthenticationToken(args, securityProfileArgs);
        }
      }
      LOG.logError("Invalid security scheme specified for authentication token generation: "
          + securityScheme);
    }
    catch (Exception e)
    {
      LOG.logError("Failed to generate authentication token.", e);
    }
    return UuidFactory.createFormattedUuid();
  }

  /**
   * @param pt
   * @param reqEntitlement
   * @return 0 means good. 5 - no shared secret. 6 - bad entitlement. 7 - server error. 8 - server
   *         refused.
   */
  public int canProcessRequest(ProxyTool pt, String reqEntitlement)
  {
    // Checks run in a fixed order, and the first failure decides the code, so a user lacking the
    // entitlement gets 6 even when the tool has no secret. A null entitlement skips that check.
    // Code 0 needs a non-empty shared secret and a server that answered success or has no ping
    // link.
    if (reqEntitlement != null && !SecurityUtil.userHasEntitlement(reqEntitlement))
    {
      return 6;
    }
    if (!checkForNullPassword(pt))
    {
      return 5;
    }
    try
    {
      // An exception during the ping gives 7, and a non-success answer gives 8.
      if (checkServerAvailability(pt))
      {
        return 0;
      }
      else
      {
        return 8;
      }
    }
    catch (Exception e)
    {
      return 7;
    }
  }

  /**
   * @param proxyTool
   * @return whether the server answered the ping with success
   */
  private boolean checkServerAvailability(ProxyTool proxyTool) throws Exception
  {
    // With a ping link, the ping is sent as a normal event, so pending deferred events are flushed
    // first and a failed flush throws. Without a ping link, pending events are flushed directly,
    // their outcome is ignored, and the tool counts as available.
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "ping", null);
    if (link != null)
    {
      return sendSimpleRequestImpl(proxyTool, link.getUrl(), null, null, null, true, link
          .getLinkType());
    }
    if (proxyTool.getPendingEventsInd())
    {
      WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
      if (cl != null)
      {
        sendDeferredEvents(cl.getVendorId(), cl.getProgramId());
      }
    }
    return true;
  }


  /**
   * @param pt
   * @return true if the tool's client has a shared secret
   */
  private boolean checkForNullPassword(ProxyTool pt)
  {
    // Returns true only for a non-empty shared secret. A null tool or an unknown client returns
    // false, which canProcessRequest reports as code 5.
    if (pt == null)
    {
      LOG.logError("Proxy tool is null");
      return false;
    }
    WsClient wsClient = null;
    {
      WsServiceManager wsServiceManager = WsServiceManagerFactory.getInstance();
      wsClient = wsServiceManager.getClientById(pt.getWsClientId());
      if (wsClient == null)
      {
        return false;
      }
    }
    String secret = wsClient.getSharedSecret();
    if (secret != null && secret.length() > 0)
    {
      return true;
    }
    return false;
  }

  /**
   * @param ch
   * @return the state of the content handler's proxy tool, or null
   */
  public String getProxyToolState(ContentHandler ch)
  {
    // Gives null for a null handler or one with no proxy tool id; otherwise it returns the
    // manager's state for that tool.
    if (ch == null)
      return null;

    Id ptId = ch.getProxyToolId();
    if (ptId != null && !ptId.equals(Id.UNSET_ID))
    {
      return ProxyToolManagerFactory.getInstance().getState(ptId);
    }
    return null;
  }

  /**
   * Builds a default proxy tool application name from the vendor id and program id.
   * 
   * @param vendor vendor id
   * @param program program id
   * @return default proxy tool application name
   */
  public String buildDefaultProxyToolApplicationName(String vendor, String program)
  {
    // Vendor "v1" and program "p1" give "v1-p1"; a null part appears as "null" through string
    // concatenation.
    return vendor + "-" + program;
  }

  /**
   * synchronized on the singleton, so replays run one at a time within this JVM. The FileLock from
   * DeferredEventDAO is held for the whole load, replay and delete sequence and is released in
   * finally on every path.
   */
  public synchronized boolean sendDeferredEvents(String vendorId, String programId)
  {
    WsClient cl = WebserviceConfiguration.getClientByName(vendorId, programId);
    if (cl != null)
    {
      // An unknown client or tool means there is nothing to replay, which counts as success.
      ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolByWsClientId(
          cl.getId());
      if (pt != null)
      {
        FileLock fileLock = null;
        try
        {
          fileLock = DeferredEventDAO.getInstance().lockDeferredEvents(vendorId, programId);
          List<DeferredEvent> events = DeferredEventDAO.getInstance().loadDeferredEvents(vendorId,
              programId);
          if (events != null)
          {
            ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
            for (DeferredEvent de : events)
            {
              ContentHandler ch = null;
              // The handler is looked up from its stored handle so handler-specific links resolve.
              // An event whose link no longer exists is skipped and deleted with the rest.
              if (de.contentHandlerHandle != null)
              {
                ch = PlugInManagerFactory.getInstance().getContentHandler(de.contentHandlerHandle);
              }
              ProxyLink link = ptManager.loadLinkByType(pt.getId(), de.deferLinkType,
                  (ch == null ? null : ch.getId()));
              if (link != null)
              {
                Id course_id = null;
                Id content_id = null;
                // An id that fails to parse is logged and left null, so that event is replayed
                // without the override.
                if (de.courseId != null)
                {
                  try
                  {
                    course_id = Id.generateId(Course.DATA_TYPE, de.courseId);
                  }
                  catch (PersistenceException e)
                  {
                    LOG.logError("Error converting string to course id " + de.courseId, e);
                  }
                }
                if (de.contentId != null)
                {
                  try
                  {
                    content_id = Id.generateId(Content.DATA_TYPE, de.contentId);
                  }
                  catch (PersistenceException e)
                  {
                    LOG.logError("Error converting string to content id " + de.contentId, e);
                  }
                }
                // Replays pass false for handlingNormalEvents, so they start no further flush, and
                // they post the stored deferArgs unchanged.
                SimpleRequestResult result = sendSimpleRequestEx(pt, link.getUrl(), de.deferArgs,
                    course_id, content_id, false, link.getLinkType());
                // A FAILURE answer is not retried and the loop continues, but OTHER_ERROR stops
                // the replay at once. Returning here skips deleteDeferredEvents, so the whole
                // stored list, including events already sent in this pass, stays for the next
                // attempt.
                if (result == SimpleRequestResult.OTHER_ERROR)
                {
                  return false;
                }
              }
            }
            // All events are deleted together, and only after the whole list has been processed.
            DeferredEventDAO.getInstance().deleteDeferredEvents(vendorId, programId, pt);
          }
        }
        finally
        {
          DeferredEventDAO.getInstance().unlockDeferredEvents(fileLock);
        }
      }
    }
    return true;
  }

  /**
   * @param wsClientId
   * @param password
   * @param session
   * @return null on success, otherwise an error code
   */
  public String loginTool(Id wsClientId, String password, SessionVO session)
  {
    // The client must exist. An unavailable client returns WSFW011 before the password is checked.
    WsClient cl = WebserviceConfiguration.getWsClient(wsClientId);
    if (!cl.getAvailableInd())
    {
      return "WSFW011";
    }
    String sharedSecret = cl.getSharedSecret();
    // A missing shared secret never matches, even when no password is given.
    if (sharedSecret != null && StringUtil.isEqual(sharedSecret, password))
    {
      // On a match, the session is marked as a tool login for this client's vendor and program,
      // stamped with the current time and extended by 300. Any mismatch returns WSFW014.
      session.setLoginType("T"); // Tool login.
      session.setClientVendorId(cl.getVendorId());
      session.setClientProgramId(cl.getProgramId());
      session.setLoginTime(System.currentTimeMillis());
      session.extendLifetime(300L);
      session.setPassword(password);
      return null;
    }
    else
    {
      return "WSFW014";
    }
  }

  /**
   * sendSimpleRequestImpl compares the trimmed response body against these exact strings, and any
   * other body from the tool counts as failure.
   */
  private static final String AJAX_ERROR_RESPONSE = "<result>ERROR<result>";

  private static final String AJAX_SUCCESS_RESPONSE = "<result>SUCCESS<result>";

  /**
   * The singleton instance of the <code>ProxyToolUtil</code>
   * class.
   */
  private static final ProxyToolUtil _instance = new ProxyToolUtil();


  /** Log service instance */
  private static final LogService LOG = LogServiceFactory.getInstance();

}
