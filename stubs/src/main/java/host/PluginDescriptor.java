// The host's reading of a plugin's atlassian-plugin.xml (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The plugin's key and name and its module elements, read from atlassian-plugin.xml.
 */
public class PluginDescriptor {

	public static final String FILE = "atlassian-plugin.xml";

	private final URL root;
	private final Element element;

	public PluginDescriptor(URL descriptor) throws Exception {
		String s = descriptor.toExternalForm();
		this.root = new URL(s.substring(0, s.length() - FILE.length()));
		try (InputStream in = descriptor.openStream()) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			this.element = doc.getDocumentElement();
		}
	}

	/** The folder or jar the plugin's code and resources come from. */
	public URL getRoot() {
		return root;
	}

	public String getKey() {
		return element.getAttribute("key");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	/** The module elements of one kind, e.g. "component", "rest", "servlet". */
	public List<Element> getModules(String tag) {
		return children(element, tag);
	}

	public static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The trimmed texts of the children of one kind, e.g. the packages of a rest module. */
	public static List<String> texts(Element parent, String tag) {
		List<String> list = new ArrayList<String>();
		for (Element e : children(parent, tag)) {
			list.add(e.getTextContent().trim());
		}
		return list;
	}
}
