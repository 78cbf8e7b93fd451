package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryParameter;

/**
 * implementation de IPLMDictionaryParameterItf
 */
public class IPLMDictionaryParameterFromMetadata implements IPLMDictionaryParameterItf{

	/**
	 * Wrapped model parameter. Every getter delegates to it, so a null passed to the constructor
	 * fails on the first getter call, not at construction.
	 */
	private PLMDictionaryParameter _param;

	/**
	 * Constructeur
	 * @param plmdp le parametre Metadata encapsule
	 */
	public IPLMDictionaryParameterFromMetadata(PLMDictionaryParameter plmdp) {
		this._param=plmdp;
	}

	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return _param.getDataType();
	}
	/**
	 * @return the lower
	 */
	public int getLower() {
		return _param.getLower();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return _param.getName();
	}
	/**
	 * @return the upper
	 */
	public int getUpper() {
		return _param.getUpper();
	}
	/**
	 * @return the multiValuated
	 */
	public boolean isMultiValued() {
		// The interface spells this isMultiValued while the model spells it isMultiValuated. This
		// getter maps one to the other.
		return _param.isMultiValuated();
	}
}
