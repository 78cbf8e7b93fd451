package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Class managing the Dump As XML of a Interface
 */

public class IPLMDictionaryExtensionSerializer extends IPLMDictionaryElementSerializer
{
    private IPLMDictionaryInterfaceSerializableItf _interface;
    private IPLMDictionaryPublicItf        _dico;

    /**
     * In deployment mode the opening tag is always "<Extension". When the build definition stream
     * is also on, scopes in web packages are dropped.
     */
    private boolean                                _deployment = false;
    /**
     * Set only by dumpXMLAttributes and never reset to false. Once it is true, dumpAsXML writes
     * nothing to the caller's buffer.
     */
    private boolean			      _isEmpty = false ;

    /**
     * IPLMDictionaryExtensionSerializer constructor
     * 
     * @param interface_tmp
     *            IPLMDictionaryInterfaceSerializableItf the interface managed by this class
     */
    public IPLMDictionaryExtensionSerializer(IPLMDictionaryInterfaceSerializableItf interface_tmp)
    {
        super();
        _dico=null;
        _interface=interface_tmp;
        // _dico is used only to ask whether a scope's package is a web package.
        _dico =new IPLMDictionaryPublicFactory().getDictionary();
    }

    /**
     * Method for XML serialization
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */
    public void dumpAsXML(Context context, IPLMDictionaryPrettyPrinter buffer) throws MatrixException, IOException
    {

          // Generate the I18N string file
	      IPLMDictionaryPackageSerializer pack = (IPLMDictionaryPackageSerializer)getOwner();
	      if (null != pack &&  null != pack.getI18NSerializable())
	      {
	           String nat = _interface.getName();		  
		  
		  String tag = "Package."+pack.getName()+".";
		  pack.getI18NSerializable().write(context, "Interface", tag, nat);
	      }
	      
    	
        // The element is built in a private writer and copied to buffer only at the end. An
        // extension found empty while its attributes are written therefore leaves no partial tag
        // behind.
        CharArrayWriter str = new CharArrayWriter();
        IPLMDictionaryPrettyPrinter buffer2 = new IPLMDictionaryPrettyPrinter(str);
        
         boolean customerExtension = _interface.isCustomerInterface(context) ;

        
        // Customer extensions get their own tag only in custo mode outside deployment
        if (_custo && !_deployment)
        if (customerExtension)buffer2.writeLn("<CustomerExtension");
        else buffer2.writeLn("<Extension");
        else
        {
        buffer2.writeLn("<Extension");
        // Forced to false so that the closing tag matches the "<Extension" opening written just
        // above.
        customerExtension= false ;
        }
        // Two indent levels are pushed for the tag attributes. One is popped before ">" so the
        // body sits one level in. The indent of buffer2 is discarded with it.
        buffer2.pushIndent();
        buffer2.pushIndent();
        dumpXMLAttributes(context, buffer2);
        // _isEmpty can only become true inside dumpXMLAttributes, so that call must come before
        // this test.
        if(	!_isEmpty)
        {
        ((IPLMDictionaryPackageSerializer)getOwner()).setEmpty(false);
        buffer2.popIndent();
        buffer2.writeLn(">");
        buffer2.pushIndent();

        String descr = _interface.getUserDescription(context);
        if(descr!= null && !descr.isEmpty())
        {
        	buffer2.writeLn("<CAAComment> ");
        	buffer2.pushIndent();
        	String roledesc;
        	// On the build definition stream the description goes through checkNameForEscapeToXML
        	// with true. Otherwise it goes through escapeToXML.
        	if (onBuildDefinitionStream()) {
        		
        		roledesc = checkNameForEscapeToXML(descr, true);
        	} else {
        		
        		roledesc = escapeToXML(descr);
        	}
        	buffer2.writeLn("<Role>" + roledesc + "</Role>");
        	buffer2.popIndent();
        	buffer2.writeLn("</CAAComment>");
        }
        dumpSimple(context, buffer2);
        dumpVolatile(context,buffer2);
        
        // dumpXMLAttributes rebuilds _listIPLMPropertyLines on each call, so it must run first.
        // The IPML. and IsVolatile properties it collected are written here, after attributes and
        // volatiles.
        _listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
        _listIPLMPropertyLines.setOwner(this);
        _listIPLMPropertyLines.dumpAsXML(context, buffer2);

        buffer2.popIndent();
        if (customerExtension)buffer2.writeLn("</CustomerExtension>");
        else buffer2.writeLn("</Extension>");
        // The whole element reaches buffer in a single writeLn.
        buffer.writeLn(str.toString());
        }
    }
    
