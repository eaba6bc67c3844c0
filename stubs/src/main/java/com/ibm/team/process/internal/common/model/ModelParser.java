// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.model;

import java.util.ArrayDeque;
import java.util.Deque;

import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.specification.InitializationElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Reads a process XML document into elements that keep their start and end offsets in the text. */
public final class ModelParser {

	private ModelParser() {
	}

	/** The root element of the XML; also usable as an operation participant's configuration element. */
	public static AbstractElement parse(String xml) throws TeamRepositoryException {
		Deque<AbstractElement> open = new ArrayDeque<>();
		Deque<String> openNames = new ArrayDeque<>();
		AbstractElement root = null;
		int at = 0;
		// Character data between tags is passed over, so an element here carries only its
		// attributes and child elements, where an XML parser also reads the text inside elements.
		for (int lt = xml.indexOf('<'); lt >= 0; lt = xml.indexOf('<', at)) {
			if (xml.startsWith("<!--", lt)) //$NON-NLS-1$
				at = skip(xml, lt, "-->"); //$NON-NLS-1$
			else if (xml.startsWith("<![CDATA[", lt)) //$NON-NLS-1$
				at = skip(xml, lt, "]]>"); //$NON-NLS-1$
			else if (xml.startsWith("<?", lt)) //$NON-NLS-1$
				at = skip(xml, lt, "?>"); //$NON-NLS-1$
			else if (xml.startsWith("<!", lt)) //$NON-NLS-1$
				at = skip(xml, lt, ">"); //$NON-NLS-1$
			else if (xml.startsWith("</", lt)) { //$NON-NLS-1$
				at = skip(xml, lt, ">"); //$NON-NLS-1$
				String name = xml.substring(lt + 2, at - 1).trim();
				if (open.isEmpty() || !openNames.pop().equals(name))
					throw error("Unexpected end tag " + name, lt); //$NON-NLS-1$
				open.pop().endOffset = at;
			} else {
				int i = lt + 1;
				while (i < xml.length() && !Character.isWhitespace(xml.charAt(i)) && "/>".indexOf(xml.charAt(i)) < 0) //$NON-NLS-1$
					i++;
				String qName = xml.substring(lt + 1, i);
				AbstractElement element = create(qName.substring(qName.indexOf(':') + 1));
				element.startOffset = lt;
				while (true) {
					i = skipWhitespace(xml, i);
					if (i >= xml.length())
						throw error("Unterminated start tag " + qName, lt); //$NON-NLS-1$
					if (xml.startsWith("/>", i) || xml.charAt(i) == '>') //$NON-NLS-1$
						break;
					int eq = i;
					while (eq < xml.length() && !Character.isWhitespace(xml.charAt(eq)) && "=/>".indexOf(xml.charAt(eq)) < 0) //$NON-NLS-1$
						eq++;
					String attribute = xml.substring(i, eq);
					eq = skipWhitespace(xml, eq);
					if (attribute.isEmpty() || eq >= xml.length() || xml.charAt(eq) != '=')
						throw error("Bad attribute " + attribute, i); //$NON-NLS-1$
					int q = skipWhitespace(xml, eq + 1);
					if (q >= xml.length() || (xml.charAt(q) != '"' && xml.charAt(q) != '\''))
						throw error("Unquoted attribute " + attribute, q); //$NON-NLS-1$
					int close = xml.indexOf(xml.charAt(q), q + 1);
					if (close < 0)
						throw error("Unterminated attribute " + attribute, q); //$NON-NLS-1$
					// A repeated attribute name in one tag silently replaces the earlier value in
					// this stub, where XML rejects such a tag as not well formed.
					element.attributes.put(attribute, decode(xml.substring(q + 1, close)));
					i = close + 1;
				}
				if (open.isEmpty()) {
					if (root != null)
						throw error("Second root element " + qName, lt); //$NON-NLS-1$
					root = element;
				} else
					open.peek().children.add(element);
				if (xml.charAt(i) == '>') {
					open.push(element);
					openNames.push(qName);
					at = i + 1;
				} else {
					at = i + 2;
					element.endOffset = at;
				}
			}
		}
		if (root == null || !open.isEmpty())
			throw error("Incomplete document", xml.length()); //$NON-NLS-1$
		return root;
	}

	private static AbstractElement create(String name) {
		AbstractElement element;
		switch (name) {
		case "process-specification": //$NON-NLS-1$
			element = new ProcessSpecificationModel();
			break;
		case "project-configuration": //$NON-NLS-1$
			element = new ProjectConfigurationElement();
			break;
		case "initialization": //$NON-NLS-1$
			element = new InitializationElement();
			break;
		case "operation": //$NON-NLS-1$
			element = new OperationBehaviorConfiguration();
			break;
		default:
			element = new AbstractElement() {
			};
		}
		element.name = name;
		return element;
	}

	private static int skip(String xml, int from, String terminator) throws TeamRepositoryException {
		int end = xml.indexOf(terminator, from + 1);
		if (end < 0)
			throw error("Missing " + terminator, from); //$NON-NLS-1$
		return end + terminator.length();
	}

	private static int skipWhitespace(String xml, int i) {
		while (i < xml.length() && Character.isWhitespace(xml.charAt(i)))
			i++;
		return i;
	}

	private static String decode(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			int semicolon = text.charAt(i) == '&' ? text.indexOf(';', i) : -1;
			if (semicolon < 0) {
				out.append(text.charAt(i));
				continue;
			}
			String entity = text.substring(i + 1, semicolon);
			switch (entity) {
			case "lt": out.append('<'); break; //$NON-NLS-1$
			case "gt": out.append('>'); break; //$NON-NLS-1$
			case "amp": out.append('&'); break; //$NON-NLS-1$
			case "quot": out.append('"'); break; //$NON-NLS-1$
			case "apos": out.append('\''); break; //$NON-NLS-1$
			default:
				if (entity.startsWith("#x")) //$NON-NLS-1$
					out.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
				else if (entity.startsWith("#")) //$NON-NLS-1$
					out.appendCodePoint(Integer.parseInt(entity.substring(1)));
				else
					out.append('&').append(entity).append(';');
			}
			i = semicolon;
		}
		return out.toString();
	}

	private static TeamRepositoryException error(String message, int offset) {
		return new TeamRepositoryException(message + " at offset " + offset); //$NON-NLS-1$
	}
}
