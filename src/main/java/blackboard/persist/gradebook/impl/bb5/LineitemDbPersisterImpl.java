package blackboard.persist.gradebook.impl.bb5;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;
import java.util.List;

/**
 * Persister imp.
 * 
 * @see blackboard.persist.gradebook.LineitemDbPersister
 */
public class LineitemDbPersisterImpl extends NewBaseDbPersister<Lineitem>
    implements LineitemDbPersister
{
  //
  // method invoked from LineitemDbPersister interface
  //
  public void persist(Lineitem lineitem) throws ValidationException, PersistenceException
  {
    // A null connection is passed on to the outcome definition persister, which then decides which
    // connection to use.
    persist(lineitem, null);
  }

  /**
   * The default scale is looked up before validation, so validation sees the scale id that will be
   * stored. Only the outcome definition is persisted, because the lineitem is saved through it.
   */
  public void persist(Lineitem lineitem, Connection con)
      throws ValidationException, PersistenceException
  {
    // A missing "Score.title" scale for the course is not an error. The lineitem keeps whatever
    // scale id it already had.
    try
    {
      // check to see if the default Scale exists for this course or not
      OutcomeDefinitionScaleDbLoader odsLoader =
          (OutcomeDefinitionScaleDbLoader)_pm
              .getLoader("OutcomeDefinitionScaleDbLoader");
      // This looks the scale up by the literal title key "Score.title" within the lineitem's
      // course, not across all courses.
      OutcomeDefinitionScale scale =
          odsLoader.loadByCourseIdAndTitle(lineitem.getCourseId(),
              "Score.title");

      // assign the found scale to the lineitem
      lineitem.getOutcomeDefinition().setScaleId(scale.getId());
    } catch (KeyNotFoundException exc)
    {
      // no default scale for this course; keep the lineitem's current scale
    }

    // validate the lineitem
    lineitem.validate();

    // get persister
    OutcomeDefinitionDbPersister persister =
        (OutcomeDefinitionDbPersister)_pm
            .getPersister("OutcomeDefinitionDbPersister");

    // persist outcome
    persister.persist(lineitem.getOutcomeDefinition(), con);
  }

  /**
   * This form performs no validation. Unlike the single-lineitem path, validate() is never called
   * on these lineitems.
   */
  public void persist(List<Lineitem> lineitems)
      throws ValidationException, PersistenceException
  {
    persist(lineitems, null);
  }

  public void persist(List<Lineitem> lineitems, Connection con)
      throws ValidationException, PersistenceException, KeyNotFoundException
  {
    // Each lineitem is looked up on its own, so a course without the default scale leaves only
    // its own lineitem with the scale id it already had.
    for(Lineitem lineitem : lineitems)
    {
      try
      {
        // check to see if the default Scale exists for this course or not
        OutcomeDefinitionScaleDbLoader odsLoader =
            (OutcomeDefinitionScaleDbLoader)_pm
                .getLoader("OutcomeDefinitionScaleDbLoader");
        OutcomeDefinitionScale scale =
            odsLoader.loadByCourseIdAndTitle(lineitem.getCourseId(),
                "Score.title");

        // assign the found scale to the lineitem
        lineitem.getOutcomeDefinition().setScaleId(scale.getId());
      } catch (KeyNotFoundException exc)
      {
        // no default scale for this course; keep the lineitem's current scale
      }
    }

    // get persister
    OutcomeDefinitionDbPersister persister =
        (OutcomeDefinitionDbPersister)_pm
            .getPersister("OutcomeDefinitionDbPersister");

    // Persisting happens in a second pass, after all scale lookups are done. An empty list
    // therefore does nothing.
    for(Lineitem lineitem : lineitems)
    {
      // persist outcome
      persister.persist(lineitem.getOutcomeDefinition(),
          con);
    }
  }

  /**
   * A null connection is passed on to the outcome definition persister, which chooses the
   * connection.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * The id is used as an outcome definition id, so deleting a lineitem removes the outcome
   * definition with that id.
   */
  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // get persister
    OutcomeDefinitionDbPersister persister =
        (OutcomeDefinitionDbPersister)_pm
            .getPersister("OutcomeDefinitionDbPersister");

    // delete the outcome
    persister.deleteById(id, con);
  }
}
