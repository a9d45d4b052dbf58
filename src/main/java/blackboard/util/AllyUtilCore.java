package blackboard.util;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.CourseToolUtil;
import blackboard.data.registry.SystemRegistryManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FailedToFindException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.text.content.ContentUtil;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * A collection of utilities for the Ally plugin. Contains code that is used by both course and cross-course operations.
 *
 */
public class AllyUtilCore
{
  /** Plugin vendor name */
  protected static final String ALLY_VENDOR                  = "bb";
  /** Ally plugin handle */
  protected static final String ALLY_HANDLE                  = "ally-integration";

  /** ally prefix for registry settings */
  public static final String ALLY_SETTINGS_PREFIX            = "ally_settings:";

  /** ally registry setting: base domain from which ally urls are generated **/
  public static final String ALLY_LTI_URL_KEY                = ALLY_SETTINGS_PREFIX + "lti_url";
  /** ally registry setting: can limit ally service usage to certain applications */
  public static final String ALLY_SERVICE_AVAILABLE_KEY      = ALLY_SETTINGS_PREFIX + "is_service_enabled";

  /** The data-attribute-name of ally's score indicator for xythos ids */
  public static final String ALLY_SCORE_INDICATOR_PROP_FOR_XYTHOS_ID_NAME = "data-ally-scoreindicator";

  /** Context attribute key used for XID references collected for AX elements */
  @VisibleForTesting
  static final String XID_REFERENCES_FOR_AX                               = "allyintegration.xid.references.for.ax";
  /** Beginning of the Ally AX placeholder */
  private static final String ALLY_SCORE_INDICATOR_OPENING                = "<span " + ALLY_SCORE_INDICATOR_PROP_FOR_XYTHOS_ID_NAME + "=\"";
  /** Ending of the Ally AX placeholder */
  private static final String ALLY_SCORE_INDICATOR_CLOSING                = "\"></span>";

  /** Feature toggle that turns on the feature Ally for development */
  private static final String DEV_FEATURE_FLAG_ALLY_INTEGRATION = "feature.ally.integration";

  private static final int DEV_FEATURE_FLAG_ALLY_INTEGRATION_MILESTONE_8 = 8;

  /** Regex pattern used to extract the base url from Ally's configured LTI url */
  private static final Pattern _baseUrlPattern = Pattern.compile("(^http[s]?://)?([^:^/]*)?");

  /**
   * This method asserts the Ally integration is installed, enabled and the Ally course tool is
   * available for the current course user.
   */
  public static boolean isAllyIntegrationAvailable()
  {
    // The checks short-circuit left to right, so the registry and the course tool are consulted
    // only when the plugin is installed and available. All three must hold.
    return isPluginAvailable() && isAllyFeatureTurnedOn() && isAllyToolAvailableForCurrentCourseUser();
  }

  /**
   * Checks if the plugin is installed, enabled and turned on.
   * The method can be used for content handlers that are outside of the course.
   * The "Ally Course Tool" is not asserted.
   */
  public static boolean isAllyIntegrationAvailableOutsideCourse()
  {
    // Same as isAllyIntegrationAvailable without the course tool check, so it can return true with
    // no course context.
    return isPluginAvailable() && isAllyFeatureTurnedOn();
  }

  private static boolean isPluginAvailable()
  {
    PlugIn plugin = PlugInManagerFactory.getInstance().getPlugIn(ALLY_VENDOR, ALLY_HANDLE, true);
    // A missing plugin and any status other than AVAILABLE both count as not available.
    return (plugin != null && plugin.getStatus() == PlugIn.Status.AVAILABLE);
  }

  private static boolean isAllyFeatureTurnedOn()
  {
    // The setting defaults to false, so an absent registry entry turns the service off.
    return SystemRegistryManager.Factory.getInstance().getBoolean(ALLY_SERVICE_AVAILABLE_KEY, false);
  }

  /**
   * @param xythosId
   * @return Ally score indicator tag for the given xythos id
   */
  public static String getAllyScoreIndicatorElement(String xythosId)
  {
    // The id goes through the same underscore prefixing as the reference lookups, so tag values
    // and stored references share one form.
    return ALLY_SCORE_INDICATOR_OPENING
        + ResourceUtil.prefixWithUnderscoreIfNotAlreadyTheCase(xythosId)
        + ALLY_SCORE_INDICATOR_CLOSING;
  }

