/*
 * Defines a User subtype that adds only its own serial version and a DataType built from this
 * class.
 */
package blackboard.platform.batch.user;

import blackboard.data.user.User;
import blackboard.persist.DataType;

public class BatchDeleteUser extends User
{

  private static final long serialVersionUID = 5683160581886322418L;
  public static final DataType DATA_TYPE = new DataType(BatchDeleteUser.class);

}
