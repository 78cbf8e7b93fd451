/* Stand-in for the ENOVIA server's Java ADK (matrix.db.AttributeType): an attribute of the schema, read from the store. */
package matrix.db;

import matrix.util.MatrixException;

public class AttributeType {
	private final String _name;
	private boolean _open;
	private boolean _hidden;
	private boolean _multiVal;

	/** name: the attribute's name, "Owner.name" for a local attribute. */
	public AttributeType(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public boolean isOpen() {
		return _open;
	}

	public void open(Context context) throws MatrixException {
		MqlObject attribute = Mql.get(context, "attribute", _name);
		_hidden = attribute.is("hidden");
		_multiVal = attribute.is("multivalue");
		_open = true;
	}

	/** string, integer, real, boolean or timestamp. */
	public String getDataType(Context context) throws MatrixException {
		return Mql.get(context, "attribute", _name).get("type");
	}

	public String getDefaultValue(Context context) throws MatrixException {
		return Mql.get(context, "attribute", _name).get("default");
	}

	/** Known once open. */
	public boolean isHidden() {
		return _hidden;
	}

	/** Known once open. */
	public boolean isMultiVal() {
		return _multiVal;
	}

	/** Every attribute of the schema, open. */
	public static AttributeTypeList getAttributeTypes(Context context, boolean update) throws MatrixException {
		AttributeTypeList list = new AttributeTypeList();
		for (String name : MqlInterpreter.names(context, "attribute")) {
			AttributeType attribute = new AttributeType(name);
			attribute.open(context);
			list.add(attribute);
		}
		return list;
	}
}
