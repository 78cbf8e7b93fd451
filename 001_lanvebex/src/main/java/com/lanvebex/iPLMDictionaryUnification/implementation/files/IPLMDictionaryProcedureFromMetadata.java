/*
 * Presents either a behavioral procedure or a function through one program interface. Each
 * constructor fills exactly one of the two fields, and every accessor uses whichever is non-null,
 * checking the procedure first. File location and language come from one implementation of that
 * program, looked up again on each call, so both are null when the program has none.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryImplementationItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryFunction;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryImplementation;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryProcedure;

import java.util.HashSet;
import java.util.Iterator;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryProcedureFromMetadata implements IPLMDictionaryProgramItf {
	
	private PLMDictionaryProcedure	_procedure	= null;
	private PLMDictionaryFunction	_function	= null;
	
	public IPLMDictionaryProcedureFromMetadata(PLMDictionaryProcedure procedure) {
		_procedure = procedure;
		
	}
	public IPLMDictionaryProcedureFromMetadata(PLMDictionaryFunction function) {
		_function = function;
	}
	
	/**
	 * Takes whatever element the HashSet iterator yields first, so with several implementations
	 * the choice follows hash order, not declaration order. An empty set gives null.
	 */
	private IPLMDictionaryImplementationItf getImplementation(Context context) throws MatrixException {
		HashSet<PLMDictionaryImplementation> plmdictimplset = _procedure != null ? _procedure.getImplementationsImpl() : _function.getImplementationsImpl();
		// On prend la premiere implementation trouvee
		Iterator<PLMDictionaryImplementation> impliterator = plmdictimplset.iterator();
		if (impliterator.hasNext()) {
			PLMDictionaryImplementation impl = impliterator.next();
			return new PLMDictionaryImplementationFromMetadata(impl); 
		}
		return null;
	}
	@Override
	public String getName() {
		return _procedure != null ? _procedure.getName() : _function.getName();
	}

	/**
	 * Each call builds a new signature wrapper around the current signature object of whichever
	 * program is held.
	 */
	@Override
	public IPLMDictionarySignatureItf getSignature(Context context) throws MatrixException {
		return _procedure != null ? 
				new IPLMDictionarySignatureFromMetadata(_procedure.getSignatureImpl()) :
					new IPLMDictionarySignatureFromMetadata(_function.getSignatureImpl());
	}

	/**
	 * Null when no implementation exists; getLanguage follows the same rule and repeats the
	 * lookup.
	 */
	@Override
	public String getFileLocation(Context context) throws MatrixException {
		IPLMDictionaryImplementationItf impl = getImplementation(context);
		return impl != null ? impl.getFileLocation() : null;
	}

	@Override
	public String getLanguage(Context context) throws MatrixException {
		IPLMDictionaryImplementationItf impl = getImplementation(context);
		return impl != null ? impl.getLanguage() : null;
	}
}
