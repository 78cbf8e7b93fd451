/*
 * Describes a fixed behavior parameter named ListPLMID with data type PLMId, reported as
 * multi-valued, with lower bound 0 and upper bound -1.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;

public class IPLMDictionaryParameterListPLMID implements
		IPLMDictionaryParameterItf {


	@Override
	public String getName() {
		return "ListPLMID";
	}

	@Override
	public String getDataType() {
		return "PLMId";
	}

	public int getLower() {
		return 0;
	}

	public int getUpper() {
		return -1;
	}

	@Override
	public boolean isMultiValued() {
		return true;
	}

}
