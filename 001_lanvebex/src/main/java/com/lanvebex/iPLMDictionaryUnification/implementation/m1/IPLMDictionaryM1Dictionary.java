/*
 * Resolves dictionary objects (types, interfaces, packages, programs, relationships, path types,
 * unique keys and dimensions) against the database. Most lookups first run an MQL list or print
 * query for the given name and treat a non-empty answer as proof that the object exists. They then
 * open the matching matrix.db object and wrap it in an M1 adapter. Mode flags, basic attributes,
 * package classification and cache invalidation are not computed here; they are passed straight to
 * the dictionary given at construction. Most lookups build their query in the single shared
 * _command field, while the returned wrappers usually get their own fresh command. The isall
 * overloads ignore the flag and call the two-argument form.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessInterface;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.PathType;
import matrix.db.Program;
import matrix.db.RelationshipType;
import matrix.db.Vault;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Dictionary implements IPLMDictionaryItf {
  /**
   * Shared by getClass, getPathType, getInterface, getPackage, getProgram and getRelationClass,
   * and handed on to each package wrapper, so all these queries are built in the same command
   * object.
   */
  private IPLMDictionaryMqlCommandItf _command;  
  private IPLMDictionaryTracer _tracer = new IPLMDictionaryTracer();
  /**
   * Target of every mode, basic-attribute, classification and invalidate call, and also consulted
   * by getAllDimensions to choose which package name to look up.
   */
  private IPLMDictionaryItf _dico;
  
  /** Constructor
   * @param dico : dictionary that the mode and basic attribute queries are delegated to
   */
  public IPLMDictionaryM1Dictionary(IPLMDictionaryItf dico) {
    _dico = dico;
    _command = new IPLMDictionaryMqlCommand();
  }
  
  /**
   * Uses a fresh command rather than _command, and splits the answer on newlines, so each entry is
   * one package name that is not custom.
   */
  public List<String> getAllPackageName(Context ctx) throws MatrixException {
    IPLMDictionaryMqlCommand command = new IPLMDictionaryMqlCommand();
    command.append("list package * where 'custom==FALSE';");
    return command.tokenizedMql(ctx, "\n");
  }
  
  /**
   * Returns null when the list query prints nothing, so a missing type is not an error, but
   * opening the BusinessType can still throw MatrixException after the existence check passes.
   */
  public IPLMDictionaryClassItf getClass(Context ctx, String classname) throws MatrixException {
    _command.append("list type '").append(classname).append("';");
    String mql = _command.mql(ctx);
    // A non-empty MQL answer is the only existence test; the text itself is not parsed.
    if (!mql.isEmpty()) {
      Vault vault = new Vault("");
      BusinessType btype = new BusinessType(classname, vault);
      btype.open(ctx, true);
      
      IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
      IPLMDictionaryBusinessType ret = new IPLMDictionaryBusinessType(this, btype, _tracer, cmd);
      return ret;
    }
    else
    {
        return null;
    }
  }
  
  /**
   * Unlike the other lookups, any exception from the query, the PathType open or the wrapper
   * constructor is caught and returned as null, so callers cannot tell a missing path type from a
   * failure.
   */
  public IPLMDictionaryPathTypeItf getPathType(Context ctx, String pathtypename) throws MatrixException {
	  IPLMDictionaryPathType ret =null;
	    _command.append("print pathtype '").append(pathtypename).append("';");
	    try
	    {
	    String mql = _command.mql(ctx);
	    if (!mql.isEmpty()) { 
	      PathType pt = new PathType(pathtypename);
	      pt.open(ctx, true);
	      IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
	       ret = new IPLMDictionaryPathType(this, pt, _tracer, cmd);
	      
	    }
	    else
	    {
	        return null;
	    }
	    }catch (Exception e)
	    {
	    	return null;
	    }
	    return ret;
	  }
  
  public IPLMDictionaryClassItf getClass(Context ctx, String classname, boolean isall) throws MatrixException {
    return getClass(ctx, classname);
  }

  public IPLMDictionaryInterfaceItf getInterface(Context ctx, String interfacename) throws MatrixException {
    _command.append("list interface '").append(interfacename).append("';");
    String mql = _command.mql(ctx);
    // Same existence test as getClass: an empty answer gives null and no interface is opened.
    if (!mql.isEmpty()) {
      Vault vault = new Vault("");
      BusinessInterface binterface = new BusinessInterface(interfacename, vault);
      binterface.open(ctx, true);
      
      IPLMDictionaryM1Interface ret = new IPLMDictionaryM1Interface(this, binterface);
      return ret;
    }
    else
    {
        return null;
    }
  }
  
  public IPLMDictionaryInterfaceItf getInterface(Context ctx, String interfacename, boolean isall) throws MatrixException {
    return getInterface(ctx, interfacename);
  }

  public IPLMDictionaryPackageItf getPackage(Context ctx, String packagename) throws MatrixException {
    _command.append("list package '").append(packagename).append("';");
    String mql = _command.mql(ctx);
    if (!mql.isEmpty()) {
      // The package receives a new dictionary layered on this one rather than this instance,
      // together with the shared _command.
      IPLMDictionaryM1Package ret = new IPLMDictionaryM1Package(new IPLMDictionaryM1Dictionary(this), packagename, _command);
      
      return ret;
    }
    return null;
  }
  
  public IPLMDictionaryPackageItf getPackage(Context ctx, String packagename, boolean isall) throws MatrixException {
    return getPackage(ctx, packagename);
  }
  
  
  public IPLMDictionaryPackageItf getPackageForJson(Context ctx, String packagename, boolean isall)  throws MatrixException
  {
    return getPackage(ctx, packagename,isall);
  }

  /**
   * Returns null when the program is unknown; otherwise the parsed flags go to the Program
   * constructor and the program is opened before it is wrapped.
   */
  public IPLMDictionaryProgramItf getProgram(Context ctx, String programname) throws MatrixException {
    _command.append("list program '").append(programname).append("'")
      .append(" select isamethod iswizardprogram doesuseinterface isjavaprogram ismqlprogram iseklprogram")
      .append(" dump;");

    String str = _command.mql(ctx);
    if (!str.isEmpty()) {
      // Expects the six selected flags comma-separated in select order, so result[0] is isamethod
      // and result[5] is iseklprogram; a flag is true only on an exact "TRUE", and a reply with
      // fewer than six fields throws ArrayIndexOutOfBoundsException.
      String[] result = str.split(",");
      boolean isMethod           = (result[0].compareTo("TRUE") == 0);
      boolean isWizardProgram    = (result[1].compareTo("TRUE") == 0);
      boolean underInterfaceProg = (result[2].compareTo("TRUE") == 0);
      boolean isAll              = false;   // not selected by the query
      boolean isJavaProgram      = (result[3].compareTo("TRUE") == 0);
      boolean isMqlProgram       = (result[4].compareTo("TRUE") == 0);
      boolean isBvlProgram       = false;   // not selected by the query
      boolean isEklProgram       = (result[5].compareTo("TRUE") == 0);

      Program program = new Program(programname, isMethod, isWizardProgram, 
                                    underInterfaceProg, isAll, isJavaProgram, 
                                    isMqlProgram, isBvlProgram, isEklProgram);
      program.open(ctx);
      IPLMDictionaryM1Program ret = new IPLMDictionaryM1Program(program);
      return ret;
    }
    return null;
  }
  
  
  public IPLMDictionaryRelationClassItf getRelationClass (Context ctx, String relclassname) throws MatrixException {
	  // Accepts both qualified and bare names: a name starting with "Relation." loses that prefix,
	  // so "Relation.Owner" is queried as "Owner", while any other name is queried as given.
	  String PREFIX = "Relation";
	    if(relclassname.indexOf(PREFIX+".") == 0) {
	    	relclassname = relclassname.substring(PREFIX.length()+1);
	      _tracer.trace("Try to find IPLMDictionaryRelationClass : "+ relclassname);
	    }
		    RelationshipType relationship = new RelationshipType(relclassname);
		    _command.append("list relation '").append(relclassname).append("';");
		    String mql = _command.mql(ctx);
		    if (!mql.isEmpty()) {
		    	// Opened only after the query confirms that the relationship exists; the
		    	// RelationshipType object above is created either way.
		    	relationship.open(ctx,true);
		    	if(relationship!=null)
		    	{
		    		IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
		    		IPLMDictionaryM1RelationClass singleRelationship = new IPLMDictionaryM1RelationClass(this, relationship,_tracer,cmd);
		    		return singleRelationship;
		    	}else
		    		return null;
		
		      
		    }
		    else
		    {
		        return null;
		    }
  }
  
  
  public IPLMDictionaryRelationClassItf getRelationClass (Context ctx, String relclassname, boolean isall)   throws MatrixException
  {
    return getRelationClass(ctx, relclassname);
  }

 
  public IPLMDictionaryUniqueKeyItf getUniqueKey(Context ctx, String uniqueKeyName) throws MatrixException {
    // Builds the wrapper without any query, so the name is not checked against the database here.
    return new IPLMDictionaryM1UniqueKey(this, uniqueKeyName, new IPLMDictionaryMqlCommand());
  }

  
  public boolean isSemanticRelationMinorSensitive(String semanticName) {
    return _dico.isSemanticRelationMinorSensitive(semanticName);
  }

 
  /**
   * Returns null, not an empty list, when the dimensions package cannot be found.
   */
  public List<IPLMDictionaryDimensionItf> getAllDimensions(Context ctx)  throws MatrixException
  {
    List<IPLMDictionaryDimensionItf> lDimensions = null;
    IPLMDictionaryPackageItf m1DSDPackage = null;
    // the dimensions are in the DSDimensions package, under its mapped name unless in no-name-mapping mode
    if(_dico.isNoNameMappingMode()){
      m1DSDPackage = getPackage(ctx, "DSDimensions");
    }else{
      m1DSDPackage = getPackage(ctx, "VPLMpac/DSDimensions");
    }
    if(null!=m1DSDPackage){
      lDimensions = m1DSDPackage.getDimensions(ctx);
    }
    return lDimensions;
  }
  
  public IPLMDictionaryDimensionItf getDimension(Context ctx, String dimensionName)
  {
    // No query is run, so an unknown dimension name still yields a wrapper; errors surface only
    // when its getters query the database.
    return new IPLMDictionaryM1Dimension(dimensionName,new IPLMDictionaryMqlCommand());
  }

  
  public boolean isNewTypingActivated(Context ctx) throws MatrixException {
    return _dico.isNewTypingActivated(ctx);
  }
  
  
  public boolean isPathTypesActivated(Context ctx) throws MatrixException{
    return _dico.isPathTypesActivated(ctx);
  }
  
  
  public ArrayList<IPLMDictionaryAttributeItf> getClassBasicAttributes() {
    return _dico.getClassBasicAttributes();
  }
  
  
  public IPLMDictionaryAttributeItf getClassBasicAttribute(String name) {
    return _dico.getClassBasicAttribute(name);
  }
  
  
  public ArrayList<IPLMDictionaryAttributeItf> getRelationClassBasicAttributes() {
    return _dico.getRelationClassBasicAttributes();
  }
  
  
  public IPLMDictionaryAttributeItf getRelationClassBasicAttribute(String name) {
    return _dico.getRelationClassBasicAttribute(name);
  }
  
  
  /**
   * Forwards what = 0 and a null value to the wrapped dictionary.
   */
  public void invalidate(Context ctx) {
    invalidate(ctx, 0, null);
  }
  
  
  public void invalidate(Context ctx, int what, String value) {
    _dico.invalidate(ctx, what,value);
    
  }


  
  public boolean isNoBasicMappingMode(Context ctx) throws MatrixException {
    return _dico.isNoBasicMappingMode(ctx);
  }

  
  public boolean isNoNameMappingMode() {
    return _dico.isNoNameMappingMode();
  }


  public boolean isNoInstanceTypeMappingMode(Context ctx) throws MatrixException {
    return _dico.isNoInstanceTypeMappingMode(ctx);
  }

  
  public String getDynamicDictionaryTimeStamp(Context ctx) throws Exception {
    return _dico.getDynamicDictionaryTimeStamp(ctx) ;
  }
  
  public boolean isIRPCCustoPackage(Context ctx, String packageName, List<String> kindOfTypesFilter) throws MatrixException{
    return _dico.isIRPCCustoPackage(ctx, packageName, kindOfTypesFilter);
  }
  
  public boolean isERPackageWeb(Context ctx, String erPackage) throws MatrixException{
    return _dico.isERPackageWeb(ctx, erPackage);
  }

  
  public boolean isERPackage(Context ctx, String erPackage) throws MatrixException{
    return _dico.isERPackage(ctx, erPackage);
  }

@Override
  public IPLMDictionaryPathTypeItf getPathType(Context ctx, String pathtypename, boolean isall) throws MatrixException {
    return getPathType(ctx, pathtypename);
  }
}
