package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer.IPLMDictionaryM1AttributeSerializer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Class managing the Dump As XML of a Interface for classification
 */

public class IPLMDictionaryExtensionSerializerForClassification extends IPLMDictionaryElementSerializer
{
    private IPLMDictionaryInterfaceSerializableItf _interface;
    private String          _ScopeNames;
    /**
     * These counters accumulate across calls and appear only in the performance trace. _nbext
     * counts only extensions written by dumpXMLChildren.
     */
    private int _nbext=0;
    private int _nbattr=0;
    //for tracing
    private IPLMDictionaryTracer _tracer =new IPLMDictionaryTracer("Classification");
    private IPLMDictionaryTracer _tracerPerfo =new IPLMDictionaryTracer("ClassificationPerfo");
    

    /**
     * IPLMDictionaryExtensionSerializerForClassification constructor
     * 
     * @param interface_tmp
     *            IPLMDictionaryInterfaceSerializableItf the interface managed by this class
     */
    public IPLMDictionaryExtensionSerializerForClassification(IPLMDictionaryInterfaceSerializableItf interface_tmp)
    {
        super();
        _interface=interface_tmp;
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
	    
	    String name = _interface.getName();
	    _tracerPerfo.trace("entree dans IPLMDictionaryExtensionSerializerForClassification::dumpAsXML  "+name);
	    _tracer.trace("IPLMDictionaryExtensionSerializerForClassification::dumpAsXML  "+name);

    	// Only the interface named exactly "Classification Taxonomies" produces XML. Any other
    	// interface writes only the traces.
    	if ("Classification Taxonomies".equals(_interface.getName())){
    		_tracer.trace("IPLMDictionaryExtensionSerializerForClassification::dumpAsXML  start dump of "+name);
    		
    		
    		// get list of totype of relation 'Classified Item'
	    	_ScopeNames = getScopeNames(context);
	    	_tracer.trace("Write Classification Taxonomies");
	    	
	    	// Extension : Classification Taxonomies
	    	buffer.writeLn("<Extension");
	    	buffer.pushIndent();
	    	if (onBuildDefinitionStream()) {
	    		name = checkNameForEscapeToXML(name, false);
	    	}
                buffer.writeLn("Name=\"" + name + "\"");
                buffer.writeLn("Abstract=\"No\"");
                // The root is ProgrammerOnly and has no SuperName. Every extension written below
                // it is Programmer.
                buffer.writeLn("CustomerExposition=\"ProgrammerOnly\"");
	    	buffer.writeLn("ScopeNames=\"" + _ScopeNames + "\"");	    	
	    	buffer.popIndent();		            		            		
	    	buffer.writeLn(">");
	    	buffer.writeLn("<Property Name=\"Searchable\" Value=\"No\" />");		    	
	    	buffer.writeLn("</Extension>");
	    	
	    	// dump all children of Classification Taxonomies
	    	IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
	    	mql.append("print interface 'Classification Taxonomies' select immediatederivative dump |;");
	    	// Each immediate derivative gets its own extension here, written without attributes.
	    	// Attribute output starts one level further down, in dumpXMLChildren.
	    	List<String> seg = mql.tokenizedMql(context, "|");
	    	for (String segtmp : seg)
	    	{
	    		
	    		// Extension : one by immediatesuccessors of Classification Taxonomies	    		
	    		_tracer.trace("Write "+segtmp+"   SuperName='Classification Taxonomies'");  
		    	buffer.writeLn("<Extension");
		    	buffer.pushIndent();
	                buffer.writeLn("Name=\"" + segtmp + "\"");
	                buffer.writeLn("SuperName=\"" + name + "\"");
	                buffer.writeLn("Abstract=\"No\"");
	                buffer.writeLn("CustomerExposition=\"Programmer\"");
		    	buffer.popIndent();		            		            		
		    	buffer.writeLn(">");
		    	buffer.writeLn("<Property Name=\"Searchable\" Value=\"No\" />");		    	
		    	buffer.writeLn("</Extension>");		                

	    		// Each first-level branch starts with its own empty list, so attributes written in
	    		// one branch are not suppressed in another.
	    		List<IPLMDictionaryAttributeItf> vide = new ArrayList<IPLMDictionaryAttributeItf>();
			dumpXMLChildren(context, buffer, segtmp, vide);
	    	}
	    	
	    	_tracer.trace("IPLMDictionaryExtensionSerializerForClassification::dumpAsXML  end dump of "+name);
    	}
    	_tracerPerfo.trace("sortie de IPLMDictionaryExtensionSerializerForClassification::dumpAsXML  "+name+" / nbext="+String.valueOf(_nbext)+" nbattr="+String.valueOf(_nbattr));
    }
    
