/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryBaseClass): what classes,
 * relation classes, path types and extensions of a .metadata package share: super type (SuperName, looked up among
 * the loaded packages), <Simple> attributes, <Volatile> attributes, <Path> path types, <Method> procedures and flags.
 */
package com.lanvebex.plmdictionary.model;

import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryProcedure;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.w3c.dom.Element;

public class PLMDictionaryBaseClass extends PLMDictionaryItem implements IVPLMCoreDictionaryBaseClass {
	private static final List<String> CORE_TYPES = Arrays.asList("PLMConnection", "PLMPort", "PLMCoreReference",
			"PLMCoreRepReference", "PLMCoreInstance", "PLMCoreRepInstance", "CBPType");

	private final List<PLMDictionaryAttribute> _attributes = new ArrayList<>();
	private final List<PLMDictionaryVolatile> _volatiles = new ArrayList<>();
	private final List<PLMDictionaryPathType> _paths = new ArrayList<>();

	PLMDictionaryBaseClass(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
		for (Element simple : children(xml, "Simple"))
			_attributes.add(new PLMDictionaryAttribute(simple, modeler, this));
		for (Element volatile_ : children(xml, "Volatile"))
			_volatiles.add(new PLMDictionaryVolatile(volatile_, modeler, this));
		for (Element path : children(xml, "Path"))
			_paths.add(new PLMDictionaryPathType(path, modeler));
	}

	/** The loaded elements of the same kind, by name (where the super type and the sub types are looked up). */
	Map<String, ? extends PLMDictionaryBaseClass> kind() {
		return PLMDictionary.getDictionary()._classes;
	}

	@Override
	public String getName(Context context) {
		return getName();
	}

	public PLMDictionaryBaseClass getSuperTypeImpl() {
		String superName = attr("SuperName");
		PLMDictionaryBaseClass superType = superName == null ? null : kind().get(superName);
		return superType == this ? null : superType;
	}

