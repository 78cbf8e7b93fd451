/*
 * Wraps an attribute whose name may carry a local prefix, stored as "prefix.name". Property
 * lookups go to an IPLMDictionaryM1Properties built by the constructor, while the dimension and,
 * without an AttributeType, the multi-value flag come from "print attribute" queries on a command
 * object owned by this instance. The private name helpers choose between the short name, the
 * prefixed name and the dotted global form.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;

import java.util.List;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Volatile implements IPLMDictionaryVolatileItf {

	private IPLMDictionaryM1Properties _properties;
	private String _name;
	private IPLMDictionaryMqlCommandItf _command;
	private AttributeType _attribute;

	public IPLMDictionaryM1Volatile(String name) throws MatrixException {
		_command = new IPLMDictionaryMqlCommand();
		_name = name;
		_properties = new IPLMDictionaryM1Properties(this,_command);
	}

	public IPLMDictionaryM1Volatile(AttributeType attribute) throws MatrixException {
		_command = new IPLMDictionaryMqlCommand();
		_attribute = attribute;
		_name = attribute.getName();
		_properties = new IPLMDictionaryM1Properties(_attribute, _command);
	}

	/**
	 * A null or empty prefix gives the same result as the one-argument AttributeType constructor;
	 * otherwise the stored name becomes "prefix.name" and the properties are built with the
	 * prefix.
	 */
	public IPLMDictionaryM1Volatile(AttributeType attribute, String prefix) throws MatrixException {
		_command = new IPLMDictionaryMqlCommand();
		_attribute = attribute;
		_name = attribute.getName();
		if ((prefix != null) && (prefix.isEmpty() == false)) {
			_name = prefix+"."+_name;
			_properties = new IPLMDictionaryM1Properties(_attribute,_command,prefix);
		} else {
			_properties = new IPLMDictionaryM1Properties(_attribute, _command);
		}
	}

	@Override
	public String getTypeName(Context context) throws MatrixException {
		return this.getPropertyValue(context, "TypeName");
	}

	@Override
	public String getAccessMode(Context context) throws MatrixException {
		return this.getPropertyValue(context, "AccessMode");
	}

	@Override
	public String getAccessor(Context context) throws MatrixException {
		return this.getPropertyValue(context, "Accessor");
	}

	@Override
	public String getDimension(Context context) throws MatrixException {
		// Queries by full name and drops a leading "DSDim_", so "DSDim_Mass" is returned as
		// "Mass"; other answers pass through unchanged.
		_command.append("print attribute '").append(this.getFullName(context)).append("' select dimension dump |;");
		String dimension =  _command.mql(context);
		String prefix = "DSDim_";
		if ((dimension != null) && dimension.startsWith(prefix) ) {
			dimension = dimension.substring(prefix.length());
		}
		return dimension;
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException {
		return this._properties.getPropertyValue(context, propertyName);
	}

	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException {
		return this._properties.getProperties(context);
	}

	@Override
	public boolean fromFileDico() {
		return false;
	}

	/**
	 * A name is local only when it has a dot that is not at index 0, as in "Pkg.Weight".
	 */
	private boolean isLocal() {
		boolean local = false;
		if (_name.contains(".") && _name.indexOf(".")>0) {
			local=true;
		}
		return local;
	}

	/**
	 * With false, the part after the first dot is returned, so "Pkg.Weight" gives "Weight"; a name
	 * without a dot, or whose dot is first, comes back as stored.
	 */
	private String getName(boolean withLocalPrefix) {
		String name = _name;
		if (withLocalPrefix) {
			return name;
		} else {
			if (name.contains(".")) {
				int index = name.indexOf(".");
				if (index>0) {
					name = name.substring(index+1);
				}
			}
			return name;
		}
	}

	@Override
	public String getName() {
		return this.getName(false);
	}

	@Override
	public String getFullName(Context context) {
		// Local names keep their prefix while global ones get a leading dot: "Pkg.Weight" stays as
		// is and "Weight" becomes ".Weight".
		return this.isLocal() ? this.getName(true) : "."+this.getName();
	}

	@Override
	public boolean isMultiValuated(Context context) throws MatrixException {
		// Only an instance built from a name alone lacks an AttributeType and needs the database;
		// the answer counts as true when it reads TRUE in any letter case after trimming.
		if (this._attribute == null) {
			_command.append("print attribute '").append(this.getName(true)).append("' select multivalue dump |;");
			String multiValue = _command.mql(context);
			return (multiValue != null) && multiValue.trim().equalsIgnoreCase("TRUE");
		}
		return this._attribute.isMultiVal();
	}
}
