package blackboard.persist;

/**
 * A file attached to an object, stored in the content system.
 */
public interface FileAttachment
{
  /**
   * The two names below need not match: the stored file name can differ from what users see.
   */
  Id getId();

  /** The name the file is stored under. */
  String getName();

  /** The name the file is shown under. */
  String getLinkName();
}