    /**
     * Method for XML serialization of volatiles
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer2
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */
    private void dumpVolatile(Context context, IPLMDictionaryPrettyPrinter buffer2) throws MatrixException, IOException
    {
    	List<IPLMDictionaryVolatileSerializableItf> volatiles = _interface.getVolatiles(context, false);
    	for (IPLMDictionaryVolatileSerializableItf volatile_sublist : volatiles)
    	{
    		IPLMDictionaryVolatileSerializer ijs = new IPLMDictionaryVolatileSerializer(volatile_sublist);
    		
    		ijs.setOnBuildDefinitionStream(_onBuildDefinitionStream);
    		ijs.setOwner(this);
    		ijs.dumpAsXML(context, buffer2);
    	}
    	
    }

    /**
     * Method for XML serialization of Interface's Attribute
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */
    private void dumpXMLAttributes(Context context, IPLMDictionaryPrettyPrinter buffer) throws MatrixException, IOException
    {
        // output name
        String name = _interface.getName();

        if (onBuildDefinitionStream()) {
            name = checkNameForEscapeToXML(name, false);
        }
        buffer.writeLn("Name=\"" + name + "\"");

        // output parent name
        IPLMDictionaryEntitySerializableItf entityparent = _interface.getParent(context);
        if (entityparent != null)
        {
            buffer.writeLn("SuperName=\"" + entityparent.getName() + "\"");
        }

        // output abstract flag
        if (_interface.isAbstract(context))
            buffer.writeLn("Abstract=\"Yes\"");
        else
            buffer.writeLn("Abstract=\"No\"");

        // get names of scopes from typeX
        String scopenames = "";
        // Web-package filtering applies only when deploying and writing the build definition
        // stream at the same time.
        boolean deleteweb = _deployment && _onBuildDefinitionStream; 
        List<String> typesTmp = _interface.getTypesAndInstancesNames(context);

        for (String typetmp : typesTmp)
        {
        	// Scopes whose package cannot be found count as web scopes and are skipped too.
        	if(deleteweb && isScopeInWebPackage(context, typetmp))continue;
        	scopenames += typetmp + ";";
        }  
        
        // When every scope was dropped, or there were none, the extension is marked empty and no
        // further attributes are written. The property list is not rebuilt in that case.
        if (deleteweb && scopenames.isEmpty())
        {
            _isEmpty = true;
        	return ;
        }

        String entities = _interface.getPropertyValue(context, "TargetedEntities");
        if (entities != null && !entities.isEmpty())
        {
        	// Keeps what follows the first dot: "Pkg.Part" gives "Part" and "A.B.C" gives "B.C". A
        	// value with no dot, or with a dot at index 0, is kept unchanged.
        	int lastpoint = entities.indexOf(".");
        	if (lastpoint>0) entities = entities.substring(lastpoint+1, entities.length());
        	scopenames += entities + ";";
        }
        
        // Every entry ends with ";", so any named scope makes the length at least 2.
        if (scopenames.length()>1) buffer.writeLn("ScopeNames=\"" + scopenames + "\"");

        List<IPLMDictionaryPropertySerializableItf> listIPLMPropertyLines = new ArrayList<IPLMDictionaryPropertySerializableItf>();

        for (IPLMDictionaryPropertySerializableItf propertyline : _interface.getProperties(context))
        {
            String propertyName = propertyline.getPropertyName();
            
            // IPML. and IsVolatile properties are deferred to
            // IPLMDictionaryIPLMPropertiesSerializer and become child Property elements. UUID,
            // 3DXMLExposed and Discipline become tag attributes. All other properties are dropped.
            if (propertyName.indexOf("IPML.") == 0 )
            {
                listIPLMPropertyLines.add(propertyline);
            }
            else if(propertyName.equals("IsVolatile"))
            {
                listIPLMPropertyLines.add(propertyline);
            }
            else if (propertyName.indexOf("UUID") == 0) {
            	buffer.writeLn("Uuid=\"" + propertyline.getPropertyValue() + "\"");
            }
            else if (propertyName.indexOf("3DXMLExposed") == 0) {
            	// Only the exact value "TRUE" gives L1. Anything else, including "true", gives L0.
            	if(propertyline.getPropertyValue().equals("TRUE"))
            		buffer.writeLn("CAAExposition=\"L1\"");
            	else 
            		buffer.writeLn("CAAExposition=\"L0\"");
            }
            else if (propertyName.indexOf("Discipline") == 0) {                
            	buffer.writeLn("Discipline=\"" + propertyline.getPropertyValue() + "\"");
            }	            
        }
        
		// Equivalent to !_custo || _onBuildDefinitionStream.
		if (!_custo || (_custo && _onBuildDefinitionStream)) {

        IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition ce = _interface.getCustomerExposition(context);

			// In custo mode only Programmer or ProgrammerOnly is written. "None" is written only
			// outside custo.
			if (ce == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER)
				buffer.writeLn("CustomerExposition=\"Programmer\"");
			else if (ce == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY)
				buffer.writeLn("CustomerExposition=\"ProgrammerOnly\"");
			else if (!_custo)// the ProgrammerOnly option is not allowed on custo side
				buffer.writeLn("CustomerExposition=\"None\"");
			}
        
        _listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(listIPLMPropertyLines);
    }
    
