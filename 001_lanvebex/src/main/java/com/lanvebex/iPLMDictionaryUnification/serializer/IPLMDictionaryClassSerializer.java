/*
 * Writes one dictionary class as an XML `<Class>` element through the pretty printer, and can also
 * record an I18N entry in the owning package serializer. `dumpAsXML` is the entry point. It writes
 * the header attributes and then, in order, the user comment, the non-basic attributes, the
 * volatiles, the path types, the "IPML." properties gathered while the header was written, and the
 * method declarations. Each child serializer receives this object as owner and the
 * build-definition-stream flag, so an escaped unsafe name in a child marks this serializer and
 * every owner above it as XML unsafe. The instance-or-type state computed in `dumpAsXML` also
 * drives `getNature`.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryStaticMOne;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializer for a single class; the wrapped class is fixed at construction and read on every
 * dump.
 */
public class IPLMDictionaryClassSerializer extends IPLMDictionaryElementSerializer
{
    
  /**
   * Tracer shared by all instances, used only to log the start and end of each class dump.
   */
  private static final IPLMDictionaryTracer _tracerCache = new IPLMDictionaryTracer("PLMDictionaryCache");
  private IPLMDictionaryClassSerializableItf  _class;
  
  public IPLMDictionaryClassSerializer(IPLMDictionaryClassSerializableItf iClass)
  {
    _class = iClass;
  }

  

  public void dumpAsXML(Context context,
      IPLMDictionaryPrettyPrinter iPLMDicPrettyPrinter) throws MatrixException, IOException
  {
    String className = _class.getName();

    // The owner must be null or a package serializer, otherwise this cast throws
    // `ClassCastException`; with a null owner or no I18N target, the I18N entry and the instance
    // check are both skipped.
    IPLMDictionaryPackageSerializer pkg = (IPLMDictionaryPackageSerializer)getOwner();
    if ((null != pkg) && (null != pkg.getI18NSerializable())) {
      // Find if it is an instance of a relationship or a type
      Iterator<IPLMDictionaryPropertySerializableItf> iT_Prop = _class.getProperties(
          context).iterator();
      boolean lIsAnInstance = false;
      while (iT_Prop.hasNext()) {
        IPLMDictionaryPropertySerializableItf oProp = iT_Prop.next();
        // Only the prefix of the property name is tested, not its value, so any property whose
        // name starts with "IsAnInstance" makes the class count as a relation.
        if(oProp.getPropertyName().indexOf("IsAnInstance") == 0) {
          lIsAnInstance = true;
          break;
        }
      }
      // This field keeps its previous value, initially false, whenever the I18N branch is skipped,
      // so `getNature` reports "Type" unless this line ran.
      _isAnInstance = lIsAnInstance;
      
      // For a package named "PkgA" the key prefix becomes "Package.PkgA.", and the class name is
      // then written under the nature "Relation" or "Type".
      String baseKey = "Package." + pkg.getName() + ".";
      if (_isAnInstance)
        pkg.getI18NSerializable().write(context, "Relation", baseKey, className);
      else
        pkg.getI18NSerializable().write(context, "Type", baseKey, className);

    }
    
    _tracerCache.trace( " Start dumpAsXML for class " + className );
    // write string for class
    iPLMDicPrettyPrinter.writeLn("<Class");
    // Header attributes are written one per line, one indent deeper, between "<Class" and the
    // closing ">".
    iPLMDicPrettyPrinter.pushIndent();
    // Must run before the properties step further down, because it rebuilds
    // `_listIPLMPropertyLines` from the class's "IPML." properties; without it that serializer
    // would be null or left over from an earlier dump.
    dumpXMLAttributes(context, iPLMDicPrettyPrinter);
    iPLMDicPrettyPrinter.popIndent();
    iPLMDicPrettyPrinter.writeLn(">");
    iPLMDicPrettyPrinter.pushIndent();

    // Manage Customer specific  comments
    String sComment = _class.getUserDescription(context); 
    // A null or empty user description produces no CAAComment block.
    if (sComment != null && !sComment.isEmpty()) {
    	iPLMDicPrettyPrinter.writeLn("<CAAComment> ");  
    	iPLMDicPrettyPrinter.pushIndent();
        String sValue;
        // In build mode the description is checked against the looser description pattern, so "A &
        // B" fails on '&', becomes "A &amp; B" and marks the serializer chain unsafe; outside
        // build mode it is always escaped without touching the flag.
        if (onBuildDefinitionStream())
        	sValue = checkNameForEscapeToXML(sComment, true);
        else
        	sValue = escapeToXML(sComment);
    	iPLMDicPrettyPrinter.writeLn("<Role>"+ sValue +"</Role>"); 
    	iPLMDicPrettyPrinter.popIndent();
    	iPLMDicPrettyPrinter.writeLn("</CAAComment>");
    }

    // Attributes simple
    dumpSimple(context, iPLMDicPrettyPrinter);

    // Attributes volatile
    dumpVolatile(context, iPLMDicPrettyPrinter);

    // Paths Types
    dumpPathTypes(context, iPLMDicPrettyPrinter);
    
    // Properties
    _listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
    // Owner is set so that unsafe names found among the IPML properties propagate up through this
    // class serializer.
    _listIPLMPropertyLines.setOwner(this);
    _listIPLMPropertyLines.dumpAsXML(context, iPLMDicPrettyPrinter);

    // Support methods
    dumpsupportMethod(context, iPLMDicPrettyPrinter);

    iPLMDicPrettyPrinter.popIndent();
    iPLMDicPrettyPrinter.writeLn("</Class>");

    _tracerCache.trace( " End dumpAsXML for class " + className );
  }

