package blackboard.collab.persist.impl;

/**
 * What the archives of a session are searched by.
 */
public enum SearchCriteria
{
  /**
   * Chooses which field of an archive the search phrase is compared with.
   */
  TITLE, CREATE_DATE
}