    /**
     * Method for XML serialization of the childrens of interface nommed parentname
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @param parentname
     *            The name of the Interface for which we dump the child
     * @param listattr_alreadymanaged
     *            the list of Attribute already found before (in parent Interfaces)
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */    
    private void dumpXMLChildren(Context context, IPLMDictionaryPrettyPrinter buffer, String parentname, List<IPLMDictionaryAttributeItf> listattr_alreadymanaged) throws MatrixException, IOException
    {   
    	_tracer.trace("start dumpXMLChildren for"+parentname);
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print interface '").append(parentname).append("' select immediatederivative dump |;");
		// The parent name is escaped once and reused as SuperName for every child.
		String segon = parentname;
		boolean onBuildDefinitionStream = onBuildDefinitionStream();
		if (onBuildDefinitionStream) {
		    segon = checkNameForEscapeToXML(segon, false);
		}
		
		IPLMDictionaryInterfaceItf xmlinterf = null;
		
		// for all successors of parentname
		List<String> seg = mql.tokenizedMql(context, "|");
		for (String segtmp : seg)
		{ 
			_nbext++;
			_tracer.trace("start write child "+segtmp+"   SuperName="+parentname);
			// Each child gets its own copy of the list. Attributes written for this child reach
			// its descendants but not its siblings.
			List<IPLMDictionaryAttributeItf> listattr_alreadymanaged_tmp = new ArrayList<IPLMDictionaryAttributeItf>();
			listattr_alreadymanaged_tmp.addAll(listattr_alreadymanaged);
			// Extension : one by immediate successor of parentname
			buffer.writeLn("<Extension");
			buffer.pushIndent();
	    	String segonforpart = segtmp;
	    	if (onBuildDefinitionStream) {
	    		segonforpart = checkNameForEscapeToXML(segonforpart, false);
	    	}
			buffer.writeLn("Name=\"" + segonforpart + "\"");
			buffer.writeLn("SuperName=\"" + segon + "\"");
			buffer.writeLn("Abstract=\"No\"");
			buffer.writeLn("CustomerExposition=\"Programmer\"");			
			buffer.popIndent();		            		            		
			buffer.writeLn(">");
			// The Property line comes before the attributes, which are indented one level inside
			// the element.
			buffer.writeLn("<Property Name=\"Searchable\" Value=\"No\" />");
			buffer.pushIndent();
			dumpSimple(context, buffer,segtmp, parentname, listattr_alreadymanaged_tmp );
			buffer.popIndent();
			buffer.writeLn("</Extension>");		
			// Recursion happens after the closing tag, so every extension is a sibling in the
			// output, linked only by SuperName. The recursion depth follows the depth of the
			// derivative hierarchy.
			dumpXMLChildren(context, buffer, segtmp, listattr_alreadymanaged_tmp);
			_tracer.trace("end write child "+segtmp+"   SuperName="+parentname);
		}
		
		_tracer.trace("end dumpXMLChildren for"+parentname);

    }   
    
    
    /**
     * Method for XML serialization of attributes
     * 
     * @param context
     *            the user, password, repository...
     * @param buffer
     *            IPLMDictionaryPrettyPrinter buffer where the XML serialization is stored
     * @param interfacename
     *            The name of the Interface for which we dump the child           
     * @param parentname
     *            The name of the parent interface       
     * @param listattr_alreadymanaged
     *            the list of Attribute already found before (in of parent Interfaces)
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */

    private void dumpSimple(Context context, IPLMDictionaryPrettyPrinter buffer, String interfacename,  String parentname, List<IPLMDictionaryAttributeItf> listattr_alreadymanaged) throws MatrixException, IOException
    {   
    	_tracer.trace("start write attributes of "+interfacename+"  parent="+parentname);
		List<IPLMDictionaryAttributeItf> attributelines = new ArrayList<IPLMDictionaryAttributeItf>();
		
		// take all attribute of the derived of interfacename
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		// Attributes are gathered from every interface listed as derived except parentname itself.
		// The same attribute can be collected more than once here; repeats are filtered below.
		mql.append("print interface '").append(interfacename).append("' select derived dump |;");
		// for all derived of interfacename
		List<String> seg = mql.tokenizedMql(context, "|");
		for (String segtmp : seg)
		{ 
		    // take all attribute if the derived is not the parent
		    if (!segtmp.equals(parentname)){
		    	_tracer.trace(" parent Attribute Groups itf "+segtmp);		    		
		    	IPLMDictionary idict = new IPLMDictionary();
		    	IPLMDictionaryInterfaceItf xmlinterf = idict.getInterface(context, segtmp);
		    	List <IPLMDictionaryAttributeItf> attributelines_tmp = new ArrayList<IPLMDictionaryAttributeItf>();
		    	attributelines_tmp =xmlinterf.getAttributes(context, false);
		    	attributelines.addAll(attributelines_tmp);
		    }
		}

		// write each attribute not already managed by a parent interface
		for (IPLMDictionaryAttributeItf attributeitf : attributelines)
		{

		    // Local attributes are keyed by full name and others by plain name. The same key is
		    // used for matching and as the name written out.
		    String attributeitf_name = "";
		    if (attributeitf.isLocalAttribute(context)){
		        attributeitf_name = attributeitf.getFullName(context);
		    }
		    else{
		        attributeitf_name = attributeitf.getName();
		    }
		    	
		    _tracer.trace(" attribute "+attributeitf_name);

		    boolean already_write = false;
		    Iterator<IPLMDictionaryAttributeItf> iterforbello =  listattr_alreadymanaged.iterator();
		    _tracer.trace("  listattr_alreadymanaged.size() = "+String.valueOf(listattr_alreadymanaged.size()));
		    int cptalreadywrite=0;
		    // A linear scan that stops at the first name match. Its cost grows with the number of
		    // attributes already managed.
		    while (iterforbello.hasNext() && (already_write!=true)){
		    	cptalreadywrite++;
		    	IPLMDictionaryAttributeItf attritftmp =iterforbello.next();
		    	String attritftmp_name="";
		    	if (attritftmp.isLocalAttribute(context)){
		    		attritftmp_name = attritftmp.getFullName(context);
			}
			else{
		    		attritftmp_name = attritftmp.getName();
			}
		        _tracer.trace("  listattr_alreadymanaged["+String.valueOf(cptalreadywrite)+"] = "+attritftmp_name);
		        if (attritftmp_name.equals(attributeitf_name)){
		            already_write=true;
		            _tracer.trace("  -> attribute already managed");
		        }
 		    }
		    if (!already_write){
		    	_nbattr++;
	    		_tracer.trace("  write attribute "+attributeitf_name);
	    		// The attribute is added to the caller's list, so a repeat later in attributelines
	    		// is skipped. The same attribute is also skipped in descendants.
	    		listattr_alreadymanaged.add(attributeitf);
	    		IPLMDictionaryAttributeSerializer attribute = new IPLMDictionaryAttributeSerializer( new IPLMDictionaryM1AttributeSerializer(attributeitf));
	    		attribute.setAttributeNameForClassification(attributeitf_name);
	    		// Classification attributes are always dumped with custo constraints, whatever
	    		// _custo holds.
	    		attribute.setCusto(true);
	    		attribute.setOnBuildDefinitionStream(_onBuildDefinitionStream);
	    		attribute.setOwner(this);
	    		attribute.dumpAsXML(context, buffer);
		    }
		}
		    
		_tracer.trace("end write attributes of "+interfacename+"  parent="+parentname);
    }

    
    /**
     * Retrieve the names of scopes from relation 'Classified Item'
     * 
     * @param context
     *            the user, password, repository...
     * @return list of names
     * @exception MatrixException
     *                    when culprit
     * @exception IOException
     *                    when culprit
     */
    private String getScopeNames(Context context) throws MatrixException, IOException
    {
        // The result always starts with this entry. With totypes "A|B" both found in a package,
        // the result is "Standard Classified Item;A;B;". Duplicates are not removed.
        String resultat = "Standard Classified Item;";	
        _tracer.trace("getScopeNames ");
	
    	IPLMDictionaryItf idict = new IPLMDictionary();
        // get the totype of relation 'Classified Item'
    	IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print relation 'Classified Item' select totype dump |;");

		//for each totype of relation 'Classified Item'
		List<String> seg = mql.tokenizedMql(context, "|");
		for (String segtmp : seg)
		{
	        IPLMDictionaryClassItf classForClassTaxo = idict.getClass(context, segtmp);
	        // Totypes with no class, or whose class has an empty package name, are left out.
	        if (classForClassTaxo==null) continue;
			if ( classForClassTaxo.getPackageName( context ).equals(""))
			{
		    	_tracer.trace(" getScopeNames -> totype "+segtmp+" does not exist in the dico");
				continue;
			}
			resultat+=segtmp + ";";
	    }
	    _tracer.trace(" ScopeNames = "+resultat);
	    return resultat;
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
        return  _interface.getName();
    }

}