  /**
   * Writes each path type through its own serializer; the customer flag is passed on only when
   * set, since a fresh serializer starts with it false.
   */
  private void dumpPathTypes(Context context,
      IPLMDictionaryPrettyPrinter iPLMDicPrettyPrinter) throws MatrixException, IOException
  {
    // Retrieve path types 
    List<IPLMDictionaryPathTypeSerializableItf> pathTypeList = _class.getPathTypes(context);
    Iterator<IPLMDictionaryPathTypeSerializableItf> pathTypeI = pathTypeList.iterator();
    while(pathTypeI.hasNext())
    {
      IPLMDictionaryPathTypeSerializableItf oPathType = pathTypeI.next();
      IPLMDictionaryPathTypeSerializer oPathTypeSerializer = new IPLMDictionaryPathTypeSerializer(oPathType);
      // Propagate the customer specific flag to the path type serializer
      if (_custo) oPathTypeSerializer.setCusto(true);
      oPathTypeSerializer.setOnBuildDefinitionStream(_onBuildDefinitionStream);
      oPathTypeSerializer.setOwner(this);
      oPathTypeSerializer.dumpAsXML(context, iPLMDicPrettyPrinter);
    }
  }
  
  
  /**
   * Writes each volatile attribute returned by the class through a fresh serializer that shares
   * this serializer's build flag and ownership.
   */
  private void dumpVolatile(Context context,
      IPLMDictionaryPrettyPrinter iPLMDicPrettyPrinter) throws MatrixException, IOException
  {
    // Retrieve volatile from class
    List<IPLMDictionaryVolatileSerializableItf> volatileList = _class.getVolatiles(context, false);
    Iterator<IPLMDictionaryVolatileSerializableItf> volatileI = volatileList.iterator();
    while(volatileI.hasNext())
    {
      IPLMDictionaryVolatileSerializableItf oVolatile = volatileI.next();
      IPLMDictionaryVolatileSerializer oVolatileSerializer = new IPLMDictionaryVolatileSerializer(oVolatile);
      oVolatileSerializer.setOnBuildDefinitionStream(_onBuildDefinitionStream);
      oVolatileSerializer.setOwner(this);
      oVolatileSerializer.dumpAsXML(context, iPLMDicPrettyPrinter);
    }
  }
  
