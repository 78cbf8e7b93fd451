/*
 * Writes one simple dictionary attribute as a `<Simple ...>` XML element through a pretty printer.
 * When the owner chain reaches a package that has an I18N serializer, it also records localization
 * entries for the attribute and its range values. dumpAsXML picks the output name and decides
 * whether the attribute is local. It then writes the header attributes through dumpXMLAttributes,
 * the `<Range>` block through dumpRanges, and finally the leftover properties. dumpXMLAttributes
 * fills _listIPLMPropertyLines, which dumpAsXML reads right after, and dumpRanges reuses the
 * _path, _attName and _attLocalName that dumpAsXML set, so the call order inside dumpAsXML
 * matters.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryProtection;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionarySimpleType;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer.IPLMDictionaryM1AttributeSerializer;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer.IPLMDictionaryM1PropertySerializer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper.IPLMDictionaryAttributeWrapper;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-dump state in instance fields, so one instance describes one attribute and its fields
 * change on each dumpAsXML call.
 */
public class IPLMDictionaryAttributeSerializer extends IPLMDictionaryElementSerializer {

    /**
     * Trace messages go to the shared "PLMDictionaryCache" logger and are written only when
     * isTracing reports trace level enabled.
     */
    private static final Logger _logger = LoggerFactory.getLogger("PLMDictionaryCache");

    /**
     * Variable d'environnement désactivant le tri des valeurs autorisées.
     */
    private static boolean _DisableSortAuthorizedValues = ((Sys.getEnvEx("DisableSortAuthorizedValues") != null) ? true : false);

    /**
     * Source of every value written; it is set once in the constructor and never replaced.
     */
    private IPLMDictionaryAttributeSerializableItf            _attribute;
    /**
     * Stays null until dumpXMLAttributes runs with a non-null property list. It then holds the
     * properties routed to nested output: IPML.* entries other than the first
     * IPML.CustoUserAccess, plus ManipulationUnit, Indexation and Global.
     */
    private IPLMDictionaryIPLMPropertiesSerializer _listIPLMPropertyLines;
    /**
     * When true, CustomerExposition and Protection properties are skipped, Protection is forced to
     * FREE, and authorized values are sorted unless the environment switch is set.
     */
    private boolean                                _custo     = false;
    /**
     * Localization key prefix that dumpAsXML builds and dumpRanges extends; for package P, kind
     * Type and object Obj it becomes "Package.P.Type.Obj." and then
     * "Package.P.Type.Obj.Attribute.A.".
     */
    private String                                 _path      = "";
    /**
     * Name used in trace messages and I18N entries; it is reset at the start of each dumpAsXML
     * call.
     */
    private String                                 _attName   = "";
    /**
     * For a local attribute "Len" on object "Part" this is "Part.Len", otherwise just the
     * attribute name; range localized names are built on it.
     */
    private String                                 _attLocalName   = "";
    /**
     * Computed in dumpAsXML; if that lookup throws, the previous value (initially false) is kept.
     */
    private boolean                                  _isLocalAttribute = false;
    /**
     * Null means the attribute's own name is used; a non-null value also replaces the written Name
     * and adds a Global=Yes property.
     */
    private String                                 _AttributeNameForClassification    = null;


    /** formats acceptes pour lire les dates */
    private final static String strIPLMDateFormat[] = {
        "MM/dd/yyyy hh:mm:ss a"
    };

    
    /**
     * Constructeur
     * @param iAttr - IPLMDictionaryAttributeSerializableItf
     */
    public IPLMDictionaryAttributeSerializer(IPLMDictionaryAttributeSerializableItf iAttr)
    {
       // No extra setup is needed here; ownership and the custo flag are set later through
       // setOwner and setCusto.
       super();
       _attribute = iAttr;
       // The nested property list is built only while dumpXMLAttributes runs.
       _listIPLMPropertyLines = null;
    }


    
    /**
     * Method to know if the current attribute is a basic attribute.
     * @return <b>true</b> : Attribute is a basic attribute
     * <br><b>false</b> : Attribute is not a basic attribute
     */
	public boolean isBasicAttribute()
	{
		// Delegates directly to the wrapped attribute, with no context needed.
		return _attribute.isBasicAttribute();
	}

