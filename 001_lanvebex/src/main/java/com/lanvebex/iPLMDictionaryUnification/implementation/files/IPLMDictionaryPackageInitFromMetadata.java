/*
 * Wraps one package modeler from the file-based dictionary and answers package queries about it,
 * delegating to the modeler and wrapping its types, extension types, path types and unique keys in
 * the matching metadata adapters. getPackageType sorts the modeler into one category by testing
 * its modeler kinds in a fixed order. The extension adapter uses that result to decide whether an
 * interface is OOTB, specialization, customer or deployment. Relation classes, custo packages and
 * derivable entries come back as empty lists, and dimensions as null. The modeler is held for the
 * adapter's life and nothing is cached.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryBaseClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryExtensionType;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryPathType;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;
import com.lanvebex.plmdictionary.model.PLMDictionaryUK;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryFunction;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPackageInitFromMetadata implements IPLMDictionaryPackageItf {

	/**
	 * Set by the constructor and dereferenced without a null check by every delegating method.
	 */
	private PLMDictionaryModeler _package;

	public IPLMDictionaryPackageInitFromMetadata(PLMDictionaryModeler pkg) {
		_package=pkg;
	}

	@Override
	public String getPropertyValue(Context ctx, String key) throws MatrixException {
		return _package.getPropertyValue(key);
	}

	@Override
	public List<IPLMDictionaryProperty> getProperties(Context ctx) throws MatrixException {
		List<IPLMDictionaryProperty> iplmdp = new ArrayList<IPLMDictionaryProperty>();
		List<String> propNameList = _package.getPropertiesNames();
		for (String name : propNameList) {
			iplmdp.add(new IPLMDictionaryProperty(name, _package.getPropertyValue(name)));
		}
		return iplmdp;
	}

	@Override
	public List<String> getPrerequisites(Context ctx) throws MatrixException {
		// Returns the names of the modelers this one uses, exactly as the modeler lists them.
		return _package.getUseModelerNames();
	}


	@Override
	public boolean isCusto(Context ctx) throws MatrixException {
		// Only Abstract, Top and Core modelers count as not custo; any other kind, including
		// Specialization and Deployment, returns true. A modeler that is both Custo and Top
		// therefore returns false here, while getPackageType reports it as Custo.
		if(_package.isKindOfModelerType("Abstract")||_package.isKindOfModelerType("Top")||_package.isKindOfModelerType("Core")){
			return false;
		}else{
			return true;
		}
	}

	@Override
	public List<IPLMDictionaryEntityItf> getElements(Context ctx) throws MatrixException {
		List<IPLMDictionaryEntityItf> elems = new ArrayList<>();
		for(PLMDictionaryBaseClass type : _package.getTypes()){
			elems.add(new IPLMDictionaryClassInitFromMetadata(type));
		}
		for(PLMDictionaryExtensionType ext : _package.getExtensionTypes()){
			elems.add(new IPLMDictionaryExtensionInitFromMetadata(ext));
		}
		return elems;
	}

	@Override
	public List<IPLMDictionaryPackageItf> getCustoPackages(Context ctx) throws MatrixException {
		return new ArrayList<IPLMDictionaryPackageItf>();
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
		// The string-to-level mapping is left to fromString, unlike the extension adapter, which
		// matches strings itself.
		return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.fromString(_package.getCustomerExposition());
	}

	@Override
	public void dumpAsXML(Context ctx, Writer output) throws MatrixException, IOException {
		_package.dumpAsXML(output,false);
	}

	@Override
	public boolean isSpecializable(Context ctx) throws MatrixException {
		return false;
	}

	@Override
	public boolean isSpecializableOrExtensible(Context ctx) throws MatrixException {
		return false;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getDerivableInterfaces(Context context) throws MatrixException {
		return new ArrayList<IPLMDictionaryInterfaceItf>();
	}

	@Override
	public List<IPLMDictionaryClassItf> getDerivableClasses(Context context) throws MatrixException {
		return new ArrayList<IPLMDictionaryClassItf>();
	}
	
	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryPackageType getPackageType(Context ct) throws MatrixException {
		IPLMDictionaryAccessUtil.IPLMDictionaryPackageType ret = null;
		if(_package.isKindOfModelerType("Custo")) { //user-defined package//
			ret = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Custo;
		}else{
			
			if(_package.isKindOfModelerType("Specialization")) { //specialization packages//
				ret = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization;
			} else {
				
				if(_package.isKindOfModelerType("Deployment")) {//deployent packages//
					ret = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Deployment;		
				} else {
					
					if(_package.isKindOfModelerType("Core") || _package.isKindOfModelerType("Top")||_package.isKindOfModelerType("Abstract")) {//applicative packages//
						ret = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Top;
					} else 
						ret = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Resource;
				}
			}
		}
		return ret;
	}

	@Override
	public List<IPLMDictionaryClassItf> getClasses(Context ctx) throws MatrixException {
		List<IPLMDictionaryClassItf> classes = new ArrayList<>();
		for(PLMDictionaryType type : _package.getTypes()){
			classes.add(new IPLMDictionaryClassInitFromMetadata(type));
		}
		return classes;
	}
	
	@Override
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context ctx) throws MatrixException {
		List<IPLMDictionaryPathTypeItf> retour = new ArrayList<>();
		for(PLMDictionaryPathType path : _package.getPathTypes()){
			retour.add(new IPLMDictionaryPathTypeInitFromMetadata(path));
		}
		return retour;
	}

	@Override
	public List<String> getClassNames(Context ctx) throws MatrixException {
		List<String> classNames = new ArrayList<>();
		for(PLMDictionaryType type : _package.getTypes()){
			classNames.add(type.getName());
		}
		return classNames;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getInterfaces(Context ctx) throws MatrixException {
		List<IPLMDictionaryInterfaceItf> interfaces = new ArrayList<>();
		for(PLMDictionaryExtensionType t : _package.getExtensionTypes()){
			interfaces.add(new IPLMDictionaryExtensionInitFromMetadata(t));
		}
		return interfaces;
	}

	@Override
	public List<String> getInterfaceNames(Context ctx) throws MatrixException {
		List<String> it = new ArrayList<>();
		for(PLMDictionaryExtensionType ext:_package.getExtensionTypes()){
			it.add(ext.getName());
		}
		return it;
	}
	
	@Override
	public List<IPLMDictionaryRelationClassItf> getRelationClasses(Context ctx) throws MatrixException {
		return new ArrayList<>();
	}
	
	@Override
	public List<String> getRelationClassNames(Context ctx) throws MatrixException {
		return new ArrayList<>();
	}
	
	/**
	 * Not part of the package interface; it returns only function names, not wrapped objects.
	 */
	public List<String> getFunctions(Context ctx) throws MatrixException {
		List<String> functions = new ArrayList<>();
		for(PLMDictionaryFunction pdmFunction: _package.getFunctions()){
			functions.add(pdmFunction.getName());
		}
		return functions;
	}

	@Override
	public String getName() {
		return _package.getName();
	}

	@Override
	public boolean isDeploymentPackage(Context context) throws MatrixException {
		return _package.isDeployment();
	}

	@Override
	public boolean isSpecializationPackage(Context context) throws MatrixException {
		return _package.isSpecialization();
	}
	
	@Override
	public List<IPLMDictionaryUniqueKeyItf> getUniqueKeys(Context ctx) throws MatrixException {
		List<IPLMDictionaryUniqueKeyItf> uks = new ArrayList<>();
		// Each unique key adapter gets its own new IPLMDictionary instance.
		for (PLMDictionaryUK uk : _package.getUKs())
			uks.add(new IPLMDictionaryUniqueKeyInitFromMetadata(new IPLMDictionary(), uk));
		return uks;
	}

	@Override
	public boolean fromFileDico() {
		return true;
	}

	@Override
	public List<IPLMDictionaryDimensionItf> getDimensions(Context ctx) {
		return null;
	}

	@Override
	public void setOnBuildDefinitionStream(boolean bOnBuild) {
		_package.setOnBuildDefinitionStream(bOnBuild);
	}

	@Override
	public String getArchitecture(Context ctx) throws MatrixException {
		return _package.getArchitecture(ctx);
	}
}
