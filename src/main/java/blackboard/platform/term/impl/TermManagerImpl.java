/*
 * Term management built on TermDAO and CourseTermDAO: loading, saving and removing terms, and
 * linking a course to a term. loadTerm and the course-to-term map treat only terms with row status
 * 0 as existing. Course links are read through the shared CourseTermCache, so removals flush that
 * cache. Most checked persistence errors are wrapped in PersistenceRuntimeException, while some
 * lookups log or swallow failures and return null or empty results.
 */
package blackboard.platform.term.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintRuntimeException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.term.TermSearch;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.term.CourseTerm;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TermManagerImpl implements TermManager
{

  public TermManagerImpl()
  {
  }

  public Id addCourseToTerm(Id courseId, Id termId)
  {
    CourseTerm courseTerm = null;
    try
    {
      // An existing link row is moved to the new term; only when none exists is a new row created.
      courseTerm = CourseTermDAO.get().loadByCourse(courseId);

      // course is already added to this term
      if (courseTerm.getTermId().equals(termId))
        return courseTerm.getId();

      courseTerm.setTermId(termId);
    }
    catch (KeyNotFoundException e)
    {
      courseTerm = new CourseTerm(termId, courseId);
    }

    CourseTermDAO.get().persist(courseTerm);
    return courseTerm.getId();
  }

  public List<Course> loadCoursesInTerm(Id termId)
  {
    try
    {
      return CourseDbLoader.Default.getInstance().loadByTermId(termId);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Term loadTerm(Id termId) throws KeyNotFoundException
  {
    try
    {
      Term term = TermDAO.get().loadById(termId);
      // only a row status of 0 counts as an existing term
      if (term.getRowStatus() == 0)
        return term;

      // A row with any other status, such as 2, is reported as missing, and the next catch
      // rethrows this exception unwrapped.
      throw new KeyNotFoundException("Term " + termId.toExternalString() + "(" + term.getName()
          + ") has a rowstatus of " + term.getRowStatus());
    }
    catch (KeyNotFoundException knfe)
    {
      throw knfe;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public List<Term> loadTerms(boolean onlyAvailable)
  {
    try
    {
      return TermDAO.get().loadTerms(onlyAvailable);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public List<Term> loadByTermSearch(TermSearch termSearch)
  {
    return TermDAO.get().loadByTermSearch(termSearch);
  }

  public void removeCourseFromTerm(Id courseId)
  {
    CourseTermDAO.get().deleteByCourse(courseId);
    // The flush stops loadByCourse, which checks the cache first, from returning the removed link.
    CourseTermCache.getInstance().flushAll();
  }

  public void saveTerm(Term term)
  {
    try
    {
      term.setModifiedDate(Calendar.getInstance());

      TermDAO.get().persist(term);
    }
    catch (PersistenceRuntimeException e)
    {
      // A violation of the term_ak1 constraint becomes a PersistenceConstraintRuntimeException
      // naming it; other persistence failures are rethrown unchanged.
      if (ExceptionUtil.isSqlConstraintViolation(e, "term_ak1"))
      {
        throw new PersistenceConstraintRuntimeException("term_ak1", e);
      }
      throw e;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public void removeTerm(Id termId)
  {
    try
    {
      TermDAO.get().deleteById(termId);
      // Cached course links may still point at the deleted term, so all of them are dropped.
      CourseTermCache.getInstance().flushAll();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Term loadTermByCourseId(Id courseId)
  {
    // Stays null when the course has no link or the linked term cannot be loaded.
    Term term = null;

    try
    {
      CourseTerm courseTerm = CourseTermDAO.get().loadByCourse(courseId);
      term = TermDAO.get().loadById(courseTerm.getTermId());
    }
    catch (KeyNotFoundException e) // course not found in the term
    {
    }
    catch (IllegalArgumentException e)
    {
      // Only the multiple-results error is recovered from; any other IllegalArgumentException
      // propagates. Example: if links A, B and C exist for one course, the term of the first one
      // returned, A, is kept, and B and C are deleted.
      if (e.getMessage().contains("More than one result was found for a single result query"))
      {
        LogServiceFactory
            .getInstance()
            .logError(
                String.format(
                    "More than one term found by course %s (Picking the first one and deleting the others)",
                    courseId.toExternalString()), e);

        // recover by getting all terms whose course id is given, and pick the
        // first one
        List<Id> ids = new ArrayList<Id>();
        ids.add(courseId);

        List<CourseTerm> courseTerms = CourseTermDAO.get().loadByCourseIds(ids);

        if (!courseTerms.isEmpty())
        {
          CourseTerm courseTerm = courseTerms.get(0);

          try
          {
            // If this load fails, the loop below is skipped, no duplicates are deleted and null is
            // returned.
            term = TermDAO.get().loadById(courseTerm.getTermId());

            for (CourseTerm cTerm : courseTerms)
            {
              // delete the extra ones
              if (!cTerm.getId().equals(courseTerm.getId()))
              {
                LogServiceFactory
                    .getInstance()
                    .logError(
                        String.format(
                            "Deleting courseTerm id %s (Term id %s, Course %s). Keeping courseTerm id %s for Term %s",
                            cTerm.getId().toExternalString(), cTerm.getTermId().toExternalString(), cTerm
                                .getCourseId().toExternalString(), courseTerm.getId().toExternalString(), courseTerm
                                .getTermId().toExternalString()));
                CourseTermDAO.get().deleteById(cTerm.getId());
              }
            }

          }
          catch (KeyNotFoundException e2) // still didn't find term, just return
                                          // null
          {
          }
        }
      }
      else
      {
        throw e;
      }
    }
    return term;
  }

  public List<CourseTerm> getCourseTermsForUser(Id userId)
  {
    try
    {
      List<CourseTerm> usersTerms = CourseTermDAO.get().loadByUserId(userId);
      return usersTerms;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("failure loading terms", e);
    }

    // A load failure is logged and turned into an empty list, so callers cannot tell it apart from
    // a user with no courses.
    return new ArrayList<CourseTerm>();
  }

  public List<Term> loadTermsByName(String name)
  {
    try
    {
      return TermDAO.get().loadByName(name);
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Returns null instead of throwing when no term has this sourcedid id.
   */
  public Term loadBySourcedidId(String sourcedidId)
  {
    Term term = null;
    try
    {
      term = TermDAO.get().loadBySourcedidId(sourcedidId);
    }
    catch (KeyNotFoundException e)
    {
      // do nothing
    }
    return term;
  }

  public Map<Id, Term> loadTerms(List<Id> courseIds)
  {
    List<CourseTerm> courseTerms = CourseTermDAO.get().loadByCourseIds(courseIds);

    // The set collapses courses that share a term, so each term is loaded once, and invalid term
    // ids are skipped.
    Set<Id> termIdsSet = new HashSet<Id>();
    for (CourseTerm courseTerm : courseTerms)
    {
      if (PkId.isValid(courseTerm.getTermId()))
      {
        termIdsSet.add(courseTerm.getTermId());
      }
    }

    List<Term> loadedTerms = TermDAO.get().loadByIds(new ArrayList<Id>(termIdsSet));

    HashMap<Id, Term> termMap = new HashMap<Id, Term>();
    for (Term term : loadedTerms)
    {
      // Terms with a non-zero row status are left out, so their courses map to null.
      if (term.getRowStatus() == 0)
      {
        termMap.put(term.getId(), term);
      }
    }

    HashMap<Id, Term> courseTermMap = new HashMap<Id, Term>();
    for (CourseTerm courseTerm : courseTerms)
    {
      // Every loaded link gets an entry, and courses with no link are absent. Example: c1 and c2
      // in t1 (status 0) and c3 in t2 (status 2) give {c1: t1, c2: t1, c3: null}.
      courseTermMap.put(courseTerm.getCourseId(), termMap.get(courseTerm.getTermId()));
    }

    return courseTermMap;
  }

  public boolean isTermVisibleForUser(Id userId, Id termId)
  {
    try
    {
      // A term is visible when the count query finds at least one row for this user and term.
      return CourseTermDAO.get().loadCountByTermAndUser(userId, termId).intValue() > 0;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError(
          "failure loading course term count for userId: " + userId.toExternalString() + ", termId: "
              + termId.toExternalString(), e);
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public void updateCourseForTerm(Id courseId, Id termId)
  {
    // An invalid term id means the course should have no term, so its link is removed.
    if (Id.isValid(termId))
    {
      addCourseToTerm(courseId, termId);
    }
    else
    {
      removeCourseFromTerm(courseId);
    }
  }
}
