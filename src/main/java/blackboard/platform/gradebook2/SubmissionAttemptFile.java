package blackboard.platform.gradebook2;

import blackboard.persist.FileAttachment;

/**
 * Represents a file that is embed in Attempts for a Gradebook item which accepts submissions
 *
 *
 * @see blackboard.persist.FileAttachment
 *
 */
public interface SubmissionAttemptFile extends FileAttachment
{
    /**
     * Name shown to users, set apart from the stored name and the link name.
     */
    public String getDisplayName();

    public void setName(String name);

    public void setLinkName(String linkName);

    public long getSize();

    public void setSize(long size);

    /**
     * Uuid of the stored file, with a setter so it can be assigned after creation.
     */
    public String getBbUuid();

    public void setBbUuid(String uuid);
}
