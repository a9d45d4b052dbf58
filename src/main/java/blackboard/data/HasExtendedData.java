/*
 * Lets an object expose and replace its attached ExtendedData.
 */
package blackboard.data;

import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface HasExtendedData
{
  ExtendedData getExtendedData();
  void setExtendedData(ExtendedData extendedData);
}
