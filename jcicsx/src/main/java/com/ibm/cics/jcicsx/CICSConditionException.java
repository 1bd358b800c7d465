package com.ibm.cics.jcicsx;

/**
 * Thrown when a CICS command raises a condition, identified by its RESP and RESP2 codes.
 */
public class CICSConditionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int respCode;

	private final int resp2;

	/**
	 * @param respCode the RESP code of the condition
	 * @param resp2 the RESP2 code of the condition
	 * @param cause the cause, or null
	 */
	public CICSConditionException(int respCode, int resp2, Throwable cause) {
		super("RESP=" + respCode + ", RESP2=" + resp2, cause);
		this.respCode = respCode;
		this.resp2 = resp2;
	}

	/**
	 * @return the RESP code of the condition
	 */
	public int getRespCode() {
		return respCode;
	}

	/**
	 * @return the RESP2 code of the condition
	 */
	public int getResp2() {
		return resp2;
	}
}
