/*
 * Gives callers one object that looks up types, relations, extensions, modelers, programs,
 * functions and discipline names in the dictionary fetched at construction. Each lookup forwards
 * to that shared dictionary. Overloads taking a Context pass it on, and the others use
 * context-free lookups. Procedures and functions come back wrapped as program interfaces, or null
 * when absent. Failures in the program, function, loading and discipline methods are rethrown as
 * RuntimeException.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.plmdictionary.model.PLMDictionary;
import com.lanvebex.plmdictionary.model.PLMDictionaryDiscipline;
import com.lanvebex.plmdictionary.model.PLMDictionaryExtensionType;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryRelationClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryFunction;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryProcedure;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

/**
 * Chaque implémentation Wrapper du Dictionaire permet de le manager.
 */
public class IPLMDictionaryWrapper
    {
	/**
	 * Dictionary shared by every method; it is set only in the constructor and never replaced.
	 */
	private PLMDictionary _dico;
	
	public IPLMDictionaryWrapper()
    {
		// The constructed manager is discarded, and only the result of the static getDictionary
		// call that follows is kept.
		new PLMDictionaryManager();
		_dico = PLMDictionaryManager.getDictionary();
    }


	/**
	 * Filters, writer and context go straight to the dictionary, and its collection is returned
	 * unchanged; an IOException from writing propagates as is.
	 */
	public Collection<String> buildDictionaryStream(List<String> typeFilters, List<String> relFilters, Writer out, Context context) throws IOException 
	{
		return _dico.buildDictionaryStream(typeFilters, relFilters, out, context);
	}
	

	
	public PLMDictionaryType getTypeImpl(String name)
		{
		return _dico.getTypeImpl(name);
		}

	public PLMDictionaryType getTypeImpl(Context context, String name)
	{
	// The context overloads for types, relations and extensions pass null as the middle argument
	// of the dictionary's three-argument lookup.
	return _dico.getTypeImpl(context, null, name);
	}
	

	public PLMDictionaryRelationClass getRelationTypeImpl(String name)
		{
		return _dico.getRelationTypeImpl(name);
		}
	
	public PLMDictionaryRelationClass getRelationTypeImpl(Context context, String name)
	{
	return _dico.getRelationTypeImpl(context, null, name);
	}
	
	public PLMDictionaryExtensionType getExtensionTypeImpl(String name)
	{
	return _dico.getExtensionTypeImpl(name);
	}
	
	public PLMDictionaryExtensionType getExtensionTypeImpl(Context aContext, String name)
	{
	return _dico.getExtensionTypeImpl(aContext, null, name);
	}
	
	public PLMDictionaryModeler getModeler(String name)
		{
		return _dico.getModelerImpl(name);
		}

	public PLMDictionaryModeler getModeler(Context aContext, String name)
	{
	return _dico.getModelerImpl(aContext, name);
	}

	public IPLMDictionaryProgramItf getProgram(String name)
	{
	// A missing procedure yields null rather than a wrapper. Any exception from the lookup or the
	// wrapping is rethrown inside a RuntimeException, so callers need not declare it.
	try { PLMDictionaryProcedure ret = _dico.getProcedureImpl(name);
		  if (ret == null) return null;
		  return new IPLMDictionaryProcedureFromMetadata(ret);
		}
	catch(Exception e)
	{
		throw new RuntimeException(e);
	}
	}
	public IPLMDictionaryProgramItf getProgram(Context context, String name)
	{
	try { PLMDictionaryProcedure ret = _dico.getProcedureImpl(context, name);
		  if (ret == null) return null;
	    return new IPLMDictionaryProcedureFromMetadata(ret);
		}
	catch(Exception e)
	{
		throw new RuntimeException(e);
	}
	}

	public IPLMDictionaryProgramItf getFunction(String name)
	{
	// Functions are wrapped in the same procedure adapter as procedures, so both are seen through
	// the one program interface.
	try { PLMDictionaryFunction ret = _dico.getFunctionImpl(name);
	   	  if (ret == null) return null;
	      return new IPLMDictionaryProcedureFromMetadata(ret);
		}
	catch(Exception e)
	{
		throw new RuntimeException(e);
	}
	}

	public IPLMDictionaryProgramItf getFunction(Context context, String name)
	{
	try { PLMDictionaryFunction ret = _dico.getFunctionImpl(context, name);
	   	  if (ret == null) return null;
	      return new IPLMDictionaryProcedureFromMetadata(ret);
		}
	catch(Exception e)
	{
		throw new RuntimeException(e);
	}
	}


	public void loadMetadataFile(String fileName)
		{
		// The file is loaded as a package with the flag set to true; any failure comes out as a
		// RuntimeException carrying the cause.
		try { _dico.loadPackage(fileName, true); }
		catch(Exception e)
		     {
			 throw new RuntimeException(e);
		     }
		}
	
	public String getDisciplineName(String string)
		{
		// A direct discipline hit returns its KweLabel, else its KweDisciplineAttributeValue, else
		// its name, and null or empty values are skipped. The scan over all types runs only when
		// no discipline is found.
		try { PLMDictionaryDiscipline aD = _dico.getDisciplineImpl(string);
		      if (aD != null)
		      	  {
		          String lName = aD.getPropertyValue("KweLabel");
			      if (lName != null && lName.length() > 0) return lName;
			      String aValue = aD.getPropertyValue("KweDisciplineAttributeValue");
			      if (aValue != null && aValue.length() > 0) return aValue;
			      return aD.getName();
		      	  }
		      Collection<?> All = _dico.getAllTypes();
		      Iterator it = All.iterator();
		      while(it.hasNext())
		      	  {
		    	  PLMDictionaryType aNext = (PLMDictionaryType)it.next();
		    	  if (aNext.isDiscipline())
		    	  	  {
		    		  // For a discipline type named D whose KweDisciplineAttributeValue is V, both
		    		  // D and V return D. The first matching type in iteration order wins, and no
		    		  // match gives null.
		    		  if (string.compareTo(aNext.getName()) == 0) return string; // C'est le nom.
		    		  String fromAttribute = aNext.getPropertyValue("KweDisciplineAttributeValue");
		    		  if (fromAttribute != null && fromAttribute.length() > 0 && fromAttribute.compareTo(string) == 0) return aNext.getName();
		    	  	  }
		      	  }
		      return null;
			}
		catch(Exception e)
			{
			throw new RuntimeException(e);
			}
		}


	/**
	 * Works like the version without a context, except that only the first discipline lookup uses
	 * the context; the fallback scan still calls getAllTypes without it.
	 */
	public String getDisciplineName(Context aContext, String string)
	{
	try { PLMDictionaryDiscipline aD = _dico.getDisciplineImpl(aContext, string);
	      if (aD != null)
	      	  {
	          String lName = aD.getPropertyValue("KweLabel");
		      if (lName != null && lName.length() > 0) return lName;
		      String aValue = aD.getPropertyValue("KweDisciplineAttributeValue");
		      if (aValue != null && aValue.length() > 0) return aValue;
		      return aD.getName();
	      	  }
	      Collection<?> All = _dico.getAllTypes();
	      Iterator it = All.iterator();
	      while(it.hasNext())
	      	  {
	    	  PLMDictionaryType aNext = (PLMDictionaryType)it.next();
	    	  if (aNext.isDiscipline())
	    	  	  {
	    		  if (string.compareTo(aNext.getName()) == 0) return string; // C'est le nom.
	    		  String fromAttribute = aNext.getPropertyValue("KweDisciplineAttributeValue");
	    		  if (fromAttribute != null && fromAttribute.length() > 0 && fromAttribute.compareTo(string) == 0) return aNext.getName();
	    	  	  }
	      	  }
	      return null;
		}
	catch(Exception e)
		{
		throw new RuntimeException(e);
		}
	}


	/**
	 * The context argument is not passed on; the key comes from a context-free dictionary call.
	 */
	public String getAdminKey(Context aContext)
		{
		return _dico.getAdminKey();
		}
	public byte [] getIRPCCustoStream(Context aContext)
		{
		return _dico.getIRPCCustoStream(aContext);
		}
	
	public long getMetadataKey(Context aContext)
		{
		return _dico.getMetadataKey(aContext);
		}
	
	public boolean isNoNameMappingMode()
	{
	return _dico.isNoNameMappingMode();
	}
	
	public String getDynamicDictionaryTimeStamp(Context aContext) throws Exception
	{
	return _dico.getDynamicDictionaryTimeStamp(aContext);
	}
	
    }
