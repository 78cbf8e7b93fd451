package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class defines a implementation of a class of IPLMDictionary, extending 
 * <b>IPLMDictionaryCoreEntityImpl</b> and implementing <b>IPLMDictionaryCoreClassItf</b> , it delegates object's 
 * interface requests to the <b>IPLMDictionaryClassItf</b> wrapped class
 * 
 */
public class IPLMDictionaryCoreClassImpl extends IPLMDictionaryCoreEntityImpl implements IPLMDictionaryCoreClassItf {

	/**
	 * Typed reference to the same object passed to super, kept for calls that only a class
	 * supports.
	 */
	private IPLMDictionaryClassItf class_;
	
	/**
	 * class constructor
	 * @param class_ : class to wrap
	 */
	public IPLMDictionaryCoreClassImpl(IPLMDictionaryClassItf class_) {
		super(class_);
		this.class_ = class_;
	}

	/**
	 * Returns the CoreType of the class
	 * @param context : current context
	 * 
	 * @return Core type of the class
	 * @throws MatrixException
	 */
	public int getCoreType(Context context) throws MatrixException {
		// The wrapped core type is turned into the int this interface exposes.
		return class_.getCoreType(context).toInt();
	}

	/**
	 * Tells whether a context key attribute is defined on the class.
	 * 
	 * @param context : current context
	 * @return true if a CoreKey attribute is defined on the class, false otherwise.
	 * @throws MatrixException
	 */
	public boolean hasContextKeyAttribute(Context context)
			throws MatrixException {
		return class_.hasContextKeyAttribute(context);
	}
	
	/**
	 * Returns the context key attribute defined on the class.
	 * 
	 * @param context : current context
	 * @return the class context key attribute if defined, null otherwise
	 * @throws MatrixException
	 */
	public IPLMDictionaryCoreAttributeItf getContextKeyAttribute(Context context)
			throws MatrixException {
		IPLMDictionaryAttributeItf attribute = class_.getContextKeyAttribute(context);
		// A missing context key attribute stays null. Otherwise a new wrapper is made on each
		// call, so results of two calls are never the same object.
		return attribute != null ? new IPLMDictionaryCoreAttributeImpl(attribute) : null;
	}
	
	/**
	 * Returns the exposition of the class.
	 * 
	 * @param context : current context
	 * @return 
	 *         <ul>
	 *         <li>SPEC : Specialization constant </li>
	 *         <li>CUST : Customization constant</li>
	 *         <li>PROD : class defined in core dictionary</li>
	 *         <li>empty string otherwise</li>
	 *         </ul>
	 * @throws MatrixException
	 */
	public String getXMLExposition(Context context) throws MatrixException {
		return class_.getXMLExposition(context);
	}
	
	/**
	 * @param context : current context
	 * @return the instance name for the class if it exists, else null
	 * @throws MatrixException
	 */
	public String getInstName(Context context) throws MatrixException {
		return class_.getInstName(context);
	}

	/**
	 * Gets the name of the implementation class associated to a given dictionary exit.
	 * 
	 * @param context : current context
	 * @param exitName The name of the dictionary exit we look for. 
	 * @return The name of the implementation class if found. null if the dictionary exit is not found. empty string if no implementation class is associated to the dictionary exit.
	 * @throws MatrixException
	 */
	public String getUserExitImplName(Context context, String exitName)
			throws MatrixException {
		return class_.getUserExitImplName(context, exitName);
	}
	
	/**
	 * Tests if the class or one of its superclasses is derived from the specified matrix type.
	 * 
	 * @param context : current context
	 * @param typeName The name of the base class to be checked.
	 * @return true if the class or one of its superclasses is derived from the specified matrix type.
	 * @throws MatrixException if matrix errors occur or if the specified base class is not recognized 
	 */
	@Override
	public boolean isKindOf(Context context, String typeName)
			throws MatrixException {
		// This overrides the entity version and delegates to the class-specific check, which also
		// covers superclasses.
		return class_.isKindOf(context,  typeName);
	}

	/**
	 * @param context : current context
	 * @return true if the class is extensible, false otherwise (example: AppClass_Base_Object1)
	 * @throws MatrixException
	 */
	public boolean isExtensible(Context context) throws MatrixException {
		return class_.isExtensible(context);
	}

	/**
	 * @param context : current context
	 * @param recursive : if recursive is true, include all levels of sub classes
	 * @return The subclasses of the current class.
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryCoreClassItf> getSubClasses(Context context,
			boolean recursive) throws MatrixException {
		// Subclasses are wrapped as class wrappers rather than plain entity wrappers, so
		// class-only calls work on the results. The list is new on each call and keeps the wrapped
		// order.
		List<IPLMDictionaryCoreClassItf> ret = new ArrayList<IPLMDictionaryCoreClassItf>();
		for (IPLMDictionaryClassItf elt : class_.getSubClasses(context, recursive)) {
			ret.add(new IPLMDictionaryCoreClassImpl(elt));
		}
		return ret;
	}

	/**
	 * Gets the type name of the class specific to a given discipline.
	 * 
	 * @param currentDiscipline
	 * @return The name of the specific IPLMDictionaryClassItf associated to the class and to the discipline
	 * @throws MatrixException
	 */
	public String getDisciplineTypeName(String currentDiscipline)
			throws MatrixException {
		// Unlike the other lookups, this one takes no context.
		return class_.getDisciplineTypeName(currentDiscipline);
	}
	
	/**
	 * To know if a class is a v2 type or not.
	 */
	@Override
	public boolean isV2Type(Context context) throws MatrixException {
		// This replaces the entity default of false with the wrapped class's answer.
		return class_.isV2Type(context);
	}
	
}
