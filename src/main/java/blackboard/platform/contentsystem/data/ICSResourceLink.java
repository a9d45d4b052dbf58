/*
 * Declares the get/set contract for linking a course and parent id to a content-system resource,
 * identified by id, guid and version, with a public or private storage type.
 */
package blackboard.platform.contentsystem.data;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Define ContentSystemResourceLink interface for DB looked up.
 */
public interface ICSResourceLink extends Identifiable
{
  /**
   * The annotation lists the same two names as the constants, in the same order.
   */
  @EnumValueMapping(values = { "PUBLIC", "PRIVATE" })
  public enum StorageType
  {
    PUBLIC,

    PRIVATE
  };

  Id getCourseId();

  void setCourseId(Id courseId);

  Id getParentId();

  void setParentId(Id parentId);

  String getResourceId();

  void setResourceId(String id);

  String getResourceGuid();

  void setResourceGuid(String guid);

  int getResourceVersion();

  void setResourceVersion(Integer version);

  StorageType getStorageType();

  void setStorageType(StorageType type);
}
