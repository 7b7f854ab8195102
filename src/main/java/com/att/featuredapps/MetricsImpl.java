/*
 * Keeps one static DOM tree of usage counters for promotions and turns it into XML. The static
 * initializer builds an empty skeleton with device details. increment finds or grows the nodes
 * under one promotion and raises one counter. store, load, toXml and clear write the tree to
 * metrics.xml under the download path, read it back, turn it into a string, or reset it. Every
 * public method reads or replaces the shared document field, so load replaces all counts gathered
 * so far and clear wipes both the file and memory.
 */
package com.att.featuredapps;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public final class MetricsImpl {
	/**
	 * Metric codes understood by increment: 0 and 1 touch the widget node, 2 to 5 the main node,
	 * and 6 and 7 a related app node; 8 has no case there, so passing it only ensures the
	 * promotion node exists and changes no counter.
	 */
	public static final int METRIC_WIDGET_PRINT_COUNT = 0;
	public static final int METRIC_WIDGET_CLICK_COUNT = 1;
	public static final int METRIC_APP_PRINT_FIRST_COUNT = 2;
	public static final int METRIC_APP_PRINT_PAGE_COUNT = 3;
	public static final int METRIC_CLICK_FIRST_COUNT = 4;
	public static final int METRIC_CLICK_PAGE_COUNT = 5;
	public static final int METRIC_RELATED_APP_ID_PRINT_COUNT = 6;
	public static final int METRIC_RELATED_APP_ID_CLICK_COUNT = 7;
	public static final int METRIC_RELATED_APP_ID_CATEGORY = 8;
	
	/**
	 * The one shared tree: init sets it at class load and on clear, and load swaps in a parsed
	 * file.
	 */
	private static Document document;
	
	private static final String sTag = Metrics.class.getName();
	
    static {
        // Runs when the class loads, so increment has a skeleton with a promotions element to grow
        // before anything is loaded.
        init();
    }
	
	public MetricsImpl() {
		
	}
	
	/**
	 * Short form for widget and main metrics, passing null for the app id and both categories;
	 * under the DOM rules for null text, a promotion first created through here gets an empty
	 * category element.
	 */
	public static void increment(int metric, String promoId, String title, String appTitle) {
		increment(metric, promoId, null, null, null, title, appTitle);
	}
	
	/**
	 * Finds or creates the promotion keyed by title, not promoId, then routes the metric to its
	 * sub-node. Example: a first METRIC_CLICK_PAGE_COUNT call for title "X" builds promotion X,
	 * then main, then a paged node with impressions 0 and clickthroughs 1; a second call raises
	 * clickthroughs to 2.
	 */
	public static void increment(int metric, String promoId, String appId, String promoCategory, String appCategory, String title, String appTitle) {
		Element promoNode = findOrCreatePromotionNode(title, promoCategory, document);
		Element mainNode = null;
		Element relatedAppsNode = null;
		Element relatedAppNode = null;

		switch(metric) {
		
		case METRIC_WIDGET_PRINT_COUNT:
		case METRIC_WIDGET_CLICK_COUNT:
			incrementWidgetNode(promoNode, metric, document);
			break;
			
		// First-position impressions and clicks share the default node, and only the counter child
		// differs; the page metrics below do the same with the paged node.
		case METRIC_APP_PRINT_FIRST_COUNT:
			mainNode = findOrCreateMainNodeFor(promoNode, document);
			incrementDefaultNode(mainNode, metric, document);
			break;
			
		case METRIC_APP_PRINT_PAGE_COUNT:
			mainNode = findOrCreateMainNodeFor(promoNode, document);
			incrementPagedNode(mainNode, metric, document);
			break;
			
		case METRIC_CLICK_FIRST_COUNT:
			mainNode = findOrCreateMainNodeFor(promoNode, document);
			incrementDefaultNode(mainNode, metric, document);
			break;
			
		case METRIC_CLICK_PAGE_COUNT:
			mainNode = findOrCreateMainNodeFor(promoNode, document);
			incrementPagedNode(mainNode, metric, document);
			break;
			
		// Related-app counts need appId and appCategory. The app node is created with zero counts
		// and then incremented, so a first impression reads 1.
		case METRIC_RELATED_APP_ID_PRINT_COUNT:
		case METRIC_RELATED_APP_ID_CLICK_COUNT:
			relatedAppsNode = findOrCreateRelatedAppsFor(promoNode, document);
			relatedAppNode = findOrCreateRelatedAppNode(relatedAppsNode, appId, appCategory, document, appTitle);
			incrementRelatedAppNode(relatedAppNode, metric, appCategory, document);
			break;
		}
	}
	
	public static void store() throws Exception {
		// The stream is opened before the try, so a failure to create the file propagates to the
		// caller instead of being swallowed.
		FileOutputStream file = new FileOutputStream(new File(PromoApplication.DOWNLOAD_PATH + "metrics.xml"));
		
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			// The output has no XML declaration and is indented, the same format as toXml.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StreamResult result = new StreamResult(file);
			DOMSource d = new DOMSource(document);
			transformer.transform(d, result);
		} catch (DOMException e) {
			// Serialization failures end the method without an error, and the finally block still
			// closes the stream.
			return;
		} catch (TransformerConfigurationException e) {
			return;
		} catch (IllegalArgumentException e) {
			return;
		} catch (TransformerFactoryConfigurationError e) {
			return;
		} catch (TransformerException e) {
			return;
		} finally {
			if(null != file) {
				file.close();
			}
		}
	}
	
	/**
	 * Replaces the whole in-memory tree with the parsed file, discarding counts not yet stored. A
	 * missing or malformed file throws, and the current tree stays in place because the field is
	 * assigned only after parsing succeeds.
	 */
	public static void load() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(new File(PromoApplication.DOWNLOAD_PATH + "metrics.xml"));
	}
	
	/**
	 * Deleting the file and rebuilding the skeleton resets every counter and stamps a new date.
	 * The result of delete is not checked, so a missing file raises no error.
	 */
	public static void clear() {
		File file = new File(PromoApplication.DOWNLOAD_PATH + "metrics.xml");
		
		file.delete();
		
		init();
	}
	
	public static String toXml(String version, String lineNumber) {
		String xmlString = "";
		
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter writer = new StringWriter();
			StreamResult streamResult = new StreamResult(writer);
			DOMSource domSource = new DOMSource(document);
			transformer.transform(domSource, streamResult);
			xmlString = writer.toString();
		} catch (DOMException e) {
			xmlString = "";
		} catch (IllegalArgumentException e) {
			xmlString = "";
		} catch (TransformerFactoryConfigurationError e) {
			xmlString = "";
		} catch (TransformerException e) {
			// Also catches TransformerConfigurationException, which extends TransformerException,
			// so a factory that cannot build a transformer yields an empty string.
			xmlString = "";
		}
		
		return xmlString;
	}
	
	/**
	 * Matches a promotion by the text of its first id child; the inner loop stops after that child
	 * whether or not it matched. id must not be null, since equals is called on it. A miss appends
	 * a new promotion holding id then category, for example id Y with the given category for a new
	 * title "Y".
	 */
	private static Element findOrCreatePromotionNode(String id, String category, Document doc) {
		// metrics -> usage -> dataset -> promotions, found by name so that the white space of a loaded
		// file is stepped over
		Element parentNode = (Element)doc.getElementsByTagName("promotions").item(0);
		
		// This searches the whole document, not only the promotions element.
		NodeList promos = doc.getElementsByTagName("promotion");
		
		for(int i = 0; i < promos.getLength(); i ++) {
			Node promo = promos.item(i);

			if(promo.hasChildNodes()) {
				NodeList children = promo.getChildNodes();
				
				for(int j = 0; j < children.getLength(); j ++) {
					Node node = children.item(j);
					String name = node.getNodeName();
					
					if("id".equals(name)) {
						if(id.equals(node.getTextContent())) {
							return (Element)promo;
						}
						
						break;
					}
				}
			}
		}
		
		Element promoNode = doc.createElement("promotion");		
		Element idNode = doc.createElement("id");
		idNode.setTextContent(id);
		Element categoryNode = doc.createElement("category");
		categoryNode.setTextContent(category);
		promoNode.appendChild(idNode);
		promoNode.appendChild(categoryNode);
		// Requires a promotions element in the tree; without one, parentNode is null and appending
		// throws NullPointerException.
		parentNode.appendChild(promoNode);
		
		return promoNode;
	}
	
	/**
	 * Uses the same id rule as the promotion lookup, but scans only the direct children of
	 * relatedapps. A miss appends a relatedapp with zero counts, which the caller then raises.
	 */
	private static Element findOrCreateRelatedAppNode(Element relatedAppsNode, String id, String category, Document doc, String title) {
		NodeList relatedApps =  relatedAppsNode.getChildNodes();
		
		for(int i = 0; i < relatedApps.getLength(); i ++) {
			Node relatedApp = relatedApps.item(i);

			if(relatedApp.hasChildNodes()) {
				NodeList children = relatedApp.getChildNodes();
				
				for(int j = 0; j < children.getLength(); j ++) {
					Node node = children.item(j);
					String name = node.getNodeName();

					if("id".equals(name)) {
						if(id.equals(node.getTextContent())) {
							return (Element)relatedApp;
						}

						break;
					}
				}
			}
		}
		
		Element node = createRelatedAppNode(0, 0, id, category, document);
		relatedAppsNode.appendChild(node);
		
		return node;
	}
	
	/**
	 * Searches all descendants of the promotion and reuses the first relatedapps found. One is
	 * added on a miss, so later calls find it and each promotion keeps a single list.
	 */
	private static Element findOrCreateRelatedAppsFor(Element promotionNode, Document doc) {
		NodeList relatedApps = promotionNode.getElementsByTagName("relatedapps");
		Element relatedAppsNode = null;
		
		if(relatedApps.getLength() > 0) {
			relatedAppsNode = (Element)relatedApps.item(0);
		} else {
			relatedAppsNode = doc.createElement("relatedapps");
			promotionNode.appendChild(relatedAppsNode);
		}
		
		return relatedAppsNode;
	}
	
	/**
	 * As with relatedapps, the first main anywhere below the promotion is reused, and one is
	 * created only when none exists.
	 */
	private static Element findOrCreateMainNodeFor(Element promotionNode, Document doc) {
		NodeList mains = promotionNode.getElementsByTagName("main");
		Element mainNode = null;
		
		if(mains.getLength() > 0) {
			mainNode = (Element)mains.item(0);
		} else {
			mainNode = doc.createElement("main");
			promotionNode.appendChild(mainNode);
		}
		
		return mainNode;
	}
	
	/**
	 * Acts only when exactly one descendant has the tag; zero or several matches leave the tree
	 * unchanged. The text is parsed and raised by one, so "4" becomes "5". Text that is not an
	 * integer makes parseInt throw NumberFormatException, which reaches the caller of increment.
	 */
	private static void incrementValueInElement(Element parentNode, String tagName) {
		NodeList nodes = parentNode.getElementsByTagName(tagName);
		
		if(nodes.getLength() == 1) {
			Node countNode = nodes.item(0);
			String strCount = countNode.getTextContent();
			int intCount = strCount == null ? 0 : Integer.parseInt(strCount) + 1;
			countNode.setTextContent(String.valueOf(intCount));
		}
	}
	
	/**
	 * Only a direct widget child counts, and the first one found gets its impressions or launches
	 * raised. On a miss, a new widget starts at 1 for the counter the metric names and 0 for the
	 * other, so the first call already counts. Any other metric value returns null and adds
	 * nothing.
	 */
	private static Element incrementWidgetNode(Element promotionNode, int metric, Document doc) {
		Element node = null;
		
		if(promotionNode.hasChildNodes()) {
			NodeList children = promotionNode.getChildNodes();
			
			for(int i = 0; i < children.getLength(); i ++) {
				Node child = children.item(i);
				
				if(child.getNodeName().equals("widget")) {
					node = (Element)child;
					
					switch(metric) {
					case METRIC_WIDGET_PRINT_COUNT:
						incrementValueInElement(node, "impressions");
						break;
					
					case METRIC_WIDGET_CLICK_COUNT:
						incrementValueInElement(node, "launches");
						break;
					}

					return node;
				}
			}
		}
		
		switch(metric) {
		case METRIC_WIDGET_PRINT_COUNT:
			node = createWidgetNode(1, 0, doc);
			promotionNode.appendChild(node);
			break;
		
		case METRIC_WIDGET_CLICK_COUNT:
			node = createWidgetNode(0, 1, doc);
			promotionNode.appendChild(node);
			break;
		}
		
		return node;
	}
	
	/**
	 * Follows the widget pattern for the default node under main, with clickthroughs in place of
	 * launches.
	 */
	private static Element incrementDefaultNode(Element mainNode, int metric, Document doc) {
		Element node = null;
		
		if(mainNode.hasChildNodes()) {
			NodeList children = mainNode.getChildNodes();
			
			for(int i = 0; i < children.getLength(); i ++) {
				Node child = children.item(i);
				
				if(child.getNodeName().equals("default")) {
					node = (Element)child;
					
					switch(metric) {
					case METRIC_APP_PRINT_FIRST_COUNT:
						incrementValueInElement(node, "impressions");
						break;
						
					case METRIC_CLICK_FIRST_COUNT:
						incrementValueInElement(node, "clickthroughs");
						break;
					}
					
					return node;
				}
			}
		}
		
		switch(metric) {
		case METRIC_APP_PRINT_FIRST_COUNT:
			node = createDefaultNode(1, 0, doc);
			mainNode.appendChild(node);
			break;
			
		case METRIC_CLICK_FIRST_COUNT:
			node = createDefaultNode(0, 1, doc);
			mainNode.appendChild(node);
			break;
		}
		
		return node;
	}
	
	/**
	 * Follows the same pattern for the paged node, driven by the two page metrics.
	 */
	private static Element incrementPagedNode(Element mainNode, int metric, Document doc) {
		Element node = null;
		
		if(mainNode.hasChildNodes()) {
			NodeList children = mainNode.getChildNodes();
			
			for(int i = 0; i < children.getLength(); i ++) {
				Node child = children.item(i);
				
				if(child.getNodeName().equals("paged")) {
					node = (Element)child;
					
					switch(metric) {
					case METRIC_APP_PRINT_PAGE_COUNT:
						incrementValueInElement(node, "impressions");
						break;
						
					case METRIC_CLICK_PAGE_COUNT:
						incrementValueInElement(node, "clickthroughs");
						break;
					}
					
					return node;
				}
			}
		}
		
		switch(metric) {
		case METRIC_APP_PRINT_PAGE_COUNT:
			node = createPagedNode(1, 0, doc);
			mainNode.appendChild(node);
			break;
			
		case METRIC_CLICK_PAGE_COUNT:
			node = createPagedNode(0, 1, doc);
			mainNode.appendChild(node);
			break;
		}
		
		return node;
	}
	
	/**
	 * Raises impressions or clickthroughs on the given relatedapp. A node with no children is left
	 * unchanged and null is returned. Nodes from createRelatedAppNode always have children, so
	 * their starting zeros become 1 on the first call.
	 */
	private static Element incrementRelatedAppNode(Element relatedAppNode, int metric, String category, Document doc) {
		Element node = null;
		
		if(relatedAppNode.hasChildNodes()) {
			node = relatedAppNode;
			
			switch(metric) {
			case METRIC_RELATED_APP_ID_PRINT_COUNT:
				incrementValueInElement(node, "impressions");
				break;
				
			case METRIC_RELATED_APP_ID_CLICK_COUNT:
				incrementValueInElement(node, "clickthroughs");
				break;
			}

			return node;
		}
		
		return node;
	}
	
	/**
	 * Each counter child holds its count as decimal text, which incrementValueInElement parses
	 * later.
	 */
	private static Element createWidgetNode(int impressions, int launches, Document doc) {
		Element rootNode = doc.createElement("widget");
		Element childNode = doc.createElement("impressions");
		childNode.setTextContent(String.valueOf(impressions));
		rootNode.appendChild(childNode);
		childNode = doc.createElement("launches");
		childNode.setTextContent(String.valueOf(launches));
		rootNode.appendChild(childNode);
		
		return rootNode;
	}
	
	private static Element createDefaultNode(int impressions, int clickthroughs, Document doc) {
		Element rootNode = doc.createElement("default");
		Element childNode = doc.createElement("impressions");
		childNode.setTextContent(String.valueOf(impressions));
		rootNode.appendChild(childNode);
		childNode = doc.createElement("clickthroughs");
		childNode.setTextContent(String.valueOf(clickthroughs));
		rootNode.appendChild(childNode);
		
		return rootNode;
	}
	
	private static Element createPagedNode(int impressions, int clickthroughs, Document doc) {
		Element rootNode = doc.createElement("paged");
		Element childNode = doc.createElement("impressions");
		childNode.setTextContent(String.valueOf(impressions));
		rootNode.appendChild(childNode);
		childNode = doc.createElement("clickthroughs");
		childNode.setTextContent(String.valueOf(clickthroughs));
		rootNode.appendChild(childNode);
		
		return rootNode;
	}
	
	/**
	 * Child order is id, impressions, clickthroughs, category. Lookups read the id child, and the
	 * counters are found by tag name.
	 */
	private static Element createRelatedAppNode(int impressions, int clickthroughs, String id, String category, Document doc) {
		Element rootNode = doc.createElement("relatedapp");
		Element impressionsNode = doc.createElement("impressions");
		impressionsNode.setTextContent(String.valueOf(impressions));
		Element clickthroughsNode = doc.createElement("clickthroughs");
		clickthroughsNode.setTextContent(String.valueOf(clickthroughs));
		Element categoryNode = doc.createElement("category");
		categoryNode.setTextContent(category);
		Element idNode = doc.createElement("id");
		idNode.setTextContent(id);
		rootNode.appendChild(idNode);
		rootNode.appendChild(impressionsNode);
		rootNode.appendChild(clickthroughsNode);
		rootNode.appendChild(categoryNode);
		
		return rootNode;
	}
	
	/**
	 * Builds one text-only element; init uses it for the clientinfo fields.
	 */
	private static Element createElement(Document doc, String name, String value) {
		Element node = doc.createElement(name);
		
		node.setTextContent(value);
		
		return node;
	}
	
	/**
	 * Builds the starting tree. The metrics root carries appname and appversion attributes. Under
	 * it, usage holds a dataset with an empty promotions element followed by a date, and
	 * clientinfo holds device fields from Build and PromoApplication. DOM and parser-configuration
	 * errors are swallowed; if one happens before createDocument returns, the field keeps its
	 * earlier value.
	 */
	private static void init() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The document is created with no namespace and no doctype, and metrics is its root
			// element.
			document = builder.getDOMImplementation().createDocument(null, "metrics", null);
			document.getDocumentElement().setAttribute("appname", "AttPromo");
			document.getDocumentElement().setAttribute("appversion", PromoApplication.APPLICATION_VERSION);
			Element usage = document.createElement("usage");
			document.getDocumentElement().appendChild(usage);
			Element dataset = document.createElement("dataset");
			usage.appendChild(dataset);
			Element promotions = document.createElement("promotions");
			dataset.appendChild(promotions);
			Element dateNode = document.createElement("date");
			// Epoch milliseconds of when this skeleton was built, so each clear records a new
			// time.
			dateNode.setTextContent(String.valueOf(System.currentTimeMillis()));
			dataset.appendChild(dateNode);
			
			Element clientinfo = document.createElement("clientinfo");
			document.getDocumentElement().appendChild(clientinfo);
			clientinfo.appendChild(createElement(document, "osrelease", Build.VERSION.RELEASE));
			clientinfo.appendChild(createElement(document, "osversion", Build.VERSION.CODENAME));
			clientinfo.appendChild(createElement(document, "hardware", Build.HARDWARE));
			clientinfo.appendChild(createElement(document, "manufacturer", Build.MANUFACTURER));
			clientinfo.appendChild(createElement(document, "model", Build.MODEL));
			clientinfo.appendChild(createElement(document, "uniqueidentifier", PromoApplication.ANDROID_ID));
			clientinfo.appendChild(createElement(document, "linenumber", PromoApplication.LINE_NUMBER));			
		} catch (DOMException e) {
		} catch (ParserConfigurationException e) {
		}
	}
}