    /**
     * Set name of the attribute used in relation.
     * To use when attribute name differs from classification one.
     * @param iAttrName - String
     */
    public void setAttributeNameForClassification(String iAttrName)
    {
        // Call before dumpAsXML; the value replaces the Name, the I18N key and the trace name, and
        // it triggers the Global=Yes property.
        _AttributeNameForClassification = iAttrName;
    }
    
    
    /**
     * Dump current object as a XML format to an outputStream.
     * @param iContext - Context object
     * @param _prettyPrinter - IPLMDictionaryPrettyPrinter object
     * @throws RuntimeException
     * @throws MatrixException
     * @throws IOException
     * @see IPLMDictionaryAttributeSerializer#dumpXMLAttributes(Context, IPLMDictionaryPrettyPrinter)
     * @see IPLMDictionaryAttributeSerializer#dumpRanges(Context, IPLMDictionaryPrettyPrinter)
     * @see IPLMDictionaryIPLMPropertiesSerializer#dumpAsXML(Context, IPLMDictionaryPrettyPrinter)
     * @see IPLMDictionaryPrettyPrinter#writeLn(String)
     */
    public void dumpAsXML(Context iContext, IPLMDictionaryPrettyPrinter _prettyPrinter)
    throws RuntimeException, MatrixException, IOException
    {
    	// The name is resolved first so that both the trace lines and the I18N entries use the
    	// same name that is written as Name.
    	_attName = "";
		if (_AttributeNameForClassification != null)
			_attName = _AttributeNameForClassification;
		else
			_attName = _attribute.getName();

        if (isTracing())
        {
            _logger.trace(" Start dumpAsXML for attribute " + _attName);
        }

            
        // The dictionary handle is only used to resolve wrapper attributes into their underlying
        // attribute.
        IPLMDictionaryPublicFactory f = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dico = f.getDictionary();

		// Any exception while detecting a local attribute is printed and swallowed, so the dump
		// continues with the previous _isLocalAttribute value.
		try
		{
			if (_attribute instanceof IPLMDictionaryAttributeWrapper)
			{

				// A wrapper has to be resolved against the dictionary before it can answer
				// isLocalAttribute.
				_isLocalAttribute = _attribute.getIPLMAttribute(iContext, dico ).isLocalAttribute(iContext);

			}
			else if (_attribute instanceof IPLMDictionaryM1AttributeSerializer )
			{
				_isLocalAttribute = ((IPLMDictionaryM1AttributeSerializer) _attribute).isLocalAttribute(iContext);
			}
        } catch(Exception e){e.printStackTrace();}


		// The owner is the enclosing element serializer; its own owner may be the package that
		// carries the localization writer.
		IPLMDictionaryElementSerializer elementOwnerSerializer = (IPLMDictionaryElementSerializer)getOwner();

		// Localization needs a two-level owner chain; with a missing owner, _path and
		// _attLocalName keep their previous values.
		if( null != elementOwnerSerializer && null != (IPLMDictionaryElementSerializer)(elementOwnerSerializer.getOwner()) ) {
			
			String packName = "";
			String locObjectName = elementOwnerSerializer.getName();
			String objectKind= elementOwnerSerializer.getNature();
			IPLMDictionaryPackageSerializer locPack = null;
			IPLMDictionaryElementSerializer elementSer = (IPLMDictionaryElementSerializer)(elementOwnerSerializer.getOwner());

			// The nature is checked for "Package" before casting; any other nature leaves locPack
			// null and skips localization.
			if( elementSer != null && elementSer.getNature().equals("Package")){
				locPack = (IPLMDictionaryPackageSerializer)(elementOwnerSerializer.getOwner());
			}

			// The I18N entry is written only when the package supplies a serializer.
			if( null != locPack && null != locPack.getI18NSerializable() ){
				packName = locPack.getName();
				_path = "Package." + packName;
				_path += "."+objectKind+"."+locObjectName+".";
				String _objectName = "Attribute";

				// Example: object "Part" and local attribute "Len" give the localized name
				// "Part.Len", while a non-local attribute keeps "Len".
				if( _isLocalAttribute == true) _attLocalName = locObjectName +"."+ _attName;
				else _attLocalName = _attName;
				// Records an "Attribute" entry under the built path prefix with the attribute and
				// localized names.
				locPack.getI18NSerializable().write( iContext, _objectName, _path, _attName, _attLocalName );
			}
		}


        // The header attributes go between the "<Simple" and ">" lines at one extra indent level.
        _prettyPrinter.writeLn("<Simple");
        _prettyPrinter.pushIndent();
        dumpXMLAttributes(iContext, _prettyPrinter);
        _prettyPrinter.popIndent();
        _prettyPrinter.writeLn(">");
        _prettyPrinter.pushIndent();
        // Range values sit inside the element body, before the nested properties.
        if( _attribute.hasRangeDefined(iContext) )
        {
            dumpRanges(iContext, _prettyPrinter);
        }
        // The list is whatever the dumpXMLAttributes call just above produced; it stays null if
        // the attribute returned no properties on the first dump.
        if( _listIPLMPropertyLines != null )
        {
            // The nested serializer gets this serializer's definition-stream flag and ownership,
            // so its escaping and owner lookups match this attribute.
            _listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
            _listIPLMPropertyLines.setOwner(this); // Transmit owner
            _listIPLMPropertyLines.dumpAsXML(iContext, _prettyPrinter);
        }
        _prettyPrinter.popIndent();
        _prettyPrinter.writeLn("</Simple>");
        
        if (isTracing())
        {
            _logger.trace(" End dumpAsXML for attribute " + _attName);
        }
    }

