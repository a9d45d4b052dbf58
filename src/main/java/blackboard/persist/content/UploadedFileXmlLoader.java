/*
 * Loader contract that builds an UploadedFile from an already parsed DOM element; TYPE names the
 * implementation for lookup.
 */
package blackboard.persist.content;

import blackboard.data.content.UploadedFile;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.impl.UploadedFileXmlLoaderImpl}.
 */
public interface UploadedFileXmlLoader extends Loader
{
  public static final String TYPE = "UploadedFileXmlLoader";

  public UploadedFile load(Element rootElement) throws PersistenceException;
}
