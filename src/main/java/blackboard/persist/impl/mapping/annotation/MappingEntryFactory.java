/*
 * Turns one reflected field into a MappingEntry, or returns null when the field lacks @Column.
 * Fields with @JoinColumn become a JoinColumnMappingEntry, and the rest become a plain
 * MappingEntry. It copies the @Column attributes, the insert, update and database uses, the key
 * flag, the RefersTo target, the field class with its FieldType, and the @Version flag.
 * AnnotationMappingFactory then post-processes the result.
 */
package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.MappingEntry.FieldType;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * {@link MappingEntry} factory.
 */
public class MappingEntryFactory
{

  public static final MappingEntry create(final Field field)
  {
    if (!field.isAnnotationPresent(Column.class))
      return null;

    MappingEntry entry;
    // @JoinColumn is only seen on fields that also have @Column, since the check above returns
    // first.
    if (field.isAnnotationPresent(JoinColumn.class)) {
      JoinColumn joinColumn = field.getAnnotation(JoinColumn.class);
      entry = new JoinColumnMappingEntry(joinColumn, field);
    } else {
      entry = new MappingEntry();
    }

    // record field name
    entry.setName(field.getName());

    // get column annotation
    Column columnAnn = field.getAnnotation(Column.class);
    // For join entries this call checks the column count against @JoinColumn and throws
    // IllegalArgumentException on a mismatch. The entry's join annotation is already set by its
    // constructor.
    entry.setColumns(Arrays.asList(columnAnn.value()));
    entry.setDef(columnAnn.def());
    entry.setLob(columnAnn.lob());
    entry.setMultiByte(columnAnn.multiByte());
    entry.setSimple(columnAnn.simple());

    // database use (override all others if NONE)
    DatabaseUse databaseUseAnn = field.getAnnotation(DatabaseUse.class);
    // Missing @DatabaseUse or @DatabaseUse(true) reads the insert and update annotations. A false
    // value forces None everywhere and ignores them.
    if (databaseUseAnn == null || databaseUseAnn.value())
    {
      // what to do when performing inserts
      InsertUse insertUseAnn = field.getAnnotation(InsertUse.class);
      if (insertUseAnn != null) entry.setInsertUse(insertUseAnn.value());

      // what to do when performing updates
      UpdateUse updateUseAnn = field.getAnnotation(UpdateUse.class);
      if (updateUseAnn != null) entry.setUpdateUse(updateUseAnn.value());
    }
    else
    {
      entry.setDatabaseUse(Use.None);
      entry.setInsertUse(Use.None);
      entry.setUpdateUse(Use.None);
    }

    // primary key field or not
    entry.setPrimaryKey(field.isAnnotationPresent(PrimaryKey.class));

    // refersTo
    RefersTo refersToAnn = field.getAnnotation(RefersTo.class);
    if (refersToAnn != null) {
      // Only the first class is used, and an empty value array throws
      // ArrayIndexOutOfBoundsException.
      entry.setRefersTo(refersToAnn.value()[0]);
      entry.setRefersToByName(refersToAnn.name());
    }
    if (field.isAnnotationPresent(NullRefersTo.class)) entry.setNullRefersTo(true);

    // field class/type info
    entry.setFieldClass(field.getType());
    // A JoinColumnMappingEntry ignores this value and always reports JoinEntity.
    entry.setFieldType(FieldType.fromClass(entry.getFieldClass()));

    if (field.isAnnotationPresent(Version.class))
    {
      Class<?> declaredClass = field.getType();
      // A wrong field type is caught only with assertions enabled. Otherwise the versioned flag is
      // set regardless of type.
      assert declaredClass.equals(RowVersion.class) :
             "@Version should be annotated on RowVersion";
      entry.setIsVersioned(true);
    }


    return entry;
  }

}