  /**
   * Emits up to three `<Method>` blocks: XPDM exchange, Open, and an export block that is always
   * written. Customer-specific classes return at once and emit none of them.
   */
  private void dumpsupportMethod(Context context,
      IPLMDictionaryPrettyPrinter iPLMDicPrettyPrinter) throws MatrixException, IOException
  {
    // No support method for Customer specific
    if (_custo) return;
    
    // Process support methods
    String support = _class.getPropertyValue(context, IPLMDictionaryStaticMOne.convertMethodToProperty("XPDM"));
    // The XPDM block appears only when the property holds a real file location; null, empty or
    // "None" skip it. Whether the custom event is supported then chooses between a Self method
    // with a procedure and a bare None method.
    if(support != null && support.length() > 0 && !support.equals("None"))
    {
      if(_class.supportsCustomEvent(context, "XPDM"))
      {
        iPLMDicPrettyPrinter.writeLn("<Method ImplementationType=\"Self\">");
        iPLMDicPrettyPrinter.pushIndent(); 

        iPLMDicPrettyPrinter.writeLn("<RealizeMethodType href=\"ExchangeScope.meth#ExchangeScope\"/>");
        iPLMDicPrettyPrinter.writeLn("<ProcedureForUsage  FileLocation=\"" + support + "\" Language=\"EKL\">");
        iPLMDicPrettyPrinter.pushIndent();
        iPLMDicPrettyPrinter.writeLn("<Usage href=\"ExchangeScope.meth#XPDM\"/>");
        iPLMDicPrettyPrinter.popIndent();
        iPLMDicPrettyPrinter.writeLn("</ProcedureForUsage>");
        
        iPLMDicPrettyPrinter.popIndent();
        iPLMDicPrettyPrinter.writeLn("</Method>");
      }
      else
      {
        iPLMDicPrettyPrinter.writeLn("<Method ImplementationType=\"None\">");
        iPLMDicPrettyPrinter.pushIndent(); 
        iPLMDicPrettyPrinter.writeLn("<RealizeMethodType href=\"ExchangeScope.meth#ExchangeScope\"/>");
        iPLMDicPrettyPrinter.popIndent();
        iPLMDicPrettyPrinter.writeLn("</Method>");
      }
    }
    // Here only a null or empty value skips the Open block; the value is not compared with "None".
    support = _class.getPropertyValue(context, IPLMDictionaryStaticMOne.convertMethodToProperty("Open"));
    if(support != null && support.length() > 0)
    {
      if(_class.supportsCustomEvent (context, "Open"))
      {
        iPLMDicPrettyPrinter.writeLn("<Method ImplementationType=\"Self\">");
        iPLMDicPrettyPrinter.pushIndent();                           

        iPLMDicPrettyPrinter.writeLn("<RealizeMethodType href=\"OpenScope.meth#OpenScope\"/>");
        iPLMDicPrettyPrinter.writeLn("<ProcedureForUsage  FileLocation=\"" + support + "\" Language=\"EKL\">");
        iPLMDicPrettyPrinter.pushIndent();
        iPLMDicPrettyPrinter.writeLn("<Usage href=\"OpenScope.meth#Open\"/>");
        iPLMDicPrettyPrinter.popIndent();
        iPLMDicPrettyPrinter.writeLn("</ProcedureForUsage>");
        
        iPLMDicPrettyPrinter.popIndent();
        iPLMDicPrettyPrinter.writeLn("</Method>");    
      }
      else
      {
        iPLMDicPrettyPrinter.writeLn("<Method ImplementationType=\"None\">");
        iPLMDicPrettyPrinter.pushIndent(); 
        iPLMDicPrettyPrinter.writeLn("<RealizeMethodType href=\"OpenScope.meth#OpenScope\"/>"); 
        iPLMDicPrettyPrinter.popIndent(); 
        iPLMDicPrettyPrinter.writeLn("</Method>");            
      }
    }

    // If any of the five export-related events is supported, a Self method lists one procedure per
    // configured export method; otherwise a bare None method is written.
    if(_class.supportsCustomEvent(context, "Design") || _class.supportsCustomEvent(context, "Review") || _class.supportsCustomEvent(context, "Channel") || 
        _class.supportsCustomEvent(context, "TransferSiteOwnership") || _class.supportsCustomEvent(context, "Remove"))
    {
      iPLMDicPrettyPrinter.writeLn("<Method ImplementationType=\"Self\">");
      iPLMDicPrettyPrinter.pushIndent(); 
      iPLMDicPrettyPrinter.writeLn("<RealizeMethodType href=\"ExportScope.meth#ExportScope\"/>");

      // For each export method the class-level value wins. For "Design", a class value of null
      // with a parent value of "x.CATRule" writes a procedure pointing at the parent's file.
      for(String method : IPLMDictionarySerializerStatic._supportedExportMethod)
      {            
        // First look if a method is defined at class level
        support = _class.getPropertyValue(context, IPLMDictionaryStaticMOne.convertMethodToProperty(method));
        // An explicit "None" at class level skips the method entirely, with no fallback to the
        // parent.
        if(support!=null && support.equals("None")) continue;
        if(support!=null && support.length() > 0)
        {
          iPLMDicPrettyPrinter.writeLn("<ProcedureForUsage  FileLocation=\"" + support + "\" Language=\"EKL\">");
          iPLMDicPrettyPrinter.pushIndent();
          iPLMDicPrettyPrinter.writeLn(IPLMDictionarySerializerStatic.getUsageTag(method));
          iPLMDicPrettyPrinter.popIndent();
          iPLMDicPrettyPrinter.writeLn("</ProcedureForUsage>");
          continue;
        }
        // If none, search if it exists a parent with a method at Parent Level
        if(_class.getParent(context)!=null)
        {
          // With no parent, `support` keeps the class-level null or empty value, so the check
          // below writes nothing.
          support = _class.getParent(context).getPropertyValue(context, IPLMDictionaryStaticMOne.convertMethodToProperty(method));
        }
        if(support!=null && support.length() > 0 && !support.equals("None"))
        {          
          iPLMDicPrettyPrinter.writeLn("<ProcedureForUsage  FileLocation=\"" + support + "\" Language=\"EKL\">");
          iPLMDicPrettyPrinter.pushIndent();             
          iPLMDicPrettyPrinter.writeLn(IPLMDictionarySerializerStatic.getUsageTag(method));
          iPLMDicPrettyPrinter.popIndent();
          iPLMDicPrettyPrinter.writeLn("</ProcedureForUsage>");
        }
      }
      iPLMDicPrettyPrinter.popIndent();
      iPLMDicPrettyPrinter.writeLn("</Method>");
    }
    else
    {
      // nothing is an implementation type None
      iPLMDicPrettyPrinter.writeLn("<Method ImplementationType=\"None\">");
      iPLMDicPrettyPrinter.pushIndent(); 
      iPLMDicPrettyPrinter.writeLn("<RealizeMethodType href=\"ExportScope.meth#ExportScope\"/>");    
      iPLMDicPrettyPrinter.popIndent();
      iPLMDicPrettyPrinter.writeLn("</Method>");    
    }
  }

  
  /**
   * Writes the header attributes and, as a side effect, rebuilds `_listIPLMPropertyLines` from the
   * class's "IPML." properties for `dumpAsXML` to write later.
   */
  private void dumpXMLAttributes(Context context,
      IPLMDictionaryPrettyPrinter iPLMDicPrettyPrinter) throws MatrixException, IOException
  {

    // Name
    String sName = _class.getName();
    // The name pattern needs at least two characters, the first being a letter, digit or
    // underscore. A one-letter name therefore fails the match and is passed to `escapeToXML`,
    // which returns it unchanged, so the unsafe flag stays off.
    if (onBuildDefinitionStream())
        sName = checkNameForEscapeToXML(sName, false);
    iPLMDicPrettyPrinter.writeLn("Name=\"" + sName + "\"");

    // Super Name
    IPLMDictionaryEntitySerializableItf parent = _class.getParent(context);
    // A class with no parent is written as deriving from "BusinessType".
    if(parent != null)
      iPLMDicPrettyPrinter.writeLn("SuperName=\"" + parent.getName() + "\"");
    else
      iPLMDicPrettyPrinter.writeLn("SuperName=\"BusinessType\"");

    // Abstract
    if(_class.isAbstract(context))
      iPLMDicPrettyPrinter.writeLn("Abstract=\"Yes\"");
    else
      iPLMDicPrettyPrinter.writeLn("Abstract=\"No\"");
    
    
    List<IPLMDictionaryPropertySerializableItf> listIAppProperties = new ArrayList<IPLMDictionaryPropertySerializableItf>();
    String iplmPropertyString = "";

    // Property names are matched by prefix, and all values apart from the 3DXMLExposed one are
    // written as they are, without XML escaping.
    if ((_class.getProperties(context)) != null) {
      Iterator<IPLMDictionaryPropertySerializableItf> iT_Prop = _class.getProperties(
          context).iterator();
      while (iT_Prop.hasNext()) {
        IPLMDictionaryPropertySerializableItf oProp = iT_Prop.next();
        // Properties starting with "IPML." are held back for the separate properties serializer
        // rather than written as attributes here.
        String sPropValue = oProp.getPropertyName();
        // Extract properties beginning with the "IPML." prefix
        if (sPropValue.indexOf("IPML.") == 0)
          listIAppProperties.add(oProp);

        else if (sPropValue.indexOf("UUID") == 0)
        	iPLMDicPrettyPrinter.writeLn("Uuid=\"" + oProp.getPropertyValue() + "\"");

        else if (sPropValue.indexOf("3DXMLExposed") == 0)
        {
            // Only the exact, case-sensitive value "TRUE" gives exposition L1; every other value
            // gives L0.
            if(oProp.getPropertyValue().equals("TRUE"))
                iPLMDicPrettyPrinter.writeLn("CAAExposition=\"L1\"");
            else
                iPLMDicPrettyPrinter.writeLn("CAAExposition=\"L0\"");
        }      
        
        else if (sPropValue.indexOf("CreateInstName") == 0)
    	  iPLMDicPrettyPrinter.writeLn("CreateInstName=\"" + oProp.getPropertyValue() + "\"");

        else if (sPropValue.indexOf("IsAnInstance") == 0)
        	iPLMDicPrettyPrinter.writeLn("IsAnInstance=\"" + oProp.getPropertyValue() + "\"");
        else if (sPropValue.indexOf("Discipline") == 0)
        	iPLMDicPrettyPrinter.writeLn("Discipline=\"" + oProp.getPropertyValue() + "\"");
        
      }
    }

    // Customer Exposition
    if(!_custo) {
      // Skipped for customer-specific classes; any exposition other than the two programmer
      // levels, null included, is written as "None".
      IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition ce = _class.getCustomerExposition(context);
      if(ce == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER)
        iPLMDicPrettyPrinter.writeLn("CustomerExposition=\"Programmer\"");
      else if(ce == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY)
        iPLMDicPrettyPrinter.writeLn("CustomerExposition=\"ProgrammerOnly\"");
      else
        iPLMDicPrettyPrinter.writeLn("CustomerExposition=\"None\"");

      // Specializable
      boolean bSpecial = _class.isSpecializable(context);
      if(bSpecial)
        iPLMDicPrettyPrinter.writeLn("Specializable=\"Yes\"");
      else
        iPLMDicPrettyPrinter.writeLn("Specializable=\"No\"");

      // Extensible
      if(_class.isExtensibleDeclared(context))
        iPLMDicPrettyPrinter.writeLn("CustomerExtensible=\"Yes\"");
      
      // Low Object Count
      if(_class.isLowObjectCount(context, true))
          iPLMDicPrettyPrinter.writeLn("lowobjectcount=\"Yes\"");
      
      // PublicResourceURI
      String sPublicResourceURI = _class.getPublicResourceURI(context);
      // PublicResourceURI is omitted when null or empty.
      if ((sPublicResourceURI != null) && !sPublicResourceURI.isEmpty())
    	  iPLMDicPrettyPrinter.writeLn("PublicResourceURI=\"" + sPublicResourceURI + "\"");
    }

    List<IPLMDictionaryPropertySerializableItf> li = listIAppProperties;
    // Replaces the properties serializer on every call, so each dump writes only the properties
    // gathered in this pass.
    _listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(li);
    
  }

