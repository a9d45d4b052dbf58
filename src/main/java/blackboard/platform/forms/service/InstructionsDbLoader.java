/*
 * Declares reads of step instructions, either one record by its own id or all records of a step by
 * the step id, each with and without a caller's connection. InstructionsDbLoaderImpl answers them
 * with one-condition selects over InstructionsDbMap.MAP.
 */
package blackboard.platform.forms.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Instructions;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading the instructions of form steps.
 */
public interface InstructionsDbLoader extends Loader
{
  String TYPE = "InstructionsDbLoader";

  DbLoaderFactory<InstructionsDbLoader> Default = DbLoaderFactory.newInstance(InstructionsDbLoader.class, TYPE);

  Instructions loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Instructions loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<Instructions> loadByStepId(Id stepId) throws PersistenceException;

  List<Instructions> loadByStepId(Id stepId, Connection con) throws PersistenceException;
}
