/*
 * Stand-in for the ENOVIA server's UI framework (com.matrixone.apps.framework.ui.UINavigatorUtil): the icons of
 * the types, kept in the store as one page object a type, "typeIcons_<Type>.json", holding the JSON object
 * {"Type", "IconName", "IconSmall", "IconNormal", "IconLarge"}.
 */
package com.matrixone.apps.framework.ui;

import java.io.StringReader;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import matrix.db.Context;

public class UINavigatorUtil {
	private UINavigatorUtil() {
	}

	private static String page(String type) {
		return "typeIcons_" + type + ".json";
	}

	/** The icons of a type as a JSON object, "{}" when it has none. */
	public static String getTypeIconsEncoded(Context context, String type) throws FrameworkException {
		if (!page(type).equals(MqlUtil.mqlCommand(context, "list page $1", page(type))))
			return "{}";
		return MqlUtil.mqlCommand(context, "print page $1 select content dump", page(type));
	}

	public static void setTypeIconsEncoded(Context context, String json) throws FrameworkException {
		JsonObject icons;
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			icons = reader.readObject();
		}
		// "Type" holds the symbolic name the library writes (type_X, relationship_X, interface_X)
		String type = icons.getString("Type").replaceFirst("^(type|relationship|interface)_", "");
		String command = page(type).equals(MqlUtil.mqlCommand(context, "list page $1", page(type)))
				? "modify page $1 content $2" : "add page $1 content $2";
		MqlUtil.mqlCommand(context, command, page(type), json);
	}
}
