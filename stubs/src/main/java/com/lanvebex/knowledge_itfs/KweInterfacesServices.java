/*
 * Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.KweInterfacesServices): the entry to
 * its services. The engine is not rebuilt: instances keep the values set on them and values give back what they hold,
 * but no business rule is deployed, so every computation service answers NO_RULE (the callers only read the outputs of a
 * service that answered 0, and otherwise fall back).
 */
package com.lanvebex.knowledge_itfs;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class KweInterfacesServices {
	/** The answer of a computation service for which no rule is deployed. */
	static final int NO_RULE = -2;

	private static final IKweDictionary _dictionary = (context, name) -> new KweType(name);

	private static final IKweValueFactory _valueFactory = new IKweValueFactory() {
		@Override
		public IKweValue createString(Context context, String value) {
			return new KweValue(value);
		}

		@Override
		public IKweValue createBoolean(Context context, boolean value) {
			return new KweValue(Boolean.valueOf(value));
		}

		@Override
		public IKweInstance createInstanceFromType(Context context, IKweType type, String name) {
			return new KweInstance();
		}
	};

	private static final IKweBRServices _brServices = new IKweBRServices() {
		@Override
		public IKweInstance generateContext(Context context, String inference, String operationId, String user,
				String role, String project, String organization) {
			return new KweInstance();
		}

		@Override
		public int executeComputationService(Context context, String operationId, IKweInstance fact,
				IKweInstance ruleContext) {
			return NO_RULE;
		}
	};

	private KweInterfacesServices() {
	}

	public static IKweBRServices getBRServices() {
		return _brServices;
	}

	public static IKweDictionary getKweDictionary() {
		return _dictionary;
	}

	public static IKweValueFactory getKweValueFactory() {
		return _valueFactory;
	}

	private record KweType(String name) implements IKweType {
	}

	private static final class KweInstance implements IKweInstance, IKweDynamicAttributes {
		private final Map<String, IKweValue> _values = new HashMap<>();

		@Override
		public IKweValue getValue(Context context, String attribute) {
			return _values.get(attribute);
		}

		@Override
		public void setValue(Context context, String attribute, IKweValue value) {
			_values.put(attribute, value);
		}

		/** Nothing to declare: an instance takes a value for any attribute. */
		@Override
		public void addAttribute(String attribute, IKweType type) {
		}
	}

	private static final class KweValue implements IKweValue {
		private final Object _value;

		KweValue(Object value) {
			_value = value;
		}

		@Override
		public String stringValue() throws KweValueException {
			if (_value instanceof String)
				return (String) _value;
			throw new KweValueException("Not a string: " + _value);
		}

		@Override
		public Object instanceValue() throws KweValueException {
			if (_value instanceof IKweList || _value instanceof IKweInstance)
				return _value;
			throw new KweValueException("Not a list nor an instance: " + _value);
		}
	}
}