  /**
   * The reference held in context is a map of content IDs to sets of xythos IDs.
   * Note, it is considered bad practice to save any kind of structure in context; however,
   * this function is intended to eliminate duplicate calls when resolving the URL of a file.
   * The context attribute is reset to null when the references are collected.
   *
   * @param cntId - representing Content Id the xid reference belongs to
   * @param xid - xythos id to add as a reference, does not allow duplicates.
   */
  public static void addXidReferenceForAx(String cntId, String xid)
  {
    Map<String, Set<String>> xidReferencesMapForAx = getXidReferencesMapForAx();
    // An absent attribute comes back as the immutable Collections.emptyMap(), which would reject
    // put. A fresh HashMap replaces it before any write.
    if (xidReferencesMapForAx.isEmpty())
    {
      xidReferencesMapForAx = new HashMap<>();
    }
    // Null and empty content ids all map to the null key, which HashMap accepts.
    // hasXidReferenceForAx resolves ids the same way.
    String cntIdResolved = StringUtil.isEmpty(cntId) ? null : ResourceUtil.prefixWithUnderscoreIfNotAlreadyTheCase(cntId);
    Set<String> xidRefsForCnt = xidReferencesMapForAx.get(cntIdResolved);
    if (null == xidRefsForCnt)
    {
      xidRefsForCnt = new HashSet<>();
    }
    // Context is written back only when the xid is new. A duplicate leaves the attribute
    // unchanged, and a stored set is never empty.
    if (xidRefsForCnt.add(ResourceUtil.prefixWithUnderscoreIfNotAlreadyTheCase(xid))) //only allow values that are not yet in the set
    {
      xidReferencesMapForAx.put(cntIdResolved, xidRefsForCnt); //just to be sure, the modified set is put in map at the given cnt id
      setXidReferencesMapForAx(xidReferencesMapForAx);
    }
  }

  /**
   * @return the map of content IDs to xythos IDs representing the references
   * collected for AX elements.  For a given content, the set of xythos IDs must be not be null,
   * however if no xythos ID is present, then content ID is also not present then. If no
   * references were found empty map will be returned.
   */
  public static Map<String, Set<String>> getXidReferencesMapForAx()
  {
    @SuppressWarnings("unchecked")
    Map<String, Set<String>> xidReferencesMapForAx = (Map<String, Set<String>>) ContextManagerFactory.getInstance()
        .getContext().getAttribute(XID_REFERENCES_FOR_AX);
    // The empty map returned when nothing is stored must not be modified. A stored map is returned
    // as is, so changes to it reach the context.
    return (null == xidReferencesMapForAx) ? Collections.emptyMap() : xidReferencesMapForAx;
  }

  /**
   * Restores the xid references to the given map. If an empty map is given, the references are cleared.
   * @param xidRefsToRestoreTo
   */
  public static void restoreXidReferencesMapForAx(Map<String, Set<String>> xidRefsToRestoreTo)
  {
    // An empty map clears the attribute to null rather than storing an empty structure. This keeps
    // "empty result" meaning "nothing stored".
    setXidReferencesMapForAx(xidRefsToRestoreTo.isEmpty() ? null : xidRefsToRestoreTo);
  }

  private static void setXidReferencesMapForAx(Map<String, Set<String>> xidRefsToSet)
  {
    ContextManagerFactory.getInstance().getContext().setAttribute(XID_REFERENCES_FOR_AX, xidRefsToSet);
  }

  /**
   * Asserts a reference for this xythos id exist for the given content.
   * @param cntId - content id to which the xythos id is also associated
   * @param xid - xythos id
   * @return true if the xythos id is referenced for the given content
   */
  public static boolean hasXidReferenceForAx(String cntId, String xid)
  {
    // Resolved exactly as in addXidReferenceForAx; without matching normalization a stored
    // reference would not be found.
    String cntIdResolved = StringUtil.isEmpty(cntId) ? null : ResourceUtil.prefixWithUnderscoreIfNotAlreadyTheCase(cntId);
    Map<String, Set<String>> xidReferencesMapForAx = getXidReferencesMapForAx();
    Set<String> xidRefsForCnt = xidReferencesMapForAx.get(cntIdResolved);
    return (null != xidRefsForCnt
            && xidRefsForCnt.contains(ResourceUtil.prefixWithUnderscoreIfNotAlreadyTheCase(xid)));
  }

