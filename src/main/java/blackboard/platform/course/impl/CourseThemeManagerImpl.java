/*
 * Reads and assigns course themes through the course theme DAO and the course loader and
 * persister. Checked lookup and persistence failures are rethrown as plain RuntimeException, so
 * callers need not declare them. A course without a valid theme id has no theme rather than an
 * error.
 */
package blackboard.platform.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.impl.CourseThemeDAO;
import blackboard.platform.course.CourseThemeManager;

import java.util.List;

public class CourseThemeManagerImpl implements CourseThemeManager
{
    /**
     * @see CourseThemeManager#getThemeForCourse(Course)
     */
    @Override
    public CourseTheme getThemeForCourse(Course course) {
        try {
            Id courseThemeId = course.getCourseThemeId();

            // A null or invalid theme id yields null without reaching the DAO.
            if(!Id.isValid(courseThemeId)) {
                return null;
            }

            return CourseThemeDAO.get().loadById(courseThemeId);
        } catch (KeyNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<CourseTheme> loadAll() {
        return CourseThemeDAO.get().loadAll();
    }

    @Override
    public void setThemeForCourse(Id courseId, Id courseThemeId) {
        try {
            Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
            course.setCourseThemeId(courseThemeId);
            // Setting a theme also resets the navigation style to default and clears both
            // navigation colours, so a custom menu colour is dropped.
            course.setNavStyle(Course.NavStyle.DEFAULT);
            course.setNavColorFg(null);
            course.setNavColorBg(null);
            CourseDbPersister.Default.getInstance().persist(course);
        } catch (PersistenceException | ValidationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getThemeNameKey(Id courseThemeId) {
        try {
            return CourseThemeDAO.get().loadById(courseThemeId).getNameKey();
        } catch (KeyNotFoundException | PersistenceRuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Id getThemeIdByNameKey(String nameKey) {
        // Linear scan over every theme with a case-sensitive match; the first match is returned
        // and null means no theme has that key.
        for (CourseTheme courseTheme : loadAll()) {
            if (courseTheme.getNameKey().equals(nameKey))
                return courseTheme.getId();
        }
        return null;
    }

    @Override
    public CourseTheme getTheme(Id courseThemeId) {
        try {
            return CourseThemeDAO.get().loadById(courseThemeId);
        } catch (KeyNotFoundException | PersistenceRuntimeException e) {
            throw new RuntimeException(e);
        }
    }
}
