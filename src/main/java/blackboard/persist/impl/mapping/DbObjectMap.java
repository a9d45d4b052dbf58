/*
 * Describes what the persistence layer needs from a class-to-table map: the table and alias names,
 * the key sequence, the per-field mappings and the select list built from them, and the marshaller
 * and unmarshaller that move values between objects and statements. It also reads and writes a
 * field's value by mapping name. Maps can wrap one another, as DbObjectMapWrapper does.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Maps a class to a table: the table name and one {@link Mapping} per persisted field.
 */
public interface DbObjectMap extends Cloneable
{
  String getTableName();

  /** The table name followed by the given alias. */
  String getTableName( String strSuffix );

  String getAliasTableName();

  String getPrimaryKeySequenceName();

  /**
   * Creates the object that a row becomes, given the alias that its columns are qualified with.
   */
  Object newObjectInstance( ResultSet rst, String strTableAlias ) throws PersistenceException, SQLException;

  void addMapping( Mapping am );

  void removeMapping( String strName );

  Mapping getMapping( String strName );

  List<Mapping> getMappingList();

  Mapping getPrimaryKeyMapping();

  void appendMap( DbObjectMap dbMap );

  String getSelectColumnListSql( String strTableAlias );

  String getSelectColumnListSql();

  String getSelectColumnListSql( String strTableAlias, BbDatabase db );

  void addUnmarshallingPostProcessing( UnmarshallingPostProcessing upp );

  List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing();

  DbMarshaller getMarshaller();

  DbUnmarshaller getUnmarshaller();

  DbUnmarshaller getUnmarshaller( String tableAlias );

  /**
   * Reads the value that the named mapping holds in the target object; setTargetValue writes it
   * back.
   */
  Object getTargetValue( Object target, String mappingName ) throws PersistenceException;

  void setTargetValue( Object target, String mappingName, Object obj ) throws PersistenceException;

  Object clone();
}
