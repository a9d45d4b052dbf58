/*
 * Provides static lookups over the data type extensions registered at the
 * "blackboard.platform.dataTypeExtension" point. Each finder fetches the full collection on every
 * call and scans it in iteration order. It returns the first match, or null when none matches.
 */
package blackboard.persist.datatypeext;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

public class DataTypeExtensionFactory
{
  public static Collection<DataTypeExtension> getDataTypeExtensions()
  {
    // The literal equals DataTypeExtension.EXTENSION_POINT.
    return ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.dataTypeExtension");
  }

  public static DataTypeExtension getDataTypeExtensionByKey(String key)
  {
    DataTypeExtension foundDataTypeExtension = null;
    Collection dataTypeExtensions = getDataTypeExtensions();
    for (Iterator iterator = dataTypeExtensions.iterator(); iterator.hasNext(); ) {
      DataTypeExtension dataTypeExtension = (DataTypeExtension)iterator.next();
      if (StringUtil.isEqual(dataTypeExtension.getKey(), key)) {
        foundDataTypeExtension = dataTypeExtension;
        // The first match wins; later extensions with the same key are never returned.
        break;
      }
    }
    return foundDataTypeExtension;
  }

  public static DataTypeExtension getDataTypeExtensionByClassName(String className)
  {
    DataTypeExtension foundDataTypeExtension = null;
    Collection dataTypeExtensions = getDataTypeExtensions();
    for (Iterator iterator = dataTypeExtensions.iterator(); iterator.hasNext(); ) {
      DataTypeExtension dataTypeExtension = (DataTypeExtension)iterator.next();
      // Extensions without an entity record are skipped, so one that keeps
      // AbstractDataTypeExtension's null record can never match a class name.
      if (dataTypeExtension.getEntityRecord() != null
          && StringUtil.isEqual(dataTypeExtension.getEntityRecord().getClassName(), className)) {
        foundDataTypeExtension = dataTypeExtension;
        break;
      }
    }
    return foundDataTypeExtension;
  }
}
