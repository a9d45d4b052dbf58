package blackboard.platform.blog;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * How a blog's entries are indexed: by month, or by contributor.
 */
@EnumValueMapping(values = { "M", "C" })
public enum BlogIndexType
  {
  MONTH,
  CONTRIBUTOR
  }
