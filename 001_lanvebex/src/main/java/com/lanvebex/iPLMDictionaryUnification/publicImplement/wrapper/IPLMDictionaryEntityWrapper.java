/*
 * Adapts a public dictionary entity to the unification entity interface and serves as the base for
 * the class, interface and path type wrappers. Scalar queries are forwarded to the held entity.
 * Attribute, property and volatile lists are rebuilt element by element into the matching
 * unification wrappers, and a null source list becomes an empty one. The parent is wrapped on
 * demand as a new plain entity wrapper. Customer exposition is fixed at PROGRAMMER, and custom
 * events are reported as unsupported whatever the event name.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicEntitySerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPropertySerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicVolatileSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryEntityWrapper implements IPLMDictionaryEntitySerializableItf {

	/**
	 * All forwarding goes through this reference. Subclasses pass their typed object here through
	 * super, so the inherited methods see the same entity.
	 */
	private IPLMDictionaryPublicEntitySerializableItf _entity;

	public IPLMDictionaryEntityWrapper(IPLMDictionaryPublicEntitySerializableItf entity) {
		_entity = entity;
	}

	@Override
	public List<IPLMDictionaryAttributeSerializableItf> getAttributes(Context context, boolean includeInherited) throws MatrixException {
		List<IPLMDictionaryAttributeSerializableItf> attributes = new ArrayList<>();
		List<IPLMDictionaryPublicAttributeSerializableItf> publicAttributes = _entity.getAttributes(context, includeInherited);
		if (publicAttributes == null) {
			return attributes;
		}

		for (IPLMDictionaryPublicAttributeSerializableItf publicAttribute : publicAttributes) {
			attributes.add(new IPLMDictionaryAttributeWrapper(publicAttribute));
		}

		return attributes;
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
		return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
	}

	@Override
	public String getName() {
		return _entity.getName();
	}

	@Override
	public IPLMDictionaryEntitySerializableItf getParent(Context context) throws MatrixException {
		// A new wrapper is created on every call. It is a plain IPLMDictionaryEntityWrapper even
		// when the parent is a class, interface or path type, so subtype methods cannot be reached
		// through it. A null parent from the public entity is returned as null.
		IPLMDictionaryPublicEntitySerializableItf parent = _entity.getParent(context);
		if (parent != null) {
			return new IPLMDictionaryEntityWrapper(parent);
		}

		return null;
	}

	@Override
	public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException {
		List<IPLMDictionaryPropertySerializableItf> propertyList = new ArrayList<>();
		List<IPLMDictionaryPublicPropertySerializableItf> properties = _entity.getProperties(context);
		if (properties == null) {
			return propertyList;
		}

		for (IPLMDictionaryPublicPropertySerializableItf property : properties) {
			propertyList.add(new IPLMDictionaryPropertyWrapper(property));
		}

		return propertyList;
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException {
		return _entity.getPropertyValue(context, propertyName);
	}

	@Override
	public List<IPLMDictionaryVolatileSerializableItf> getVolatiles(Context context, boolean includeInherited) throws MatrixException {
		// Follows the same pattern as getAttributes: a null list becomes an empty list, and each
		// public volatile is wrapped in IPLMDictionaryVolatileWrapper in source order.
		List<IPLMDictionaryVolatileSerializableItf> volatiles = new ArrayList<>();
		List<IPLMDictionaryPublicVolatileSerializableItf> publicVolatiles = _entity.getVolatiles(context, includeInherited);
		if (publicVolatiles == null) {
			return volatiles;
		}

		for (IPLMDictionaryPublicVolatileSerializableItf publicVolatile : publicVolatiles) {
			volatiles.add(new IPLMDictionaryVolatileWrapper(publicVolatile));
		}

		return volatiles;
	}

	@Override
	public boolean isAbstract(Context context) throws MatrixException {
		return _entity.isAbstract(context);
	}

	@Override
	public boolean isSpecializable(Context context) throws MatrixException {
		return _entity.isSpecializable(context);
	}

	@Override
	public boolean supportsCustomEvent(Context context, String event) throws MatrixException {
		// Returns false for any event name, including null, without consulting the wrapped entity.
		return false;
	}

	@Override
	public String getNameOptionalPrefix() {
		return _entity.getNameOptionalPrefix();
	}

}
