/*
 * Passes one class loader to the flush methods of four static caches: annotation mappings,
 * constrained classes, BbEnum and data types. clearReferences checks the loader for null, then
 * runs all four steps in a fixed order, and each step can also be called on its own.
 */
package blackboard.util.memory;

import blackboard.base.BbEnum;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.validation.service.impl.ConstrainedClass;

import com.google.common.base.Preconditions;

public class ClassLoaderReferenceCleaner
{
  public static void clearReferences(ClassLoader classLoader)
  {
    // A null loader fails here with a NullPointerException before any cache is touched.
    Preconditions.checkNotNull(classLoader, "Classloader may not be null");
    clearReferencesAnnotationMappings(classLoader);
    clearReferencesConstrainedClass(classLoader);
    clearReferencesBbEnum(classLoader);
    clearReferencesDataTypes(classLoader);
  }

  public static void clearReferencesAnnotationMappings(ClassLoader classLoader)
  {
    AnnotationMappingFactory.flushCache(classLoader);
  }

  public static void clearReferencesConstrainedClass(ClassLoader classLoader)
  {
    ConstrainedClass.flushCache(classLoader);
  }

  public static void clearReferencesBbEnum(ClassLoader classLoader)
  {
    BbEnum.flushCache(classLoader);
  }

  public static void clearReferencesDataTypes(ClassLoader classLoader)
  {
    AbstractIdentifiable.flushDataTypeCache(classLoader);
  }
}
