package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Encapsulates a set of constants which can be used to filter by course or club.
 */
@PublicAPI
public enum CourseTypes
{
  /**
   * Refers to courses.
   */
  COURSES, 

  /**
   * Refers to clubs.
   */
  CLUBS, 

  /**
   * Refers to all resources.
   */
  ALL
}
