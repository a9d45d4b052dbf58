package blackboard.data;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

@PublicAPI
public interface IBbObject extends Identifiable
{
  /**
   * The set of attributes supported by this object.
   */
  BbAttributes getBbAttributes();

  /**
   * The date and time that this object was created.
   */
  @Deprecated
  Calendar getCreatedDate();

  /**
   * The date and time that this object was created.
   */
  @Deprecated
  void setCreatedDate(Calendar createdDate);

  /**
   * The date and time that this object was last modified.
   */
  Calendar getModifiedDate();

  /**
   * The date and time that this object was last modified.
   */
  void setModifiedDate(Calendar modifiedDate);

  /**
   * Redeclared from Identifiable so both views of the type agree.
   */
  @Override
  DataType getDataType();

  /**
   * Validate the object. Implemented by subclass and called by persister.
   */
  void validate() throws ValidationException;
}
