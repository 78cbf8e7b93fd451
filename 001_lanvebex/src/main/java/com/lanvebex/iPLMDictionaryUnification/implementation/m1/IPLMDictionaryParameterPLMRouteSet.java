/*
 * Describes a fixed behavior parameter named PLMRouteSet with data type PLMRouteSet, reported as
 * single-valued, with lower bound 0 and upper bound -1.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;

public class IPLMDictionaryParameterPLMRouteSet implements
		IPLMDictionaryParameterItf {


	@Override
	public String getName() {
		return "PLMRouteSet";
	}

	@Override
	public String getDataType() {
		return "PLMRouteSet";
	}

	public int getLower() {
		return 0;
	}

	public int getUpper() {
		return -1;
	}

	@Override
	public boolean isMultiValued() {
		return false;
	}

}
