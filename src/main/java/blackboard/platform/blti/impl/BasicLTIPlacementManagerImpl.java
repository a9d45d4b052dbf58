/*
 * Manages Basic LTI placements and the platform records each type of placement needs. Loads go
 * straight to the placement DAO singleton. Each save method persists the placement, syncs an
 * existing content handler's availability, and then creates or updates a companion record: a
 * navigation application and course-tool navigation item for Application placements, or a content
 * handler for ContentHandler and ContentItemMessage placements. The insert-or-update decision is
 * made before the placement is persisted; new companions are built from the placement Id, while
 * existing ones are looked up by the placement's handles. Custom icons live in a per-placement
 * directory under the VI data directory, which updateIcon and the delete methods share through
 * removeFiles, and loadByCourse filters placements by the course's enabled tool settings.
 */
package blackboard.platform.blti.impl;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.LTIMessage;
import blackboard.data.blti.LTIResourceHandler;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.blti.BasicLTIPlacementDAO;
import blackboard.persist.blti.LTIMessageDAO;
import blackboard.persist.blti.LTIPlacementSearch;
import blackboard.persist.blti.LTIResourceHandlerDAO;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.util.FileUtil;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BasicLTIPlacementManagerImpl implements BasicLTIPlacementManager
{
  /**
   * Family assigned to the navigation item created for a new Application placement.
   */
  private static final String NAV_ITEM_FAMILY = "course_tools_area"; //$NON-NLS-1$
  private static final String NAV_ITEM_ENTITLEMENT = "course.tools.VIEW"; //$NON-NLS-1$
  /**
   * Icon file name used for new navigation applications and content handlers, and again when
   * updateIcon is called with no icon file.
   */
  private static final String DEFAULT_ICON = "link_on.gif"; //$NON-NLS-1$

  public BasicLTIPlacementManagerImpl()
  {
  }

  @Override
  public BasicLTIPlacement loadById(Id placementId, boolean heavy) throws KeyNotFoundException
  {
    // The flag only chooses between the DAO's loadHeavyById and loadById; a missing Id surfaces as
    // KeyNotFoundException either way.
    if (heavy)
    {
      return BasicLTIPlacementDAO.Factory.getInstance().loadHeavyById(placementId);
    }
    return BasicLTIPlacementDAO.Factory.getInstance().loadById(placementId);
  }

  @Override
  public List<BasicLTIPlacement> loadByDomainConfigId(Id domainConfigId)
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadByDomainConfigId(domainConfigId);
  }

  @Override
  public BasicLTIPlacement loadByContentHandle(String contentHandle) throws PersistenceException
  {
    // Resolves the content handler handle to its handler, reads the handler's placement Id, and
    // loads that placement without the heavy load; an unknown handle fails in the loader before
    // any placement lookup.
    final ContentHandler handler = ContentHandlerDbLoader.Default.getInstance().loadByHandle(contentHandle);
    final Id placementId = handler.getBasicLTIPlacementId();
    return loadById(placementId, false);
  }

  @Override
  public BasicLTIPlacement loadByHandle(String handle) throws KeyNotFoundException
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadByHandle(handle);
  }

  @Override
  public List<BasicLTIPlacement> loadByName(String name)
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadByName(name);
  }

  @Override
  public List<BasicLTIPlacement> loadByType(BasicLTIPlacement.Type type)
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadByType(type);
  }

  @Override
  public List<BasicLTIPlacement> loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    // Gathers placements reached two ways: through messages tied directly to the tool proxy, then
    // through messages under each of the proxy's resource handlers. Results are appended in that
    // order and the list is not de-duplicated.
    final List<BasicLTIPlacement> placements = new ArrayList<BasicLTIPlacement>();
    List<LTIMessage> messages = LTIMessageDAO.Factory.getInstance().loadByToolProxyId(toolProxyId);
    for (LTIMessage message : messages)
    {
      placements.addAll(BasicLTIPlacementDAO.Factory.getInstance().loadByLTIMessageId(message.getId()));
    }
    final List<LTIResourceHandler> resources = LTIResourceHandlerDAO.Factory.getInstance().loadByToolProxyId(toolProxyId);
    for (LTIResourceHandler resource : resources)
    {
      messages = LTIMessageDAO.Factory.getInstance().loadByResourceHandlerId(resource.getId());
      for (LTIMessage message : messages)
      {
        placements.addAll(BasicLTIPlacementDAO.Factory.getInstance().loadByLTIMessageId(message.getId()));
      }
    }
    return placements;
  }

  @Override
  public List<BasicLTIPlacement> loadByAuthorId(Id authorId)
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadByAuthorId(authorId);
  }

  @Override
  public List<BasicLTIPlacement> loadAll()
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadAll();
  }

  @Override
  public List<BasicLTIPlacement> loadBySearchCriteria(LTIPlacementSearch search)
  {
    return BasicLTIPlacementDAO.Factory.getInstance().loadBySearchCriteria(search);
  }

  @Override
  public void deleteById(Id placementId)
  {
    try
    {
      // The placement is loaded first so removeFiles can build its icon directory from the
      // placement's Id.
      final BasicLTIPlacement placement = loadById(placementId, false);
      removeFiles(placement);
      BasicLTIPlacementDAO.Factory.getInstance().deleteById(placementId);
    }
    catch (KeyNotFoundException e)
    {
      // A missing placement is logged at debug level and not rethrown, so deleting the same Id
      // twice does nothing the second time.
      LogServiceFactory.getInstance().logDebug("Placement was already deleted.", e); //$NON-NLS-1$
    }
  }

  @Override
  public void deleteByDomainConfigId(Id domainConfigId)
  {
    // Icon directories are removed one placement at a time, because the DAO's bulk delete that
    // follows knows only the domain config Id; an empty list still runs the bulk delete.
    final List<BasicLTIPlacement> placements = loadByDomainConfigId(domainConfigId);
    for (BasicLTIPlacement p : placements)
    {
      removeFiles(p);
    }
    BasicLTIPlacementDAO.Factory.getInstance().deleteByDomainConfigId(domainConfigId);
  }

  @Override
  public void saveToolPlacement(BasicLTIPlacement placement)
  {

    // Each save method accepts exactly one placement type and rejects others with
    // IllegalArgumentException before anything is persisted.
    if (placement.getType() != BasicLTIPlacement.Type.Application)
    {
      throw new IllegalArgumentException("Placement is not a tool placement"); //$NON-NLS-1$
    }
    try
    {
      // Captured before the persist call so the branch below still knows the placement was new;
      // the placement Id read after persisting feeds the new records' links and launch URL.
      final boolean isInsert = PersistUtil.willRequireInsert(placement.getId());
      // Tool placements are always stored with grading turned off, whatever the caller set.
      placement.setAllowGrading(false);
      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);
      // An Application placement normally has no content handler, so the lookup in this helper
      // usually ends in the ignored KeyNotFoundException.
      updateContentHandlerAvailability(placement);

      NavigationApplication app;
      NavigationItem navItem;
      // On insert, a navigation application and its course-tool item are built and tied together
      // by the application handle; the item's href is the launch URL with the course placeholder
      // left for later resolution.
      if (isInsert)
      {
        app = new NavigationApplication();
        app.setBasicLTIPlacementId(placement.getId());
        app.setApplication(placement.getApplicationHandle());
        app.setIsCourseTool(true);
        app.setIsOrgTool(true);
        app.setIsEnabledMask(new Mask(6));
        app.setLargeIcon(DEFAULT_ICON);

        navItem = new NavigationItem();
        navItem.setApplication(app.getApplication());
        navItem.setInternalHandle(placement.getNavItemHandle());
        navItem.setFamily(NAV_ITEM_FAMILY);
        navItem.setNavigationType(NavigationItem.NavigationType.COURSE);
        navItem.setComponentType(NavigationItem.ComponentType.COURSE_ENTRY);
        navItem.setHref(constructToolUrl(placement.getId()));
        navItem.setEntitlementUid(NAV_ITEM_ENTITLEMENT);
        navItem.setIsEnabledMask(new Mask(3));
      }
      else
      {
        // On update, both companions are loaded by the placement's handles; if either is missing,
        // the loader's exception is rethrown below as PersistenceRuntimeException.
        app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(placement.getApplicationHandle());
        navItem = NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(placement.getNavItemHandle());
      }
      // Name and description are copied on insert and on update alike, so renaming a placement
      // renames its navigation entries; the placement name serves as both label and name.
      app.setLabel(placement.getName());
      app.setDescription(placement.getDescription());
      app.setName(placement.getName());
      navItem.setLabel(placement.getName());
      navItem.setDescription(placement.getDescription());

      // The application is stored before the item that refers to it by application handle.
      NavigationApplicationDbPersister.Default.getInstance().persist(app);
      NavigationItemDbPersister.Default.getInstance().persist(navItem);
      // Only placements that carry a content handler trigger a refresh, so for this type the call has no effect.
      refreshCachedInfo(placement);
    }
    catch (ValidationException | PersistenceException e)
    {
      // Checked persistence and validation failures are rethrown unchecked, so callers see no
      // checked exceptions; the placement row persisted above is not rolled back here.
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void saveContentHandlerPlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu)
  {
    if (placement.getType() != BasicLTIPlacement.Type.ContentHandler)
    {
      throw new IllegalArgumentException("Placement is not a content handler placement."); //$NON-NLS-1$
    }
    try
    {
      final boolean isInsert = PersistUtil.willRequireInsert(placement.getId());
      // Unlike the tool and Content-Item saves, the placement's grading flag is kept as the caller
      // set it.
      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);
      updateContentHandlerAvailability(placement);

      ContentHandler ch;
      if (isInsert)
      {
        // A new handler gets create, modify and view actions, each pointing at a URL that carries
        // the placement Id, and may be copied and aligned.
        ch = new ContentHandler();
        ch.setBasicLTIPlacementId(placement.getId());
        ch.setHandle(placement.getContentHandlerHandle());
        ch.setAvailable(true);
        ch.canCopy(true);
        ch.setAlignable(true);
        ch.setHttpActionCreate(constructContentHandlerCreateUrl(placement.getId()));
        ch.setHttpActionModify(constructContentHandlerModifyUrl(placement.getId()));
        // The same launch URL serves the normal view and the CP view.
        final String viewUrl = constructContentHandlerViewUrl(placement.getId());
        ch.setHttpActionView(viewUrl);
        ch.setHttpActionCpView(viewUrl);
        ch.setIconList(DEFAULT_ICON);
        ch.setIconToolbar(DEFAULT_ICON);
      }
      else
      {
        ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
      }
      ch.setName(placement.getName());
      // The handler's type list is replaced on every save with one entry for the given menu, so
      // saving again with a different menu moves the handler rather than adding a second menu
      // entry.
      ch.setTypes(Collections.singletonList(new ContentHandlerType(menu, ContentHandlerType.CreateText.none)));
      ContentHandlerDbPersister.Default.getInstance().persist(ch);
      // Content handler placements trigger the plug-in loader refresh, so the new or changed
      // handler is picked up.
      refreshCachedInfo(placement);
    }
    catch (ValidationException | PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

  }

  @Override
  public void saveContentItemPlacement(BasicLTIPlacement placement)
  {
    if (placement.getType() != BasicLTIPlacement.Type.ContentItemMessage)
    {
      throw new IllegalArgumentException("Placement is not a Content-Item placement"); //$NON-NLS-1$
    }

    try
    {
      final boolean isInsert = PersistUtil.willRequireInsert(placement.getId());
      placement.setAllowGrading(false);
      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);
      updateContentHandlerAvailability(placement);

      ContentHandler ch;
      // A Content-Item handler exposes only a create action, which is the launch URL itself;
      // modify and view stay null, and it can be neither copied nor aligned.
      if (isInsert)
      {
        ch = new ContentHandler();
        ch.setBasicLTIPlacementId(placement.getId());
        ch.setHandle(placement.getContentHandlerHandle());
        ch.setAvailable(true);
        ch.canCopy(false);
        ch.setAlignable(false);
        final String viewUrl = constructContentHandlerViewUrl(placement.getId());
        ch.setHttpActionCreate(viewUrl);
        ch.setHttpActionModify(null);
        ch.setHttpActionView(null);
        ch.setHttpActionCpView(null);
        ch.setIconList(DEFAULT_ICON);
        ch.setIconToolbar(DEFAULT_ICON);
      }
      else
      {
        ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
      }
      ch.setName(placement.getName());
      // The menu is fixed to the more action here, unlike saveContentHandlerPlacement, which takes
      // it from the caller.
      ch.setTypes(Collections.singletonList((new ContentHandlerType(ContentHandlerType.ActionType.more,
                                                                    ContentHandlerType.CreateText.none))));
      ContentHandlerDbPersister.Default.getInstance().persist(ch);
      refreshCachedInfo(placement);
    }
    catch (ValidationException | PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void saveSystemPlacement(BasicLTIPlacement placement)
  {
    // System placements get no companion record and no loader refresh, and their persist runs
    // outside any try block.
    if (placement.getType() != BasicLTIPlacement.Type.System)
    {
      throw new IllegalArgumentException("Placement is not a System placement"); //$NON-NLS-1$
    }
    placement.setAllowGrading(false);
    BasicLTIPlacementDAO.Factory.getInstance().persist(placement);
    updateContentHandlerAvailability(placement);
  }

  @Override
  public void savePlacement(BasicLTIPlacement placement, ContentHandlerType.ActionType menu)
  {
    // The menu argument matters only for ContentHandler placements; any type without a case below
    // is neither persisted nor rejected.
    switch (placement.getType())
    {
      case Application:
        saveToolPlacement(placement);
        break;
      case ContentHandler:
        saveContentHandlerPlacement(placement, menu);
        break;
      case ContentItemMessage:
        saveContentItemPlacement(placement);
        break;
      case System:
        saveSystemPlacement(placement);
        break;
      default:
        break;
    }
  }

  // Keeps the content handler's availability in sync with the placement's availability.
  private void updateContentHandlerAvailability(BasicLTIPlacement placement)
  {
    try
    {
      // Looked up by the content handler handle; a handler whose availability already matches is
      // not written again, so a save only writes the handler when the value changes.
      ContentHandler handler = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement.getContentHandlerHandle());
      if (handler.isAvailable() != placement.isAvailable())
      {
        handler.setAvailable(placement.isAvailable());
        ContentHandlerDbPersister.Default.getInstance().persist(handler);
      }
    }
    catch (KeyNotFoundException e)
    {
      // The content handler may not have been created yet, so this can be thrown. That's okay.
    }
    catch (ValidationException | PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void updateIcon(BasicLTIPlacement placement, File iconFile)
  {
    try
    {
      // The placement's whole icon directory is cleared first, so the old icon is gone even when
      // iconFile is null; failures there are only logged.
      removeFiles(placement);

      if (iconFile != null)
      {
        try
        {
          // Target path is the VI data directory, then public/blti_icons, then the placement's
          // external Id, then the uploaded file's own name.
          final File newIconFile = new File(new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(),
                                                     String.format("/public/blti_icons/%s", placement.getId().toExternalString())), iconFile //$NON-NLS-1$
                                                                                                                                       .getName());
          // The file is moved, not copied, so the caller's file no longer exists at its old path
          // afterwards.
          FileUtil.moveFile(iconFile, newIconFile);
        }
        catch (IOException | FileSystemException e)
        {
          // A move failure is rethrown unchecked after the old directory was already removed, and
          // before the placement's icon field changes.
          throw new RuntimeException(e);
        }
      }
      // A null iconFile clears the placement's icon and puts DEFAULT_ICON on its companion record;
      // otherwise the companion gets the placement's icon URL, read after setIcon.
      placement.setIcon(iconFile != null ? iconFile.getName() : null);
      final String iconUrl = iconFile != null ? placement.getIconUrl() : DEFAULT_ICON;
      BasicLTIPlacementDAO.Factory.getInstance().persist(placement);

      // Only Application and ContentHandler placements carry the icon onto a companion record;
      // Content-Item and System placements keep only the placement's icon field.
      switch (placement.getType())
      {
        case Application:
          final NavigationApplication na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(placement
                                                                                                                    .getApplicationHandle());
          na.setLargeIcon(iconUrl);
          NavigationApplicationDbPersister.Default.getInstance().persist(na);
          break;
        case ContentHandler:
          final ContentHandler ch = ContentHandlerDbLoader.Default.getInstance().loadByHandle(placement
                                                                                                  .getContentHandlerHandle());
          ch.setIconList(iconUrl);
          ch.setIconToolbar(iconUrl);
          ContentHandlerDbPersister.Default.getInstance().persist(ch);
          break;
        default:
          break;
      }
      // Refreshes the plug-in loader for ContentHandler and ContentItemMessage placements,
      // including ContentItemMessage ones whose handler icon was not changed above.
      refreshCachedInfo(placement);
    }
    catch (ValidationException | PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public String getPreviewLink(Id placementId, Course course)
  {
    String launchLink;
    // With a course, the course launch URL is built with wrapped set to true and its course token
    // is resolved against that course through a base resolver extended with a CourseResolver;
    // without a course, a URL with no course parameter is returned unresolved.
    if (course != null)
    {
      final String viewUrl = constructCourseViewUrl(placementId, true);
      final Resolver resolver = Resolver.getBaseResolver();
      resolver.registerResolverComponent(new CourseResolver(course));
      launchLink = resolver.resolve(viewUrl);
    }
    else
    {
      launchLink = constructToolsViewUrl(placementId, true);
    }
    return launchLink;
  }

  @Override
  public List<BasicLTIPlacement> loadByCourse(Course course) throws PersistenceException
  {
    return loadByCourse(course, null);
  }

  @Override
  public List<BasicLTIPlacement> loadByCourse(Course course, BasicLTIPlacement.Type type) throws PersistenceException
  {
    List<BasicLTIPlacement> unfilteredPlacements;
    Set<Id> availablePlacements = new HashSet<Id>();

    // A null type loads every placement and accepts Ids from both the content handler and the
    // application tool settings. Application uses only application settings; any other type,
    // including System and ContentItemMessage, is checked against content handler settings.
    if (type == null)
    {
      unfilteredPlacements = loadAll();
      availablePlacements.addAll(getAvailableContentHandlerPlacements(course));
      availablePlacements.addAll(getAvailableApplicationPlacements(course));
    }
    else if (type.equals(BasicLTIPlacement.Type.Application))
    {
      unfilteredPlacements = loadByType(type);
      availablePlacements = getAvailableApplicationPlacements(course);
    }
    else
    {
      unfilteredPlacements = loadByType(type);
      availablePlacements = getAvailableContentHandlerPlacements(course);
    }

    final List<BasicLTIPlacement> filteredPlacements = new ArrayList<BasicLTIPlacement>();
    for (BasicLTIPlacement placement : unfilteredPlacements)
    {
      // A placement is kept only if the course has its tool enabled and the placement itself is
      // available; for example, an available placement whose course tool is turned off is dropped.
      if (availablePlacements.contains(placement.getId()) && placement.isAvailable())
      {
        filteredPlacements.add(placement);
      }
    }
    return filteredPlacements;
  }

  @Override
  public void setAvailability(List<Id> placementIds, boolean availability)
  {
    // Only the placements' availability is changed in bulk; content handler availability is synced
    // only by the save methods.
    BasicLTIPlacementDAO.Factory.getInstance().bulkUpdateAvailability(placementIds, availability);
  }

  private void refreshCachedInfo(BasicLTIPlacement placement) throws PersistenceException
  {
    // Content handler changes require the plug-in loader to refresh its cached info.
    if (placement.getType() == BasicLTIPlacement.Type.ContentHandler
        || placement.getType() == BasicLTIPlacement.Type.ContentItemMessage)
    {
      PersistenceServiceFactory.getInstance().getDbPersistenceManager().refreshLoader("PlugInDbLoader"); //$NON-NLS-1$
    }
  }

  /**
   * Errors are logged rather than thrown, so callers that delete placements or replace icons go on
   * after a failed directory delete.
   */
  private void removeFiles(BasicLTIPlacement placement)
  {
    try
    {
      // Remove the icon directory if it exists
      final File iconDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(),
                                    String.format("/public/blti_icons/%s", placement.getId().toExternalString())); //$NON-NLS-1$

      if (FileUtil.exists(iconDir))
      {
        FileUtil.delete(iconDir);
      }
    }
    catch (FileSystemException e)
    {
      final String m = String.format("An error occurred while deleting the custom icon for Basic LTI Placement '%s'", placement
                                                                                                                          .getName()); //$NON-NLS-1$
      LogServiceFactory.getInstance().logError(m, e);
    }
  }

  /**
   * These URL builders embed only the placement's external Id; the content and course tokens stay
   * in the stored URL for later substitution.
   */
  private String constructContentHandlerViewUrl(Id placementId)
  {
    return String.format("/webapps/blackboard/execute/blti/launchPlacement?blti_placement_id=%s&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@", //$NON-NLS-1$
                         placementId.toExternalString());
  }

  /**
   * The wrapped flag is written as true or false through Boolean.toString.
   */
  private String constructCourseViewUrl(Id placementId, Boolean wrapped)
  {
    return String.format("/webapps/blackboard/execute/blti/launchPlacement?blti_placement_id=%s&course_id=@X@course.pk_string@X@&wrapped=%s", //$NON-NLS-1$
                         placementId.toExternalString(), wrapped.toString());
  }

  private String constructToolsViewUrl(Id placementId, Boolean wrapped)
  {
    return String.format("/webapps/blackboard/execute/blti/launchPlacement?blti_placement_id=%s&wrapped=%s", //$NON-NLS-1$
                         placementId.toExternalString(), wrapped.toString());
  }

  private String constructContentHandlerModifyUrl(Id placementId)
  {
    return String.format("/webapps/blackboard/execute/blti/contentHandlerPlacement?cmd=edit&blti_placement_id=%s&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@", //$NON-NLS-1$
                         placementId.toExternalString());
  }

  private String constructContentHandlerCreateUrl(Id placementId)
  {
    return String.format("/webapps/blackboard/execute/blti/contentHandlerPlacement?cmd=create&blti_placement_id=%s&content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@", //$NON-NLS-1$
                         placementId.toExternalString());
  }

  private String constructToolUrl(Id placementId)
  {
    return String.format("/webapps/blackboard/execute/blti/launchPlacement?blti_placement_id=%s&course_id=@X@course.pk_string@X@", //$NON-NLS-1$
                         placementId.toExternalString());
  }

  private Set<Id> getAvailableContentHandlerPlacements(Course course) throws PersistenceException
  {
    // Looked up before the branch but used only by the Ultra path.
    final Id primaryNode = ToolSettingsUtil.getPrimaryNodeId(course, true);

    List<? extends ToolSettings> settings;
    // Ultra courses read content handler settings through the primary node, while other courses
    // read course-level tool settings.
    if (course.getUltraStatus().isUltra())
    {
      settings = ToolSettingsManagerFactory.getInstance().loadAllToolSettings(primaryNode, ToolSettings.Type.ContentHandler,
                                                                              true, false);
    }
    else
    {
      settings = ToolSettingsManagerFactory.getInstance().loadAllCourseToolSettings(course.getId(),
                                                                                    CourseToolSettings.CourseToolType.ContentHandler, true);
    }

    return getAvailablePlacements(settings);
  }

  private Set<Id> getAvailableApplicationPlacements(Course course) throws PersistenceException
  {
    // Application settings always come from course-level tool settings, Ultra or not.
    final List<? extends ToolSettings> settings = ToolSettingsManagerFactory.getInstance().loadAllCourseToolSettings(course
                                                                                                                         .getId(),
                                                                                                                     CourseToolSettings.CourseToolType.Application,
                                                                                                                     true);
    return getAvailablePlacements(settings);
  }

  private Set<Id> getAvailablePlacements(List<? extends ToolSettings> settings)
  {
    Id placementId;
    final Set<Id> availablePlacements = new HashSet<Id>();
    for (ToolSettings setting : settings)
    {
      placementId = getPlacementId(setting);
      // Settings whose placement Id is unset are skipped, as are placements whose tool
      // availability is not on, so ordinary tools never enter the set.
      if (placementId.getIsSet() && setting.getToolEnabledSetting().getAvailability().isOn())
      {
        availablePlacements.add(placementId);
      }
    }
    return availablePlacements;
  }

  private Id getPlacementId(ToolSettings setting)
  {
    final Id placementId;
    // A setting's content handler wins when present; otherwise the setting's application is
    // expected to exist.
    if (setting.getContentHandler() != null)
    {
      placementId = setting.getContentHandler().getBasicLTIPlacementId();
    }
    else
    {
      placementId = setting.getApplication().getBasicLTIPlacementId();
    }
    return placementId;
  }
}
