/* Stand-in for the ENOVIA server's Java ADK (matrix.db.AttributeTypeList): a list of attributes. */
package matrix.db;

import java.util.ArrayList;

public class AttributeTypeList extends ArrayList<AttributeType> {
	private static final long serialVersionUID = 1L;
}
