/*
 * Value object that names a field by its name and an optional alias; the one-argument constructor
 * leaves the alias null. Two references are equal when both alias and name match, nulls included,
 * and hashCode uses the same pair, so equal references hash alike in maps and sets.
 */
package blackboard.platform.query;

import java.util.Objects;

/**
 * Identifies a field, with an optional qualifier (such as table alias).
 */
public class Reference {
  private final String _alias;
  private final String _name;

  public Reference(String name) {
    this(null, name);
  }

  public Reference(String alias, String name) {
    _alias = alias;
    _name = name;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Reference) {
      Reference reference = (Reference) obj;

      return Objects.equals(_alias, reference._alias) && Objects.equals(_name, reference._name);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_alias, _name);
  }

  public String getAlias() {
    return _alias;
  }

  public String getName() {
    return _name;
  }
}
