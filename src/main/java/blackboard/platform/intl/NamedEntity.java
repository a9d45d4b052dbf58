package blackboard.platform.intl;

/**
 * Something with the parts of a person's name that a locale formats.
 */
public interface NamedEntity
{
  /**
   * Each part is read on its own so a locale's format can pick and order them.
   */
  String getGivenName();

  String getMiddleName();

  String getFamilyName();

  String getTitle();

  String getOtherName();

  String getSuffix();
}
