/*
 * Stand-in for the search-index update API (com.matrixone.search.index.IndexUpdateHelper): counts the objects or
 * connections of a type or interface in the ENOVIA store (MQL eval expr 'count TRUE'), and queues them to be crawled
 * again. The queue is kept in the store, as the JSON content of page SearchIndexCrawlQueue.json: {"Type.X": count, ...}.
 */
package com.matrixone.search.index;

import java.io.StringReader;

import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IndexUpdateHelper {
	private static final String CRAWL_QUEUE_PAGE = "SearchIndexCrawlQueue.json";

	private IndexUpdateHelper() {
	}

	/** The business objects (isBO) or connections of the type and its sub-types. */
	public static Long countObjectsForType(Context context, String type, boolean isBO) throws MatrixException {
		return count(context, isBO, type, null);
	}

	/** The business objects (isBO) or connections that carry the interface. */
	public static Long countObjectsForInterface(Context context, String itf, boolean isBO) throws MatrixException {
		return count(context, isBO, "*", "interface[" + itf + "]==TRUE");
	}

	public static void addObjectsForTypeToCrawl(Context context, String type, boolean isBO) throws MatrixException {
		queue(context, (isBO ? "Type." : "Relationship.") + type, countObjectsForType(context, type, isBO));
	}

	public static void addObjectsForIntefaceToCrawl(Context context, String itf, boolean isBO) throws MatrixException {
		queue(context, (isBO ? "TypeInterface." : "RelationshipInterface.") + itf, countObjectsForInterface(context, itf, isBO));
	}

	private static synchronized void queue(Context context, String key, long count) throws MatrixException {
		writeJsonPage(context, CRAWL_QUEUE_PAGE, Json.createObjectBuilder(readJsonPage(context, CRAWL_QUEUE_PAGE)).add(key, count).build());
	}

	/** The business objects (isBO) or connections of the type pattern that meet the where clause (none if null). */
	static long count(Context context, boolean isBO, String type, String where) throws MatrixException {
		String result;
		if (isBO)
			result = MqlUtil.mqlCommand(context, "eval expr '$1' on temp query bus '$2' '$3' '$4' where '$5'", "count TRUE", type, "*", "*", where == null ? "TRUE" : where);
		else if (where == null)
			result = MqlUtil.mqlCommand(context, "eval expr '$1' on query connection type '$2'", "count TRUE", type);
		else
			result = MqlUtil.mqlCommand(context, "eval expr '$1' on query connection type '$2' where '$3'", "count TRUE", type, where);
		return Long.parseLong(result);
	}

	/** The JSON content of the page, empty if there is no such page. */
	static JsonObject readJsonPage(Context context, String page) throws MatrixException {
		if (!pageExists(context, page))
			return JsonValue.EMPTY_JSON_OBJECT;
		try (JsonReader reader = Json.createReader(new StringReader(MqlUtil.mqlCommand(context, "print page $1 select content dump", page)))) {
			return reader.readObject();
		}
	}

	static void writeJsonPage(Context context, String page, JsonObject content) throws MatrixException {
		MqlUtil.mqlCommand(context, (pageExists(context, page) ? "modify" : "add") + " page $1 content '$2';", page, content.toString());
	}

	private static boolean pageExists(Context context, String page) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		return mql.executeCommand(context, "list page $1", page) && page.equalsIgnoreCase(mql.getResult().trim());
	}
}
