/*
 * Describes how scale objects map to rows of the gradebook_translator table, and chooses which
 * class to build for each row. The static block registers one mapping per column on the shared
 * MAP. One of these is an enum mapping that stores the scale type as a single letter.
 * newObjectInstance reads that type from the row before any object exists, then instantiates the
 * class the type names.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Mapping between OutcomeDefinitionScale object model variables and gradebook_translator fields table.
 */

@Deprecated
public class OutcomeDefinitionScaleDbMap extends DbBbObjectMap {

  /**
   * MAP is declared before the static block so that it already exists when the block, which runs
   * in textual order, adds its mappings.
   */
  public static final DbObjectMap MAP = new OutcomeDefinitionScaleDbMap(OutcomeDefinitionScale.class, "gradebook_translator");


  public OutcomeDefinitionScaleDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // This relies on the Type mapping registered in the static block. The row's scale_type is
    // decoded first because the class to instantiate depends on it.
    Mapping map = getMapping("Type");
    blackboard.data.gradebook.impl.OutcomeDefinitionScale.Type type =
      (blackboard.data.gradebook.impl.OutcomeDefinitionScale.Type)map.unmarshall(
          null, rst, strTableAlias
      );

    try
    {
      return type.getObjectClass().newInstance();
    }
    catch(Exception err)
    {
      // Any reflection failure is rethrown as a PersistenceException that carries the original
      // message and cause.
      throw new PersistenceException(err.getMessage(), err);
    }
  }



  static
  {
    MAP.addMapping(
        new IdMapping(
            "id", OutcomeDefinitionScale.DATA_TYPE, "pk1",
            Mapping.Use.OUTPUT, Mapping.Use.NONE, true
        )
    );

    MAP.addMapping(
        new IdMapping(
            "CourseId", Course.DATA_TYPE, "crsmain_pk1",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new StringMapping(
            "Title", "title",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true
        )
    );

    MAP.addMapping(
        new CalendarMapping(
            "ctime", "date_added",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new CalendarMapping(
            "mtime", "date_modified",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new BooleanMapping(
            "TableInd", "table_ind",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new BooleanMapping(
            "percentageInd", "percentage_ind",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new BooleanMapping(
            "numericInd", "numeric_ind",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new BooleanMapping(
            "UserDefined", "user_defined",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    // Each type is stored as one letter in scale_type. Changing a letter would stop rows already
    // saved with the old letter from reading back as that type.
    BbEnumMapping typeMapping = new BbEnumMapping("Type", "scale_type", Mapping.Use.INPUT, Mapping.Use.INPUT,false);
    typeMapping.bind(OutcomeDefinitionScale.Type.PERCENT, "P");
    typeMapping.bind(OutcomeDefinitionScale.Type.SCORE, "S");
    typeMapping.bind(OutcomeDefinitionScale.Type.TABULAR, "T");
    typeMapping.bind(OutcomeDefinitionScale.Type.TEXT, "X");
    typeMapping.bind(OutcomeDefinitionScale.Type.COMPLETE, "C");
    MAP.addMapping(typeMapping);
  }
}
