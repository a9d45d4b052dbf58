/*
 * Gathers one user's display preferences for a term: whether the term is shown and whether its
 * course list is expanded. Each flag is read from the user's portal extra info under a prefix plus
 * the term's external id. `getConfigurableKeys` builds the same two keys without reading any
 * values.
 */
package blackboard.portal.data;

import blackboard.platform.term.Term;

import java.util.ArrayList;
import java.util.List;

public class TermDisplayAttributes
{
  private Term _term;
  private CourseDisplayAttributes.Tuple _showTerm;
  private CourseDisplayAttributes.Tuple _expandTerm;

  public static final String SHOW_TERM_PREFIX = "amc.showterm.";
  public static final String EXPAND_TERM_PREFIX = "termCourses_";

  public TermDisplayAttributes(Term term, PortalExtraInfo userPEI)
  {
    // `_term` must be set before the `getPeiValue` calls, because they build their keys from its
    // id.
    _term = term;
    _showTerm = getPeiValue(SHOW_TERM_PREFIX, userPEI);
    _expandTerm = getPeiValue(EXPAND_TERM_PREFIX, userPEI);
  }

  public CourseDisplayAttributes.Tuple getShowTerm()
  {
    return _showTerm;
  }

  public CourseDisplayAttributes.Tuple getExpandTerm()
  {
    return _expandTerm;
  }

  public Term getTerm()
  {
    return _term;
  }

  public String getDuration()
  {
    return _term.getDurationDisplayString();
  }

  private CourseDisplayAttributes.Tuple getPeiValue(String keyPrefix, PortalExtraInfo userPEI)
  {
    String key = keyPrefix + _term.getId().toExternalString();
    String value = userPEI.getExtraInfo().getValue(key);
    // A missing value defaults to true. Any stored string other than "true" (ignoring case) gives
    // false.
    return new CourseDisplayAttributes.Tuple(key, (value == null) ? true : Boolean.valueOf(value).booleanValue());
  }

  public static List<String> getConfigurableKeys(Term term)
  {
    List<String> keys = new ArrayList<String>();
    keys.add(SHOW_TERM_PREFIX + term.getId().toExternalString());
    keys.add(EXPAND_TERM_PREFIX + term.getId().toExternalString());
    return keys;
  }
}
