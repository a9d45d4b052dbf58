/*
 * Builds a course's menu items from the course map and picks where users enter the course. The
 * Context overloads only pull the course, user and membership out of the context and call the
 * explicit versions. loadCourseEntryPoints filters the full menu with isPotentialEntryPoint, and
 * getCourseEntryPoint then picks one item from that filtered list. The content view methods read
 * the course's default view and write a new one through the course loader and persister.
 */
package blackboard.platform.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.course.CourseDesignManager;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.coursemenu.CourseTocManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class CourseDesignManagerImpl implements CourseDesignManager
{
    /* (non-Javadoc)
     * @see blackboard.platform.course.CourseDesignManager#loadCourseToc(blackboard.platform.context.Context)
     */
    @Override
    public List<CourseTocItem> loadCourseToc(Context ctx) throws PersistenceException
    {
        return loadCourseToc(ctx.getCourse(), ctx.getUser(), ctx.getCourseMembership());
    }

    @Override
    public List<CourseTocItem> loadCourseToc(Course course, User user, CourseMembership cm) throws PersistenceException
    {
        List<CourseTocItem> result = new ArrayList<CourseTocItem>();
        CourseMapManager cmm = CourseMapManagerFactory.getInstance();
        // Every returned map item is cast to CourseTocItem, so a MapItem of any other type would
        // raise ClassCastException.
        List<MapItem> mapItems = cmm.getItems(null, course, user, cm, false);

        for ( MapItem m : mapItems )
            result.add((CourseTocItem)m);

        return result;
    }

    @Override
    public List<CourseTocItem> loadCourseEntryPoints(Context ctx) throws PersistenceException
    {
        return loadCourseEntryPoints(ctx.getCourse(), ctx.getUser(), ctx.getCourseMembership());
    }

    @Override
    public List<CourseTocItem> loadCourseEntryPoints(Course course, User user, CourseMembership cm) throws PersistenceException
    {
        List<CourseTocItem> tocList = loadCourseToc(course, user, cm);
        List<CourseTocItem> courseEntryPoints = new ArrayList<CourseTocItem>();

        for ( CourseTocItem toc : tocList )
        {
            // Menu order is kept, which matters because getCourseEntryPoint falls back to the
            // first item.
            if ( isPotentialEntryPoint(toc) )
                courseEntryPoints.add(toc);
        }
        return courseEntryPoints;
    }

    @Override
    public boolean isPotentialEntryPoint(CourseTocItem toc)
    {
        if ( toc == null )
            return false;

        // An item qualifies only if it is not a subheader, divider, help item or empty container,
        // and is available. For example, an available content area with items passes, while an
        // unavailable one or a divider is dropped.
        return !toc.getIsSubheader() && !toc.getIsDivider() && !toc.getIsHelp()
            && toc.isAvailable() && !toc.getIsEmptyContainer();
    }

    @Override
    public CourseTocItem getCourseEntryPoint(List<CourseTocItem> courseEntryPoints)
    {
        // An item flagged as the entry point wins; otherwise the first item is used. For [A, B]
        // with B flagged the result is B; with neither flagged it is A.
        for ( CourseTocItem toc : courseEntryPoints )
        {
            if ( toc.getCourseToc().getIsEntryPoint() )
                return toc;
        }
        // The list may be empty when no menu item qualifies; then there is no entry point.
        return courseEntryPoints.isEmpty() ? null : courseEntryPoints.get(0);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.course.CourseDesignManager#loadCourseContentView(blackboard.data.course.Course)
     */
    @Override
    public String loadCourseContentView(Course crs)
    {
        // Returns the field name of the stored default view, not the enum itself.
        return crs.getDefaultViewContent().toFieldName();
    }

    /* (non-Javadoc)
     * @see blackboard.platform.course.CourseDesignManager#updateCourseEntryPoint(blackboard.data.course.Course, blackboard.persist.Id)
     */
    @Override
    public void updateCourseEntryPoint(Course crs, Id entryPointCourseTocId)
            throws ValidationException, PersistenceException
    {
        // Only the course id is used, so a course object carrying just its id is enough here.
        CourseTocManagerFactory.getInstance().updateCourseEntryPoint(crs.getId(), entryPointCourseTocId);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.course.CourseDesignManager#updateCourseContentView(blackboard.data.course.Course, blackboard.data.course.Course.ContentView)
     */
    @Override
    public void updateCourseContentView(Course crs, Course.ContentView selectedContentView) throws ValidationException,
            PersistenceException {
    	Course loadedCourse = CourseDbLoader.Default.getInstance().loadById(crs.getId()); //load again in case caller passed a dummy course that has not other attributes other than id
        loadedCourse.setDefaultViewContent(selectedContentView);
        // The reloaded object holds all stored attributes, so persisting it changes only the
        // default view.
        CourseDbPersister.Default.getInstance().persist(loadedCourse);
    }
}
