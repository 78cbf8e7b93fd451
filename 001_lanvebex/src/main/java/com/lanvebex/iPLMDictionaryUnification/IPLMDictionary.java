/*
 * Looks up dictionary entries (classes, path types, packages, interfaces, relation classes,
 * programs) from two sources: metadata declarations read through IPLMDictionaryWrapper, and the
 * database dictionary read through a new IPLMDictionaryM1Dictionary built for each call. The order
 * differs by kind. Classes, path types, interfaces and relation classes try metadata first unless
 * iDatabaseOnly is set, while packages and programs try the database first. Package classification
 * walks the uses-package graph with queries, using the instance field mMapCrossedParents as a
 * visited set that each top-level call clears first. Mode switches come from the process
 * environment or the session Environment, chosen by bODT.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryClassInitFromMetadata;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryExtensionInitFromMetadata;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryPackageInitFromMetadata;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryPathTypeInitFromMetadata;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryRelationClassInitFromMetadata;
import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryWrapper;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Dictionary;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryStaticMOne;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.plmdictionary.model.PLMDictionaryExtensionType;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryRelationClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;
import com.matrixone.jsystem.util.Sys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

public class IPLMDictionary implements IPLMDictionaryItf 
{

	/**
	 * A single tracer shared by all instances; every lookup logs its attempts and misses through
	 * it.
	 */
	private static final IPLMDictionaryTracer _tracer=new IPLMDictionaryTracer();
	/**
	 * Names of semantic relation extensions that are not minor sensitive. It starts empty and
	 * isSemanticRelationMinorSensitive fills it on its first call.
	 */
	private static List<String> _listSemanticNoMinorSensitive = new ArrayList<String>() ;
	/**
	 * Maps a package name to the URL of its .metadata resource, or to null when no resource was
	 * found. loadERPackagesURLs fills it, and its keys decide whether a DS package counts as an ER
	 * package.
	 */
	protected static Map<String, URL> _erPackages = Collections
			.synchronizedMap(new HashMap<String, URL>());

	/**
	 * Fills _erPackages only while it is empty, so only the first successful call runs the query.
	 * Later calls return the cached map even if the database has changed. Default packages go in
	 * first with a null URL. The query then adds every package whose Architecture property is All
	 * or Native.
	 */
	static Map<String, URL> loadERPackagesURLs(Context iContext)
			throws MatrixException {
		if (_erPackages.isEmpty()) {
			// Fill the list of default packages
			IPLMDictionaryMqlCommand Mql = new IPLMDictionaryMqlCommand();
			for (String tPkgName : DEFAULT_ER_PACKAGES) {
				_erPackages.put(tPkgName, null);
			}
			// Fill the list of other architecture=All or Native packages
			Mql.append("list package * where 'property[Architecture].value==\"All\" OR property[Architecture].value==\"Native\"';");
			// The query output has one package name per line, so it is split on newlines.
			for (String tPkgName : Mql.tokenizedMql(iContext, "\n")) {
				URL tURL = null;
				if (tURL == null) {
					// Class.getResource returns null when the classpath has no such resource, and
					// that null sends the lookup on to the second location below.
					tURL = IPLMDictionary.class.getResource("/vplm/metadata/"
							+ tPkgName + ".metadata");
				}
				if (tURL == null) {
					tURL = IPLMDictionary.class
							.getResource("/Resources/dictionary/metadata/"
									+ tPkgName + ".metadata");
				}
				// put replaces any default entry with the same name. For example, a queried
				// "Product" ends up with the URL that was found, or with null if neither location
				// has its file.
				_erPackages.put(tPkgName, tURL);
			}
		}
		return _erPackages;
	}

	// Packages always treated as ER packages
	public static String[] DEFAULT_ER_PACKAGES = { "Document", "Folder",
			"Task", "Requirement", "Build", "Configuration",
			"ManufacturingPlan", "Product", "ENOBioContent", "SLMDoc",
			"ChangeTask", "IDFDocument", "CatiaSystemsReportGeneration", "SLM",
			"EBOM", "IPLMDicoSampleModeler", "MaterialUnified",
			"DELBlendingTableModel", "PLMParameter", "PLMProfile",
			"Classification", "PLMKeyIndicators", "SpacePlanning",
			"PPRAlternate", "ImageHolderER", "DSRDF", "OntologyModeler",
			"UPR_Relational", "TestCase", "DesignerCentral",
			"PLMResourceSetCBP", "ImageManager", "ChangeManagement",
			"UseCaseActor", "OfficeDocPackage","PeopleAndOrganization",
			"FTARequirementExtention", "Issue", "PerformanceSpec"
		}; 

	/**
	 * Arrays.asList returns a fixed-size list, so calling add or remove on this constant throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> _ignoredIndexes = Arrays.asList(new String[] { "mxUser", "mxQuery", "mxCue", "mxSet" });



	/**
	 * Reads only from the database dictionary, through an IPLMDictionaryM1Dictionary bound to this
	 * instance.
	 */
	public List<String> getAllPackageName(Context iContext) throws MatrixException {
		IPLMDictionaryHelper.checkNotNull(iContext);

		IPLMDictionaryM1Dictionary tD=new IPLMDictionaryM1Dictionary(this);
		return tD.getAllPackageName(iContext);
	}

	/**
	 * Same as the three-argument form with iDatabaseOnly false, so metadata is tried before the
	 * database.
	 */
	public IPLMDictionaryClassItf getClass(Context iContext,String iClassName) throws MatrixException
	{
		return getClass(iContext, iClassName, false);
	}
	public IPLMDictionaryPathTypeItf getPathType(Context iContext,String iClassName) throws MatrixException
	{
		return getPathType(iContext, iClassName, false);
	}

	/**
	 * First asks the wrapper for a metadata type and wraps a hit in
	 * IPLMDictionaryClassInitFromMetadata. If that misses, or iDatabaseOnly is true, it asks the
	 * database dictionary. It returns null only when both sources return null.
	 */
	public IPLMDictionaryClassItf getClass(Context iContext,String iClassName,boolean iDatabaseOnly) throws MatrixException
	{
		_tracer.trace("Try to find IPLMDictionaryClass: "+iClassName);
		IPLMDictionaryHelper.checkNotNull(iContext, iClassName);

		if (iDatabaseOnly==false) {
			// Search in metadata
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			PLMDictionaryType tPLMType =tW.getTypeImpl(iContext, iClassName);
			if(tPLMType!=null) {
				return new IPLMDictionaryClassInitFromMetadata(tPLMType);
			} else {
				_tracer.trace("Failed to find IPLMDictionaryClass in metadata declaration: "+iClassName);
			}
		}

		IPLMDictionaryM1Dictionary tD=new IPLMDictionaryM1Dictionary(this);
		IPLMDictionaryClassItf tResult=tD.getClass(iContext, iClassName);
		if(tResult!=null) {
			return tResult;
		}

		_tracer.trace("Failed to find IPLMDictionaryClass in database: "+iClassName);
		return null;
	}
	/**
	 * Follows the same metadata-then-database order as getClass and resolves the same
	 * PLMDictionaryType from metadata, but wraps it as a path type. The database side calls
	 * getPathType instead of getClass.
	 */
	public IPLMDictionaryPathTypeItf getPathType(Context iContext,String iClassName,boolean iDatabaseOnly) throws MatrixException
	{
		_tracer.trace("Try to find IPLMDictionaryClass: "+iClassName);
		IPLMDictionaryHelper.checkNotNull(iContext, iClassName);

		if (iDatabaseOnly==false) {
			// Search in metadata
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			PLMDictionaryType tPLMType =tW.getTypeImpl(iContext, iClassName);
			if(tPLMType!=null) {
				return new IPLMDictionaryPathTypeInitFromMetadata(tPLMType);
			} else {
				_tracer.trace("Failed to find IPLMDictionaryClass in metadata declaration: "+iClassName);
			}
		}

		IPLMDictionaryM1Dictionary tD=new IPLMDictionaryM1Dictionary(this);
		IPLMDictionaryPathTypeItf tResult=tD.getPathType(iContext, iClassName);
		if(tResult!=null) {
			return tResult;
		}

		_tracer.trace("Try to find IPLMDictionaryClass in metadata declaration: "+iClassName);
		return null;
	}
	public IPLMDictionaryPackageItf getPackage(Context iContext,String iPackageName) throws MatrixException
	{
		return getPackage(iContext, iPackageName, false);
	}
	/**
	 * Unlike getClass, this checks the database first. The metadata modeler is consulted only when
	 * the database returns null and iDatabaseOnly is false. getPackageForJson below uses the
	 * opposite order.
	 */
	public IPLMDictionaryPackageItf getPackage(Context iContext,String iPackageName,boolean iDatabaseOnly) throws MatrixException
	{
		_tracer.trace("Try to find IPLMDictionaryPackage : "+iPackageName);
		IPLMDictionaryHelper.checkNotNull(iContext, iPackageName);

		// Search in database (M1) first
		IPLMDictionaryPackageItf tResult= new IPLMDictionaryM1Dictionary(this).getPackage(iContext, iPackageName);
		if(tResult!=null) {
			return tResult;
		}

		_tracer.trace("Failed to find IPLMDictionaryPackage in metadata declaration : "+iPackageName);
		if (!iDatabaseOnly) {
			// Search in metadata
			_tracer.trace("Try to find IPLMDictionaryPackage in metadata declaration : "+iPackageName);
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			PLMDictionaryModeler tPLMModeler=tW.getModeler(iContext, iPackageName);
			if(tPLMModeler!=null) {
				return new IPLMDictionaryPackageInitFromMetadata(tPLMModeler);
			} else {
				_tracer.trace("Failed to find IPLMDictionaryPackage in metadata declaration: "+iPackageName);
			}
		}
		return null;
	}
	public IPLMDictionaryInterfaceItf getInterface(Context iContext,String iInterfaceName) throws MatrixException
	{
		return getInterface(iContext, iInterfaceName, false);

	}
	/**
	 * A metadata extension type wins over the database unless iDatabaseOnly is set. It returns
	 * null when both sources miss.
	 */
	public IPLMDictionaryInterfaceItf getInterface(Context iContext, String iInterfaceName, boolean iDatabaseOnly) throws MatrixException {
		_tracer.trace("Try to find IPLMDictionaryExtension : "+iInterfaceName);
		IPLMDictionaryHelper.checkNotNull(iContext, iInterfaceName);
		if (iDatabaseOnly==false) {
			// Search in metadata
			_tracer.trace("Try to find IPLMDictionaryExtension in metadata declaration : "+iInterfaceName);
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			if(tW.getExtensionTypeImpl(iContext, iInterfaceName)!=null) {
				PLMDictionaryExtensionType tExType=tW.getExtensionTypeImpl(iContext, iInterfaceName);
				return new IPLMDictionaryExtensionInitFromMetadata(tExType);
			}
		}


		IPLMDictionaryInterfaceItf tResult= new IPLMDictionaryM1Dictionary(this).getInterface(iContext, iInterfaceName);
		if(tResult!=null) {
			return tResult;
		}

		_tracer.trace("Failed to find IPLMDictionaryExtension in database : "+iInterfaceName);
		return null;
	}
	/**
	 * Metadata is consulted only when iDatabaseOnly is false and either the
	 * no-instance-type-mapping mode is on or the name is exactly "RelationType". For example,
	 * "MyRel" with the mode off goes straight to the database, while "RelationType" tries metadata
	 * in either mode.
	 */
	public IPLMDictionaryRelationClassItf getRelationClass (Context iContext,String iRelationClassName,boolean iDatabaseOnly) throws MatrixException
	{
		_tracer.trace("Try to find IPLMDictionaryRelationClass : "+iRelationClassName);
		IPLMDictionaryHelper.checkNotNull(iContext, iRelationClassName);

		// Metadata lookup only in no-instance-type-mapping mode or for the base relation type
		if (!iDatabaseOnly && (isNoInstanceTypeMappingMode(iContext) || iRelationClassName.equals("RelationType"))) { 
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			PLMDictionaryRelationClass tPLMType =tW.getRelationTypeImpl(iContext, iRelationClassName);
			if(tPLMType!=null) {
				return new IPLMDictionaryRelationClassInitFromMetadata(tPLMType);
			} else {
				_tracer.trace("Failed to find IPLMDictionaryClass in metadata declaration: "+iRelationClassName);
			}
		}

		IPLMDictionaryRelationClassItf tResult= new IPLMDictionaryM1Dictionary(this).getRelationClass(iContext, iRelationClassName);

		if(tResult!=null) {
			return tResult;
		}

		_tracer.trace("Failed to find IPLMDictionaryRelationClass in database: "+iRelationClassName);
		return null;
	}
	public IPLMDictionaryRelationClassItf getRelationClass (Context iContext,String iRelationClassName) throws MatrixException
	{
		return getRelationClass(iContext,iRelationClassName,false);
	}

	/**
	 * Three sources are tried in order: database programs, then metadata programs, then metadata
	 * functions. The function lookup's result is returned as is, so null means all three missed.
	 */
	public IPLMDictionaryProgramItf getProgram(Context iContext, String iProgramName) throws MatrixException {
		_tracer.trace("Try to find IPLMDictionaryProgram: "+iProgramName);
		IPLMDictionaryHelper.checkNotNull(iContext, iProgramName);

		IPLMDictionaryM1Dictionary tD=new IPLMDictionaryM1Dictionary(this);
		IPLMDictionaryProgramItf tResult=tD.getProgram(iContext, iProgramName);
		if(tResult!=null) {
			return tResult;
		}

		_tracer.trace("Try to find IPLMDictionaryProgram in metadata declaration: "+iProgramName);

		IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
		tResult=tW.getProgram(iContext, iProgramName);
		if(tResult!=null) {
			return  tResult;
		}

		tResult=tW.getFunction(iContext, iProgramName);
		return  tResult;
	}

		/**
		 * Evaluated once when the class loads. It is true when ADL_ODT_IN is set to any value, and
		 * it then makes the mode checks below read System.getenv instead of the session
		 * Environment.
		 */
		private static boolean bODT =(Sys.getEnv("ADL_ODT_IN")!=null)?true:false;

	/**
	 * Strips a leading "VPLMtyp/" from the entity name, so "VPLMtyp/Foo" becomes "Foo". It creates
	 * a knowledge instance of that type and runs the INFRADeploymentExtensionComputation business
	 * rule with it and the end item. Only when the rule service returns 0 does it read
	 * DeploymentExtensionName from the end item and look up that interface. Every other path
	 * returns null.
	 */
	public IPLMDictionaryInterfaceItf computeDeploymentExtensionToApply(Context iContext, IKweInstance iEndItem, IPLMDictionaryEntityItf iEntity) throws MatrixException {

		IKweBRServices tBRService=KweInterfacesServices.getBRServices();
		IKweDictionary tKweDictionary=KweInterfacesServices.getKweDictionary();
		IKweValueFactory tVF=KweInterfacesServices.getKweValueFactory();

		// Compute function

		final String ECO_INTERFACES_SYS= "VPLMtyp/";

		String entityName = iEntity.getName();
		if (entityName.startsWith(ECO_INTERFACES_SYS)) {
			entityName = entityName.substring(ECO_INTERFACES_SYS.length());
		}

		IKweInstance tData=tVF.createInstanceFromType(iContext, tKweDictionary.findType(iContext, entityName),null);
		int tResult=tBRService.executeComputationService(iContext, "INFRADeploymentExtensionComputation", tData,iEndItem);
		if(tResult==0) {
			IKweValue tValue = iEndItem.getValue(iContext, "DeploymentExtensionName");
			// Any exception while resolving the interface, including a null
			// DeploymentExtensionName value, is swallowed and gives null.
			try {
				return getInterface(iContext,tValue.stringValue());
			} catch (Exception e) {
				// No Deployment Extension found
			}
		}

		return null;
	}

	/**
	 * Outside ODT, new typing is on when LegacyFormer_Typing is absent or empty in the session
	 * Environment. Under ODT, only an absent FormerTyping variable turns it on, so an empty
	 * FormerTyping counts as set and the result is false.
	 */
	public boolean isNewTypingActivated(Context iContext) throws MatrixException {
		if (!bODT) {
			String tAppTyping = Environment.getValue(iContext, "LegacyFormer_Typing");
			if (tAppTyping == null || tAppTyping.isEmpty())
				return true;
		} else {
			String tAppTyping = System.getenv("FormerTyping");
			if (tAppTyping == null)
				return true;
			
		} 

	return false;
	}

	/**
	 * Returns true regardless of the context.
	 */
	public boolean isNoBasicMappingMode(Context iContext) throws MatrixException {
		return true;
	}
	
	public boolean isNoNameMappingMode()  {
		return true;
	}
	
	/**
	 * True only for a non-empty UNICORN_NOINSTANCETYPEMAPPING value. getRelationClass uses this to
	 * decide whether metadata may be searched.
	 */
	public boolean isNoInstanceTypeMappingMode(Context iContext) throws MatrixException {
		String tInstanceTypeMapping = bODT ? System.getenv("UNICORN_NOINSTANCETYPEMAPPING") : Environment.getValue(iContext,"UNICORN_NOINSTANCETYPEMAPPING");

		return tInstanceTypeMapping != null && !tInstanceTypeMapping.isEmpty();
	}
	

	/**
	 * The two sources apply different rules. The session Environment needs a non-empty
	 * UNICORN_PATHTYPE, while under ODT any value, even an empty one, activates path types.
	 */
	public boolean isPathTypesActivated(Context iCtx) throws MatrixException {
		if (!bODT) {
			String tResult = Environment.getValue(iCtx, "UNICORN_PATHTYPE");
			return tResult != null && !tResult.isEmpty();
		} 
		String tResult = System.getenv("UNICORN_PATHTYPE");
		return (tResult != null);
	}



	  /**
	    * Return the discipline attribute name (KweDisciplineAttributeValue property) of the given class or of its parents.
	    *
	    * @param iContext context of application
	    * @param iItf class to start the search from
	    * @return Attribute name, or null if none is declared.
	    * @exception Exception if the operation fails.
	    */
	public String getDisciplineNameAttribute(Context iContext, IPLMDictionaryPublicClassItf iItf) throws Exception {

		// Stays null and is returned when iItf is null or when no class in either walk declares a
		// discipline attribute.
		String tDisciplineName = null;

		String tTypeForDiscipline = "";

		IPLMDictionaryPublicClassItf tType = null;
		if (iItf != null) {
			tType = iItf;
			// Looking for TypeForDisciplineValuation
			boolean tFind= false;
			// First walk: climbs from iItf through getParent until some class declares a non-empty
			// TypeForDisciplineValuation. A null parent ends the walk.
			while (tType!=null && tFind==false){
				tTypeForDiscipline = tType.getPropertyValue(iContext, "TypeForDisciplineValuation");
				if (tTypeForDiscipline!=null && !tTypeForDiscipline.isEmpty()){
					tFind=true;
					break;
				}
				tType=(IPLMDictionaryPublicClassItf)tType.getParent(iContext);
			}

			IPLMDictionaryPublicClassItf tTypeDiscipline = null ;
			if (tFind==true){
				// The class named by TypeForDisciplineValuation is looked up metadata first. If it
				// is not found, the second walk is skipped and null is returned. A found class
				// that is not an IPLMDictionaryPublicClassItf makes this cast throw
				// ClassCastException.
				tTypeDiscipline = (IPLMDictionaryPublicClassItf)this.getClass(iContext, tTypeForDiscipline);
			}
			else {
				tTypeDiscipline = iItf;
			}

			// Looking for NameAttribute
			while (tTypeDiscipline != null) {
				String nameAttribute = tTypeDiscipline.getPropertyValue(iContext, "KweDisciplineAttributeValue");
				if (nameAttribute != null && !nameAttribute.isEmpty()) {
					return nameAttribute;
				}
				tTypeDiscipline = (IPLMDictionaryPublicClassItf) tTypeDiscipline.getParent(iContext);
			}
		}
		return tDisciplineName;
	}

	/**
	 * Returns false for names in the list and true for any other name, including null. For
	 * example, "Publish" gives false and "MyExtension" gives true.
	 */
	public boolean isSemanticRelationMinorSensitive(String iExtension) {

		

		     // The list is filled only while it is empty, so only the first call adds the names
		     // and later calls reuse them.
		     if (_listSemanticNoMinorSensitive.size() == 0) 
             {         	
		          _listSemanticNoMinorSensitive.add("MCX_ImpactedOut");
		          _listSemanticNoMinorSensitive.add("MCX_ImpactedIn");
		          _listSemanticNoMinorSensitive.add("MCX_Support");
		          _listSemanticNoMinorSensitive.add("MCX_Reference");
		          _listSemanticNoMinorSensitive.add("MCX_ExtendedSpecification");
		          _listSemanticNoMinorSensitive.add("DEL_LinkToPackagingObject");
		          _listSemanticNoMinorSensitive.add("DEL_LinkToRecommendedPackagingObject");
		          _listSemanticNoMinorSensitive.add("DEL_MaterialPathIN");
		          _listSemanticNoMinorSensitive.add("DEL_MaterialPathOUT");
		          _listSemanticNoMinorSensitive.add("DEL_LinkToSystemIOPort");
		          _listSemanticNoMinorSensitive.add("DEL_LinkToPlugObject");
		          _listSemanticNoMinorSensitive.add("DEL_LinkToConstrainingObject");
		          _listSemanticNoMinorSensitive.add("DEL_LinkToConstrainedObject");
		          _listSemanticNoMinorSensitive.add("Publish");
		          _listSemanticNoMinorSensitive.add("RFLPLM_FunctionalCnx_Ext");
		          _listSemanticNoMinorSensitive.add("LogicalType");
		          _listSemanticNoMinorSensitive.add("LogicalPorts");
		          _listSemanticNoMinorSensitive.add("DELFmi_PrerequisiteCst_Target");
		          _listSemanticNoMinorSensitive.add("DELFmi_PrerequisiteCst_Source");
		          _listSemanticNoMinorSensitive.add("DELFmi_ExpositionCnx_Source");
		          _listSemanticNoMinorSensitive.add("DELFmi_PrereqMaterialization_Target");
		          _listSemanticNoMinorSensitive.add("DELFmi_PrecedenceCst_Target");
		          _listSemanticNoMinorSensitive.add("DELFmi_PrecedenceCst_Source");
		          _listSemanticNoMinorSensitive.add("MCX_Relation");
		          _listSemanticNoMinorSensitive.add("AsmPattern_MCX");

		          _listSemanticNoMinorSensitive.add("AsmSym_RefInst"); 
		          _listSemanticNoMinorSensitive.add("AsmSym_SymInst");
		          _listSemanticNoMinorSensitive.add("AsmSym_ProductRef");
		          _listSemanticNoMinorSensitive.add("AsmSym_ProductSym");
		          
		          _listSemanticNoMinorSensitive.add("PMRToOccurrence");
		          _listSemanticNoMinorSensitive.add("PMRToRepositionableDefinition");
		          _listSemanticNoMinorSensitive.add("Fst_localization");
		          _listSemanticNoMinorSensitive.add("Fst_Component");
		          _listSemanticNoMinorSensitive.add("Asd_LinkedZone");
		          _listSemanticNoMinorSensitive.add("Fst_Realization");
		          
             }
		
		if (_listSemanticNoMinorSensitive.contains(iExtension)) {
			return false;
		}
		
		return true;

	}
	
	
	/**
	 * Retreives all Dimensions declared in the Structure
	 * @param iContext context of application
	 * @return list of dimensions
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryDimensionItf> getAllDimensions(Context iContext) throws MatrixException  {
		// Delegates to a new database dictionary and returns whatever list it gives.
		List<IPLMDictionaryDimensionItf> rDimensions = null;  
		IPLMDictionaryM1Dictionary tM1DicoRef=new IPLMDictionaryM1Dictionary(this);
		if (null != tM1DicoRef){
			rDimensions = tM1DicoRef.getAllDimensions(iContext);
		}
		
		return rDimensions;
	}	

	/**
	 * Retreives the Dimension that correspond to the given name
	 * @param iContext context of application
	 * @param iDimensionName name of the dimension
	 * @return the dimension
	 */
	public IPLMDictionaryDimensionItf getDimension(Context iContext,String iDimensionName) {
		// Looks the name up in the database dictionary only, returning its result unchanged.
		IPLMDictionaryDimensionItf rDimension=null;
		IPLMDictionaryM1Dictionary tM1DicoRef=new IPLMDictionaryM1Dictionary(this);
		if (null != tM1DicoRef){
			rDimension = tM1DicoRef.getDimension(iContext,iDimensionName);
		}
		
		return rDimension;
	}
	   
	   /**
	 * Retreive Basic Attributes that MUST be contained whithin any kind of #IPLMDictionaryClass
	 * @return list of basic attributes
	 */
	public ArrayList<IPLMDictionaryAttributeItf> getClassBasicAttributes() {
		   // The result is a new ArrayList, so adding or removing entries does not change what
		   // getBTBasics returns. The attribute objects themselves are shared.
		   ArrayList<IPLMDictionaryAttributeItf> rAttributes= new ArrayList<IPLMDictionaryAttributeItf>();
		   rAttributes.addAll(IPLMDictionaryStaticMOne.getBTBasics());
		  return rAttributes;
	   }
	   
	   /**
	 * 
	 * @param iAttributeName name of the attribute
	 * @return Retreive #IPLMDictionaryAttributeItf whith the right name from Basic IPLMDictionaryClassItf Attributes
	 */
	public IPLMDictionaryAttributeItf getClassBasicAttribute(String iAttributeName) {
		   IPLMDictionaryAttributeItf rAttributes=null;
		   // Looks up one class basic attribute by name in IPLMDictionaryStaticMOne.
		   rAttributes = IPLMDictionaryStaticMOne.getBTBasic(iAttributeName);
		  return rAttributes;
	   }
	   
	   /**
	 * 
	 * @return Retreive Basic Attributes that MUST be contained whithin any kind of #IPLMDictionaryRelationClassItf
	 */
	public ArrayList<IPLMDictionaryAttributeItf> getRelationClassBasicAttributes() {
		   // Same copying as getClassBasicAttributes, here for the relation class basics from
		   // getRTBasics.
		   ArrayList<IPLMDictionaryAttributeItf> rAttributes= new ArrayList<IPLMDictionaryAttributeItf>();
		   rAttributes.addAll(IPLMDictionaryStaticMOne.getRTBasics());
		  return rAttributes;
	   }
	   
	   /**
	 * 
	 * @param iAttributeName name of the attribute
	 * @return Retreive #IPLMDictionaryAttributeItf whith the right name from Basic IPLMDictionaryRelationClassItf Attributes
	 */
	public IPLMDictionaryAttributeItf getRelationClassBasicAttribute(String iAttributeName) {
		   IPLMDictionaryAttributeItf rAttributes=null;
		   // Looks up one relation class basic attribute by name in IPLMDictionaryStaticMOne.
		   rAttributes = IPLMDictionaryStaticMOne.getRTBasic(iAttributeName);
		  return rAttributes;
	   }
	  
	@Override
	public void invalidate(Context iContext) {
		// Passes a type cache ID of 0 and a null server cache ID to the three-argument form.
		invalidate(iContext, 0, null);
	}
	@Override
	public void invalidate(Context iContext, int iTypeCacheID, String iServerCacheID) {
		// The invalidation is forwarded to the object returned by IPLMDictionaryStreamifier.get().
		IPLMDictionaryStreamifier.get().invalidate(iContext, iTypeCacheID, iServerCacheID);
	}
	@Override
	public String getDynamicDictionaryTimeStamp(Context iContext) throws Exception {
		// The timestamp comes from the metadata wrapper, not from the database dictionary.
		IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
		return tW.getDynamicDictionaryTimeStamp(iContext);
	}

	// packages already visited during the recursive package lookups
	protected Map<String, String> mMapCrossedParents = new HashMap<>();
	
	@Override
	public boolean isIRPCCustoPackage(Context iContext, String iPackageName, List<String> iUsesPackageList) throws MatrixException {
		int tResult = 0;
		// The visited set must be cleared before each top-level walk, or packages marked by an
		// earlier call would be skipped.
		mMapCrossedParents.clear();
		return isIRPCCustoPackageRecursive(iContext, iPackageName, iUsesPackageList);
	}

	/**
	 * Returns true when "PLMCORE" is reachable through the uses lists. It first scans the direct
	 * list for an unvisited PLMCORE, then recurses into each unvisited package's own uses list.
	 * For example, if A uses [B] and B uses [PLMCORE], B is marked and its list [PLMCORE] gives
	 * true. An empty list gives false.
	 */
	private boolean isIRPCCustoPackageRecursive(Context iContext, String iPackageName, List<String> iUsesPackageList) throws MatrixException {
		boolean tDerivedFromPLMCore = false;
		
		// the value of this parameter is updates recursively. it is used for performance optimization among recursivity 
		if (!iUsesPackageList.isEmpty()) {
			for (String tPackage : iUsesPackageList) {
				if (mMapCrossedParents.get(tPackage) == null && tPackage.equals("PLMCORE")) {
					tDerivedFromPLMCore = true;
					break;
				}
			}

			if (!tDerivedFromPLMCore) {
				for (String tPackage : iUsesPackageList) {
					if (mMapCrossedParents.get(tPackage) == null) {
						// The package is marked before the recursion, so a cycle such as A uses B
						// and B uses A stops instead of looping.
						mMapCrossedParents.put(tPackage,"1");
						tDerivedFromPLMCore = isIRPCCustoPackageRecursive(iContext, tPackage, getUsesPackage(iContext, tPackage));
						if (tDerivedFromPLMCore) {
							break;
						}
					}
				}
			}
		}
		return tDerivedFromPLMCore;
	}

	/**
	 * Queries the packages that iPackage uses and splits the single dump line on commas.
	 */
	private List<String> getUsesPackage(Context iContext, String iPackage) throws MatrixException {
		
		List<String> tUsesList = null;
		IPLMDictionaryMqlCommand tMql = new IPLMDictionaryMqlCommand();
		tMql.append("list package " + iPackage + " select usespackage dump;");

		tUsesList = tMql.tokenizedMql(iContext, ",");
		return tUsesList;
	}
		
	/**
	 * True only when the package is not an ER package and the wrapper finds no metadata modeler
	 * for it.
	 */
	@Override
	public boolean isERPackageWeb(Context iContext, String iPackage) throws MatrixException {
		boolean rResult = false;
		if (!isERPackage(iContext, iPackage)) {
			// iPackage may be DS or dynamically generated class
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			PLMDictionaryModeler tPLMModeler=tW.getModeler(iContext, iPackage);
			if (tPLMModeler == null) {
				rResult = true;
			}
		}
		return rResult; 
	}
	
	/**
	 * A DS package (custom flag FALSE) is an ER package exactly when it is a key of the cached ER
	 * map. Any other package is an ER package when some DS package reachable through its uses
	 * graph is in that map.
	 */
	@Override
	public boolean isERPackage(Context iContext,String iPackage) throws MatrixException {
		int tResult = 0;
		boolean rResult = false;
		if (isDSPackage(iContext, iPackage)) {
			// package declared via MQL
			rResult = loadERPackagesURLs(iContext).containsKey(iPackage);
		} else {
			// package declared as metadata
			mMapCrossedParents.clear();
			rResult = isERPackageRecursive(iContext, iPackage);
		}
		return rResult;
	}

	/**
	 * True only when the custom query prints FALSE, ignoring case. A failing query is treated as
	 * "not DS" and gives false.
	 */
	private boolean isDSPackage(Context iContext,String iPackage) {
		boolean rResult = false;
		IPLMDictionaryMqlCommand tMql = new IPLMDictionaryMqlCommand();
		tMql.append("list package " + iPackage + " select custom dump;");
		try {
			String tCustom = tMql.mql(iContext);
			if(tCustom != null && tCustom.equalsIgnoreCase("FALSE")){
				rResult = true;	
			}
		} catch (MatrixException e) {
			// Does not matter
		}
		return rResult;
	}
	
	/**
	 * First pass: each unvisited DS package in the uses list is checked against the ER map and
	 * removed from the list, so the second pass never recurses into it. Second pass: recurses into
	 * the remaining unvisited packages, marking each one first. The first true result ends both
	 * passes.
	 */
	private boolean isERPackageRecursive(Context iContext, String iPackage) throws MatrixException {
		boolean rERPkg = false;
		List<String> tUsesList = getUsesPackage(iContext, iPackage);
		
		// the value of this parameter is updates recursively. it is used for performance optimization among recursivity 
		if (!tUsesList.isEmpty()) {
			for (int i = 0; i < tUsesList.size(); i++) {
				String tPackage = tUsesList.get(i);
				if (mMapCrossedParents.get(tPackage) == null && isDSPackage(iContext,tPackage)) {
					// After removing an element, stepping i back keeps the loop on the element
					// that shifted into slot i. For example, with [X, Y], removing X at 0 sets i
					// to -1, and the next pass reads Y at 0.
					tUsesList.remove(i);
					i--;
					if (loadERPackagesURLs(iContext).containsKey(tPackage)) {
						rERPkg = true;
						break;
					}
				}
			}
			
			if (!rERPkg) {
				for (String tPackage : tUsesList) {
					if (mMapCrossedParents.get(tPackage) == null) {
						mMapCrossedParents.put(tPackage,"1");
						rERPkg = isERPackageRecursive(iContext, tPackage);
						if (rERPkg) {
							break;
						}
					}
				}
			}
		}
		return rERPkg;
	}
	
	/**
	 * Delegates to the database dictionary.
	 */
	public IPLMDictionaryUniqueKeyItf getUniqueKey(Context iContext, String iPackageName) throws MatrixException {
		IPLMDictionaryUniqueKeyItf rResult = null;
		
		IPLMDictionaryM1Dictionary tD=new IPLMDictionaryM1Dictionary(this);
		rResult = tD.getUniqueKey(iContext, iPackageName);

		return rResult;
	}

	static public String getContextTenantID(Context iContext)
	{
		// Delegates the tenant lookup to PLMDictionaryManager.
		return PLMDictionaryManager.getContextTenantID(iContext);
	}	
	
	public static final String		_mainTenantID="PLMDictionaryMainTenant";
	
	/**
	 * Same sources as getPackage but in reverse order: the metadata modeler first unless
	 * iDatabaseOnly is set, then the database. It returns null when both miss.
	 */
	@Override
	public IPLMDictionaryPackageItf getPackageForJson(Context iContext, String iPackageName, boolean iDatabaseOnly)
			throws MatrixException {
		IPLMDictionaryHelper.checkNotNull(iContext, iPackageName);
		
		// dynamic metadata first
		if (!iDatabaseOnly) {
			_tracer.trace("Try to find IPLMDictionaryPackage in metadata declaration : "+iPackageName);
			IPLMDictionaryWrapper tW=new IPLMDictionaryWrapper();
			PLMDictionaryModeler tPLMModeler=tW.getModeler(iContext, iPackageName);
			if(tPLMModeler!=null) {
				return new IPLMDictionaryPackageInitFromMetadata(tPLMModeler);
			} else {
				_tracer.trace("Failed to find IPLMDictionaryPackage in metadata declaration: "+iPackageName);
			}
		}
		
		// database then
		_tracer.trace("Try to find IPLMDictionaryPackage from database: "+iPackageName);
		IPLMDictionaryPackageItf tResult= new IPLMDictionaryM1Dictionary(this).getPackage(iContext, iPackageName);
		if(tResult!=null) {
			return tResult;
		}
		_tracer.trace("Failed to find IPLMDictionaryPackage from database : "+iPackageName);
		return null;
	}
}
