package com.ibm.cics.jcicsx;

import java.io.IOException;

/**
 * Carries a {@link CICSConditionException} through stream methods that can only throw {@link IOException}.
 */
public class CICSConditionIOException extends IOException {

	private static final long serialVersionUID = 1L;

	private final CICSConditionException condition;

	/**
	 * @param condition the condition raised while reading or writing
	 */
	public CICSConditionIOException(CICSConditionException condition) {
		super(condition.getMessage(), condition);
		this.condition = condition;
	}

	/**
	 * @return the RESP code of the condition
	 */
	public int getRespCode() {
		return condition.getRespCode();
	}

	/**
	 * @return the RESP2 code of the condition
	 */
	public int getResp2() {
		return condition.getResp2();
	}
}
