/*
 * Adapts one dictionary attribute to the serializable attribute contract by passing nearly every
 * query to the wrapped attribute with the caller's Context. Two queries reshape the result:
 * properties are rewrapped one by one in property serializers, and the type may be remapped before
 * it is returned. getMagnitude reads the attribute's dimension. getIPLMAttribute answers null
 * without touching the attribute. setOnBuildDefinitionStream passes its flag through, so the
 * wrapper keeps no state beyond the wrapped reference.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable attribute
 *
 */
public class IPLMDictionaryM1AttributeSerializer implements IPLMDictionaryAttributeSerializableItf {

   /**
    * Wrapped attribute that receives the forwarded calls; it is assigned only in the constructor,
    * so a null argument there fails on the first forwarded call rather than at construction.
    */
   private IPLMDictionaryAttributeItf _attribute;
   /**
    * Constructor
    * @param attribute
    */
   public IPLMDictionaryM1AttributeSerializer(IPLMDictionaryAttributeItf attribute) {
      // Only the reference is stored, so later changes to the attribute show up in this wrapper's
      // answers.
      _attribute = attribute;
   }   
   @Override
   public List<String> getAuthorizedValues( Context context) throws MatrixException {
      return _attribute.getAuthorizedValues(context);
   }
   @Override
   public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition( Context context) throws MatrixException {
      return _attribute.getCustomerExposition(context);
   }
   @Override
   public String getDefaultValue( Context context) throws MatrixException {
      return _attribute.getDefaultValue(context);
   }
   /**
    * @return true if this attribute, has an specified default value
    */
   @Override
   public boolean hasDefault( Context context) throws MatrixException {
      return _attribute.hasDefault(context);
   }
   /**
    * @return the enum name
    */
   public String getEnumName( Context context) throws MatrixException {
      // Not marked as an override, so it is reachable only through this concrete class, not
      // through the serializable interface.
      return _attribute.getEnumName(context);
   }
   @Override
   public int getMaxLength( Context context) throws MatrixException {
      return _attribute.getMaxLength(context);
   }
   @Override
   public String getName() {
      return _attribute.getName();
   }
   @Override
   public List<IPLMDictionaryPropertySerializableItf> getProperties( Context context) throws MatrixException {
	   // A new list is built on each call, so callers can change the result without touching the
	   // attribute; when the attribute reports null properties, this empty list is returned
	   // instead.
	   List<IPLMDictionaryPropertySerializableItf> properties = new ArrayList<>();
	   List<IPLMDictionaryProperty> attProperties = _attribute.getProperties(context);
	   if (attProperties==null) {
		   return properties;
	   }
	   for (IPLMDictionaryProperty prop:attProperties) {
		   // Each property gets its own serializer in the attribute's order; three properties give
		   // a list of three wrappers.
		   properties.add(new IPLMDictionaryM1PropertySerializer(prop));
	   }
	   return properties;
   }
   @Override
   public String getPropertyValue( Context context, String propertyName) throws MatrixException {
      return _attribute.getPropertyValue(context,propertyName);
   }
   @Override
   public String getMagnitude( Context context) throws MatrixException {
      // The serializable "magnitude" is the attribute's dimension, passed through unchanged.
      return _attribute.getDimension(context);
   }
   @Override
   public IPLMDictionaryAccessUtil.IPLMDictionaryProtection getProtection( Context context) throws MatrixException {
      return _attribute.getProtection(context);
   }
   @Override
   public IPLMDictionaryAttributeRangeItf getRange( Context context) throws MatrixException {
      return _attribute.getRange(context);
   }
   @Override
   public IPLMDictionaryAccessUtil.IPLMDictionarySimpleType getType( Context context) throws MatrixException {
      // The type is read once, then remapped only for BINARY; any other value, null included, is
      // returned as read, because equals is called on the constant rather than on the value.
      IPLMDictionaryAccessUtil.IPLMDictionarySimpleType type = _attribute.getType(context);
      // Binary is reported as CLOB
      if (IPLMDictionaryAccessUtil.IPLMDictionarySimpleType.BINARY.equals(type))
         type = IPLMDictionaryAccessUtil.IPLMDictionarySimpleType.CLOB;
      return type;
   }
   @Override
   public boolean isMultiValuated( Context context) throws MatrixException {
      return _attribute.isMultiValuated(context);
   }
   /**
    * @return true if this attribute is PLM impacting
    */
   @Override
   public boolean isPLMImpacting(Context context) throws MatrixException {
      return _attribute.isPLMImpacting(context);
   }
   /**
    * @return true if this attribute will be reset on cloning
    */
   @Override
   public boolean isResetOnCloning(Context context) throws MatrixException {
      return _attribute.isResetOnCloning(context);
   }
   /**
    * @return true if this attribute will be reset on revision
    */
   @Override
   public boolean isResetOnRevision(Context context) throws MatrixException {
      return _attribute.isResetOnRevision(context);
   }
   /**
    * @return true if this attribute is associated with a customer exposition
    */
   @Override
   public boolean hasCustomerExposition(Context context) throws MatrixException {
      return _attribute.hasCustomerExposition(context);
   }
   /**
    * @return true if this attribute is associated with a range
    */
   @Override
   public boolean hasRangeDefined(Context context) throws MatrixException {
      return _attribute.hasRangeDefined(context);
   }
   @Override
   public boolean isBasicAttribute() {
      // Needs no Context, unlike most queries here.
      return _attribute.isBasicAttribute();
   }
   @Override
   public void setOnBuildDefinitionStream(boolean onBuildDefinition) {
      // The only method that changes the wrapped attribute; the flag is forwarded as given and the
      // wrapper keeps no copy.
      _attribute.setOnBuildDefinitionStream(onBuildDefinition);
   }
   /**
    * @return true if this attribute is a local attribute
    */
   public boolean isLocalAttribute(Context context) throws MatrixException {
      // Like getEnumName, this has no override marker and is visible only on the concrete class.
      return _attribute.isLocalAttribute(context);
   }
	@Override
	public IPLMDictionaryPublicAttributeItf getIPLMAttribute(Context context, IPLMDictionaryPublicItf publicItf)
			throws Exception {
		// Returns null for every input without consulting the wrapped attribute or publicItf, so
		// callers get no public attribute from this wrapper.
		return null;
	}
	@Override
	public boolean isMultiline(Context context) throws MatrixException {
		return _attribute.isMultiline(context);
	}

}
