/*
 * Wraps a database program object as a dictionary program and reads its language, file location
 * and signature from the program's properties through a properties helper bound to the program
 * name. Required properties go through a private reader that throws an unchecked exception when
 * the property is absent. Optional ones are read from the helper directly and tested for null.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;

import matrix.db.Context;
import matrix.db.Program;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Program implements IPLMDictionaryProgramItf {
	private IPLMDictionaryTracerItf      _tracer         = new IPLMDictionaryTracer("IPLMDictionaryAccessAttribute");
	private Program _program ;
	private IPLMDictionaryM1Properties _m1Properties = null;
	
	public IPLMDictionaryM1Program (Program p_program) throws MatrixException {
		super();
		_tracer.trace("Build IPLMDictionaryAttribute from Database declaration : "+p_program.getName());

		_program = p_program;
		_m1Properties = new IPLMDictionaryM1Properties(p_program, null);
	}
	
	@Override
	public String getFileLocation(Context context) throws MatrixException {
		// file_location is required: a program without it makes this throw a RuntimeException
		// instead of returning null.
		return getPropertyValue(context, "file_location");
	}
	
	@Override
	public String getLanguage(Context context) throws MatrixException {
		String language = null;
		
		// A non-empty initial_language property overrides the kind the program reports; if none of
		// EKL, Java or mql applies, the property value itself, null or empty, is returned.
		language = _m1Properties.getPropertyValue(context, "initial_language");
		if (( language!= null) && (!language.isEmpty())) {
			return language;
		}
		
		if (_program.isEklProgram()) {
			return "EKL";
		} else if ( _program.isJavaProgram()) {
			return "Java";
		} else if ( _program.isMqlProgram()) {
			return "mql";
		}
		return language;
	}
	
	@Override
	public String getName() {
		return _program.getName();
	}
	
	@Override
	public IPLMDictionarySignatureItf getSignature(Context context) throws MatrixException {
		String nature = _m1Properties.getPropertyValue(context, "nature");
		if (nature != null) {
			if (nature.equals("procedure")) {
				// Both input_param and output_param are required here, so a procedure missing
				// either one throws; any nature other than procedure or function gives null.
				return new IPLMDictionaryProcedureSignature(	getPropertyValue(context, "input_param"),
																												getPropertyValue(context, "output_param"));
			} else if (nature.equals("function")) {
				return new IPLMDictionaryFunctionSignature();
			}
		}
		return null;
	}
	
	private String getPropertyValue(Context context, String name) throws MatrixException {
		String location = _m1Properties.getPropertyValue(context, name);
		if (location == null) {
			throw new RuntimeException("The program '"
								+getName()
								+"' does not have a property named '"+name+"'");
		}
		return location;
	}
}
