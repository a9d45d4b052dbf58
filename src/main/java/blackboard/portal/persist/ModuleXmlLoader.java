package blackboard.portal.persist;

import blackboard.persist.Loader;
import blackboard.portal.data.Module;

import org.w3c.dom.Element;

/**
 * Reads modules from their XML export form.
 */
public interface ModuleXmlLoader
extends Loader
{
  String TYPE = "ModuleXmlLoader";

  /**
   * IllegalArgumentException is declared for an element that cannot be read as a module.
   */
  Module load(Element rootElement) throws IllegalArgumentException;
}
