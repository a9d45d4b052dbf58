/*
 * Declares the term operations: loading terms by id, name, source id, search, course or user,
 * linking courses to terms and unlinking them, and saving and removing terms. Only loadTerm
 * declares a checked exception.
 */
package blackboard.platform.term;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.term.TermSearch;

import java.util.List;
import java.util.Map;

/**
 * Contract of {@link blackboard.platform.term.impl.TermManagerImpl}.
 */
public interface TermManager
{
  public Id addCourseToTerm(Id courseId, Id termId);

  public List<Course> loadCoursesInTerm(Id termId);

  public Term loadTerm(Id termId) throws KeyNotFoundException;

  public List<Term> loadTerms(boolean onlyAvailable);

  public List<Term> loadByTermSearch(TermSearch termSearch);

  public void removeCourseFromTerm(Id courseId);

  public void saveTerm(Term term);

  public void removeTerm(Id termId);

  public Term loadTermByCourseId(Id courseId);

  public List<CourseTerm> getCourseTermsForUser(Id userId);

  public List<Term> loadTermsByName(String name);

  public Term loadBySourcedidId(String sourcedidId);

  /**
   * This overload of loadTerms takes a list of Ids and answers with a Map keyed by Id. The boolean
   * overload returns a plain list.
   */
  public Map<Id, Term> loadTerms(List<Id> courseIds);

  public boolean isTermVisibleForUser(Id userId, Id termId);

  public void updateCourseForTerm(Id courseId, Id termId);
}
