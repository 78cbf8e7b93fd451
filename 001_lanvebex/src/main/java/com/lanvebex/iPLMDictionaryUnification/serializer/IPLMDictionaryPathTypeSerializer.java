/*
 * Writes one path type as XML: a PathType element when its owner is a package serializer, and a
 * Path element otherwise. dumpAsXML builds the element in an in-memory buffer. dumpXMLAttributes
 * writes the attributes and also collects the properties prefixed "IPML." into
 * _listIPLMPropertyLines. Then come the optional comment, the non-basic attributes from dumpSimple
 * and the property lines, and the buffer is copied to the caller's stream in one call. When the
 * owner is a package, this also records an I18N entry and clears the package's empty flag.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPathTypeSerializer extends IPLMDictionaryElementSerializer {

	private IPLMDictionaryPathTypeSerializableItf _pathType;
	/**
	 * Set to true in dumpAsXML when the owner is a package serializer. It picks the tag name and
	 * gates the OwnerTypes and Abstract attributes.
	 */
	private boolean _onDumpPackage = false;

	public IPLMDictionaryPathTypeSerializer(IPLMDictionaryPathTypeSerializableItf pathType)
	{
		_pathType = pathType;
	}

	public void dumpAsXML(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException 
	{
		String nameTemp;
		IPLMDictionaryPackageSerializer aPack = null;
		IPLMDictionaryElementSerializer aElementSer = getOwner();

		if ( aElementSer != null && aElementSer instanceof IPLMDictionaryPackageSerializer )
		{
			aPack = (IPLMDictionaryPackageSerializer) aElementSer;
			_onDumpPackage = true;
		}	

		if ( null != aPack && null != aPack.getI18NSerializable() )
		{
			String relName = _pathType.getName();

			// For a package named P, the relative path is "Package.P.", and the path type name is
			// recorded under it.
			String pathRelative = "Package." + aPack.getName() + ".";
			aPack.getI18NSerializable().write(iContext, "PathType", pathRelative, relName); 

		}

		CharArrayWriter aCAW = null;
		IPLMDictionaryPrettyPrinter aStream = null;
		aCAW = new CharArrayWriter();
		aStream = new IPLMDictionaryPrettyPrinter(aCAW);
		if (_onDumpPackage == true)
			aStream.writeLn("<PathType");
		else
		{
			// Without a package owner the element is indented one level deeper.
			aStream.writeLn("<Path");
			aStream.pushIndent();
		}

		aStream.pushIndent();
		aStream.pushIndent();
		dumpXMLAttributes(iContext, aStream);
		
		// Clearing the owner's empty flag keeps a deployment package that contains a path type
		// from being dropped.
		if ( null != aPack )
			aPack.setEmpty(false);
		
		aStream.popIndent();
		aStream.writeLn(">");

		aStream.pushIndent();

		String comment = _pathType.getUserDescription(iContext);
		if (comment != null)
		{
			if (!comment.isEmpty()) {
				aStream.writeLn("<CAAComment> ");
				aStream.pushIndent();
				if (onBuildDefinitionStream())
					nameTemp = checkNameForEscapeToXML(comment, true);
				else
					nameTemp = escapeToXML(comment);
				aStream.writeLn("<Role>" + nameTemp + "</Role>");
				aStream.popIndent();
				aStream.writeLn("</CAAComment>");
			}
		}

		// Attributes are written after the comment and before the property lines, inside the same
		// indentation.
		dumpSimple(iContext,aStream);

		// _listIPLMPropertyLines was rebuilt by dumpXMLAttributes above, so it holds only this
		// path type's "IPML." properties.
		_listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
		_listIPLMPropertyLines.setOwner(this);
		_listIPLMPropertyLines.dumpAsXML(iContext, aStream);

		aStream.popIndent();
		if (_onDumpPackage == true)
			aStream.writeLn("</PathType>");
		else
			aStream.writeLn("</Path>");


		// The buffered element is written to the caller's stream in a single call.
		iStream.writeLn(aCAW.toString());
	}

	/**
	 * Only the text after the first dot is kept when that dot is not the first character.
	 * "Pkg.MyPath" becomes "MyPath", while ".X" and names without a dot stay unchanged.
	 */
	private void dumpXMLAttributes(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException
	{
		String name = _pathType.getName();
		int index = name.indexOf(".");
		if (index > 0)
			name = name.substring(index + 1);
		iStream.writeLn("Name=\"" + name + "\"");

		//Inheritance

		IPLMDictionaryEntitySerializableItf superType = _pathType.getParent(iContext);
		// With no parent, the SuperName falls back to "PathType".
		if ( superType != null ) 
			iStream.writeLn("SuperName=\"" + superType.getName() + "\"");
		else
			iStream.writeLn("SuperName=\"PathType\"");


		String ownerTypes = "";
		// OwnerTypes is written only under a package owner, and only when it is non-null and
		// non-empty.
		if (_onDumpPackage == true)
		{
			ownerTypes = _pathType.getOwnerTypes(iContext);
			if ( ownerTypes != null && !ownerTypes.isEmpty() )
				iStream.writeLn("OwnerTypes=\"" + ownerTypes + "\"");
		}


		String targetLogicals = _pathType.getTargetNames(iContext);
		if ( targetLogicals != null && !targetLogicals.isEmpty() )
			iStream.writeLn("TargetNames=" + "\"" + targetLogicals + "\"");


		if ( (_onDumpPackage == true) &&  (_pathType.isAbstract(iContext) == true) )
			iStream.writeLn("Abstract=\"Yes\"");

		ArrayList<IPLMDictionaryPropertySerializableItf> listIPLMProperties = new ArrayList<IPLMDictionaryPropertySerializableItf>();

		String valuePropertyName = "";
		Iterator iterProperty = _pathType.getProperties(iContext).iterator();
		while (  iterProperty.hasNext() )
		{
			IPLMDictionaryPropertySerializableItf property = (IPLMDictionaryPropertySerializableItf) iterProperty.next();
			String aPropertyname;
			aPropertyname = property.getPropertyName();
			// Properties whose name starts with "IPML." are set aside for the property-line
			// serializer instead of becoming attributes.
			if (aPropertyname.indexOf("IPML.") == 0) {
				listIPLMProperties.add(property);
				continue;
			}
			valuePropertyName = "";
			// Each known property name maps to one attribute, and any other name is ignored.
			// 3DXMLExposed becomes CAAExposition: exactly "TRUE" gives "L1", and any other value
			// gives "L0".
			switch(aPropertyname)
			{
			case "UUID" : 
				iStream.writeLn("Uuid=\"" + property.getPropertyValue() + "\"");
				break;
			case "3DXMLExposed" : 
				if (property.getPropertyValue().equals("TRUE")) {
					valuePropertyName = "L1";
				} else {
					valuePropertyName = "L0";
				}
				iStream.writeLn("CAAExposition=\"" + valuePropertyName + "\"");
				break;
			case "MultiValuated" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("MultiValuated=\"" + valuePropertyName + "\"");
				break;
			case "AdaptativeToMinor" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("AdaptativeToMinor=\"" + valuePropertyName + "\"");
				break;
			case "RerouteOnEffectivityChange" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("RerouteOnEffectivityChange=\"" + valuePropertyName + "\"");
				break;
			case "SynchroSensitivity" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("SynchroSensitivity=\"" + valuePropertyName + "\"");
				break;
			case "Orientation" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("Orientation=\"" + valuePropertyName + "\"");
				break;
			case "Protection" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("Protection=\"" + valuePropertyName + "\"");
				break;
			case "Semantics" : 
				valuePropertyName = property.getPropertyValue();
				iStream.writeLn("Semantics=\"" + valuePropertyName + "\"");
				break;
			}
		}
		
		// The serializer is created here, so dumpXMLAttributes must run before dumpAsXML uses
		// _listIPLMPropertyLines.
		_listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(listIPLMProperties);
	}

	/**
	 * Each attribute gets a new serializer, but basic attributes are skipped. Written attributes
	 * inherit the customization flag, the definition-stream flag and this object as their owner.
	 */
	private void dumpSimple(Context iContext, IPLMDictionaryPrettyPrinter iStream) throws MatrixException, IOException 
	{
		IPLMDictionaryAttributeSerializableItf attrItf;
		IPLMDictionaryAttributeSerializer aAttributeSerializer;

		Iterator<IPLMDictionaryAttributeSerializableItf> iterAttr = _pathType.getAttributes(iContext,false).iterator();
		while ( iterAttr.hasNext() ) 
		{
			attrItf = (IPLMDictionaryAttributeSerializableItf) iterAttr.next();
			aAttributeSerializer = new IPLMDictionaryAttributeSerializer(attrItf);
			
			if (false == aAttributeSerializer.isBasicAttribute()) // basic attributes are skipped
			{
				if ( _custo )
					aAttributeSerializer.setCusto(true);
				aAttributeSerializer.setOnBuildDefinitionStream(_onBuildDefinitionStream);
				aAttributeSerializer.setOwner(this);
				aAttributeSerializer.dumpAsXML(iContext, iStream);
			}
		}

		return ;		
	}


	@Override
	public String getNature() {
		return "PathType";
	}

	@Override
	public String getName() {
		return _pathType.getName();
	}

}