    /**
     * Dump XMl Attributes
     * @param iContext - Context object
     * @param _prettyPrinter - IPLMDictionaryPrettyPrinter object
     * @throws MatrixException
     * @throws IOException
     */
    private void dumpXMLAttributes(Context iContext, IPLMDictionaryPrettyPrinter _prettyPrinter)
    throws MatrixException, IOException
    {
		// When the owner is building a definition stream, the Uuid line is suppressed and, for
		// non-local attributes, Global=Yes is added.
		boolean extensionOverwritten = false;
		IPLMDictionaryElementSerializer owner = (IPLMDictionaryElementSerializer)getOwner();
		if( null != owner ) {
			extensionOverwritten = owner.getOnBuildDefinitionStream();		
		}
    
        String strName = "";
        if ( _AttributeNameForClassification != null)
            strName = _AttributeNameForClassification;
        else
            strName = _attribute.getName();

        // Names are escaped only while building a definition stream; otherwise they are written as
        // is.
        if (onBuildDefinitionStream()) {
            strName = checkNameForEscapeToXML(strName, false);
        }
        _prettyPrinter.writeLn("Name=\"" + strName + "\"");
        
        IPLMDictionarySimpleType type = _attribute.getType(iContext);
        // An UNDEFINED type writes no Type line.
        if( type != IPLMDictionarySimpleType.UNDEFINED)
            _prettyPrinter.writeLn("Type=\"" + type.toString() + "\"");
        
        int maxLength = _attribute.getMaxLength(iContext);
        // A max length of zero or less writes no MaxLength line.
        if( _attribute.getMaxLength(iContext) > 0 )
            _prettyPrinter.writeLn("MaxLength=\"" + maxLength + "\"");
        
        String magnitude = _attribute.getMagnitude(iContext);
        if( magnitude != null && magnitude.length() > 0 )
            _prettyPrinter.writeLn("Magnitude=\"" + magnitude + "\"");
        
        if( _attribute.isResetOnCloning(iContext) )
            _prettyPrinter.writeLn("ResetOnCloning=\"Yes\"");

        if( _attribute.isResetOnRevision(iContext) )
            _prettyPrinter.writeLn("ResetOnNewVersion=\"Yes\"");

        if( _attribute.isMultiline(iContext) )
            _prettyPrinter.writeLn("multiline=\"Yes\"");
        
        // For DATE attributes a non-empty default is converted to epoch seconds before it is
        // written.
        String sDefaultValue = _attribute.getDefaultValue(iContext);
        //format date value
        if ( type == IPLMDictionarySimpleType.DATE && (!sDefaultValue.isEmpty()) ) {
            Date tmpLong = null;
            try {
                // The generic parser is tried first; a MatrixException counts as "not parsed" so
                // the fallback patterns still run.
                tmpLong = DateFormatUtil.parseGeneric( sDefaultValue );
            } catch( MatrixException e ) {
                tmpLong = null;
            }

            // The fallback patterns are parsed with the US locale so the "a" AM/PM marker is read
            // in English.
            if( null == tmpLong ) {
                /* try other formats */
                int iCpt, iListLen = strIPLMDateFormat.length;

                // The loop stops at the first pattern that parses, and a failed pattern moves on
                // to the next one.
                for (iCpt = 0; iCpt < (int)iListLen; iCpt++) {
                    SimpleDateFormat locSimpleDateFormat = new SimpleDateFormat(strIPLMDateFormat[iCpt], Locale.US);

                    try {
                        java.util.Date date = locSimpleDateFormat.parse(sDefaultValue);
                        tmpLong =date;
                    } catch(ParseException pe) {
                        tmpLong = null;
                        continue;
                    } 
            
                    break;
                }
            }
    
            // If no format parses, a MatrixException aborts the dump, and lines already sent to
            // the printer stay written.
            if( null == tmpLong) {
                System.out.println("Cannot convert " + sDefaultValue + " to seconds");
                throw new MatrixException("Invalid date format");
            }
            // Milliseconds become seconds by integer division, for example 1500 ms gives "1".
            sDefaultValue =  Long.toString(tmpLong.getTime()/1000);
        }
        
        // dump string attribute value with escape character
        boolean is_string = (type == IPLMDictionarySimpleType.STRING);
        // Only STRING defaults are escaped, with the definition-stream variant when building one;
        // other types are written unchanged.
        if (onBuildDefinitionStream() && is_string) {
            sDefaultValue = checkNameForEscapeToXML(sDefaultValue, true);
        } else if(is_string){
            sDefaultValue = escapeToXML(sDefaultValue);
        }
        
        // An empty or null default writes no DefaultValue line.
        if (sDefaultValue != null && sDefaultValue.length() > 0)
            _prettyPrinter.writeLn("DefaultValue=\"" + sDefaultValue + "\"");
        
        // HasDefault is written only in its negative form.
        if( ! _attribute.hasDefault(iContext) )
            _prettyPrinter.writeLn("HasDefault=\"No\"");
            
        if( _attribute.isMultiValuated(iContext) )
            _prettyPrinter.writeLn("MultiValuated=\"Yes\"");
            
        boolean foundProtection = false;
        // The Global property is added to this returned list itself.
        List _properties = _attribute.getProperties(iContext);
        // Global=Yes is added when the owner builds a definition stream for a non-local attribute,
        // or when a classification name is set; the "Global" branch below then routes it to the
        // nested list.
        if( _properties != null && ((extensionOverwritten && !_isLocalAttribute) || _AttributeNameForClassification != null))
        {
            IPLMDictionaryProperty globalAttrProp = new IPLMDictionaryProperty("Global", "Yes");
            IPLMDictionaryPropertySerializableItf serProp =  new IPLMDictionaryM1PropertySerializer(globalAttrProp);
            _properties.add(serProp);
        }
        if( _properties != null )
        {
            // Collects the properties that are not turned into header attributes, for output as
            // nested lines.
            List _newIPLMProperties = new ArrayList();
            boolean foundCustoUserAccessProp = false;
            String propName = "";
            // Each property is matched by name prefix in branch order and the first match wins;
            // names that match no branch are dropped.
            for( Iterator iter = _properties.iterator() ; iter.hasNext() ;  )
            {
                
                IPLMDictionaryPropertySerializableItf prop = (IPLMDictionaryPropertySerializableItf)iter.next();
                propName = prop.getPropertyName();

                // For IPML.* properties only the first IPML.CustoUserAccess becomes UIAccess;
                // later duplicates and all other IPML.* names go to the nested list.
                if( propName.indexOf("IPML.") == 0)
                {
                    if( ! foundCustoUserAccessProp && propName.equals("IPML.CustoUserAccess"))
                    {
                        _prettyPrinter.writeLn("UIAccess=\"" + prop.getPropertyValue() + "\"");
                        foundCustoUserAccessProp = true;
                    }
                    else
                    {
                        _newIPLMProperties.add(prop);   
                    }
                }
                else if(propName.compareTo("ResetOnFork") == 0)
                {
                    // Only the exact name counts, and the line is always "Yes" whatever the
                    // property value.
                    _prettyPrinter.writeLn("ResetOnFork=\"Yes\"");
                }
                else if( propName.indexOf("UUID") == 0 && (! extensionOverwritten) )
                {
                    // When the owner builds a definition stream, a UUID property matches no later
                    // branch and is dropped.
                    _prettyPrinter.writeLn("Uuid=\"" + prop.getPropertyValue() + "\"");
                }
                else if( propName.indexOf("ManipulationUnit") == 0 )
                {
                    _newIPLMProperties.add(prop); 
                }
                else if( propName.indexOf("Indexation") == 0 )
                {
                    _newIPLMProperties.add(prop); 
                }
                else if( propName.indexOf("3DXMLExposed") == 0 )
                {
                    // The comparison is case-sensitive: only "TRUE" gives L1, and every other
                    // value gives L0.
                    if ( prop.getPropertyValue().equals("TRUE") )
                    _prettyPrinter.writeLn("CAAExposition=\"L1\"");
                    else
                    _prettyPrinter.writeLn("CAAExposition=\"L0\"");
                }
                else if( propName.indexOf("CustomerExposition") == 0 )
                {
                    // In custo mode the property is reported on standard output instead of being
                    // written.
                    if(_custo != true)
                    {
                        String value = prop.getPropertyValue();
                        // Values that map to neither PROGRAMMER nor PROGRAMMERONLY are written as
                        // "None".
                        if (IPLMDictionaryCustomerExposition.fromString(value) == IPLMDictionaryCustomerExposition.PROGRAMMER)
                            _prettyPrinter.writeLn("CustomerExposition=\"Programmer\"");
                        else
                            if (IPLMDictionaryCustomerExposition.fromString(value) == IPLMDictionaryCustomerExposition.PROGRAMMERONLY)
                                _prettyPrinter.writeLn("CustomerExposition=\"ProgrammerOnly\"");
                            else
                                _prettyPrinter.writeLn("CustomerExposition=\"None\"");
                    }
                    else
                        System.out.println("Warning : CustomerExposition skipped on attribute "+_attribute.getName()+" because it is in a specialisation or deployement package.");
                }
                else if( propName.indexOf("Protection") == 0 && !_custo )
                {
                    // In custo mode a Protection property matches no later branch and is dropped;
                    // FREE is written after the loop instead.
                    String value = prop.getPropertyValue();
                    foundProtection = true;
                    // An UNDEFINED protection is written as EXTERNAL.
                    if(value.equals(IPLMDictionaryProtection.UNDEFINED.toString()))
                        _prettyPrinter.writeLn("Protection=\"" + IPLMDictionaryProtection.EXTERNAL.toString() + "\"");
                    else
                        _prettyPrinter.writeLn("Protection=\"" + value + "\"");
                }
                else if( propName.indexOf("Mandatory") == 0 )
                {
                    String value = prop.getPropertyValue();
                    // Any other value, such as "No", writes nothing, so Mandatory appears only in
                    // its positive form.
                    if( value.equalsIgnoreCase("Yes") || value.equalsIgnoreCase("true")) {
                    _prettyPrinter.writeLn("Mandatory=\"Yes\"");
                    }
                }
	              else if( propName.indexOf("Global") == 0)
	              {
	                  // Global properties, including the one added above, go to the nested list
	                  // rather than the header.
	                  _newIPLMProperties.add(prop);
	              }
            }
            // When no Protection property is present, EXTERNAL is written as the default.
            if( ! foundProtection && !_custo )
            {
                _prettyPrinter.writeLn("Protection=\"" + IPLMDictionaryProtection.EXTERNAL.toString()+ "\"");
            }
            // In custo mode FREE is written once, whatever the properties said.
            if(_custo ) {
                _prettyPrinter.writeLn("Protection=\"" + IPLMDictionaryProtection.FREE.toString()+ "\"");
            }
            // Replaces any earlier list; dumpAsXML serializes it right after this method returns.
            _listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(_newIPLMProperties);
        }
        // PLMImpacting is always written, as either Yes or No.
        if( _attribute.isPLMImpacting(iContext) == true )
        {
            _prettyPrinter.writeLn("PLMImpacting=\"Yes\"");
        }
        else
        {
            _prettyPrinter.writeLn("PLMImpacting=\"No\"");
        }
    }
    
