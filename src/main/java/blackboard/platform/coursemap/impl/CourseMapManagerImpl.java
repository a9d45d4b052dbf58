package blackboard.platform.coursemap.impl;

import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.coursemap.MapItem;
import blackboard.data.coursemap.impl.CourseMapCache;
import blackboard.data.coursemap.impl.CourseMapData;
import blackboard.data.coursemap.impl.MapItemFactory;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseMapManagerImpl implements CourseMapManager {

	private static final String LOAD_COMPLETE = "LoadComplete";

	@Override
	public List<MapItem> getItems(Id parentMapItemId, Course course, User user, CourseMembership courseMembership,
			boolean recursive) throws PersistenceException {
		return getItems(parentMapItemId, course, user, courseMembership, recursive, false);
	}

	@Override
	public List<MapItem> getItems(Id parentMapItemId, Course course, User user, CourseMembership courseMembership,
			boolean recursive, boolean isOpenInParentWindow) throws PersistenceException {

		List<MapItem> result = new ArrayList<MapItem>();
		// The whole map is preloaded only for a recursive request from the root; any other request
		// builds a partial cache that is filled in lazily.
		CourseMapData data = getCourseMapData(course, user, parentMapItemId == null && recursive);

		if (parentMapItemId == null) {
			// get root toc items
			List<CourseToc> tocs = data.getCourseTocs();
			// A failure on one TOC is logged and skipped so the remaining TOCs are still returned.
			for (CourseToc toc : tocs) {
				try {
					MapItem cToc = MapItemFactory.create(toc, user, courseMembership, data, recursive, isOpenInParentWindow);
					if (cToc != null) {
						result.add(cToc);
					}
				} catch (Exception e) {
					String str = "An error occurred while loading the toc named \"%s\" in course \"%s\"";
					LogService logSvc = LogServiceFactory.getInstance();
					logSvc.logError(String.format(str, toc.getLabel(), course.getId()), e);
				}
			}

		} else {
			DataType dataType = parentMapItemId.getDataType();
			if (dataType.equals(Content.DATA_TYPE)) {
				// get content items
				Content parent = data.getContent(parentMapItemId);
				// Content that is not in the cache yet is loaded and cached together with any
				// children it already holds.
				if (parent == null) {
					parent = loadContent(parentMapItemId);
					cacheContent(data, parent);
				}
				if (parent.getIsFolder()) {
					ContentFolder folder = (ContentFolder) parent;
					boolean shouldLoad = true;

					// better check if loaded before
					if (isTreeComplete(folder)) {
						shouldLoad = false;
					} else {
						// check another possibility - if we're not recursive &
						// cache has children
						if (!recursive && folder.getChildren().size() != 0) {
							shouldLoad = false;
						}
					}

					if (shouldLoad) {
						// A folder with no children is flagged complete so the empty result is not
						// queried again. Recursive loads clear the folder's cached children first,
						// because treeify appends and would otherwise duplicate children already
						// attached by a non-recursive load.
						List<Content> children = loadChildContent(parent.getId(), recursive);
						if (children.size() == 0) {
							// add bb attr to indicate we've checked it for
							// complete tree
							markTreeAsComplete(folder);
						} else {
							cacheContent(data, children);
							if (recursive) {
								folder.removeAllChildren();
							}
							treeify(folder, children, recursive);
						}
					}

					for (Content c : folder.getChildren()) {
						MapItem cToc = MapItemFactory.create(c, user, isContentInLesson(parent.getId(), data), data,
								recursive);
						if (cToc != null) {
							result.add(cToc);
						}
					}

				}

			} else if (dataType.equals(StaffInfo.DATA_TYPE)) {
				// get staff info items
				StaffInfo parent = data.getStaffInfo(parentMapItemId);
				if (parent.getIsFolder()) {
					StaffInfoFolder folder = (StaffInfoFolder) parent;
					List<StaffInfo> children = folder.getChildren();
					if (children.size() > 0) {
						for (StaffInfo child : children) {
							MapItem cToc = MapItemFactory.create(child, data, false);
							if (cToc != null) {
								result.add(cToc);
							}
						}
					}
				}

			} else if (dataType.equals(NavigationItem.DATA_TYPE)) {
				// get items in control area
				NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadById(parentMapItemId);
				NavigationItemControl nic = NavigationItemControl.createInstance(navItem);

				// preemptively populate cache with control area items if they
				// are not yet cached
				String application = navItem.getApplication();

				// Each control-area list is loaded only when it is still null, so a list that was
				// loaded but came back empty is not reloaded. Only the list for this navigation
				// item's application is loaded.
				if (application.equals(CourseNavigationApplicationType.DISCUSSION_BOARD.getApplicationString())
						&& data.getForums() == null) {
					data.setForums(loadDiscussionForums(course.getId()));
				} else if (application.equals(CourseNavigationApplicationType.GROUPS.getApplicationString())
						&& data.getGroups() == null) {
					data.setGroups(loadGroups(course.getId()));
				} else if (application.equals(CourseNavigationApplicationType.COLLAB.getApplicationString())
						&& data.getCollabSessions() == null) {
					data.setCollabSessions(loadCollabSessions(course.getId()));
				}

				List<MapItem> children = MapItemFactory.getNavigationItemChildren(nic, user, courseMembership, data,
						false);
				// If the factory returns null, the empty result list is returned instead.
				if (children != null) {
					result = children;
				}
			}
		}

		return result;
	}

	@Override
	public void invalidateCache(Id courseId) {
		CourseMapCache.getInstance().flushCourseMapData(courseId);

	}

	private CourseMapData getCourseMapData(Course course, User user, boolean preloadEntireMap)
			throws PersistenceException {
		// get the cache for the given context
		CourseMapCache cache = CourseMapCache.getInstance();
		CourseMapData result = cache.getCourseMapData(course.getId());

		// keep the cached course availability current
		if (result != null) {
			// Course availability can change while cached data lives on, so the cached course
			// copies the caller's current value on every request.
			result.getCourse().setIsAvailable(course.getIsAvailable());
		}

		// retrieve content based on the cache state and the request
		if (result == null || !result.isContainsEntireMap() && preloadEntireMap) {
			result = initializeCourseMapData(course, user, preloadEntireMap);
		}

		// make sure the content view status for the current user has been
		// cached
		if (result.getUserContentStatusMap(user.getId()) == null) {
			initializeUserContentStatusMap(result, course, user);
		}

		return result;
	}

	private synchronized void initializeUserContentStatusMap(CourseMapData data, Course course, User user)
			throws PersistenceException {
		// load content status for the given course and user
		Map<Id, ContentStatus> statusMap = new HashMap<Id, ContentStatus>();
		List<ContentStatus> contentStatus = ContentStatusDbLoader.Default.getInstance().loadByCourseIdAndUserId(
				course.getId(), user.getId());
		for (ContentStatus status : contentStatus) {
			statusMap.put(status.getContentId(), status);
		}

		// put the results into the context object
		data.setUserContentStatusMap(user.getId(), statusMap);
	}

	/**
	 * The new data always replaces whatever is cached for the course, and a partial map records
	 * containsEntireMap as false. Only the TOC targets and the staff info tree are loaded up
	 * front, and other content is loaded on demand.
	 */
	private synchronized CourseMapData initializeCourseMapData(Course course, User user, boolean preloadEntireMap)
			throws PersistenceException {
		CourseMapData result = new CourseMapData(course);

		// attach the appropriate TOCs
		List<CourseToc> courseTocs = CourseTocDbLoader.Default.getInstance().loadAvailableByCourseId(course.getId(),
				user.getId(), null);
		result.setCourseTocs(courseTocs);
		// module pages are always enabled
		result.setModulePageEnabled(true);
		// store the current entire map status
		result.setContainsEntireMap(preloadEntireMap);

		if (preloadEntireMap) {
			preloadMapData(result, user);
		} else {
			// cache the content targeted by content-type TOC items
			for (CourseToc toc : courseTocs) {
				CourseToc.Target target = toc.getTargetType();
				// Only content-targeting TOCs are cached here, so expanding them later finds their
				// content without another load.
				if (target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM) {
					Content c = loadContent(toc.getContentId());
					cacheContent(result, c);
				}
			}

			// always get the root staff info and add to cache.
			StaffInfo topStaffInfo = loadRootStaffInfo(course.getId());
			result.setRootStaffInfo(topStaffInfo);
			cacheStaffInfo(result, topStaffInfo);
		}

		// put the result in the cache
		CourseMapCache.getInstance().setCourseMapData(course.getId(), result);

		return result;
	}

	/**
	 * Loads everything the map can show in one pass, including the forums, groups and collab
	 * sessions that control areas would otherwise load lazily.
	 */
	private void preloadMapData(CourseMapData data, User user) throws PersistenceException {
		Id courseId = data.getCourse().getId();

		// get all course content
		List<Content> allContent = loadAllCourseContent(courseId, user.getId());
		cacheContent(data, allContent);

		// get the root staff info
		StaffInfo topStaffInfo = loadRootStaffInfo(courseId);
		data.setRootStaffInfo(topStaffInfo);
		cacheStaffInfo(data, topStaffInfo);

		// preemptively populate the following for future use in control area
		// caching
		data.setForums(loadDiscussionForums(courseId));
		data.setGroups(loadGroups(courseId));
		data.setCollabSessions(loadCollabSessions(courseId));
	}

	private List<Content> loadAllCourseContent(Id courseId, Id userId) throws PersistenceException {
		return ContentDbLoader.Default.getInstance().loadMapView(userId, courseId, null);
	}

	private List<Content> loadChildContent(Id contentId, boolean recursive) throws PersistenceException {
		// The recursive load returns the parent itself as the first element; dropping it keeps
		// treeify from adding the parent as its own child. An empty list is returned unchanged.
		if (recursive) {
			List<Content> list = ContentDbLoader.Default.getInstance().loadListById(contentId, null, false);
			// remove first content (parent) from list for tree efficiency
			if (list.size() > 0) {
				list.remove(0);
			}
			return list;
		} else {
			return ContentDbLoader.Default.getInstance().loadChildren(contentId, false, null);
		}
	}

	/**
	 * Attaches only children whose parent is the root or a folder already attached earlier in the
	 * list, so children must come after their parent folder; an entry whose parent has not been
	 * seen yet is silently dropped. When markAsComplete is true, every folder reached is flagged
	 * so later calls skip reloading it.
	 */
	private void treeify(ContentFolder parent, List<Content> children, boolean markAsComplete) {
		// build a parent map
		HashMap<Id, ContentFolder> parents = new HashMap<Id, ContentFolder>();
		parents.put(parent.getId(), parent);
		// now we will put all the children into the main parent
		for (Content child : children) {
			ContentFolder folder = parents.get(child.getParentId());
			if (folder != null) {
				folder.addContent(child);
				// add to parent map if folder
				if (child.getIsFolder()) {
					ContentFolder childFolder = (ContentFolder) child;
					parents.put(child.getId(), childFolder);
				}
			}
		}

		if (markAsComplete) {
			for (ContentFolder folder : parents.values()) {
				markTreeAsComplete(folder);
			}
		}
	}

	private boolean isTreeComplete(ContentFolder folder) {
		// A folder that was never flagged counts as incomplete.
		Boolean isComplete = folder.getBbAttributes().getBoolean(LOAD_COMPLETE);
		if (isComplete == null) {
			return false;
		} else {
			return isComplete.booleanValue();
		}
	}

	private void markTreeAsComplete(ContentFolder folder) {
		folder.getBbAttributes().setBoolean(LOAD_COMPLETE, true);
	}

	private Content loadContent(Id contentId) throws PersistenceException {
		return ContentDbLoader.Default.getInstance().loadById(contentId);
	}

	/**
	 * Walks up the parent chain through cached content only. It is true if this item or any cached
	 * ancestor is a lesson, and it stops at the first ancestor that is not cached.
	 */
	private boolean isContentInLesson(Id contentId, CourseMapData data) {
		boolean result = false;
		Content c = data.getContent(contentId);
		if (c != null) {
			result = c.getIsLesson() || isContentInLesson(c.getParentId(), data);
		}
		return result;
	}

	private void cacheContent(CourseMapData data, List<Content> list) {
		if (list != null && list.size() > 0) {
			for (Content content : list) {
				cacheContent(data, content);
			}
		}
	}

	/**
	 * Caches the content and, recursively, any children a folder already holds in memory, so
	 * nested folders are indexed as well.
	 */
	private void cacheContent(CourseMapData data, Content content) {
		data.addContent(content);
		if (content instanceof ContentFolder) {
			cacheContent(data, ((ContentFolder) content).getChildren());
		}
	}

	/**
	 * When the course has no root staff info folder, an available root folder is created and
	 * persisted, so this method can write to the database. A ValidationException is wrapped in a
	 * PersistenceException, and the PersistenceException is unwrapped from the
	 * PrivilegedActionException so callers see the original exception type.
	 */
	private StaffInfo loadRootStaffInfo(final Id courseId) throws PersistenceException {
		// This needs to run inside a doPrivileged because we possibly need to
		// make a StaffInfo object
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<StaffInfo>() {
				@Override
				public StaffInfo run() throws PersistenceException {
					StaffInfo result = StaffInfoDbLoader.Default.getInstance().loadFolderByCourseId(courseId, null,
							false);
					if (result == null) {
						result = new StaffInfo();
						result.setCourseId(courseId);
						result.setIsFolder(true);
						result.setIsAvailable(true);
						try {
							StaffInfoDbPersister.Default.getInstance().persist(result, null);
						} catch (ValidationException e) {
							throw new PersistenceException(e);
						}
					}
					return result;
				}
			});
		} catch (PrivilegedActionException e) {
			if (e.getCause() instanceof PersistenceException) {
				throw (PersistenceException) e.getCause();
			} else {
				throw new PersistenceException(e);
			}
		}
	}

	private void cacheStaffInfo(CourseMapData data, StaffInfo s) {
		data.addStaffInfo(s);
		if (s instanceof StaffInfoFolder) {
			StaffInfoFolder f = (StaffInfoFolder) s;
			for (StaffInfo child : f.getChildren()) {
				cacheStaffInfo(data, child);
			}
		}
	}

	/**
	 * The forums are reached through the course's single conference.
	 */
	private List<Forum> loadDiscussionForums(Id courseId) throws PersistenceException {
		// need to retrieve all forums via one conference
		final Conference c = ConferenceDbLoader.Default.getInstance().loadByCourseId(courseId);

		// return the forums
		return ForumDbLoader.Default.getInstance().loadByConferenceId(c.getId());
	}

	/**
	 * Returns the list of collab sessions associated with the specified course.
	 * 
	 * @return The list of collab sessions associated with the specified course.
	 * @throws PersistenceException If an error occurs loading the requested list.
	 */
	public List<CollabSession> loadCollabSessions(Id courseId) throws PersistenceException {
		return CollabSessionDbLoader.Default.getInstance().loadByCourseId(courseId, false);
	}

	/**
	 * Returns the list of group objects associated with the specified course.
	 * 
	 * @return The list of group objects associated with the specified course.
	 * @throws PersistenceException If an error occurs loading the requested list.
	 */
	public List<Group> loadGroups(Id courseId) throws PersistenceException {
		return GroupDbLoader.Default.getInstance().loadByCourseId(courseId);
	}
}
