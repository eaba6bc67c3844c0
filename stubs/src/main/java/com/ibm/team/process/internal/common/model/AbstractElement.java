// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProcessConfigurationElement;

/** An element of a process XML document, with its span in the original text. */
public abstract class AbstractElement implements IProcessConfigurationElement {

	String name;
	final Map<String, String> attributes = new LinkedHashMap<>();
	final List<AbstractElement> children = new ArrayList<>();
	int startOffset;
	int endOffset;

	protected AbstractElement() {
	}

	/** The local name of the element (without a namespace prefix). */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public List<AbstractElement> getChildElements() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public IProcessConfigurationElement[] getChildren() {
		return children.toArray(new IProcessConfigurationElement[0]);
	}

	/** The offset of the '<' that starts the element. */
	public int getStartOffset() {
		return startOffset;
	}

	/** The offset just after the '>' that ends the element. */
	public int getEndOffset() {
		return endOffset;
	}

	/** The first child element of the given class, or null. */
	protected <T extends AbstractElement> T getChild(Class<T> type) {
		for (AbstractElement child : children) {
			if (type.isInstance(child))
				return type.cast(child);
		}
		return null;
	}
}
