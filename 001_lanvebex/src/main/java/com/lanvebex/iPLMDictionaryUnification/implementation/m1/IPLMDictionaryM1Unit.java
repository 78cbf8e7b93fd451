/*
 * Reads one unit's label, offset and multiplier from its parent dimension; each getter builds a
 * "print dimension <dimension> select unit[<name>].<field>" query on the shared command and runs
 * it at once.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUnitItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Unit implements IPLMDictionaryUnitItf {

	private IPLMDictionaryMqlCommandItf _command;
	private String _name;
	private IPLMDictionaryM1Dimension _dimension;

	public IPLMDictionaryM1Unit(IPLMDictionaryM1Dimension dimension,String name, IPLMDictionaryMqlCommand command) {
		_dimension = dimension;
		_command = command;
		_name = name;
	}

	@Override
	public String getName(Context context) {
		return _name;
	}

	@Override
	public String getLabel(Context context) throws MatrixException {
		String label = null;
		_command.append("print dimension ").append(_dimension.getName(context));
		_command.append(" select unit["+_name+"].label dump '|';");
		// If the query returns several tokens the last one wins; with none, the label stays null.
		for (String value : _command.tokenizedMql(context)) {
			label = value;
		}
		return label;
	}

	@Override
	public double getOffset(Context context) throws NumberFormatException, MatrixException {
		// The offset stays 0 when the query yields no token.
		double offset = 0d;
		_command.append("print dimension ").append(_dimension.getName(context));
		_command.append(" select unit["+_name+"].offset dump '|';");
		for (String value : _command.tokenizedMql(context)) {
			offset = Double.parseDouble(value); 
		}					
		return offset;
	}

	@Override
	public double getMutliplier(Context context) throws NumberFormatException, MatrixException {
		// Parses the string form, so a missing value becomes 1.0 and a non-numeric one throws
		// NumberFormatException.
		return Double.parseDouble(getMutliplierAsString( context));
	}

	@Override
	public String getMutliplierAsString(Context context) throws NumberFormatException, MatrixException {
		String multiplierAsString = "1";
		_command.append("print dimension ").append(_dimension.getName(context));
		_command.append(" select unit["+_name+"].multiplier dump '|';");
		for (String value : _command.tokenizedMql(context)) {
			multiplierAsString = value;
		}					
		return multiplierAsString;
	}

}
