package com.ibm.cics.server.invocation.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the JAXB classes of the linkable target metadata.
 */
@XmlRegistry
public class ObjectFactory {

	public LinkableTargets createLinkableTargets() {
		return new LinkableTargets();
	}
}
