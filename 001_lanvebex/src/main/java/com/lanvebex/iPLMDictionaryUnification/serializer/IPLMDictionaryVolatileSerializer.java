/*
 * Writes one volatile as a Volatile element. Its Name, Accessor, TypeName, AccessMode and Uuid
 * become attributes, and selected properties become nested lines. dumpXMLAttributes must run
 * first, because it builds the property line serializer that dumpAsXML then writes inside the
 * element.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryVolatileSerializer extends
		IPLMDictionaryElementSerializer {
	private IPLMDictionaryVolatileSerializableItf _volatile;
	/**
	 * Null until dumpXMLAttributes runs, and left null when the volatile returns no property list;
	 * in that case no property lines are written.
	 */
	private IPLMDictionaryIPLMPropertiesSerializer _listIPLMPropertyLines;

	public IPLMDictionaryVolatileSerializer(IPLMDictionaryVolatileSerializableItf vol) {
		_volatile = vol;
	}

	public void dumpAsXML(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws RuntimeException, MatrixException, IOException {
		pp.writeLn("<Volatile");
		pp.pushIndent();
		dumpXMLAttributes(ctx, pp);
		pp.popIndent();
		pp.writeLn(">");
		pp.pushIndent();
		if( _listIPLMPropertyLines != null )
		{
			_listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			_listIPLMPropertyLines.setOwner(this);
			_listIPLMPropertyLines.dumpAsXML(ctx, pp);
		}
		pp.popIndent();

		pp.writeLn("</Volatile>");
	}

	private void dumpXMLAttributes(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		String name = _volatile.getName();
		if( onBuildDefinitionStream() )
		{
			name = checkNameForEscapeToXML(name,false);
		}						
		pp.writeLn("Name=\"" + name + "\"");

		String acc = _volatile.getAccessor(ctx);
		// Accessor is omitted when null or empty; TypeName and AccessMode are always written.
		if (null != acc && ! acc.isEmpty())
			pp.writeLn("Accessor=\"" + _volatile.getAccessor(ctx) + "\"");
		pp.writeLn("TypeName=\"" + _volatile.getTypeName(ctx) + "\"");
		pp.writeLn("AccessMode=\"" + _volatile.getAccessMode(ctx) + "\"");

		List<IPLMDictionaryPropertySerializableItf> listProperties = _volatile
				.getProperties(ctx);
		if (null != listProperties) {
			List<IPLMDictionaryPropertySerializableItf> listIPLMProperties = new ArrayList<IPLMDictionaryPropertySerializableItf>();
			for (Iterator<IPLMDictionaryPropertySerializableItf> it = listProperties
					.iterator(); it.hasNext();) {
				IPLMDictionaryPropertySerializableItf prop = it.next();
				// Prefix tests in order: UUID becomes an attribute written after AccessMode,
				// ManipulationUnit names are kept, and IPML. names are kept except exactly
				// "IPML.CustoUserAccess". Anything else is dropped.
				if (prop.getPropertyName().indexOf("UUID") == 0)
					pp.writeLn("Uuid=\"" + prop.getPropertyValue() + "\"");
				else if( prop.getPropertyName().indexOf("ManipulationUnit") == 0 )
					listIPLMProperties.add(prop);
			    else if ((prop.getPropertyName().indexOf("IPML.") == 0)
			    			&& !prop.getPropertyName().equals("IPML.CustoUserAccess"))
					listIPLMProperties.add(prop);
			}
			// Replaces any list from an earlier call, so each dump reflects the current
			// properties.
			_listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(
					listIPLMProperties);
		}
	}
}
