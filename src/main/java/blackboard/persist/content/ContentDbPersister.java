/*
 * Declares the persister of course content items. It saves an item, optionally with its original
 * and with or without firing events, and marks items reviewed or unreviewed for a user. It also
 * deletes items and changes an item's position. Each operation has a form that runs on a given
 * Connection, and Default.getInstance fetches the implementation bound to TYPE from the database
 * persistence manager and casts it.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Contract of {@link blackboard.persist.content.impl.ContentDbPersisterImpl}.
 */
public interface ContentDbPersister extends Persister
{
  public static final String TYPE = "ContentDbPersister";

  public void persist(Content target) throws ValidationException, PersistenceException;

  public void persist(final Content target, final Content original) throws ValidationException, PersistenceException;

  public void persist(Content target, Connection con, boolean fireEvents) throws ValidationException, PersistenceException;

  public void persist(Content target, Connection con) throws ValidationException, PersistenceException;

  public void persist(Content target, Content original, Connection con, boolean fireEvents) throws ValidationException, PersistenceException;

  /**
   * markReviewed declares ValidationException as well as PersistenceException; the forms without a
   * Calendar leave the review date to the implementation.
   */
  public void markReviewed(Id contentId, Id userId, Calendar reviewDate) throws PersistenceException, ValidationException;

  public void markReviewed(Id contentId, Id userId, Calendar reviewDate, Connection con) throws PersistenceException, ValidationException;

  public void markReviewed(Id contentId, Id userId) throws PersistenceException, ValidationException;

  public void markReviewed(Id contentId, Id userId, Connection con) throws PersistenceException, ValidationException;

  public void markUnreviewed(Id contentId, Id userId) throws PersistenceException;

  public void markUnreviewed(Id contentId, Id userId, Connection con) throws PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException;

  public void updatePosition(Content target) throws ValidationException, PersistenceException;

  /**
   * The Connection form of updatePosition declares no ValidationException, unlike the form without
   * one.
   */
  public void updatePosition(Content target, Connection con) throws PersistenceException;

  public void handleContentNotification(Content content);

  /**
   * Declares KeyNotFoundException, so an id with no stored item may fail with it rather than be
   * ignored.
   */
  public void reposition(final Id id, final int newPosition) throws KeyNotFoundException, PersistenceException;

  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static ContentDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the persister registered under TYPE is not a
      // ContentDbPersister.
      return (ContentDbPersister)pm.getPersister(TYPE);
    }
  }
}
