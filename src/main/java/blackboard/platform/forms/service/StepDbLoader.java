/*
 * Declares reads of form steps, either one step by its own id or all steps of a form by the form
 * id, each with and without a caller's connection. StepDbLoaderImpl runs them as one-condition
 * selects over StepDbMap.MAP.
 */
package blackboard.platform.forms.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.forms.Step;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading the steps of forms.
 */
public interface StepDbLoader extends Loader
{
  String TYPE = "StepDbLoader";

  DbLoaderFactory<StepDbLoader> Default = DbLoaderFactory.newInstance(StepDbLoader.class, TYPE);

  Step loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Step loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<Step> loadByFormId(Id formId) throws PersistenceException;

  List<Step> loadByFormId(Id formId, Connection con) throws PersistenceException;
}
