/*
 * Lets an implementing type hand out its BbAttributes collection of named, typed values.
 */
package blackboard.data;

public interface BbAttributesSource
{ 
  public BbAttributes getAttributes();
}
