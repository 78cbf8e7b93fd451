package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPLMDictionaryProcedureSignature implements IPLMDictionarySignatureItf {

	/**
	 * Input parameters
	 */
	private List<IPLMDictionaryParameterItf> _inputs;
	
	/**
	 * Output parameters
	 */
	private List<IPLMDictionaryParameterItf> _outputs;
	
	/**
	 * Parameter
	 */
	class Param implements IPLMDictionaryParameterItf {
		
		/** Param name */
		private String _name;
		
		/** Param type */
		private String _type;
		
		/** Multi-valuated */
		private boolean _multi;
		
		/**
		 * Parsing one parameter from a ',' separated list of key=value pairs
		 * @param param Param(s) to parse
		 * @param i Parameter index
		 */
		public Param(String param, int i) {
			// Each item must be Key=Value with quotes stripped. An item without '=' throws
			// IndexOutOfBoundsException, anything after a second '=' is dropped, and unknown keys
			// are ignored. Missing keys leave name and type null and multi false.
			for(String p : Arrays.asList(param.split(",")))  {
				List<String> ps = Arrays.asList(p.split("="));
				String name = ps.get(0).replaceAll("\"", "");
				String value = ps.get(1).replaceAll("\"", "");
				if ( name.equals("Name") ) {
					_name = value;
				} else if ( name.equals("DataType") ) {
					_type = value;
				} else if ( name.equals("MultiValuated") ) {
					_multi = value.equals("Yes");
				}
			}
		}

		@Override
		public String getDataType() {
			return _type;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public boolean isMultiValued() {
			return _multi;
		}
	}
	
	/**
	 * Construction of a procedure signature
	 * @param inputs Input parameters
	 * @param outputs Output parameters
	 */
	public IPLMDictionaryProcedureSignature(String inputs, String outputs) {
		// Both strings must not be null.
		_inputs = parse(inputs);
		_outputs = parse(outputs);
	}

	
	/**
	 * Parse a list of procedure parameters in the { Param }
	 * @param params Param(s) to parse
	 * @return Param(s) objects
	 */
	private List<IPLMDictionaryParameterItf> parse(String params) {
		List<IPLMDictionaryParameterItf> ps = new ArrayList<IPLMDictionaryParameterItf>();
		int i = 0;
		// For example, {Name=a,DataType=String}{Name=b} gives two parameters; the empty pieces
		// before and between braces are skipped.
		for(String s : Arrays.asList(params.split("[{}]")) ) {
			if (! s.isEmpty())
				ps.add(new Param(s, ++i));
		}
		return ps;
	}
	
	
	@Override
	public List<IPLMDictionaryParameterItf> getInputs() {
		return _inputs;
	}

	@Override
	public List<IPLMDictionaryParameterItf> getOutputs() {
		return _outputs;
	}
	

}
