/*
 * A Course subtype whose constructor sets the ServiceLevelType attribute to COMMUNITY for every
 * new instance.
 */
package blackboard.data.course;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public class Organization extends Course
{
  private static final long serialVersionUID = -329674431136048857L;

  public Organization()
  {
    // set the default serviceLevelType to COMMUNITY
    this._bbAttributes.setBbEnum("ServiceLevelType", ServiceLevel.COMMUNITY);
  }

}
