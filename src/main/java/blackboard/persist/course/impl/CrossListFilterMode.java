package blackboard.persist.course.impl;

/**
 * How a course search treats cross-listed (master and child) courses.
 */
public enum CrossListFilterMode
{
  /** Matches bring their children, siblings and parents along. */
  SHOW_ALL,
  /** Matches bring their parents along, child courses are left out. */
  EXCLUDE_CHILDREN,
  /** Cross-listed courses are left out. */
  EXCLUDE_CROSS_LISTED
}
