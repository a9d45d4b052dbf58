package blackboard.data.category;

import blackboard.data.BbObject;

/**
 * A catalog category, of courses or of organizations.
 */
public abstract class BbAdminCategory extends BbObject
{
  private static final long serialVersionUID = -3405582860326427101L;
}
