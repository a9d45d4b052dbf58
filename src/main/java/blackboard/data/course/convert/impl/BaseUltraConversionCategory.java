package blackboard.data.course.convert.impl;

import blackboard.data.course.convert.UltraConversionCategory;

public enum BaseUltraConversionCategory implements UltraConversionCategory
{
  CONTENT;

  @Override
  public String getName()
  {
    // Returns the constant name, so renaming CONTENT changes the reported category name.
    return name();
  }
}