  /**
   * Writes each attribute from `getAttributes(context, false)` through a fresh attribute
   * serializer that receives the build flag and this serializer as owner.
   */
  private void dumpSimple(Context context,
      IPLMDictionaryPrettyPrinter iPLMDicPrettyPrinter) throws MatrixException, IOException
  {
    Iterator<IPLMDictionaryAttributeSerializableItf> iT_Simple = _class.getAttributes(
        context, false).iterator();
    while (iT_Simple.hasNext()) {
      // dump of attribute
      IPLMDictionaryAttributeSerializableItf iAttrSimple = iT_Simple.next();
      IPLMDictionaryAttributeSerializer attributeSerializer = new IPLMDictionaryAttributeSerializer(iAttrSimple);

      // basic attributes are not dumped as XML
      if(attributeSerializer.isBasicAttribute()){
        // Basic attributes are left out of the XML entirely, before any flags are copied to their
        // serializer.
        continue;	
      }
      
      // Propagate the customer specific flag to the attribute serializer
      if (_custo) attributeSerializer.setCusto(true);

      attributeSerializer.setOnBuildDefinitionStream(_onBuildDefinitionStream);
      attributeSerializer.setOwner(this);
      attributeSerializer.dumpAsXML(context, iPLMDicPrettyPrinter); 
    }
    
  }


  

  /**
   * Returns "Relation" only after a `dumpAsXML` that ran the I18N branch and found an
   * "IsAnInstance" property; otherwise it returns "Type".
   */
  @Override
  public String getNature()
  {
    String nature = "";
    if (_isAnInstance)
      nature = "Relation";
    else
      nature = "Type";
    return nature;
  }


  /**
   * Delegates to the wrapped class, so the result matches the class name used in the dump.
   */
  @Override
  public String getName()
  {
    return _class.getName();
  }
  
}