  /**
   * Removes xid map from context and returns collected xids of all content in a set
   * @return collection of all xids collected for the ax ebase placeholder
   */
  public static Set<String> collectXidReferencesForAx()
  {
    // The map is read before the attribute is reset. Reversing these two steps would always return
    // an empty set.
    Map<String, Set<String>> xidReferencesMapForAx = getXidReferencesMapForAx();
    //the reference map in context gets reset here; the collected references are returned below
    setXidReferencesMapForAx(null);
    Set<String> xidReferencesForAx = new HashSet<>();
    // Ids from all contents are merged, so an xid referenced under two contents appears once.
    xidReferencesMapForAx.values().forEach(xidReferencesForAx::addAll);
    return xidReferencesForAx;
  }

  /**
   * This method does not check if the Ally plugin is installed, enabled or turned on; it assumes all these conditions are met.
   * It checks if the Ally course tool is available for the current user in the current course.
   *
   * @return true if there is a course context and user and the Ally course tool is available for the current course user.
   */
  public static boolean isAllyToolAvailableForCurrentCourseUser()
  {
    boolean isAvailable = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();

    try
    {
      // Without a context, a course in it, or a user, the tool is reported unavailable without a
      // lookup.
      if(ctx != null && ctx.hasCourseContext() && ctx.getUser() != null)
      {
        // This is the course tool handle, which differs from the plugin handle ALLY_HANDLE.
        isAvailable = CourseToolUtil.isToolAvailableForCurrentCourseUser("bb-ally-integration");
      }
    }
    catch (PersistenceException pe)
    {
      // LOG the error and leave isAvailable as initialized (false)
      LogServiceFactory.getInstance().logError("Could not assert availability of the Ally service", pe);
    }
    // A persistence failure is logged and reported as unavailable rather than thrown.
    return isAvailable;
  }

  /**
   * Determines the Xythos id of the single file attachment of the given content.
   * Content with a single file attachment in storage uses that file's Xythos id.
   * Image content with more than one file is checked against the files referenced in its body and the first referenced file is selected.
   *
   * @param request used to create content file url
   * @param content to check for content file attachments
   * @param optionalSingleContentFile to be used for processing when provided, instead of loading the content files from the DB.
   * @return if applicable, Xythos id of the content attachment that is not yet referenced for the content. Otherwise null is returned.
   * @throws PersistenceException
   * @throws FileSystemException
   */
  public static String processAxPlaceholders(HttpServletRequest request, Content content,
    Optional<ContentFile> optionalSingleContentFile) throws PersistenceException, FileSystemException
  {
    // The result stays null for zero files, for more than one non-image file, for an empty xid,
    // and for an xid already referenced for this content.
    String xythosIdForSingleContentAttachment = null;
    List<ContentFile> contentFileList;
    if(optionalSingleContentFile.isPresent())
    {
      contentFileList = new ArrayList<>();
      contentFileList.add(optionalSingleContentFile.get());
    }
    else
    {
      contentFileList = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId());
    }

    // Only image content is narrowed. Other content with several files keeps them all and so
    // yields null below.
    if(contentFileList.size() > 1 && isImageContent(content))
    {
      //If there's more than one file select the file which is referenced in the body.
      contentFileList = getContentFileInUseForImageContent(request, content, contentFileList);
    }

