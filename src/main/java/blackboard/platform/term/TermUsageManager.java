package blackboard.platform.term;

import blackboard.persist.Id;

import java.util.List;

/**
 * Reports which objects use a term, so the term is not removed while they refer to it.
 */
public interface TermUsageManager
{
  /**
   * One object that uses a term.
   */
  public interface TermReference
  {
    public Id getTermId();

    public String getEntityType();

    public String getEntityKey();

    public String getEntityName();

    public boolean isRequired();
  }

  /**
   * Each entry names one referring object by type, key and display name.
   */
  public List<TermReference> getReferences(Id termId);
}
