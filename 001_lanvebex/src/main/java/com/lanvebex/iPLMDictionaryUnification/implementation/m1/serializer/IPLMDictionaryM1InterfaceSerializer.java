/*
 * Wraps a dictionary interface for serialization, forwarding queries with the caller's Context to
 * the wrapped interface. Besides the attribute, property and volatile lists it shares with the
 * class and entity serializers, it exposes the types and relation classes the interface reports.
 * Types are wrapped as class serializers, instances as relation-class serializers, and the
 * combined list as plain entity serializers. getTypesAndInstancesNames returns the interface's own
 * list without wrapping. Custom events, the name prefix and the user description are answered with
 * constants and never reach the wrapped interface.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable Interface
 *
 */
public class IPLMDictionaryM1InterfaceSerializer implements IPLMDictionaryInterfaceSerializableItf {

    /**
     * Wrapped interface, assigned only in the constructor and read by every method except the
     * constant-returning ones.
     */
    private IPLMDictionaryInterfaceItf _interface;

    /**
     * Constructor
     * @param interfaceI
     */
    public IPLMDictionaryM1InterfaceSerializer(IPLMDictionaryInterfaceItf interfaceI) {
        _interface = interfaceI;
    }

    @Override
    public List<IPLMDictionaryAttributeSerializableItf> getAttributes(Context context, boolean includeInherited) throws MatrixException {
        List<IPLMDictionaryAttributeSerializableItf> attributes = new ArrayList<>();
        // A new list per call, with each attribute reported for includeInherited wrapped in order.
        for (IPLMDictionaryAttributeItf att : _interface.getAttributes(context, includeInherited)) {
            attributes.add(new IPLMDictionaryM1AttributeSerializer(att));
        }
        return attributes;
    }

    @Override
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
        return _interface.getCustomerExposition(context);
    }

    @Override
    public String getName() {
        return _interface.getName();
    }

    @Override
    public IPLMDictionaryEntitySerializableItf getParent(Context context) throws MatrixException {
        // A non-null parent is wrapped as an entity serializer; when the interface has no parent,
        // null is returned.
        if (_interface.getParent(context) != null)
            return new IPLMDictionaryM1EntitySerializer(_interface.getParent(context));
        return null;
    }

    @Override
    public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException {
        List<IPLMDictionaryPropertySerializableItf> properties = new ArrayList<>();
        // The interface's property list is iterated directly, so it must be non-null; each entry
        // gets its own property serializer.
        for (IPLMDictionaryProperty property : _interface.getProperties(context)) {
            properties.add(new IPLMDictionaryM1PropertySerializer(property));
        }
        return properties;
    }

    @Override
    public String getPropertyValue(Context context, String name) throws MatrixException {
        return _interface.getPropertyValue(context, name);
    }

    @Override
    public List<IPLMDictionaryVolatileSerializableItf> getVolatiles(Context context, boolean includeInherited) throws MatrixException {
        List<IPLMDictionaryVolatileSerializableItf> volatiles = new ArrayList<>();
        // One volatile serializer per volatile, with inheritance decided by the flag.
        for (IPLMDictionaryVolatileItf v : _interface.getVolatiles(context, includeInherited)) {
            volatiles.add(new IPLMDictionaryM1VolatileSerializer(v));
        }
        return volatiles;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean isAbstract(Context context) throws MatrixException {
        return _interface.isAbstract(context);
    }

    /**
   * @return true if the type may have subtypes
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean isSpecializable(Context context) throws MatrixException {
        return _interface.isSpecializable(context);
    }

    @Override
    public List<IPLMDictionaryClassSerializableItf> getTypes(Context context) throws MatrixException {
        List<IPLMDictionaryClassSerializableItf> types = new ArrayList<>();
        // Types are wrapped as class serializers, order kept; an interface reporting two types
        // yields two class wrappers.
        for (IPLMDictionaryClassItf clazz : _interface.getTypes(context)) {
            types.add(new IPLMDictionaryM1ClassSerializer(clazz));
        }
        return types;
    }

    @Override
    public List<IPLMDictionaryRelationClassSerializableItf> getInstances(Context context) throws MatrixException {
        List<IPLMDictionaryRelationClassSerializableItf> instances = new ArrayList<>();
        // Each relation class reported as an instance becomes a relation-class serializer.
        for (IPLMDictionaryRelationClassItf nav : _interface.getInstances(context)) {
            instances.add(new IPLMDictionaryM1RelationClassSerializer(nav));
        }
        return instances;
    }

    @Override
    public List<IPLMDictionaryEntitySerializableItf> getTypesAndInstances(Context context) throws MatrixException {
        List<IPLMDictionaryEntitySerializableItf> types = new ArrayList<>();
        // The merged list is wrapped with the generic entity serializer, so its elements lack the
        // type- or instance-specific methods of the wrappers returned by getTypes and
        // getInstances.
        for (IPLMDictionaryEntityItf entity : _interface.getTypesAndInstances(context)) {
            types.add(new IPLMDictionaryM1EntitySerializer(entity));
        }
        return types;
    }

    @Override
    public List<String> getTypesAndInstancesNames(Context context) throws MatrixException {
        // Names come back as the wrapped interface's own list, with no wrapper built.
        return _interface.getTypesAndInstancesNames(context);
    }

    /**
   * @return true if this is a customer interface
     */
    @Override
    public boolean isCustomerInterface(Context context) throws MatrixException {
        return _interface.isCustomerInterface(context);
    }

    /**
   * @return true if this is a specialization interface
     */
    @Override
    public boolean isSpecializationInterface(Context context) throws MatrixException {
        return _interface.isSpecializationInterface(context);
    }

    @Override
    public boolean supportsCustomEvent(Context context, String eventName) throws MatrixException {
        // Always false for any event name; the wrapped interface is not asked.
        return false;
    }

    @Override
    public String getNameOptionalPrefix() {
        // Empty prefix for every interface.
        return "";
    }

  @Override
  public String getUserDescription(Context context) throws MatrixException {
    // Always null; no description is read from the wrapped interface.
    return null;
  }
}
