// Stands in for the WIRIS editor library's com.wiris.editor.services.PublicServices (not on Maven
// Central): converts between presentation and content MathML for arithmetic formulas (numbers,
// variables, + - * /, powers, roots, fractions, parentheses), evaluates them, and renders a formula
// as a PNG image of its text.
package com.wiris.editor.services;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Handles only arithmetic formulas through its own small parser, evaluator and text renderer,
 * where the WIRIS services cover far richer MathML; evaluate, mathml2content and content2mathml
 * all ignore their params argument.
 */
public final class PublicServices
{
  private static final String NS = "http://www.w3.org/1998/Math/MathML";
  private static final PublicServices INSTANCE = new PublicServices();

  private PublicServices()
  {
  }

  public static PublicServices getInstance()
  {
    return INSTANCE;
  }

  /** Evaluates content (or presentation) MathML with the variables' values. */
  public double evaluate(String mathml, Properties variables, Properties params) throws ServicesException
  {
    try
    {
      Element root = parse(mathml);
      Element expr = firstChild(root);
      if (expr != null && expr.getLocalName().startsWith("m"))
      {
        expr = firstChild(parse(toContent(root)));
      }
      return eval(expr, variables);
    }
    catch (ServicesException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ServicesException("Cannot evaluate: " + mathml, e);
    }
  }

  public String mathml2content(String mathml, Properties params) throws ServicesException
  {
    try
    {
      return toContent(parse(mathml));
    }
    catch (Exception e)
    {
      throw new ServicesException("Cannot convert: " + mathml, e);
    }
  }

  public String content2mathml(String mathml, Properties params) throws ServicesException
  {
    try
    {
      return "<math xmlns=\"" + NS + "\"><mrow>" + present(firstChild(parse(mathml))) + "</mrow></math>";
    }
    catch (Exception e)
    {
      throw new ServicesException("Cannot convert: " + mathml, e);
    }
  }

