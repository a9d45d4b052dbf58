package blackboard.platform.attributelist;

/**
 * Names one attribute list.
 */
public interface ListId
{
  public String getHandle();
}
