/*
 * Exposes a generic dictionary entity through the serializable entity contract. Queries are
 * forwarded to the wrapped entity, and each returned attribute, property and volatile is wrapped
 * in its M1 serializer. Parents are wrapped in this same class, so repeated getParent calls walk
 * up the hierarchy one fresh wrapper at a time until null. The only answer not taken from the
 * entity is the name prefix, which is always empty.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable Entity
 */
public class IPLMDictionaryM1EntitySerializer implements IPLMDictionaryEntitySerializableItf {

    /**
     * Wrapped entity used by every method except getNameOptionalPrefix; set once in the
     * constructor.
     */
    private IPLMDictionaryEntityItf _entity;

    /**
     * Constructor
     * @param entity
     */
    public IPLMDictionaryM1EntitySerializer(IPLMDictionaryEntityItf entity) {
        _entity = entity;
    }

    @Override
    public List<IPLMDictionaryAttributeSerializableItf> getAttributes(Context context, boolean includeInherited) throws MatrixException {
        List<IPLMDictionaryAttributeSerializableItf> attributes = new ArrayList<>();
        // A new list is built on each call, wrapping in order each attribute the entity returns
        // for includeInherited; an empty source gives an empty list.
        for (IPLMDictionaryAttributeItf att : _entity.getAttributes(context, includeInherited)) {
            attributes.add(new IPLMDictionaryM1AttributeSerializer(att));
        }
        return attributes;
    }

    @Override
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
        return _entity.getCustomerExposition(context);
    }

    @Override
    public String getName() {
        return _entity.getName();
    }

    @Override
    public IPLMDictionaryEntitySerializableItf getParent(Context context) throws MatrixException {
        // Wrapping the parent in a new instance of this class lets callers keep climbing: entity,
        // then parent, then grandparent each returns a fresh wrapper, and the topmost entity
        // returns null.
        IPLMDictionaryEntityItf parent = _entity.getParent(context);
        if (parent != null)
            return new IPLMDictionaryM1EntitySerializer(parent);
        return null;
    }

    @Override
    public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException {
        List<IPLMDictionaryPropertySerializableItf> properties = new ArrayList<>();
        // The entity's list is iterated directly, so the entity is expected to return a list,
        // possibly empty, rather than null.
        for (IPLMDictionaryProperty property : _entity.getProperties(context)) {
            properties.add(new IPLMDictionaryM1PropertySerializer(property));
        }
        return properties;
    }

    @Override
    public String getPropertyValue(Context context, String name) throws MatrixException {
        return _entity.getPropertyValue(context, name);
    }

    @Override
    public List<IPLMDictionaryVolatileSerializableItf> getVolatiles(Context context, boolean includeInherited) throws MatrixException {
        List<IPLMDictionaryVolatileSerializableItf> volatiles = new ArrayList<>();
        // One volatile serializer per volatile, in the entity's order, with inheritance decided by
        // the flag.
        for (IPLMDictionaryVolatileItf v : _entity.getVolatiles(context, includeInherited)) {
            volatiles.add(new IPLMDictionaryM1VolatileSerializer(v));
        }
        return volatiles;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean isAbstract(Context context) throws MatrixException {
        return _entity.isAbstract(context);
    }

    /**
   * @return true if the type may have subtypes
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean isSpecializable(Context context) throws MatrixException {
        return _entity.isSpecializable(context);
    }

    /**
   * Indicates whether this entity supports the given custom event
     * @param eventName the name of the event
   * @return true if the custom event is implemented, false otherwise
     */
    @Override
    public boolean supportsCustomEvent(Context context, String eventName) throws MatrixException {
        // The event name is passed on as given; the wrapper adds no check of its own.
        return _entity.supportsCustomEvent(context, eventName);
    }

    @Override
    public String getNameOptionalPrefix() {
        // Constant empty prefix that does not depend on the wrapped entity.
        return "";
    }

}
