/*
 * Holds a navigation menu section's profile and URI, both fixed at construction and returned
 * unchanged by the getters, while each concrete subclass decides through isAvailable whether the
 * section applies to a given user id.
 */
package blackboard.data.navigation;

import blackboard.persist.Id;

import java.net.URI;

public abstract class AbstractGlobalNavMenuSection implements GlobalNavMenuSection
{
  /**
   * Both fields are final and assigned only in the constructor, so a section's profile and URI
   * cannot change afterwards.
   */
  private final GlobalNavMenuSectionProfile _sectionInfo;
  private final URI _sectionUri;

  /**
   * Constructor
   * 
   * @param sectionInfo
   * @param sectionUri
   */
  public AbstractGlobalNavMenuSection(GlobalNavMenuSectionProfile sectionInfo, URI sectionUri)
  {
    _sectionInfo = sectionInfo;
    _sectionUri = sectionUri;
  }
  

  /*
   * (non-Javadoc)
   * @see blackboard.data.navigation.GlobalNavMenuSection#getSectionProfile()
   */
  public GlobalNavMenuSectionProfile getSectionProfile()
  {
    return _sectionInfo;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.data.navigation.GlobalNavMenuSection#isAvailable(blackboard.persist.Id)
   */
  public abstract boolean isAvailable(Id userId);
  
  
  /*
   * (non-Javadoc)
   * @see blackboard.data.navigation.GlobalNavMenuSection#getSectionURI()
   */
  public URI getSectionURI()
  {
    return _sectionUri;
  }
  
}
