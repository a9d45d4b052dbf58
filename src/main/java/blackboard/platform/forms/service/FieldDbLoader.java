/*
 * Declares reads of form fields, either one field by its own id or all fields of a step by the
 * step id. Each read has a variant that takes the caller's connection and one that does not.
 */
package blackboard.platform.forms.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Field;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading the fields of form steps.
 */
public interface FieldDbLoader extends Loader
{
  String TYPE = "FieldDbLoader";

  DbLoaderFactory<FieldDbLoader> Default = DbLoaderFactory.newInstance(FieldDbLoader.class, TYPE);

  Field loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Field loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<Field> loadByStepId(Id stepId) throws PersistenceException;

  List<Field> loadByStepId(Id stepId, Connection con) throws PersistenceException;
}
