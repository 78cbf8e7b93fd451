/*
 * Reads one unique key's definition from the database by name. Each query method appends a "print
 * UniqueKey" statement to the shared command object and runs it at once, so every call costs a
 * round trip and leaves the command buffer empty. getConstrainedAttributes ties the others
 * together: it resolves the key's type, relationship and interface through the owning dictionary,
 * then maps each field name from getUniqueKeyItems onto an attribute of those owners.
 * getProperties, getPropertyValue and dumpAsXML produce nothing.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IPLMDictionaryM1UniqueKey implements IPLMDictionaryUniqueKeyItf {
	private IPLMDictionaryMqlCommandItf _command;
	private String _name;

	private boolean _initialized = false;
	/**
	 * Owners of the key's fields, filled together on the first getConstrainedAttributes call and
	 * reused afterwards; any of them may stay null when the key has no such owner.
	 */
	IPLMDictionaryClassItf 				_constrainedType = null;
	IPLMDictionaryRelationClassItf 		_constrainedRelType = null;
	IPLMDictionaryInterfaceItf			_constrainedInterface = null;
	private IPLMDictionaryItf _dico;
	
	public IPLMDictionaryM1UniqueKey(IPLMDictionaryItf dico, String name,IPLMDictionaryMqlCommandItf command){
		_command = command;
		_dico = dico;
		_name = name;
	}

	@Override
	public List<String> getUniqueKeyItems(Context context) throws MatrixException {
		List<String> lstUKItems = new ArrayList<String>();

	    _command.append("print UniqueKey '" + _name + "' select field dump |;");
        for (String string : _command.tokenizedMql(context)) {
            // Only an item starting with "attribute[" is unwrapped, and this happens before prefix
            // stripping, so "attribute[Pkg.Weight]" becomes "Pkg.Weight" and then "Weight"; a name
            // with several dots keeps only its second segment.
            if (string.indexOf("attribute[") == 0) {
                // L'item renvoyé est de la forme : "attribute[DSRInitialWeight]",
                // on extrait le "DSRInitialWeight"
                string = string.substring("attribute[".length(), string.length() - 1);
            }
            // si le nom de l'attribut est spécifié avec un préfixe on le supprime
            if (string.contains("."))
                string = string.split("\\.")[1];
            lstUKItems.add(string);
        }
        return (lstUKItems);
    }

	@Override
	public boolean isEnabled(Context context) throws MatrixException {
		// Any answer other than exactly "FALSE", including an empty one, counts as enabled.
		_command.append("print UniqueKey '" + _name + "' select enabled dump |;");
		String res = _command.mql(context);
		return !res.equals("FALSE");
	}

	@Override
	public boolean isGlobal(Context context) throws MatrixException {
        // Same rule as isEnabled: only the literal "FALSE" makes the key non-global.
        _command.append("print UniqueKey '" + _name + "' select global dump |;");
        String res = _command.mql(context);
        return !res.equals("FALSE");
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException {
		 return null;
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException {
		return null;
	}

	@Override
	public boolean fromFileDico() {
		return false;
	}

	@Override
	public IPLMDictionaryClassItf getClass(Context context) throws MatrixException {
		// Overloads Object.getClass with a Context parameter. The dump has no separator, so the
		// whole answer is one type name; an empty answer means the key has no type and gives null.
		_command.append("print UniqueKey '" + _name + "' select type dump;");
		String typeName = _command.mql(context);
		if ( (typeName != null) && ( !typeName.isEmpty() ) )  {
			return _dico.getClass(context,typeName);
		}
		else
		{
			return null;
		}
	}

	@Override
	public IPLMDictionaryInterfaceItf getInterface(Context context) throws MatrixException {
		Date aDateLog = new Date();
		if ( _name.compareTo("IPLMDicoSampleDeploymentKeyWithConfidentiality") == 0 ) {
			System.out.println( aDateLog.getTime() + " Entering getInterface UK for :" + _name + "  (Thread "  + Thread.currentThread().getId() + ")");
		}
		// An empty answer means no interface; a name the dictionary cannot resolve also gives
		// null, but is reported on standard output first.
		_command.append("print UniqueKey '" + _name + "' select interface dump;");
		String interfaceName = _command.mql(context);

		if ( (interfaceName != null) && ( !interfaceName.isEmpty() ) )  {
			IPLMDictionaryInterfaceItf iface = _dico.getInterface(context,interfaceName);
			if (iface == null) {
				System.out.println( aDateLog.getTime() + "ERROR in getInterface UK for :" + _name + ". '"+interfaceName+"'  not found  (Thread "  + Thread.currentThread().getId() + ")");
			}
			return iface;
		}
		else {
			if ( _name.compareTo("IPLMDicoSampleDeploymentKeyWithConfidentiality") == 0 ) {
			System.out.println( aDateLog.getTime() + " getInterface UK No inferface found for :" + _name + "  (Thread "  + Thread.currentThread().getId() + ")");
			String CMD = "print UniqueKey  $1 select interface dump;";
			MQLCommand mql = new MQLCommand();
			try {
				boolean res = mql.executeCommand(context, CMD,new String[] { _name });
				String result = mql.getResult();
				System.out.println("Result of the command  (res = " + res +") :");
				System.out.println(result);
				System.out.println("End of the result");
			} catch (MatrixException e) {
				e.printStackTrace();
				System.out.println("getInterface. Error when executing  command :");
			}
			}
				
			return null;
		}
	}

	@Override
	public IPLMDictionaryRelationClassItf getRelationshipType(Context context) throws MatrixException {
		// Same pattern as getClass: an empty answer gives null, otherwise the dictionary resolves
		// the name.
		_command.append("print UniqueKey '" + _name + "' select relationship dump;");
		String relationshipType = _command.mql(context);
		if ( (relationshipType != null) && ( !relationshipType.isEmpty() ) )  {
			return _dico.getRelationClass(context,relationshipType);
		}
		else
		{
			return null;
		}
	}

	@Override
	public List<IPLMDictionaryAttributeItf> getConstrainedAttributes(Context context) throws MatrixException {
		List<IPLMDictionaryAttributeItf> oIPLMDicoAttrList = new ArrayList<IPLMDictionaryAttributeItf>();

		// The owners are looked up only once per instance, while the field list is queried again
		// on every call.
		if (_initialized == false) {
			_constrainedType     = this.getClass(context);
			_constrainedRelType  = this.getRelationshipType(context);
			_constrainedInterface=this.getInterface(context);
			_initialized = true;
		}
		
		List<String> lst = this.getUniqueKeyItems(context);
		IPLMDictionaryAttributeItf anAttr = null;
		for (String nameAttr : lst) {
			anAttr = null;
	    	if (_constrainedType != null) {
	    		anAttr = _constrainedType.getAttribute(context, nameAttr);
	    	}
	    	else
	    	{
		    	if (_constrainedRelType != null) {
		    		anAttr = _constrainedRelType.getAttribute(context, nameAttr);
		    	}	    		
	    	}
	    	
	    	if ( (anAttr == null) && (_constrainedInterface != null) ) {
	    		anAttr = _constrainedInterface.getAttribute(context, nameAttr);
	    	}
	    	
	    	// Fields found on no owner are dropped, so the result can be shorter than the key's
	    	// field list, or empty.
	    	if (anAttr != null) {
	    		oIPLMDicoAttrList.add(anAttr);
	    	}
		}

    	return oIPLMDicoAttrList;
	}
	
	@Override
	public void dumpAsXML(Context context, Writer writer)
			throws MatrixException, IOException {
	}
}
