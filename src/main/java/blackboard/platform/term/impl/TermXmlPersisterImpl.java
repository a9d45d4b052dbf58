/*
 * Writes Terms to XML using the tag names TermXmlLoaderImpl reads. persistList creates a TERMS
 * element and appends one TERM element per list entry, in iteration order, each built by persist.
 * The returned root is not attached to the document here, so the caller must place it.
 */
package blackboard.platform.term.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Persist a list of Terms to xml
 */
public class TermXmlPersisterImpl extends BaseXmlPersister implements
    TermXmlPersister, TermXmlDef
{

  public Element persistList(List<Term> list, Document doc)
      throws ValidationException, PersistenceException
  {
    Element eleRoot = doc.createElement("TERMS");

    for (Iterator<Term> i = list.iterator(); i.hasNext();)
    {
      eleRoot.appendChild(persist(i.next(), doc));
    }

    return eleRoot;
  }
  
  private Node persist(Term term, Document doc) throws PersistenceException
  {
    Element eleRoot = doc.createElement("TERM");

    persistId(term, eleRoot);
    
    Element eleChild = XmlUtil.buildChildElement(doc, eleRoot, "DATA_SRC_ID", null);
    // The id returned by persistMappedId is stored back on the Term, so persisting changes the
    // data source id of the Term passed in.
    term.setDataSrcId(persistMappedId(term.getDataSrcId(), eleChild, "value"));

    XmlUtil.buildChildValueElement(doc, eleRoot, "NAME", term.getName());
    
    Element eleChild2 = XmlUtil.buildChildElement(doc, eleRoot, "DESCRIPTION", null);
    // The description is used without a null check, so every Term handed in needs one. TEXT is
    // written as element content and TYPE as a value element.
    XmlUtil.buildChildElement(doc, eleChild2, "TEXT", term.getDescription().getText());
    XmlUtil.buildChildValueElement(doc, eleChild2, "TYPE", FormattedTextMapping.typeToString(term.getDescription().getType()));
    XmlUtil.buildChildValueElement(doc, eleRoot, "START_DATE", XmlUtil.formatDate(term.getStartDate()));
    XmlUtil.buildChildValueElement(doc, eleRoot, "END_DATE", XmlUtil.formatDate(term.getEndDate()));
    // The boolean and the integers are written in their plain Java string forms, which the loader
    // parses back.
    XmlUtil.buildChildValueElement(doc, eleRoot, "ISAVAILABLE", String.valueOf(term.isAvailable()));
    XmlUtil.buildChildValueElement(doc, eleRoot, "DAYS_OF_USE", Integer.toString(term.getDaysOfUse()));
    XmlUtil.buildChildValueElement(doc, eleRoot, "ROW_STATUS", Integer.toString(term.getRowStatus()));
    XmlUtil.buildChildValueElement(doc, eleRoot, "SOURCEDID_ID", term.getSourcedidId());
    XmlUtil.buildChildValueElement(doc, eleRoot, "SOURCEDID_SOURCE", term.getSourcedidSource());
    // A Term without a duration passes null here instead of calling getValue on it.
    XmlUtil.buildChildValueElement(doc, eleRoot, "DURATION", term.getDuration() == null ? null : term.getDuration().getValue());

    return eleRoot;
  }
}
