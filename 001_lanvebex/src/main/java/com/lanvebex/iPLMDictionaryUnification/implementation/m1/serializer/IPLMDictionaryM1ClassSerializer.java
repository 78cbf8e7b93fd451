/*
 * Presents a dictionary class through the serializable class contract. Scalar queries go straight
 * to the wrapped class with the caller's Context. Collection queries (attributes, properties,
 * volatiles, path types) each build a new list and wrap every element in the matching M1
 * serializer, so a caller walking a class gets serializers all the way down. The parent is wrapped
 * as a generic entity serializer rather than as a class serializer. The name prefix and user
 * description are constants and never reach the wrapped class.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable class
 *
 */
public class IPLMDictionaryM1ClassSerializer implements IPLMDictionaryClassSerializableItf {
   
   /**
    * Wrapped class, assigned only in the constructor and read by every method except
    * getNameOptionalPrefix and getUserDescription.
    */
   private IPLMDictionaryClassItf _class;
   /**
    * Constructor
    * @param clazz
    */
   public IPLMDictionaryM1ClassSerializer(IPLMDictionaryClassItf clazz) {
      _class = clazz;
   }
   @Override
   public boolean isExtensible( Context context) throws  MatrixException {
      return _class.isExtensible(context);
   }
   @Override
   public List<IPLMDictionaryAttributeSerializableItf> getAttributes( Context context, boolean includeInherited) throws MatrixException {
      List<IPLMDictionaryAttributeSerializableItf> attributes = new ArrayList<>();
      // includeInherited is forwarded untouched, so the wrapped class decides whether inherited
      // attributes appear; each attribute becomes an attribute serializer, in the same order.
      for (IPLMDictionaryAttributeItf att:_class.getAttributes(context, includeInherited)) {
         attributes.add(new IPLMDictionaryM1AttributeSerializer(att));
      }
      return attributes;
   }
   @Override
   public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition( Context context) throws MatrixException {
      return _class.getCustomerExposition(context);
   }
   @Override
   public String getName() {
      return _class.getName();
   }
   @Override
   public IPLMDictionaryEntitySerializableItf getParent( Context context) throws MatrixException {
      // A non-null parent is wrapped as an entity serializer, so callers see only its entity view;
      // a class with no parent yields null rather than an empty wrapper.
      IPLMDictionaryEntityItf parent = _class.getParent(context);
      if (parent!=null)
         return new IPLMDictionaryM1EntitySerializer(parent);
      return null;
   }
   @Override
   public List<IPLMDictionaryPropertySerializableItf> getProperties( Context context) throws MatrixException {
      List<IPLMDictionaryPropertySerializableItf> properties = new ArrayList<>();
      // The class's list is iterated directly, so it must be non-null here; an empty list gives an
      // empty result.
      for (IPLMDictionaryProperty property:_class.getProperties(context)) {
         properties.add(new IPLMDictionaryM1PropertySerializer(property));
      }
      return properties;
   }
   @Override
   public String getPropertyValue( Context context, String name) throws MatrixException {
      return _class.getPropertyValue(context, name);
   }
   @Override
   public List<IPLMDictionaryVolatileSerializableItf> getVolatiles( Context context, boolean includeInherited) throws MatrixException {
      List<IPLMDictionaryVolatileSerializableItf> volatiles = new ArrayList<>();
      // Same pattern as attributes: one volatile serializer per volatile, order kept, inheritance
      // decided by the flag.
      for (IPLMDictionaryVolatileItf v:_class.getVolatiles(context, includeInherited)) {
         volatiles.add(new IPLMDictionaryM1VolatileSerializer(v));
      }
      return volatiles;
   }
   @Override
   @SuppressWarnings("deprecation")
   public boolean isAbstract(Context context) throws MatrixException {
	   return _class.isAbstract(context);
   }
   /**
	 * @return true if the type may have subtypes
    */
   @Override
   @SuppressWarnings("deprecation")
   public boolean isSpecializable(Context context) throws MatrixException {
	   return _class.isSpecializable(context);
   }
   /**
	 * Indicates whether this entity supports the given custom event
    * @param name the name of the event
	 * @return true if the custom event is implemented, false otherwise
    */
   @Override
   public boolean supportsCustomEvent(Context context, String name) throws MatrixException {
	   return _class.supportsCustomEvent(context, name);
   }
@Override
public boolean isExtensibleDeclared( Context context) throws MatrixException {
	return _class.isExtensibleDeclared(context);
}
@Override
public String getNameOptionalPrefix() {
	// Always the empty prefix, whatever the class and without a Context.
	return "";
}
@Override
public String getUserDescription( Context context) throws MatrixException {
	// Always null; no description is read from the wrapped class.
	return null;
}
@Override
public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes( Context context) throws MatrixException {
	List<IPLMDictionaryPathTypeSerializableItf> pathTypes = new ArrayList<>();
	for (IPLMDictionaryPathTypeItf pathType:_class.getPathTypes(context)) {
		// Each path type is wrapped in a path-type serializer, in the order the class reports
		// them.
		pathTypes.add(new IPLMDictionaryM1PathTypeSerializer(pathType));
	}
	return pathTypes;
}
@Override
public boolean isLowObjectCount(Context context, boolean all) throws MatrixException {
	// The all flag passes through unchanged, so its meaning is left to the wrapped class.
	return _class.isLowObjectCount(context, all);
}
@Override
public String getPublicResourceURI(Context context) throws MatrixException {
	return _class.getPublicResourceURI(context);
}
}