	List<PLMDictionaryBaseClass> subTypes(boolean recurse) {
		List<PLMDictionaryBaseClass> subTypes = new ArrayList<>();
		for (PLMDictionaryBaseClass candidate : new ArrayList<>(kind().values()))
			if (candidate.getSuperTypeImpl() == this) {
				subTypes.add(candidate);
				if (recurse)
					subTypes.addAll(candidate.subTypes(true));
			}
		return subTypes;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<PLMDictionaryType> getSubTypes(Context context, boolean recurse) {
		return (List) subTypes(recurse);
	}

	@SuppressWarnings("rawtypes")
	public List getSubTypes(boolean recurse) {
		return subTypes(recurse);
	}

	/** The first of this class and its super types that is a core type of the PLM core modeler. */
	public String getCoreType() {
		for (PLMDictionaryBaseClass type = this; type != null; type = type.getSuperTypeImpl())
			if (CORE_TYPES.contains(type.getName()))
				return type.getName();
		return null;
	}

	/** The property, from this class or else from its super types. */
	String inheritedProperty(String name) {
		for (PLMDictionaryBaseClass type = this; type != null; type = type.getSuperTypeImpl())
			if (type.getPropertyValue(name) != null)
				return type.getPropertyValue(name);
		return null;
	}

	public boolean hasContextKeyAttribute() {
		return getContextKeyAttributeName() != null;
	}

	public String getContextKeyAttributeName() {
		return inheritedProperty("ContextKeyAttribute");
	}

	public String getCustomerExposition() {
		return attr("CustomerExposition");
	}

	public boolean isAbstract() {
		return yes("Abstract");
	}

	/** The local attributes, and with inherited those of the super types. */
	public List<PLMDictionaryAttribute> getAttributes(boolean inherited) {
		List<PLMDictionaryAttribute> attributes = new ArrayList<>(_attributes);
		PLMDictionaryBaseClass superType = getSuperTypeImpl();
		if (inherited && superType != null)
			attributes.addAll(superType.getAttributes(true));
		return attributes;
	}

	public List<PLMDictionaryAttribute> getAttributes(Context context, boolean inherited) {
		return getAttributes(inherited);
	}

	public PLMDictionaryAttribute getAttributeImpl(String name) {
		for (PLMDictionaryAttribute attribute : getAttributes(true))
			if (attribute.getName().equals(name))
				return attribute;
		return null;
	}

	public String getCAAExposition() {
		return attr("CAAExposition");
	}

	public String getInstName() {
		return attr("CreateInstName");
	}

	public List<PLMDictionaryVolatile> getVolatiles(boolean inherited) {
		List<PLMDictionaryVolatile> volatiles = new ArrayList<>(_volatiles);
		PLMDictionaryBaseClass superType = getSuperTypeImpl();
		if (inherited && superType != null)
			volatiles.addAll(superType.getVolatiles(true));
		return volatiles;
	}

	public PLMDictionaryVolatile getVolatile(String name) {
		for (PLMDictionaryVolatile volatile_ : getVolatiles(true))
			if (volatile_.getName().equals(name))
				return volatile_;
		return null;
	}

	public PLMDictionaryVolatile getVolatile2(String name) {
		return getVolatile(name);
	}

	public boolean isCustomerExtensible() {
		return yes("CustomerExtensible");
	}

	public boolean isSpecializable() {
		return yes("Specializable");
	}

	public boolean isExtensible() {
		return isCustomerExtensible();
	}

	/** The procedure of a <ProcedureForUsage> of a <Method> of this class or of its super types. */
	public PLMDictionaryProcedure getProcedureForMethodUsageImpl(String usage, String method) {
		for (PLMDictionaryBaseClass type = this; type != null; type = type.getSuperTypeImpl())
			for (Element methodXml : children(type._xml, "Method"))
				if (matches(children(methodXml, "RealizeMethodType"), method))
					for (Element procedure : children(methodXml, "ProcedureForUsage"))
						if (matches(children(procedure, "Usage"), usage))
							return PLMDictionary.getDictionary().procedureOfFile(procedure.getAttribute("FileLocation"));
		return null;
	}

	/** Whether a <Method ImplementationType="Self"> of this class or of its super types has a procedure for the event. */
	public boolean supportMethodType(String event) {
		for (PLMDictionaryBaseClass type = this; type != null; type = type.getSuperTypeImpl())
			for (Element methodXml : children(type._xml, "Method"))
				if (methodXml.getAttribute("ImplementationType").equals("Self"))
					for (Element procedure : children(methodXml, "ProcedureForUsage"))
						if (matches(children(procedure, "Usage"), event))
							return true;
		return false;
	}

	/** An href "Scope.meth#Name" matches "Scope.meth#Name", "Scope" or "Name". */
	private static boolean matches(List<Element> references, String name) {
		for (Element reference : references) {
			String href = reference.getAttribute("href");
			if (href.equals(name) || href.endsWith("#" + name) || href.startsWith(name + ".meth#"))
				return true;
		}
		return false;
	}

	public String getPackageName() {
		return _modeler.getName();
	}

	public boolean isCustoType() {
		return _modeler.isCustoModeler();
	}

	/** The <Path> of this class, and the package path types whose OwnerTypes name it. */
	@SuppressWarnings("rawtypes")
	public List getPathTypes(Context context) {
		List<PLMDictionaryPathType> pathTypes = new ArrayList<>(_paths);
		for (PLMDictionaryPathType pathType : PLMDictionary.getDictionary()._pathTypes.values())
			if (pathType.list("OwnerTypes").contains(getName()))
				pathTypes.add(pathType);
		return pathTypes;
	}

	public boolean isLowObjectCount(Context context, boolean hierarchy) {
		PLMDictionaryBaseClass superType = getSuperTypeImpl();
		return yes("lowobjectcount") || hierarchy && superType != null && superType.isLowObjectCount(context, true);
	}

	public String getPublicResourceURI(Context context) {
		return attr("PublicResourceURI");
	}

	public boolean isMayBeAggregated(Context context, boolean inherit) {
		return "MayBeAggregated".equals(objectNature(inherit));
	}

	public boolean isAggregated(Context context, boolean inherit) {
		return "Aggregated".equals(objectNature(inherit));
	}

	/** Property ObjectNature (IPML.ObjectNature in the database); as in the database reader, the super types give it only when inherit is false. */
	private String objectNature(boolean inherit) {
		return inherit ? getPropertyValue("ObjectNature") : inheritedProperty("ObjectNature");
	}
}
