/*
 * Declares reading an availability rule from an archive, either from an already parsed DOM element
 * or from a raw input stream; both forms declare IllegalArgumentException alongside
 * PersistenceException.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.avlrule.impl.AvailabilityRuleXmlLoaderImpl}.
 */
public interface AvailabilityRuleXmlLoader extends Loader
{
  /**
   * Name this loader is looked up by, in the same way other loaders are fetched by their TYPE.
   */
  public static final String TYPE = "AvailabilityRuleXmlLoader";

  public AvailabilityRule load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public AvailabilityRule load(InputStream is) throws IllegalArgumentException, PersistenceException;
}