    /**
     * Is the scope passed as parameter in a web package
     * 
     * @param context
     *            the user, password, repository...
     * @param scope
     *          the scope
     * @return true or false
     * @throws MatrixException
     */
    private boolean isScopeInWebPackage(Context context, String scope) throws MatrixException
    {
    	boolean result = false ;
    	String pk = getScopePackageName(context, scope);
    	// A scope with a null or empty package counts as web and is therefore filtered out.
    	if(pk==null || pk.isEmpty()|| _dico.isERPackageWeb(context, pk))
    	{
    		result = true ;
    	}
    	
    	return result ;
    }

    /**
     * Get the name of the package for the scope passed as parameter
     * 
     * @param context
     *            the user, password, repository...
     * @param scope
     *          the scope
     * @return the package name
     * @throws MatrixException
     */
    private String  getScopePackageName(Context context, String scope) throws MatrixException
    {

    	String result ;
        IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
    	// Type, relationship and pathtype are tried in this order, and the first non-empty answer
    	// wins. Null or empty is returned when none of them matches.
    	mql.append("list type \""+scope+"\" select package dump;");
    	result = mql.mql(context);
    	if(result==null || result.isEmpty())
    	{
    		mql = new IPLMDictionaryMqlCommand();
    		mql.append("list relationship \""+scope+"\" select package dump;");
    		result = mql.mql(context);
        	if(result==null || result.isEmpty())
        	{
        		mql = new IPLMDictionaryMqlCommand();
        		mql.append("list pathtype \""+scope+"\" select package dump;");
        		result = mql.mql(context);
        	}
    	}

    	return result ;
    }

    /**
     * Method for XML serialization of attributes
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */

    private void dumpSimple(Context context, IPLMDictionaryPrettyPrinter buffer) throws MatrixException, IOException
    {
    	List<IPLMDictionaryAttributeSerializableItf> attributelines = _interface.getAttributes(context, false);
    	for (IPLMDictionaryAttributeSerializableItf attributeitf : attributelines)
    	{
    		IPLMDictionaryAttributeSerializer attribute = new IPLMDictionaryAttributeSerializer(attributeitf);

    		if (!attribute.isBasicAttribute())// No basic attributes allowed
    		{
    			if (_custo)
    				attribute.setCusto(true);// Activate the constraints

    			attribute.setOnBuildDefinitionStream(_onBuildDefinitionStream);
    			attribute.setOwner(this);
    			attribute.dumpAsXML(context, buffer);
    		}
		}
	}

    /**
     * set the mode of the dump (dico or deploy)
     * 
     * @param deployment
     *            boolean true when deploy, false when dico
     */
    public void setDeployment(boolean deployment)
    {
        // Must be set before dumpAsXML. It is read both for the choice of tag and for the scope
        // filtering.
        _deployment = deployment;
    }

    /**
     * Get the nature of the linked IPLMDictionaryInterfaceItf
     * 
     * @return the nature
     */
    @Override
    public String getNature()
    {
        return "Interface";
    }

    @Override
    public String getName()
    {
        return _interface.getName();
    }

}
