/*
 * Contract for one validation rule, with one validate overload per entity kind: class, relation
 * class and interface. Each takes the error listener and the owning package, reports failures to
 * the listener and returns false on failure. The checker calls each overload once per entity of
 * that kind in a package.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import matrix.util.MatrixException;

/**
 * Cette interface définit une contrainte de validation sur un package.
 *
 */
public interface IPLMDictionaryConstraintItf {

	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryClassItf classObj) throws MatrixException;

	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryRelationClassItf relationObj) throws MatrixException;

	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException;
}
