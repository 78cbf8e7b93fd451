/*
 * Exposes a dictionary package stored in the database by running MQL print and list commands
 * against the package name and turning their text output into dictionary objects. Most member
 * queries follow one pattern: print the package's member list, keep the lines that start with a
 * kind keyword such as type, relationship, interface, UniqueKey or dimension, cut that keyword off
 * and look the remaining name up in the owning dictionary. Property reads go through a properties
 * helper bound to the package name. The classification methods combine the custom flag with the
 * Deployment, Specialization and SampleCusto properties. This class keeps no query results, so
 * each call runs its MQL again.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryPackageType;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer.IPLMDictionaryM1PackageSerializer;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.iPLMDictionaryUnification.serializer.IPLMDictionaryPackageSerializer;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Package  implements IPLMDictionaryPackageItf {
	/**
	 * Package name placed in every MQL command; it is assigned only in the constructor.
	 */
	private String _name = null;
	private IPLMDictionaryM1Properties _m1properties = null;
	/**
	 * Owning dictionary that resolves member names into entity objects; packages built by
	 * getCustoPackages share it.
	 */
	private IPLMDictionaryM1Dictionary _dico = null;
	/**
	 * Passed to the serializer in dumpAsXML; it stays false until setOnBuildDefinitionStream is
	 * called.
	 */
	private boolean _onDefinitionStream=false;
	/**
	 * Read once when the package is built: true whenever the ADL_ODT_IN environment variable is
	 * set, whatever its value; only getPathTypes uses it.
	 */
	private boolean _onODT = (Sys.getEnv("ADL_ODT_IN")!=null);
	
	public IPLMDictionaryM1Package (IPLMDictionaryM1Dictionary p_dictionary, String p_key, IPLMDictionaryMqlCommandItf mqlCommand) {
		_dico = p_dictionary;
		_name = p_key;
		// The helper's commands start with print package followed by getName(), so _name has to be
		// assigned before this line.
		_m1properties = new IPLMDictionaryM1Properties(this, null);
	}

	@Override
	public String  getPropertyValue(Context context, String p_property) throws MatrixException {
		return _m1properties.getPropertyValue(context, p_property);
	}

	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException {
		return _m1properties.getProperties(context);
	}

	
	@Override
	public List<String> getPrerequisites(Context context)  throws MatrixException {
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select usespackage dump '|';");
		// Any failure of the query, not only a MatrixException, yields an empty list, so a package
		// whose prerequisites cannot be read looks like one that has none.
		try {
			return mql.tokenizedMql(context);
		}catch(Exception e) {
			return new ArrayList<String>();
		}
	}
	@Override
	public boolean isCusto(Context context) throws MatrixException {
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select custom dump;");
		// Only the exact text TRUE counts as custom; any other output gives false.
		return mql.mql(context).equals("TRUE");
	}
	
	@Override
	public List<IPLMDictionaryEntityItf> getElements(Context context) throws MatrixException {
		// Liste des resultats
		List<IPLMDictionaryEntityItf> results             = new ArrayList<IPLMDictionaryEntityItf>();
		
		// Requete de parcours
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select member dump '|';");
		// Each entry reads as a kind keyword then a name; the keyword plus one space is cut off,
		// so for relationship Owner, substring(13) leaves Owner.
		List<String>types = mql.tokenizedMql(context);
		// Entries of other kinds, such as UniqueKey or dimension, are skipped, so the result holds
		// only relationships, types and interfaces, in output order.
		for(String line : types) {
			if ( line.indexOf("relationship ")==0) {
				String name = line.substring("relationship".length()+1);
				results.add(_dico.getRelationClass(context, name));
			} else if ( line.indexOf("type ")==0) {
				String name = line.substring("type".length()+1);
				results.add(_dico.getClass(context, name));
			} else if ( line.indexOf("interface ")==0) {
				String name = line.substring("interface".length()+1);
				results.add(_dico.getInterface(context, name));
			}
		}
		
		return results;
		
	}
	
	@Override
	public List<IPLMDictionaryPackageItf>getCustoPackages(Context context) throws MatrixException {
		
		// Liste des resultats
		List<IPLMDictionaryPackageItf> packages = new ArrayList<IPLMDictionaryPackageItf>();
		
		// Requete de parcours
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		// Selects custom packages that use this one and whose Specialization property is Yes; the
		// where clause sits in single quotes with the package name in double quotes inside it.
		mql.append("list package * where 'usespackage==");
		mql.append("\"").append(getName()).append("\"");
		mql.append(" && custom && property[Specialization].value==\"Yes\"';");
		// This output is split on newlines rather than on the pipe separator used by the print
		// queries.
		List<String> names = mql.tokenizedMql(context, "\n");

		for(String name : names) {
			// Each match becomes a new package sharing this dictionary; no MQL runs for it until
			// one of its methods is called.
			packages.add(new IPLMDictionaryM1Package(_dico,name,null));
		}
		return packages;
	}
	

	@Override
	public IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
		// An explicit CustomerExposition property wins; any other value falls through to the
		// custom check, so a custom package whose property is None still yields PROGRAMMER.
		String exposition = getPropertyValue(context, "CustomerExposition");
		
		if (exposition!=null) {
			if (exposition.equals("Programmer")) {
				return IPLMDictionaryCustomerExposition.PROGRAMMER;
			}
			if (exposition.equals("ProgrammerOnly")) {
				return IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
			}
		}
		
		if (isCusto(context)) {
			return IPLMDictionaryCustomerExposition.PROGRAMMER;
		}
		return IPLMDictionaryCustomerExposition.NONE;
	}
	
	@Override
	public String getArchitecture(Context p_context) throws MatrixException {
		return getPropertyValue(p_context, "Architecture");
	}
	
	@Override
	public void dumpAsXML(Context context, Writer w) throws MatrixException, IOException {
		
		IPLMDictionaryPackageSerializer ser;
		
		ser = new IPLMDictionaryPackageSerializer( new IPLMDictionaryM1PackageSerializer(this));
		IPLMDictionaryPrettyPrinter out = new IPLMDictionaryPrettyPrinter(w);
		
		// The flag is copied into the serializer here, so it must be set before dumpAsXML is
		// called.
		ser.setOnBuildDefinitionStream(_onDefinitionStream);
		ser.dumpAsXML(context, out);
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isSpecializable(Context context) throws MatrixException {
		// A specialization package is never reported as specializable, even when its members are.
		if (isSpecializationPackage(context)) {
			return false;
		}
		// Returns true at the first member that is specializable; null entries from the dictionary
		// lookup are passed over.
		for(IPLMDictionaryEntityItf entity : getElements(context)) {
			if ((entity!=null) && (entity).isSpecializable(context)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isSpecializableOrExtensible(Context context) throws MatrixException {
		// Same rule as isSpecializable, except that a member which is only extensible also counts.
		if (isSpecializationPackage(context)) {
			return false;
		}
		for(IPLMDictionaryEntityItf entity : getElements(context)) {
			if ((entity!=null) && (entity).isSpecializableOrExtensible(context)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getDerivableInterfaces(Context context) throws MatrixException {
		List<IPLMDictionaryInterfaceItf> interfaces = new ArrayList<IPLMDictionaryInterfaceItf>();
		// getInterfaces has already dropped names the dictionary could not resolve.
		for(IPLMDictionaryInterfaceItf inter : getInterfaces(context) ) {
			if (inter.isSpecializable(context)) {
				interfaces.add(inter);
			}
		}
		return interfaces;
	}
	
	@Override
	public List<IPLMDictionaryClassItf> getDerivableClasses(Context context) throws MatrixException {
		List<IPLMDictionaryClassItf> classes = new ArrayList<IPLMDictionaryClassItf>();
		for(IPLMDictionaryClassItf cl : getClasses(context) ) {
			if (cl.isSpecializable(context)) {
				classes.add(cl);
			}
		}
		return classes;
	}
	
	@Override
	public IPLMDictionaryPackageType getPackageType(Context context) throws MatrixException {
		// Custom packages test Deployment before Specialization, each accepting Yes or TRUE: a
		// custom package with Deployment TRUE and Specialization Yes is Deployment, and one with
		// neither is Custo.
		if( this.isCusto(context)) {
			String deploy = getPropertyValue(context, "Deployment");
			if( deploy!=null && (deploy.equals("Yes") || deploy.equals("TRUE"))) {
				return IPLMDictionaryPackageType.Deployment;
			}
			String spec = getPropertyValue(context, "Specialization");
			if( spec!=null && (spec.equals("Yes") || spec.equals("TRUE"))) {
				return IPLMDictionaryPackageType.Specialization;
			}
			return IPLMDictionaryPackageType.Custo;
		}else {
			// A package that is not custom is Custo only when SampleCusto is exactly Yes; TRUE is
			// not accepted on this branch, and any other value gives Top.
			String custo = getPropertyValue(context, "SampleCusto");
			if( custo!=null && custo.equals("Yes")) {
				return IPLMDictionaryPackageType.Custo;
			}
			return IPLMDictionaryPackageType.Top;
		}
	}

	@Override
	public List<IPLMDictionaryClassItf> getClasses(Context context) throws MatrixException {
		List<IPLMDictionaryClassItf> classes = new ArrayList<IPLMDictionaryClassItf>();
		// Lookups are added as returned, unlike getInterfaces and getPathTypes, which leave out
		// null results.
		for( String name : getClassNames(context)) {
			classes.add(_dico.getClass(context, name));
		} 
		return classes;
	}
	
	@Override
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context context) throws MatrixException {
		List<IPLMDictionaryPathTypeItf> pathTypes    = new ArrayList<IPLMDictionaryPathTypeItf>();
		List<String>                    pathTypeNames = new ArrayList<String>();
		
		// The refinement package exposes no path types when running under ODT
		if (!getName().equals("ENOStrRefinement") || !_onODT) {
			// The query is skipped only when both hold: the name is ENOStrRefinement and
			// ADL_ODT_IN was set when this package was built.
			pathTypeNames = getPathTypeNames(context);
		}
		
		IPLMDictionaryPathTypeItf pathTypeDef = null;
		for( String name : pathTypeNames) {
			// Path types the dictionary returns as null are left out.
			pathTypeDef = _dico.getPathType(context,name);
			if (pathTypeDef!=null) {
				pathTypes.add(pathTypeDef); 
			}
		} 
		return pathTypes;
	}
	
	@Override
	public List<String> getClassNames(Context context) throws MatrixException {
		List<String> types                = new ArrayList<String>();
		
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select member dump '|';");
		// Same member query as getElements; only type entries are kept, so type Part gives Part.
		List<String>classes = mql.tokenizedMql(context);
		for(String line : classes) {
			if ( line.indexOf("type ")==0) {
				String name = line.substring("type".length()+ 1);
				types.add(name);
			}
		}
		
		return types;
	}
	
/**
 * @param p_context The Context
 * @return The List of members path type names
 * @throws MatrixException 
 */
	public List<String> getPathTypeNames(Context p_context) throws MatrixException {
		List<String> 				results 			= new ArrayList<String>();
		
		// Requete de parcours
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		// Uses the plain print output instead of a select, and matches path members by the text
		// member Path followed by a space.
		mql.append("print package '").append(getName()).append("';");
		
		String result = mql.mql(p_context);
		
		StringTokenizer stk = new StringTokenizer(result,"\n");
		
		final String MEMBER_PATH_KEY = "member Path ";
		String token = "";
		while( stk.hasMoreTokens() ) {				
			// Lines are trimmed first, so an indented member Path Route line still yields Route.
			token = stk.nextToken().trim();
			if (token.startsWith(MEMBER_PATH_KEY)) {
				results.add(token.substring(MEMBER_PATH_KEY.length()));
			} else if (token.startsWith("property")) {
				break;
			}
		}
		return results;
	}
	
	
	@Override
	public List<IPLMDictionaryInterfaceItf> getInterfaces(Context context) throws MatrixException {
		List<IPLMDictionaryInterfaceItf> interfaces = new ArrayList<IPLMDictionaryInterfaceItf>();
		IPLMDictionaryInterfaceItf interfaceDefinition = null;
		// Names that resolve to null are skipped, so this list can be shorter than
		// getInterfaceNames.
		for( String name : getInterfaceNames(context)) {
			interfaceDefinition = _dico.getInterface(context,name);
			if (interfaceDefinition!=null) {
				interfaces.add(interfaceDefinition); 
			}
		} 
		return interfaces;
	}

	@Override
	public List<String> getInterfaceNames(Context context) throws MatrixException {
		List<String> interfaces = new ArrayList<String>();
		
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select member dump '|';");
		List<String>interf = mql.tokenizedMql(context);
		for(String line : interf) {
			if ( line.indexOf("interface ")==0) {
				String name = line.substring("interface".length()+1);
				interfaces.add(name);
			}
		}
		return interfaces;
		
	}
	
	@Override
	public List<IPLMDictionaryRelationClassItf> getRelationClasses(Context context) throws MatrixException {
		List<IPLMDictionaryRelationClassItf> relations = new ArrayList<IPLMDictionaryRelationClassItf>();
		for( String name : getRelationClassNames(context)) {
			relations.add(_dico.getRelationClass(context,name)); 
		} 
		return relations;
	}

	@Override
	public List<String> getRelationClassNames(Context context) throws MatrixException {
		List<String> relations = new ArrayList<String>();
		
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select member dump '|';");
		List<String>relation = mql.tokenizedMql(context);
		for(String line : relation) {
			// Relationship entries lose the keyword and its space: relationship Owner gives Owner.
			if ( line.indexOf("relationship ")==0) {
				String name = line.substring("relationship".length()+1);
				relations.add(name);
			}
		}
		return relations;
	}

	public IPLMDictionaryProgramItf getFunction(Context context, String name) throws MatrixException {
		// Non implementé dans M1
		return null;
	}

	public IPLMDictionaryProgramItf getProcedure(Context context, String name, String param) throws MatrixException {
		// Non implementé dans M1
		return null;
	}
	
	@Override
	public boolean isDeploymentPackage(Context context) throws MatrixException {
		String deployment = getPropertyValue(context, "Deployment");
		// Only the exact value Yes counts here, whereas getPackageType also accepts TRUE; the
		// custom flag is not consulted.
		if ((deployment!=null) && (deployment.compareTo("Yes")==0)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isSpecializationPackage(Context context) throws MatrixException {
		String specialization = getPropertyValue(context, "Specialization");
		// Exact value Yes only; isSpecializable and isSpecializableOrExtensible return false early
		// when this holds.
		if (( specialization != null) && (specialization.compareTo("Yes")==0)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<IPLMDictionaryUniqueKeyItf> getUniqueKeys(Context context) throws MatrixException {
		List<IPLMDictionaryUniqueKeyItf> keys = new ArrayList<IPLMDictionaryUniqueKeyItf>();
		
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select member dump '|';");
		List<String> allkeys = mql.tokenizedMql(context);
		for(String line : allkeys) {
			// The keyword match is case-sensitive and must start the line, so only entries of the
			// form UniqueKey name are resolved.
			if ( line.indexOf("UniqueKey ")==0) {
				String name = line.substring("UniqueKey".length()+1);
				keys.add(_dico.getUniqueKey(context, name));
			}
		}
		return keys;
	}

	@Override
	public boolean fromFileDico() {
		return false;
	}
	
	
	@Override
	public List<IPLMDictionaryDimensionItf> getDimensions(Context context) throws MatrixException {
		List<IPLMDictionaryDimensionItf> dimensions = new ArrayList<IPLMDictionaryDimensionItf>();
		
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append("print package '").append(getName());
		mql.append("' select member dump '|';");
		List<String> alldim = mql.tokenizedMql(context);
		for(String line : alldim) {
			// Dimension members are resolved the same way: dimension Length gives Length.
			if ( line.indexOf("dimension ")==0) {
				String name = line.substring("dimension".length()+1);
				dimensions.add(_dico.getDimension(context, name));
			}
		}
		return dimensions;
	}

	@Override
	public void setOnBuildDefinitionStream(boolean onDefinitionStream) {
		// Only stored; it takes effect at the next dumpAsXML call.
		_onDefinitionStream=onDefinitionStream;
	}
	
}