    // An image whose body references none of its files is narrowed to an empty list and yields
    // null.
    if(contentFileList.size() == 1)
    {
      ContentFile contentFile = contentFileList.get(0);
      try
      {
        String contentFileUrl = ContentUtil.getContentFileUrl(request, content, contentFile);
        String xythosIdForFileContent = ContentUtil.getXythosIdFromContentFileUrl(contentFileUrl);
        if (StringUtil.notEmpty(xythosIdForFileContent)
        && !hasXidReferenceForAx(content.getId().getExternalString(), xythosIdForFileContent))
        {
          xythosIdForSingleContentAttachment = xythosIdForFileContent;
        }
      }
      //The attachment file referenced by the content may not be found in storage; these cases are ignored.
      //Known causes are not reported, other causes are logged.
      catch(Throwable t)
      {
        // Any failure resolving the file URL or xid leaves the result null. The thread-death check
        // runs before anything else is done with the throwable.
        ExceptionUtil.checkForThreadDeath(t);
        // Only the cause is inspected. A throwable without a cause is never logged, and neither is
        // one caused by a missing file or key.
        if (t.getCause() != null && !(t.getCause() instanceof FailedToFindException) &&
            !(t.getCause() instanceof KeyNotFoundException))
        {
          LogServiceFactory.getInstance().logError("Could not add Ally menu item for contentFile with id " + contentFile.getId().toExternalString(), t.getCause());
        }
      }
    }

    return xythosIdForSingleContentAttachment;
  }

  /**
   * Returns at most one file: the first in list order whose xid appears in the body text. The list
   * passed in is not modified; a new list is returned.
   */
  public static List<ContentFile> getContentFileInUseForImageContent(HttpServletRequest request, Content content, List<ContentFile> contentFileList) throws FileSystemException
  {
    List<ContentFile> contentFilesInUse = new ArrayList<>();
    Set<String> xythosIds = ContentSystemServiceExFactory.getInstance()
        .getNavigationManager().parseWebDavVTBETextList(content.getBody().getText());
    for (ContentFile contentFile : contentFileList)
    {
      // Each file's URL is built and parsed in turn, and the loop stops at the first match so the
      // rest are not resolved.
      String xid = ContentUtil.getXythosIdFromContentFileUrl(ContentUtil.getContentFileUrl(request, content, contentFile));
      if (xythosIds.contains(xid))
      {
        contentFilesInUse.add(contentFile);
        break;
      }
    }
    contentFileList = contentFilesInUse;
    return contentFileList;
  }

  /**
   * The registry setting value ally_settings:lti_url holds the fully qualified url where
   * LTI launches to get the html for the Ally sidecar and javascript. This will return
   * the base url for the Ally server in question.
   *
   * @return the domain where LTI that serves the Ally html is
   */
  public static String getAllyServerBaseUrlFromLtiUrl()
  {
    // An unset registry value becomes "" and reaches getBaseUrl's empty check.
    return getBaseUrl(
            SystemRegistryManager.Factory.getInstance().getPersistentString(
                    AllyUtilCore.ALLY_LTI_URL_KEY, ""));
  }

  /**
   * This will remove the protocol from url and return the base url for the Ally server.
   *
   * @param fullUrl includes full url
   * @return the domain where LTI that serves the Ally html is
   */
  public static String getBaseUrl(String fullUrl)
  {
    // Null and empty input both return "".
    if(StringUtil.isEmpty(fullUrl))
    {
      return "";
    }

    String baseUrl = null;
    Matcher matcher = _baseUrlPattern.matcher(fullUrl);
    if(matcher.find())
    {
      baseUrl = matcher.group(2);
    }

    // When nothing precedes the first ':' or '/', as in "/lti", group 2 is empty and the input is
    // returned unchanged.
    return StringUtil.notEmpty(baseUrl) ? baseUrl : fullUrl;
  }

  /**
   * Checks if the content handler of the given content is the image handler.
   *
   * @param content object that holds the content handler reference
   * @return true if content handler is an image handler otherwise false
   */
  public static boolean isImageContent(Content content)
  {
    // Null content is not image content.
    return ((content != null) && ContentHandlerInfo.Image.getHandle().equals(content.getContentHandler()));
  }

  public static boolean isMilestoneEightEnabled()
  {
    return isMilestoneEnabled(DEV_FEATURE_FLAG_ALLY_INTEGRATION_MILESTONE_8);
  }

  private static boolean isMilestoneEnabled(int milestone)
  {
    return GeneralUtil.isDevelopmentFeatureEnabled(DEV_FEATURE_FLAG_ALLY_INTEGRATION + ".milestone." + milestone);
  }
}
