/*
 * Adapts a public dictionary attribute to the unification attribute interface by holding one
 * public attribute and forwarding most queries to it with the same Context. Some answers are fixed
 * and do not come from the wrapped attribute: customer exposition is always PROGRAMMER,
 * hasCustomerExposition is false, getRange returns null and isBasicAttribute is false. Protection
 * and primitive type are converted into the unification enums through IPLMDictionaryAccessUtil.
 * Property lists are rebuilt as property wrappers. The wrapper keeps no state beyond the
 * reference, so each forwarded answer reflects the wrapped attribute at call time.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryAttributeWrapper implements IPLMDictionaryAttributeSerializableItf {

  /**
   * Every forwarding method dereferences this reference, so it must be non-null. The constructor
   * stores the caller's object as given, without checking it.
   */
  private IPLMDictionaryPublicAttributeSerializableItf _attribute;

  public IPLMDictionaryAttributeWrapper(IPLMDictionaryPublicAttributeSerializableItf attribute) {
    _attribute = attribute;
  }

  public List<String> getAuthorizedValues(Context context) throws MatrixException {
    return _attribute.getAuthorizedValues(context);
  }

  /**
   * Returns PROGRAMMER without consulting the wrapped attribute, in line with
   * hasCustomerExposition answering false.
   */
  public com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
    return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
  }

  public String getDefaultValue(Context context) throws MatrixException {
    return _attribute.getDefaultValue(context);
  }

  @Override
  public boolean hasDefault(Context context) throws MatrixException {
    return _attribute.hasDefault(context);
  }

  public String getMagnitude(Context context) throws MatrixException {
    return _attribute.getMagnitude(context);
  }

  public int getMaxLength(Context context) throws MatrixException {
    return _attribute.getMaxLength(context);
  }

  public String getName() {
    return _attribute.getName();
  }

  public com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryProtection getProtection(Context context) throws MatrixException {
    // The public side reports protection as an int, and fromInt maps it to the unification enum,
    // so that enum decides the result for any value it does not map.
    return IPLMDictionaryAccessUtil.IPLMDictionaryProtection.fromInt(_attribute.getProtection(context));
  }

  public com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionarySimpleType getType(Context context) throws MatrixException {
    // The type is taken from the wrapped attribute's primitive name string and converted by
    // fromString.
    return IPLMDictionaryAccessUtil.IPLMDictionarySimpleType.fromString(_attribute.getPrimitive(context));
  }

  public boolean hasCustomerExposition(Context context) throws MatrixException {
    return false;
  }

  public boolean hasRangeDefined(Context context) throws MatrixException {
    return _attribute.hasRangeDefined(context);
  }

  public boolean isMultiValuated(Context context) throws MatrixException {
    return _attribute.isMultiValuated(context);
  }

  public boolean isPLMImpacting(Context context) throws MatrixException {
    return _attribute.isPLMImpacting(context);
  }

  public boolean isResetOnCloning(Context context) throws MatrixException {
    return _attribute.isResetOnCloning(context);
  }

  public boolean isResetOnRevision(Context context) throws MatrixException {
    return _attribute.isResetOnRevision(context);
  }

  @Override
  public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException {
    // A new list is built on every call, so callers may change it without touching the wrapped
    // attribute's list. A null list from the public side yields this empty list rather than null.
    List<IPLMDictionaryPropertySerializableItf> propertyList = new ArrayList<>();
    List<IPLMDictionaryPublicPropertySerializableItf> properties = _attribute.getProperties(context);
    if (properties == null) {
      return propertyList;
    }

    // Each public property is wrapped one-to-one in source order, so two public properties give
    // two IPLMDictionaryPropertyWrapper objects in the same order.
    for (IPLMDictionaryPublicPropertySerializableItf property : properties) {
      propertyList.add(new IPLMDictionaryPropertyWrapper(property));
    }

    return propertyList;
  }

  @Override
  public String getPropertyValue(Context context, String propertyName) throws MatrixException {
    return _attribute.getPropertyValue(context, propertyName);
  }

  // The wrapped public attribute exposes no range object
  public IPLMDictionaryAttributeRangeItf getRange(Context context) throws MatrixException {
    return null;
  }

  public boolean isBasicAttribute() {
    return false;
  }

  @Override
  public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream) {
    // Setting the flag here changes the wrapped attribute itself, because the wrapper holds that
    // object and keeps no flag of its own.
    _attribute.setOnBuildDefinitionStream(onBuildDefinitionStream);
  }

  @Override
  public IPLMDictionaryPublicAttributeItf getIPLMAttribute(Context context, IPLMDictionaryPublicItf caller) throws Exception {
    return _attribute.getIPLMAttribute(context, caller);
  }

  @Override
  public boolean isMultiline(Context context) throws MatrixException {
    return _attribute.isMultiline(context);
  }
}
