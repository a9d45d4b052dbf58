/*
 * Reads terms from XML, either from an already parsed DOM element or from a raw stream, as one
 * Term or as a list. Every method declares both IllegalArgumentException and PersistenceException.
 * TYPE holds the string "TermXmlLoader".
 */
package blackboard.platform.term;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.platform.term.impl.TermXmlLoaderImpl}.
 */
public interface TermXmlLoader extends Loader
{
  public static final String TYPE = "TermXmlLoader";

  public Term load(Element eleRoot) throws IllegalArgumentException, PersistenceException;

  public Term load(InputStream inputStream) throws IllegalArgumentException, PersistenceException;

  public List<Term> loadList(Element eleRoot) throws IllegalArgumentException, PersistenceException;

  public List<Term> loadList(InputStream inputStream) throws IllegalArgumentException, PersistenceException;
}
