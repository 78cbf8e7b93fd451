/*
 * Translates dictionary JSON definitions of types, relationships and interfaces into search index
 * configuration changes on a ConfigModeler. Each visit callback first skips an entry whose
 * FirstOOTB value equals its own name. For every other entry it adds or removes a field group
 * named after the entry, then passes each attribute to visitAttribute, which rebuilds one indexed
 * field with its data type, predicate and search flags. All callbacks share the one modeler held
 * by the instance, so changes build up until done hands it back; the newVisitor variant also
 * commits it to the database at that point. newConfigModeler supplies a modeler that records the
 * calls it receives and writes that record to the log at commit time.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.util.JsonUtilities;
import com.matrixone.search.index.ConfigModeler;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringWriter;
import java.util.Map.Entry;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPLMDictionaryJsonConfigXmlifier implements IPLMDictionaryJsonVisitor<ConfigModeler> {
	private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryJsonConfigXmlifier.class);
	/**
	 * Returns a ConfigModeler subclass in which each overridden mutator appends a cm.method("arg",
	 * ...) line to a private buffer, then delegates to the superclass and returns its result. The
	 * buffer is never cleared, so each commit logs every recorded call made on this instance since
	 * it was created.
	 */
	public static ConfigModeler newConfigModeler(Context context) throws MatrixException {
		return new ConfigModeler(context) {
			// Starts with a newline so the logged record begins on its own line, after the log
			// message text.
			StringWriter logs = new StringWriter().append("\n");

			@SuppressWarnings("hiding")
			@Override
			public boolean setBOTYPEAttribute(String app, String boType, String attribute, String type) {
				// Arguments are written between quotes exactly as given; a null argument appears
				// as the text null inside the quotes.
				logs.append("cm.setBOTYPEAttribute(\"").append(app).append("\", \"").append(boType)
						.append("\", \"").append(attribute).append("\", \"").append(type).append("\");\n");
				return super.setBOTYPEAttribute(app, boType, attribute, type);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean setRELTYPEAttribute(String app, String rel, String attribute, String type) {
				logs.append("cm.setRELTYPEAttribute(\"").append(app).append("\", \"").append(rel).append("\", \"")
						.append(attribute).append("\", \"").append(type).append("\");\n");
				return super.setRELTYPEAttribute(app, rel, attribute, type);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean setBOFieldAttribute(String app, String boType, String fieldName, String attribute,
					String aValue) {
				logs.append("cm.setBOFieldAttribute(\"").append(app).append("\", \"").append(boType).append("\", \"")
						.append(fieldName).append("\", \"").append(attribute).append("\", \"").append(aValue)
						.append("\");\n");
				return super.setBOFieldAttribute(app, boType, fieldName, attribute, aValue);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean setRELFieldAttribute(String app, String boType, String fieldName, String attribute,
					String aValue) {
				logs.append("cm.setRELFieldAttribute(\"").append(app).append("\", \"").append(boType).append("\", \"")
						.append(fieldName).append("\", \"").append(attribute).append("\", \"").append(aValue)
						.append("\");\n");
				return super.setRELFieldAttribute(app, boType, fieldName, attribute, aValue);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addBOType(String app, String typeName, String keyField, String image, String attribute) {
				logs.append("cm.addBOType(\"").append(app).append("\", \"").append(typeName).append("\", \"")
						.append(keyField).append("\", \"").append(image).append("\", \"").append(attribute)
						.append("\");\n");
				return super.addBOType(app, typeName, keyField, image, attribute);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addRELType(String app, String typeName, String keyField, String image, String attribute) {
				logs.append("cm.addRELType(\"").append(app).append("\", \"").append(typeName).append("\", \"")
						.append(keyField).append("\", \"").append(image).append("\", \"").append(attribute)
						.append("\");\n");
				return super.addRELType(app, typeName, keyField, image, attribute);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addRELField(String app, String typeName, String aliasName, String aLabel, String dataType,
					boolean includeInGrammar, String standardName) {
				// The boolean is written without quotes, so the logged line reads like a Java call
				// with a literal true or false.
				logs.append("cm.addRELField(\"").append(app).append("\", \"").append(typeName).append("\", \"")
						.append(aliasName).append("\", \"").append(aLabel).append("\", \"").append(dataType)
						.append("\", ").append(Boolean.toString(includeInGrammar)).append(", \"").append(standardName)
						.append("\");\n");
				return super.addRELField(app, typeName, aliasName, aLabel, dataType, includeInGrammar, standardName);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addBOField(String app, String typeName, String aliasName, String aLabel, String dataType,
					boolean includeInGrammar, String standardName) {
				logs.append("cm.addBOField(\"").append(app).append("\", \"").append(typeName).append("\", \"")
						.append(aliasName).append("\", \"").append(aLabel).append("\", \"").append(dataType)
						.append("\", ").append(Boolean.toString(includeInGrammar)).append(", \"").append(standardName)
						.append("\");\n");
				return super.addBOField(app, typeName, aliasName, aLabel, dataType, includeInGrammar, standardName);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addBOTypeField(String app, String typeName, String aliasName, String field) {
				logs.append("cm.addBOField(\"").append(app).append("\", \"").append(typeName).append("\", \"")
						.append(aliasName).append("\", \"").append(field).append("\");\n");
				return super.addBOTypeField(app, typeName, aliasName, field);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addRELTypeField(String app, String tag, String typeName, String field) {
				logs.append("cm.addRELTypeField(\"").append(app).append("\", \"").append(tag).append("\", \"")
						.append(typeName).append("\", \"").append(field).append("\");\n");
				return super.addRELTypeField(app, tag, typeName, field);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addFieldsToBOType(String scope, String typeName, String tag) throws MatrixException {
				logs.append("cm.addFieldsToBOType(\"").append(scope).append("\", \"").append(typeName).append("\", \"")
						.append(tag).append("\");\n");
				return super.addFieldsToBOType(scope, typeName, tag);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean addFieldsToRELType(String scope, String typeName, String tag) throws MatrixException {
				logs.append("cm.addFieldsToRELType(\"").append(scope).append("\", \"").append(typeName).append("\", \"")
						.append(tag).append("\");\n");
				return super.addFieldsToRELType(scope, typeName, tag);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean removeBOType(String scope, String typeName) {
				logs.append("cm.removeBOType(\"").append(scope).append("\", \"").append(typeName).append("\");\n");
				return super.removeBOType(scope, typeName);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean removeRELType(String scope, String typeName) {
				logs.append("cm.removeRELType(\"").append(scope).append("\", \"").append(typeName).append("\");\n");
				return super.removeRELType(scope, typeName);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean removeBOTypeFields(String scope, String typeName) {
				logs.append("cm.removeBOTypeFields(\"").append(scope).append("\", \"").append(typeName)
						.append("\");\n");
				return super.removeBOTypeFields(scope, typeName);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean removeRELTypeFields(String scope, String typeName) {
				logs.append("cm.removeRELTypeFields(\"").append(scope).append("\", \"").append(typeName)
						.append("\");\n");
				return super.removeRELTypeFields(scope, typeName);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean removeBOField(String scope, String typeName, String fieldAlias) {
				logs.append("cm.removeBOField(\"").append(scope).append("\", \"").append(typeName).append("\", \"")
						.append(fieldAlias).append("\");\n");
				return super.removeBOField(scope, typeName, fieldAlias);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean removeRELField(String scope, String typeName, String fieldAlias) {
				logs.append("cm.removeRELField(\"").append(scope).append("\", \"").append(typeName).append("\", \"")
						.append(fieldAlias).append("\");\n");
				return super.removeRELField(scope, typeName, fieldAlias);
			}

			@SuppressWarnings("hiding")
			@Override
			public boolean commitCustomToDB(Context aContext, boolean isForced) throws MatrixException {
				// Writes the whole record at info level before the commit is attempted, so it
				// appears even when the commit throws or returns false.
				logger.info("config.xml modifications - {}", logs);
				return super.commitCustomToDB(aContext, isForced);
			}
		};
	}

	/**
	 * Builds a visitor over a new recording modeler for the context's tenant. When doCommit is
	 * true, done commits the modeler with isForced false before returning it.
	 */
	public static IPLMDictionaryJsonVisitor<ConfigModeler> newVisitor(Context context, boolean doCommit) throws MatrixException {
		return new IPLMDictionaryJsonConfigXmlifier(newConfigModeler(context), context.getTenant()) {
			@Override
			public ConfigModeler done(String tenantID) {
				if (doCommit) try {
					logger.info("Commiting custom config.xml started");
					// A false result is only logged as an error; the modeler is still returned to
					// the caller.
					if(!super.configModeler.commitCustomToDB(context, false)) {
						logger.error("Commiting custom config.xml not run!!");						
					};
				} catch (MatrixException e) {
					logger.error("Commiting custom config.xml failed", e);
					// A MatrixException from the commit is logged and rethrown unchecked, because
					// done declares no checked exceptions.
					throw new RuntimeException(e);
				}
				return super.configModeler;
			}
		};
	}
	/**
	 * The single modeler that receives every change made by the visit callbacks; done returns this
	 * same instance.
	 */
	final private ConfigModeler configModeler;
	/**
	 * Tenant taken from the context; when it is non-empty, visitAttribute inserts it into every
	 * field alias prefix.
	 */
	final private String tenantID;

	IPLMDictionaryJsonConfigXmlifier(Context context) throws MatrixException {
		this(newConfigModeler(context), context.getTenant());
	}

	IPLMDictionaryJsonConfigXmlifier(ConfigModeler cm, String tenantID) {
		this.configModeler = cm;
		this.tenantID = tenantID;
	}

	/**
	 * Returns false in this class, so every visit takes the add path. A subclass can override it
	 * to send a type, relationship, interface or attribute down the removal path instead.
	 */
	protected boolean isDeleted(String kind, String name, JsonObject definition) {
		return false;
	}

	private boolean isOOTB(String name, JsonObject definition) {
		// An entry is skipped only when its FirstOOTB value equals its own name; when the key is
		// missing the value is an empty string, which matches no non-empty name.
		return IPLMDictionaryJsonObject.getJsonString("FirstOOTB", "", definition).equals(name);
	}

	@Override
	public void visitType(String typeName, JsonObject definition) {
		if (isOOTB(typeName, definition))
			return;
		// Field group that holds this type's attribute fields; for example, type Part gets the
		// group Part_Field.
		String typeField = typeName + "_Field";
		String scope = "*";
		// Removal drops both the type entry and its field group.
		if (isDeleted("Type", typeName, definition)) {
			configModeler.removeBOType(scope, typeName);
			configModeler.removeBOTypeFields(scope, typeField);
		} else {
			// Registers the type with its field group as key field and sets its inheritfields
			// attribute to true. It then creates the group, before the attribute fields are added
			// into it.
			configModeler.addBOType(scope, typeName, typeField, "");
			configModeler.setBOTYPEAttribute(scope, typeName, "inheritfields", "true");
			configModeler.addBOTypeField(scope, typeField, null);
			// Attributes is optional; a type without it ends with an empty field group.
			JsonObject attributes = JsonUtilities.getJsonObject("Attributes", null, definition);
			if (attributes != null) {
				for (Entry<String, JsonValue> attribute : attributes.entrySet()) {
					visitAttribute(typeField, "bo.", false, typeName, attribute.getKey(), attribute.getValue());
				}
			}
		}
	}

	@Override
	public void visitRelationship(String typeName, JsonObject definition) {
		if (isOOTB(typeName, definition))
			return;
		String typeField = typeName + "_Field";
		String scope = "*";
		if (isDeleted("Relationship", typeName, definition)) {
			configModeler.removeRELType(scope, typeName);
			configModeler.removeRELTypeFields(scope, typeField);
		} else {
			configModeler.addRELType(scope, typeName, typeField, "");
			configModeler.setRELTYPEAttribute(scope, typeName, "inheritfields", "true");
			configModeler.addRELTypeField(scope, typeField, null);
			JsonObject attributes = JsonUtilities.getJsonObject("Attributes", null, definition);
			if (attributes != null) {
				for (Entry<String, JsonValue> attribute : attributes.entrySet()) {
					// Relationship attributes take the ro. prefix and relType true, so
					// visitAttribute writes relationship fields rather than object fields.
					visitAttribute(typeField, "ro.", true, typeName, attribute.getKey(), attribute.getValue());
				}
			}
		}
	}

	@Override
	public void visitInterface(String typeName, JsonObject definition) {
		if (isOOTB(typeName, definition))
			return;
		// Attributes is read once and used by both the object block and the relationship block
		// below.
		JsonObject attributes = JsonUtilities.getJsonObject("Attributes", null, definition);
		{
			// An interface owns two field groups, for example Costing_Field for objects and
			// Costing_RELFIELD for relationships, and each is handled by its own block below.
			String boTypeField = typeName + "_Field";
			String relTypeField = typeName + "_RELFIELD";
			String scope = "*";
			{
				JsonArray types = IPLMDictionaryJsonObject.getJsonArray("InheritedScopeTypes", null, definition);
				// If no object types are listed, the interface's object field group is removed
				// instead of filled.
				if (isDeleted("Interface", typeName, definition) || types == null || types.isEmpty()) {
					try {
						configModeler.removeBOTypeFields(scope, boTypeField);
					} catch (NullPointerException npe) {
						// no fields registered for this interface
					}
				} else {
					// Attaches the interface's field group to each listed type; each element must
					// be a JSON string, or the cast throws. A failure from the modeler is printed
					// and rethrown unchecked, which stops the forEach at that type.
					types.forEach(t -> {
						String type = ((JsonString) t).getString();
						try {
							configModeler.addFieldsToBOType(scope, type, boTypeField);
						} catch (Exception e) {
							System.out.println("<<Attribute in Interface.specIndex>>: ERROR<< Exception raised while processing Type Attribute '" + type + "'");
							e.printStackTrace();
							throw new RuntimeException(e);
						}
					});
					// After the attach step, the group itself is created and filled with attribute
					// fields prefixed itf.
					configModeler.addBOTypeField(scope, boTypeField, null);
					if (attributes != null) {
						for (Entry<String, JsonValue> attribute : attributes.entrySet()) {
							visitAttribute(boTypeField, "itf.", false, typeName, attribute.getKey(), attribute.getValue());
						}
					}
				}
			}
			{
				// Same steps for relationships, driven by InheritedScopeRelationships, so an
				// interface can end with object fields, relationship fields, both or neither.
				JsonArray types = IPLMDictionaryJsonObject.getJsonArray("InheritedScopeRelationships", null, definition);
				if (isDeleted("Interface", typeName, definition) || types == null || types.isEmpty()) {					
					try {
						configModeler.removeRELTypeFields(scope, relTypeField);
					} catch (NullPointerException npe) {
						// no fields registered for this interface
					}
				} else {
					types.forEach(t -> {
						String type = ((JsonString) t).getString();
						try {
							configModeler.addFieldsToRELType(scope, type, relTypeField);
						} catch (Exception e) {
							System.out.println("<<Attribute in Interface.specIndex>>: ERROR<< Exception raised while processing Relationship Attribute '" + type + "'");
							e.printStackTrace();
							throw new RuntimeException(e);
						}
					});
					configModeler.addRELTypeField(scope, relTypeField, null);
					if (attributes != null) {
						for (Entry<String, JsonValue> attribute : attributes.entrySet()) {
							visitAttribute(relTypeField, "itf.", true, typeName, attribute.getKey(), attribute.getValue());
						}
					}
				}

			}
		}
	}

	/**
	 * Rebuilds one attribute's field in the given group. Example: scope Part, attribute Weight,
	 * Local absent, Type Real, Indexation true, SixWPredicate absent, prefix bo., tenant T1. This
	 * gives name Part.Weight, alias attribute[Part.Weight], field bo.T1.Part.Weight, data type
	 * DOUBLE, sixw false and sixw attribute ds6wg:Part.Weight.
	 */
	public void visitAttribute(String typeField, String prefix, boolean relType, String scopeName,
			String attributeName, JsonValue value) {
		// Local defaults to true, so the owner's name qualifies the attribute name unless Local is
		// explicitly false.
		boolean local = JsonUtilities.getJsonBoolean("Local", Boolean.TRUE, value).booleanValue();
		String name = local ? (scopeName + "." + attributeName) : attributeName;
		String alias = "attribute[" + name + "]";
		String appScope = "*";
		String dataType = null;
		String type = JsonUtilities.getJsonString("Type", "", value);
		String predicate = JsonUtilities.getJsonString("SixWPredicate", "", value);
		boolean fts = JsonUtilities.getJsonBoolean("Indexation", Boolean.FALSE, value);
		// sixw needs both a non-empty SixWPredicate and Indexation true; otherwise the sixw
		// attribute falls back to ds6wg: plus the name.
		boolean sixw = predicate != null && !predicate.isEmpty() && fts;
		// Chosen before the type switch, so a Real or Double attribute that has a predicate still
		// records that predicate, even though its sixw flag is cleared below.
		String predicateOrName = sixw ? predicate : ("ds6wg:" + name);
		// A missing or unrecognised Type maps to STRING.
		switch (type) {
			case "Boolean":
				dataType = "BOOLEAN";
				break;
			case "Date":
				dataType = "DATE";
				break;
			case "Integer":
				dataType = "NUM";
				break;
			case "Real":
			case "Double":
				dataType = "DOUBLE";
				sixw = false;
				break;
			default:
				dataType = "STRING";
		}
		// The tenant goes between the kind prefix and the name, so itf. becomes itf.T1.; prefix is
		// a parameter copy, so the caller's string is unchanged.
		if (tenantID != null && !tenantID.isEmpty()) {
			prefix += tenantID + ".";
		}
		if (relType) {
			// The field is removed on every visit. A deleted attribute therefore ends with the
			// removal alone, and a kept one is re-added with its current settings. The cast
			// requires each attribute value to be a JSON object.
			configModeler.removeRELField(appScope, typeField, prefix + name);
            if (! isDeleted("Attribute", attributeName, (JsonObject) value)) {
			    // searchable and fts both carry the Indexation flag as text.
			    configModeler.addRELField(appScope, typeField, prefix + name, alias, dataType, sixw);
			    configModeler.setRELFieldAttribute(appScope, typeField, prefix + name, "sixw", predicateOrName);
			    configModeler.setRELFieldAttribute(appScope, typeField, prefix + name, "fts", Boolean.toString(fts));
			    configModeler.setRELFieldAttribute(appScope, typeField, prefix + name, "searchable",
					    Boolean.toString(fts));
            }
		} else {
			configModeler.removeBOField(appScope, typeField, prefix + name);
            if (! isDeleted("Attribute", attributeName, (JsonObject) value)) {
			    configModeler.addBOField(appScope, typeField, prefix + name, alias, dataType, sixw);
			    configModeler.setBOFieldAttribute(appScope, typeField, prefix + name, "sixw", predicateOrName);
			    configModeler.setBOFieldAttribute(appScope, typeField, prefix + name, "fts", Boolean.toString(fts));
			    configModeler.setBOFieldAttribute(appScope, typeField, prefix + name, "searchable",
					    Boolean.toString(fts));
            }
		}
	}

	/**
	 * Returns the shared modeler without committing; committing is left to the caller or to the
	 * newVisitor variant.
	 */
	@Override
	public ConfigModeler done(String tenantID) {
		return configModeler;
	}
}