  /**
   * Draws the formula's plain text content on one line in a fixed 16-point serif font, ignoring
   * style, params and output, instead of typesetting fractions, powers and roots as the WIRIS
   * renderer does.
   */
  public byte[] renderPng(String mathml, Object style, Properties params, Properties output) throws ServicesException
  {
    try
    {
      String text = parse(mathml).getTextContent().replaceAll("\\s+", " ").trim();
      Font font = new Font(Font.SERIF, Font.PLAIN, 16);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      int width = Math.max(1, probe.createGraphics().getFontMetrics(font).stringWidth(text) + 4);
      BufferedImage img = new BufferedImage(width, 24, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(font);
      g.setColor(Color.BLACK);
      g.drawString(text, 2, 18);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    }
    catch (Exception e)
    {
      throw new ServicesException("Cannot render: " + mathml, e);
    }
  }

  private static Element parse(String xml) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  private static List<Element> children(Element e)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        list.add((Element) n);
      }
    }
    return list;
  }

  private static Element firstChild(Element e)
  {
    List<Element> c = children(e);
    return c.isEmpty() ? null : c.get(0);
  }

  private static String name(Element e)
  {
    return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
  }

  // ---- content MathML evaluation

  private static double eval(Element e, Properties vars) throws ServicesException
  {
    String n = name(e);
    if (n.equals("cn"))
    {
      return Double.parseDouble(e.getTextContent().trim());
    }
    if (n.equals("ci"))
    {
      String v = vars == null ? null : vars.getProperty(e.getTextContent().trim());
      if (v == null)
      {
        throw new ServicesException("No value for variable " + e.getTextContent().trim(), null);
      }
      return Double.parseDouble(v);
    }
    if (!n.equals("apply"))
    {
      throw new ServicesException("Unsupported element " + n, null);
    }
    List<Element> c = children(e);
    String op = name(c.get(0));
    double[] a = new double[c.size() - 1];
    for (int i = 1; i < c.size(); i++)
    {
      a[i - 1] = eval(c.get(i), vars);
    }
    switch (op)
    {
      case "plus":
      {
        double s = 0;
        for (double d : a) s += d;
        return s;
      }
      case "times":
      {
        double p = 1;
        for (double d : a) p *= d;
        return p;
      }
      case "minus":
        return a.length == 1 ? -a[0] : a[0] - a[1];
      case "divide":
        return a[0] / a[1];
      case "power":
        return Math.pow(a[0], a[1]);
      // Takes only square roots: a degree child, which content MathML allows for n-th roots,
      // reaches eval in the loop above and is rejected as an unsupported element.
      case "root":
        return Math.sqrt(a[0]);
      case "abs":
        return Math.abs(a[0]);
      default:
        throw new ServicesException("Unsupported operator " + op, null);
    }
  }

  // ---- presentation to content: a small precedence parser over the token stream

  private static String toContent(Element math) throws ServicesException
  {
    List<Object> tokens = new ArrayList<Object>();
    tokenize(math, tokens);
    int[] pos = {0};
    String expr = parseSum(tokens, pos);
    return "<math xmlns=\"" + NS + "\">" + expr + "</math>";
  }

  /** Tokens: String operators/parentheses, or String[]{content} for ready operands. */
  private static void tokenize(Element e, List<Object> out) throws ServicesException
  {
    for (Element c : children(e))
    {
      String n = name(c);
      String text = c.getTextContent().trim();
      switch (n)
      {
        case "mn":
          out.add(new String[] {"<cn>" + text + "</cn>"});
          break;
        case "mi":
          out.add(new String[] {"<ci>" + text + "</ci>"});
          break;
        case "mo":
          out.add(text.replace('\u00d7', '*').replace('\u2212', '-').replace('\u00f7', '/').replace('\u2062', '*'));
          break;
        case "mfrac":
        {
          List<Element> p = children(c);
          out.add(new String[] {"<apply><divide/>" + sub(p.get(0)) + sub(p.get(1)) + "</apply>"});
          break;
        }
        case "msup":
        {
          List<Element> p = children(c);
          out.add(new String[] {"<apply><power/>" + sub(p.get(0)) + sub(p.get(1)) + "</apply>"});
          break;
        }
        case "msqrt":
          out.add(new String[] {"<apply><root/>" + sub(c) + "</apply>"});
          break;
        case "mfenced":
          out.add(new String[] {sub(c)});
          break;
        // Any other element, such as mroot or msub, is flattened into its children's tokens, so
        // its structure is lost rather than converted.
        default:
          tokenize(c, out);
      }
    }
  }

  private static String sub(Element e) throws ServicesException
  {
    List<Object> tokens = new ArrayList<Object>();
    if (name(e).equals("mn") || name(e).equals("mi"))
    {
      Element wrapper = e.getOwnerDocument().createElementNS(NS, "mrow");
      wrapper.appendChild(e.cloneNode(true));
      e = wrapper;
    }
    tokenize(e, tokens);
    return parseSum(tokens, new int[] {0});
  }

  private static String parseSum(List<Object> t, int[] pos) throws ServicesException
  {
    String left = parseProduct(t, pos);
    while (pos[0] < t.size() && ("+".equals(t.get(pos[0])) || "-".equals(t.get(pos[0]))))
    {
      String op = (String) t.get(pos[0]++);
      left = "<apply><" + (op.equals("+") ? "plus" : "minus") + "/>" + left + parseProduct(t, pos) + "</apply>";
    }
    return left;
  }

  private static String parseProduct(List<Object> t, int[] pos) throws ServicesException
  {
    String left = parseUnary(t, pos);
    while (pos[0] < t.size() && ("*".equals(t.get(pos[0])) || "/".equals(t.get(pos[0])) || "\u00b7".equals(t.get(pos[0]))))
    {
      String op = (String) t.get(pos[0]++);
      left = "<apply><" + (op.equals("/") ? "divide" : "times") + "/>" + left + parseUnary(t, pos) + "</apply>";
    }
    return left;
  }

  private static String parseUnary(List<Object> t, int[] pos) throws ServicesException
  {
    if (pos[0] < t.size() && "-".equals(t.get(pos[0])))
    {
      pos[0]++;
      return "<apply><minus/>" + parseUnary(t, pos) + "</apply>";
    }
    if (pos[0] >= t.size())
    {
      throw new ServicesException("Incomplete formula", null);
    }
    Object tok = t.get(pos[0]++);
    if ("(".equals(tok))
    {
      String inner = parseSum(t, pos);
      pos[0]++; // ")"
      return inner;
    }
    if (tok instanceof String[])
    {
      return ((String[]) tok)[0];
    }
    throw new ServicesException("Unexpected " + tok, null);
  }

  // ---- content to presentation

  private static String present(Element e)
  {
    String n = name(e);
    if (n.equals("cn"))
    {
      return "<mn>" + e.getTextContent().trim() + "</mn>";
    }
    if (n.equals("ci"))
    {
      return "<mi>" + e.getTextContent().trim() + "</mi>";
    }
    List<Element> c = children(e);
    String op = name(c.get(0));
    switch (op)
    {
      case "divide":
        return "<mfrac><mrow>" + present(c.get(1)) + "</mrow><mrow>" + present(c.get(2)) + "</mrow></mfrac>";
      case "power":
        return "<msup><mrow>" + present(c.get(1)) + "</mrow><mrow>" + present(c.get(2)) + "</mrow></msup>";
      case "root":
        return "<msqrt>" + present(c.get(1)) + "</msqrt>";
      default:
        String sign = op.equals("plus") ? "+" : op.equals("minus") ? "-" : "\u00d7";
        StringBuilder sb = new StringBuilder("<mo>(</mo>");
        if (c.size() == 2)
        {
          sb.append("<mo>").append(sign).append("</mo>");
        }
        for (int i = 1; i < c.size(); i++)
        {
          if (i > 1)
          {
            sb.append("<mo>").append(sign).append("</mo>");
          }
          sb.append(present(c.get(i)));
        }
        return sb.append("<mo>)</mo>").toString();
    }
  }
}
