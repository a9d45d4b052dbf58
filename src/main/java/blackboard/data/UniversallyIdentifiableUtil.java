package blackboard.data;

import blackboard.persist.Id;
import blackboard.persist.impl.UUIDPersister;
import blackboard.util.UuidFactory;

/**
 * Utility methods for dealing with UUIDs
 *
 */
public class UniversallyIdentifiableUtil
{

  /**
   * Picks the UUID to store. An existing UUID is kept only when the object has one and a valid
   * persisted Id; otherwise newUuid replaces it, which may be null.
   */
  public static String getUuidToSet(final UniversallyIdentifiable uuidThing, final String newUuid)
  {
    String uuidToSet = uuidThing.getRawUuid();
    // Either condition opens the path: an object with a UUID but no valid Id still takes newUuid,
    // so a UUID set before the first insert can be overwritten.
    if (!uuidThing.hasUuid() || !Id.isValidPkId(uuidThing.getId()))
    {
      // A null newUuid skips the format check and is returned as is.
      if (newUuid != null)
      {
        if (!UuidFactory.isPotentiallyValidUuid(newUuid))
        {
          throw new IllegalArgumentException(newUuid + " is not in a valid UUID format");
        }
      }

      uuidToSet = newUuid;
    }

    return uuidToSet;
  }

  /**
   * Returns the UUID generated for specified {@link UniversallyIdentifiable} if one exists or generates a new one if one does not
   *
   * @param uuidThing
   * @param persister
   * @return generated UUID
   */
  public static <UI extends UniversallyIdentifiable> String getUuid(final UI uuidThing, final UUIDPersister<UI> persister)
  {
    if (!uuidThing.hasUuid())
    {
      // The persister is told to persist (true), so the object may be written even when it has
      // never been inserted.
      persister.generateAndPersistUuid(uuidThing, true);
    }

    return uuidThing.getRawUuid();
  }

  public static <UI extends UniversallyIdentifiable> void prePersist(final UI uuidThing, final UUIDPersister<UI> persister)
  {
    // Only act if no UUID is set yet
    if (!uuidThing.hasUuid())
    {
      // If a UUID is not already generated for this object, then we need to generate one here. We decide whether to use the
      // persister or to just set the UUID on the object based on the presence of an Id
      if (!Id.isValidPkId(uuidThing.getId()))
      {
        uuidThing.setUuid(UuidFactory.createUuid());             // The object has not been persisted yet, so just create the UUID here and persist it as part of the db insert
      }
      else
      {
        // Passes false, unlike getUuid, so the persister is not asked to persist here.
        persister.generateAndPersistUuid(uuidThing, false);     // We have an ID so the object has been persisted already. Go through the persister.
      }
    }
  }
}
