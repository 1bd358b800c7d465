package com.ibm.cics.server.invocation.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The linkable targets of one class: the root of its metadata file.
 */
@XmlRootElement(name = "linkableTargets")
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkableTargets {

	@XmlElement(name = "linkableTarget")
	private List<LinkableTargetMetadata> linkableTargetMetadata = new ArrayList<LinkableTargetMetadata>();

	/**
	 * @return the live list of targets
	 */
	public List<LinkableTargetMetadata> getLinkableTargetMetadata() {
		return linkableTargetMetadata;
	}
}