    /**
     * Dump Range values
     * @param iContext - Context object
     * @param _prettyPrinter - IPLMDictionaryPrettyPrinter object
     * @throws MatrixException
     * @throws IOException
     * @see IPLMDictionaryPackageSerializer#getI18NSerializable()
     */
    private void dumpRanges(Context iContext, IPLMDictionaryPrettyPrinter _prettyPrinter)
    throws MatrixException, IOException
    {
		// An extension owner passes its definition-stream flag to the attribute before the
		// authorized values are read.
		IPLMDictionaryElementSerializer elementSer = (IPLMDictionaryElementSerializer)getOwner();
		if (elementSer != null && elementSer instanceof IPLMDictionaryExtensionSerializer) {
			boolean isExtensionSerializer = ((IPLMDictionaryExtensionSerializer)elementSer).getOnBuildDefinitionStream();
			((IPLMDictionaryAttributeSerializableItf) this._attribute).setOnBuildDefinitionStream(isExtensionSerializer);
		}


        // The returned list may be sorted in place below.
        List values = _attribute.getAuthorizedValues(iContext);
        
        if( !values.isEmpty() )
        {
            // sort authorized values
            if(_DisableSortAuthorizedValues == false && _custo) {
                // Sorting uses natural String order, for example ["b","a"] becomes ["a","b"], and
                // happens only in custo mode when the environment switch is absent.
                values.sort( (Comparator<String>)(s, t) ->  s.compareTo(t) );
            }

		IPLMDictionaryElementSerializer Owner = (IPLMDictionaryElementSerializer)getOwner();
		// Extends the prefix built in dumpAsXML, for example "Package.P.Type.Obj." becomes
		// "Package.P.Type.Obj.Attribute.A.".
		_path += "Attribute."+_attName+".";
                _prettyPrinter.writeLn("<Range>");
                _prettyPrinter.pushIndent();

                IPLMDictionarySimpleType attrValueType = _attribute.getType(iContext);

                // DATE and DOUBLE ranges are written to XML but get no I18N entries.
                boolean foundKey = true;
                if( attrValueType == IPLMDictionarySimpleType.DATE || attrValueType == IPLMDictionarySimpleType.DOUBLE)
                    foundKey = false;

                for( Iterator iter = values.iterator() ; iter.hasNext() ;  )
                {  
                    String attrValue = (String)iter.next();
                    String rangeValue="";
                /*  attrValue lu en equivalent secondes */
                    if( attrValueType == IPLMDictionarySimpleType.DATE && (!attrValue.isEmpty()))
                    {
                        // Unlike the default value, a MatrixException from this parser is not
                        // caught and aborts the dump; a null result keeps the raw text.
                        Date tmpLong = DateFormatUtil.parseGeneric( attrValue );

                        if( null != tmpLong )
                        {
                            rangeValue = Long.toString( tmpLong.getTime()/1000 );
                            attrValue =rangeValue;
                        }
                        else
                        {
                            System.out.println("Cannot convert Range value: " + attrValue + " to seconds");
                        }
                    }

                    // dump string range value with escape character
                    boolean is_string_low_limit = (attrValueType == IPLMDictionarySimpleType.STRING);
                    if (onBuildDefinitionStream() && is_string_low_limit) {
                        attrValue = checkNameForEscapeToXML(attrValue, true);
                    } else if(is_string_low_limit){
                        attrValue = escapeToXML(attrValue);
                    }
                    // Each authorized value becomes one Equal line in list order.
                    _prettyPrinter.writeLn("<Equal>" + attrValue + "</Equal>");

                    
                    // The trimmed value is used as the I18N key; blank values still get an Equal
                    // line but no localization entry.
                    rangeValue = attrValue.trim();

                    if( ! rangeValue.isEmpty()) {

                        // Owner refers to the same object as elementSer, so this null check also
                        // covers the Owner.getOwner() call.
                        if ( elementSer != null)
                        {
                            IPLMDictionaryPackageSerializer locPack = null;
                            // Only a package that is the direct owner of the owner element
                            // receives range entries.
                            if ( Owner.getOwner() instanceof IPLMDictionaryPackageSerializer)
                                locPack = (IPLMDictionaryPackageSerializer)(Owner.getOwner());

                            if( null != locPack && null != locPack.getI18NSerializable()
                                && foundKey==true) 
                            {
                                String _objectName = null;
                                _objectName = "Range";
                                // Example: _attLocalName "Part.Len" and range value "Short" give
                                // "Part.Len.Short".
                                String rangeLocalName = _attLocalName + "." + rangeValue;
                                locPack.getI18NSerializable().write( iContext, _objectName, _path, rangeValue, rangeLocalName );
                            }
                        }
                    }

                }
                _prettyPrinter.popIndent();
                _prettyPrinter.writeLn("</Range>");
        }
    }

    /**
     * Set Custo property
     * @param _custo - boolean
     */
    @Override
    public void setCusto(boolean _custo) {
        // Must be called before dumpAsXML, because it decides protection, exposure and sorting
        // there.
        this._custo = _custo;
    }
    
    
    /**
     * Returns <b>true</b> if tracing has been activated.
     * @return <b>true</b> if tracing has been activated, <b>false</b> otherwise.
     */
    private boolean isTracing()
    {
    	// The null check keeps tracing calls from failing if no logger was obtained.
    	return _logger != null && _logger.isTraceEnabled();
    }

	
}
