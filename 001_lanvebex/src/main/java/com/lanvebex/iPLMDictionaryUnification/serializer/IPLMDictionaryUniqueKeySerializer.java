/*
 * Writes one unique key as a self-closing UniqueKey element whose attributes name the key, its
 * class, its optional extension and its attribute list. For the single key named
 * "IPLMDicoSampleDeploymentKeyWithConfidentiality" it also prints thread-tagged trace lines to
 * standard output around the write.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryUniqueKeySerializableItf;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryUniqueKeySerializer extends
		IPLMDictionaryElementSerializer {
	private IPLMDictionaryUniqueKeySerializableItf _uniqueKey;

	public IPLMDictionaryUniqueKeySerializer(
			IPLMDictionaryUniqueKeySerializableItf uk) {
		_uniqueKey = uk;
	}

	public void dumpAsXML(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		Date startDate = new Date();
		String name = _uniqueKey.getName();
		// The trace condition is an exact, case-sensitive name match; no other key writes anything
		// to standard output.
		if (name
				.compareTo("IPLMDicoSampleDeploymentKeyWithConfidentiality") == 0) {
			System.out.println(startDate.getTime()
					+ " dumpAsXML UK "
					+ name
					+ " in Stream . Start (Thread "
					+ Thread.currentThread().getId() + ")");
		}
		pp.writeLn("<UniqueKey");
		pp.pushIndent();
		dumpXMLAttributes(ctx, pp);
		pp.popIndent();
		pp.writeLn("/>");
		if (name
				.compareTo("IPLMDicoSampleDeploymentKeyWithConfidentiality") == 0) {
			System.out.println(startDate.getTime()
					+ " dumpAsXML UK "
					+ name
					+ " in Stream . End (Thread "
					+ Thread.currentThread().getId() + ")");
		}
	}

	private void dumpXMLAttributes(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {								
		// Each name is escaped only when writing to the definition stream.
		String name = _uniqueKey.getName();
		if( onBuildDefinitionStream() )
		{
			name = checkNameForEscapeToXML(name,false);
		}		
		pp.writeLn("Name=\"" + name + "\"");

		String cname = _uniqueKey.getClassName(ctx);
		if( onBuildDefinitionStream() )
		{
			cname = checkNameForEscapeToXML(cname,false);
		}				
		pp.writeLn("ClassName=\"" + cname + "\"");

		String ename = _uniqueKey.getInterfaceName(ctx);
		// ExtensionName is left out when the key's interface name is null or empty.
		if (null != ename && ename.length() > 0) {
			if( onBuildDefinitionStream() )
			{
				ename = checkNameForEscapeToXML(ename,false);
			}						
			pp.writeLn("ExtensionName=\"" + ename + "\"");
		}
		Date startDate = new Date();
		// This check uses the name after escaping, so the trace prints only if escaping left the
		// name unchanged.
		if (name
				.compareTo("IPLMDicoSampleDeploymentKeyWithConfidentiality") == 0) {
			System.out.println(startDate.getTime()
					+ " dumpXMLAttributes UK "
					+ name
					+ " in Stream. (Thread "
					+ Thread.currentThread().getId() + ")");
			if (null == ename || ename.length() <= 0) {
				System.out
						.println(startDate.getTime()
								+ " dumpXMLAttributes UK. No interface found for  "
								+ name);
			}
		}
		
		// Every attribute name is followed by ";", the last included, so ["A","B"] gives
		// AttributeNames="A;B;" and an empty list gives AttributeNames="".
		String attrNames = "AttributeNames=\"";
		for (Iterator<String> it = _uniqueKey.getAttributesNames(ctx)
				.iterator(); it.hasNext();) {
			String attrName = it.next();
			if( onBuildDefinitionStream() )
			{
				attrName = checkNameForEscapeToXML(attrName,false);
			}									
			attrNames += attrName + ";";
		}
		pp.writeLn(attrNames + "\"");
		
	}
}
