/*
 * Stand-in for the transaction server: a BIT container held in memory, a name and its bytes.
 */
package stubs;

import com.ibm.cics.jcicsx.BITContainer;
import com.ibm.cics.jcicsx.CICSConditionException;

import java.util.Arrays;

public class InMemoryBITContainer implements BITContainer {

	private final String name;

	private byte[] data = new byte[0];

	public InMemoryBITContainer(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getLength() throws CICSConditionException {
		return data.length;
	}

	@Override
	public void delete() throws CICSConditionException {
		// Only empties the bytes, so this stub's container stays readable with length zero, while
		// CICS removes a deleted container entirely.
		data = new byte[0];
	}

	@Override
	public byte[] get() throws CICSConditionException {
		return data.clone();
	}

	@Override
	public BITContainer put(byte[] value) throws CICSConditionException {
		data = value.clone();
		return this;
	}

	@Override
	public BITContainer append(byte[] value) throws CICSConditionException {
		data = concat(data, value);
		return this;
	}

	@Override
	public BITContainer prepend(byte[] value) throws CICSConditionException {
		data = concat(value, data);
		return this;
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
