package blackboard.data.navigation;

/**
 * This class should be used to bundle the data necessary to build the applicable section.
 */
public class GlobalNavMenuSectionProfile
{
  /**
   * Immutable once built; all fields are fixed by the constructors.
   */
  private final String _identifier;
  private final String _title;
  private final int _position;
  private final boolean _allowCaching;

  /**
   * Prepares a section profile with the supplied information.
   * Defaults to cacheable option.
   *
   * @param identifier A machine-readable identifier for the section
   * @param title A human-readable title for the section
   * @param position The position within the 'sections' container. The page may override the proposed value.
   */
  public GlobalNavMenuSectionProfile(final String identifier, final String title, final int position)
  {
    _identifier = identifier;
    _title = title;
    _position = position;
    // The three-argument form always allows caching.
    _allowCaching = true;
  }

  /**
   * Prepares a section profile with the supplied information.
   *
   * @param identifier A machine-readable identifier for the section. By convention, uses '-' to delimit words.
   *                   i.e. "my-account"
   * @param title A human-readable title for the section
   * @param position The position within the 'sections' container. The page may override the proposed value.
   * @param allowCaching true if the uri should be cached for the duration of a session, else false
   */
  public GlobalNavMenuSectionProfile(final String identifier, final String title, final int position, final boolean allowCaching)
  {
    // No argument is checked, so null identifiers or titles are stored as given.
    _identifier = identifier;
    _title = title;
    _position = position;
    _allowCaching = allowCaching;
  }

  /**
   * Returns the 'identifier' value
   * @return String
   */
  public String getIdentifier()
  {
    return _identifier;
  }

  /**
   * Returns the 'title' value
   * @return String
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @return int position (within section container)
   */
  public int getPosition()
  {
    // Only a proposed position; the page may put the section elsewhere.
    return _position;
  }

  /**
   * @return true if the uri may be cached for the session
   */
  public boolean getAllowCaching()
  {
    return _allowCaching;
  }
}
