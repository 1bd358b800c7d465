/*
 * A bean holding the strings that describe one linkable target. With field access, JAXB maps each
 * private field to an element of the same name, so renaming a field changes the metadata file's
 * format.
 */
package com.ibm.cics.server.invocation.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One method that a CICS program links to, and the proxy class that calls it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkableTargetMetadata {

	/**
	 * The example's link lookup matches this exactly, so case matters.
	 */
	private String programName;

	private String className;

	private String methodName;

	/**
	 * Holds the name of a CICSProgram.TargetType constant, for example POJO or SPRINGBEAN.
	 */
	private String targetType;

	/**
	 * A simple name only, so the caller must add the proxy package before loading the class.
	 */
	private String proxyClassName;

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getProxyClassName() {
		return proxyClassName;
	}

	public void setProxyClassName(String proxyClassName) {
		this.proxyClassName = proxyClassName;
	}
}
