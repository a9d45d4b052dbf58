/*
 * Maps scale symbol objects to the gradebook_symbol table through one shared MAP, whose mappings
 * the static block registers once when the class loads. No subclass or instance override is used
 * here, because every row becomes the same symbol class.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScaleSymbol;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Mapping between OutcomeDefinitionScaleSymbol object model variables and gradebook_symbol fields table.
 */

public class OutcomeDefinitionScaleSymbolDbMap {

  public static final DbObjectMap MAP = new DbBbObjectMap(OutcomeDefinitionScaleSymbol.class, "gradebook_symbol");


  static
  {
    MAP.addMapping(
     new IdMapping(
              "id", OutcomeDefinitionScaleSymbol.DATA_TYPE, "pk1",
              Mapping.Use.OUTPUT, Mapping.Use.NONE, true
          )
      );

    // gradebook_translator_pk1 is the column the loader joins to the scale's pk1; it links each
    // symbol to its owning scale.
    MAP.addMapping(
        new IdMapping(
            "ScaleId", OutcomeDefinitionScale.DATA_TYPE, "gradebook_translator_pk1",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new StringMapping(
            "Symbol", "symbol",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false, true
        )
    );

    MAP.addMapping(
        new FloatMapping(
            "AbsoluteTranslation", "absolute_translation",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    // The loader sorts symbols by this lower_bound column, highest first.
    MAP.addMapping(
        new FloatMapping(
            "LowerBound", "lower_bound",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

    MAP.addMapping(
        new FloatMapping(
            "UpperBound", "upper_bound",
            Mapping.Use.INPUT, Mapping.Use.INPUT, false
        )
    );

  }
}
