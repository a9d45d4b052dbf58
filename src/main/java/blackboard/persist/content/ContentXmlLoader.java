/*
 * Loader contract that builds a Content object from XML, either by reading a stream or from an
 * already parsed DOM element; TYPE is the name an implementation is looked up by.
 */
package blackboard.persist.content;

import blackboard.data.content.Content;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.impl.ContentXmlLoaderImpl}.
 */
public interface ContentXmlLoader extends Loader
{
  public static final String TYPE = "ContentXmlLoader";

  public Content load(InputStream is) throws IllegalArgumentException, PersistenceException;

  public Content load(Element rootElement) throws IllegalArgumentException, PersistenceException;
}
