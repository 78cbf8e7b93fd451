/*
 * Stand-in for the ENOVIA server (not part of the ADK's API): the MQL interpreter of the in-memory store (Mql).
 * It answers the command shapes the library sends, computed from the store, in the layouts its callers parse:
 * - list KIND [tenantonly] [PATTERN] [where EXPR] [select S...] [dump [SEP|json|tcl]]; list property name N [value V]
 * - print KIND NAME [select S...] [dump [SEP|json|tcl]] (no select: the whole definition); print system NAME
 * - add|modify|delete KIND NAME clauses; enable|disable uniquekey NAME; set system NAME value V
 * - add bus TYPE NAME REV ...; add connection REL from T N R to T N R; modify bus|connection ID add|remove interface I
 * - eval expr 'count EXPR' on temp query bus T N R|query connection type T [where W]; run FILE; version admin
 * "escape" before a command lets backslashes quote characters inside quoted words; $1...$n are the arguments.
 */
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import matrix.util.MatrixException;

final class MqlInterpreter {
	/** Features that read TRUE or FALSE. */
	private static final Set<String> BOOLEANS = Set.of("abstract", "custom", "hasdefault", "resetonclone",
			"resetonrevision", "multiline", "multivalue", "hidden", "enabled", "global", "lowobjectcount", "isamethod",
			"iswizardprogram", "doesuseinterface", "isjavaprogram", "ismqlprogram", "iseklprogram");
	/** Words that take one value. */
	private static final Set<String> VALUES = Set.of("description", "default", "maxlength", "sequence", "content",
			"value", "fullname", "host", "path", "tenant", "dimension", "policy", "vault", "current");
	private static final Set<String> FIELD_END = Set.of("description", "property", "global", "type", "relationship",
			"interface", "add", "remove");
	private static final Map<String, String> KINDS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		for (String kind : new String[] { "type", "relationship", "interface", "attribute", "pathtype", "package",
				"program", "page", "policy", "vault", "person", "role", "expression", "uniquekey", "dimension", "system", "bus",
				"connection" })
			KINDS.put(kind, kind);
		KINDS.put("relation", "relationship");
		KINDS.put("prog", "program");
	}

	private final Context _context;

	MqlInterpreter(Context context) {
		_context = context;
	}

	// ---- the words of a command --------------------------------------------------------------------------------

	/** The words of a command, a quoted word as one; the cursor the commands read them with. */
	private static final class Words {
		final List<String> words;
		int next;

		Words(List<String> words) {
			this.words = words;
		}

		boolean has() {
			return next < words.size();
		}

		String peek() {
			return has() ? words.get(next) : "";
		}

		String next() throws MatrixException {
			if (!has())
				throw error("incomplete command: " + String.join(" ", words));
			return words.get(next++);
		}

		boolean nextIs(String word) {
			if (has() && words.get(next).equalsIgnoreCase(word)) {
				next++;
				return true;
			}
			return false;
		}

		void expect(String word) throws MatrixException {
			if (!nextIs(word))
				throw error("'" + word + "' expected instead of '" + peek() + "'");
		}
	}

	static MatrixException error(String message) {
		return new MatrixException("Error: #1900068: " + message);
	}

	/** Splits MQL text into commands (ended by ';'); '#' starts a comment line. */
	static List<List<String>> commands(String text) throws MatrixException {
		List<List<String>> commands = new ArrayList<>();
		List<String> words = new ArrayList<>();
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == ';') {
				if (!words.isEmpty())
					commands.add(words);
				words = new ArrayList<>();
				i++;
			} else if (Character.isWhitespace(c))
				i++;
			else if (c == '#' && words.isEmpty())
				while (i < n && text.charAt(i) != '\n')
					i++;
			else if (c == '\'' || c == '"') {
				boolean escape = !words.isEmpty() && words.get(0).equalsIgnoreCase("escape");
				StringBuilder word = new StringBuilder();
				for (i++; i < n && text.charAt(i) != c; i++) {
					if (escape && text.charAt(i) == '\\' && i + 1 < n)
						i++;
					word.append(text.charAt(i));
				}
				if (i >= n)
					throw error("quote not closed: " + text);
				i++;
				words.add(word.toString());
			} else {
				int start = i, depth = 0;
				for (; i < n; i++) {
					char d = text.charAt(i);
					if (d == '[')
						depth++;
					else if (d == ']')
						depth--;
					else if (depth <= 0 && (Character.isWhitespace(d) || d == ';' || d == '\'' || d == '"'))
						break;
				}
				words.add(text.substring(start, i));
			}
		}
		if (!words.isEmpty())
			commands.add(words);
		return commands;
	}

	private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

	private static List<String> substitute(List<String> words, List<String> args) {
		if (args == null || args.isEmpty())
			return words;
		List<String> result = new ArrayList<>();
		for (String word : words) {
			Matcher m = ARGUMENT.matcher(word);
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				int index = Integer.parseInt(m.group(1)) - 1;
				m.appendReplacement(sb, Matcher.quoteReplacement(index < args.size() ? args.get(index) : m.group()));
			}
			m.appendTail(sb);
			result.add(sb.toString());
		}
		return result;
	}

	// ---- entry points ----------------------------------------------------------------------------------------------

	String execute(String command, List<String> args) throws MatrixException {
		StringBuilder out = new StringBuilder();
		for (List<String> words : commands(command))
			out.append(run(new Words(substitute(words, args))));
		return out.toString();
	}

	/** Runs the commands of a script; the error of the first that fails, "" when all ran. */
	String runScript(String script) {
		try {
			for (List<String> words : commands(script))
				run(new Words(words));
		} catch (MatrixException e) {
			return e.getMessage();
		}
		return "";
	}

	private String run(Words w) throws MatrixException {
		try {
			return command(w);
		} catch (RuntimeException e) {
			throw error("cannot run '" + String.join(" ", w.words) + "': " + e);
		}
	}

	private String command(Words w) throws MatrixException {
		w.nextIs("escape");
		String verb = w.next().toLowerCase();
		switch (verb) {
		case "list":
			return list(w);
		case "print":
			return print(w);
		case "add":
			add(w);
			return "";
		case "modify":
		case "mod":
			modify(w);
			return "";
		case "delete":
			delete(w);
			return "";
		case "enable":
		case "disable":
			admin(kind(w.next()), w.next()).set("enabled", verb.equals("enable") ? "TRUE" : "FALSE");
			return "";
		case "set":
			setSystem(w);
			return "";
		case "eval":
			return eval(w);
		case "run":
			return runFile(w.next());
		case "version":
			w.expect("admin");
			return version();
		default:
			throw error("unknown command '" + verb + "'");
		}
	}

	// ---- store helpers -------------------------------------------------------------------------------------------

	private static String kind(String word) throws MatrixException {
		String kind = KINDS.get(word);
		if (kind == null)
			throw error("unknown kind '" + word + "'");
		return kind;
	}

	private MqlObject admin(String kind, String name) throws MatrixException {
		return Mql.get(_context, kind, name);
	}

	/** How a package lists its members ("type X", "UniqueKey X", "Path X", ...). */
	private static String memberLabel(String kind) {
		return kind.equals("uniquekey") ? "UniqueKey" : kind.equals("pathtype") ? "Path" : kind;
	}

	private static String header(MqlObject o) {
		switch (o.kind) {
		case "type":
			return "business type " + o.name;
		case "relationship":
		case "attribute":
		case "interface":
			return o.kind + " type " + o.name;
		case "bus":
			return "business object " + o.get("type") + " " + o.get("name") + " " + o.get("revision");
		default:
			return o.kind + " " + o.name;
		}
	}

	private static boolean matches(String pattern, String name) {
		for (String one : pattern.split(",")) {
			String regex = Pattern.quote(one.trim()).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			if (name.matches(regex))
				return true;
		}
		return false;
	}

	static List<String> names(Context context, String kind) throws MatrixException {
		synchronized (Mql.class) {
			Mql.checkConnected();
			return new ArrayList<>(Mql.all(kind).keySet());
		}
	}

	static List<String> children(Context context, String kind, String name) throws MatrixException {
		synchronized (Mql.class) {
			Mql.get(context, kind, name);
			return childrenOf(kind, name);
		}
	}

	private static List<String> childrenOf(String kind, String name) {
		List<String> children = new ArrayList<>();
		for (MqlObject o : Mql.all(kind).values())
			if (o.list("derived").contains(name))
				children.add(o.name);
		return children;
	}

	private static List<String> ancestors(MqlObject o) {
		List<String> ancestors = new ArrayList<>();
		for (MqlObject p = o; p != null && !p.get("derived").isEmpty() && !ancestors.contains(p.get("derived"));) {
			ancestors.add(p.get("derived"));
			p = Mql.find(o.kind, p.get("derived"));
		}
		return ancestors;
	}

	private static List<String> descendants(MqlObject o) {
		List<String> result = new ArrayList<>();
		for (MqlObject c : Mql.all(o.kind).values())
			if (ancestors(c).contains(o.name))
				result.add(c.name);
		return result;
	}

	/** The package of an admin object: the one that lists it as a member. */
	private static String packageOf(String kind, String name) {
		String member = memberLabel(kind) + " " + name;
		for (MqlObject p : Mql.all("package").values())
			if (p.list("member").contains(member))
				return p.name;
		return "";
	}

	/** The attributes (keys "Owner.name" or "name") of a type, relationship or interface, inherited ones first. */
	private static List<String> attributes(MqlObject o, boolean inherited) {
		List<String> keys = new ArrayList<>();
		if (inherited) {
			List<String> ancestors = ancestors(o);
			for (int i = ancestors.size() - 1; i >= 0; i--) {
				MqlObject a = Mql.find(o.kind, ancestors.get(i));
				if (a != null)
					keys.addAll(a.list("attribute"));
			}
		}
		keys.addAll(o.list("attribute"));
		return keys;
	}

	private static String shortName(String attributeKey) {
		MqlObject a = Mql.find("attribute", attributeKey);
		return a == null || a.get("owner").isEmpty() ? attributeKey : attributeKey.substring(a.get("owner").length() + 1);
	}

	// ---- selects -------------------------------------------------------------------------------------------------

	/** The values a select gives on an object, each with the key that names it in block and JSON output. */
	static List<String> select(Context context, MqlObject o, String select) throws MatrixException {
		synchronized (Mql.class) {
			List<String> values = new ArrayList<>();
			for (String[] pair : select(o, select))
				values.add(pair[1]);
			return values;
		}
	}

	private static List<String[]> select(MqlObject o, String select) throws MatrixException {
		List<String[]> pairs = new ArrayList<>();
		if (select.contains("==") || select.contains("!=")) {
			pairs.add(new String[] { select, where(o, select) ? "TRUE" : "FALSE" });
			return pairs;
		}
		String base = select, arg = null, sub = null;
		int open = select.indexOf('[');
		if (open >= 0) {
			int close = select.indexOf(']', open);
			base = select.substring(0, open);
			arg = select.substring(open + 1, close);
			if (close + 1 < select.length() && select.charAt(close + 1) == '.')
				sub = select.substring(close + 2);
		} else if (select.indexOf('.') > 0) {
			base = select.substring(0, select.indexOf('.'));
			sub = select.substring(select.indexOf('.') + 1);
		}
		base = base.toLowerCase();
		sub = sub == null ? null : sub.toLowerCase();
		List<String> values = new ArrayList<>();
		switch (base) {
		case "name":
			values.add(o.features.containsKey("name") ? o.get("name") : o.name);
			break;
		case "id":
			values.add(o.name);
			break;
		case "property":
			for (Map.Entry<String, MqlObject.Property> e : o.properties.entrySet()) {
				MqlObject.Property p = e.getValue();
				if (arg != null && !arg.equals(e.getKey()))
					continue;
				String key = arg == null && sub != null ? "property[" + e.getKey() + "]." + sub : select;
				if (sub == null) {
					String entry = e.getKey() + (p.toKind == null ? "" : " to " + p.toKind + " " + p.toName);
					pairs.add(new String[] { key, p.value == null ? entry : entry + " value " + p.value });
				} else if (sub.equals("value"))
					pairs.add(new String[] { key, p.value == null ? "" : p.value });
				else if (sub.equals("name"))
					pairs.add(new String[] { key, e.getKey() });
				else if (sub.equals("to") && p.toKind != null)
					pairs.add(new String[] { key, p.toKind + " " + p.toName });
			}
			return pairs;
		case "attribute":
		case "immediateattribute":
			for (String key : attributes(o, base.equals("attribute"))) {
				MqlObject a = Mql.find("attribute", key);
				String name = shortName(key);
				if (arg != null && !arg.equals(key) && !arg.equals(name))
					continue;
				values.add("owner".equals(sub) ? (a == null ? "" : a.get("owner")) : name);
			}
			break;
		case "immediatederivative":
			values.addAll(childrenOf(o.kind, o.name));
			break;
		case "derivative":
			values.addAll(descendants(o));
			break;
		case "kindof":
			values.add(arg.equals(o.name) || ancestors(o).contains(arg) ? "TRUE" : "FALSE");
			break;
		case "type.kindof": // on a business object or connection: its type is arg or derives from it
			values.add(ofType(o.kind, arg, o) ? "TRUE" : "FALSE");
			break;
		case "package":
			values.add(packageOf(o.kind, o.name));
			break;
		case "owner":
			if ("package".equals(sub))
				values.add(o.get("owner").isEmpty() ? "" : packageOf(o.get("ownerkind"), o.get("owner")));
			else
				values.add(o.get("owner"));
			break;
		case "current.access":
			MqlObject policy = Mql.find("policy", o.get("policy"));
			List<String> access = policy == null ? List.of("all") : policy.list("access");
			values.add(access.contains("all") || access.contains(arg) ? "TRUE" : "FALSE");
			break;
		case "unit":
			if (arg == null)
				values.addAll(o.list("unit"));
			else
				values.addAll(o.list("unit[" + arg + "]." + sub));
			break;
		default:
			if (arg != null)
				values.add(o.list(base).contains(arg) ? "TRUE" : "FALSE");
			else if (BOOLEANS.contains(base))
				values.add(o.is(base) ? "TRUE" : "FALSE");
			else
				values.addAll(o.list(base));
		}
		for (String value : values)
			pairs.add(new String[] { select, value });
		return pairs;
	}

	// ---- where expressions ----------------------------------------------------------------------------------------

	private static final Pattern WHERE_WORD = Pattern
			.compile("\\s*(==|!=|&&|\\|\\||!|\\(|\\)|'[^']*'|\"[^\"]*\"|(?:[^\\s=!&|()'\"\\[]|\\[[^\\]]*\\])+)");

	/** Evaluates a where expression (==, !=, matchlist, &&/AND, ||/OR, !/NOT, parentheses) on an object. */
	private static boolean where(MqlObject o, String expression) throws MatrixException {
		// This stub's where expressions know only ==, !=, matchlist, the logical operators and
		// parentheses; an operator such as ~~, <, > or smatch ends the scan early and raises "bad
		// where expression". MQL accepts those operators.
		List<String> words = new ArrayList<>();
		Matcher m = WHERE_WORD.matcher(expression);
		int end = 0;
		while (m.find() && m.start() == end) {
			words.add(m.group(1));
			end = m.end();
		}
		if (!expression.substring(end).isBlank())
			throw error("bad where expression: " + expression);
		Words w = new Words(words);
		boolean result = or(o, w);
		if (w.has())
			throw error("bad where expression: " + expression);
		return result;
	}

	private static boolean or(MqlObject o, Words w) throws MatrixException {
		boolean result = and(o, w);
		while (w.nextIs("||") || w.nextIs("OR"))
			result = and(o, w) | result;
		return result;
	}

	private static boolean and(MqlObject o, Words w) throws MatrixException {
		boolean result = not(o, w);
		while (w.nextIs("&&") || w.nextIs("AND"))
			result = not(o, w) & result;
		return result;
	}

	private static String literal(String word) {
		return word.length() >= 2 && (word.charAt(0) == '\'' || word.charAt(0) == '"') ? word.substring(1, word.length() - 1) : word;
	}

	private static boolean not(MqlObject o, Words w) throws MatrixException {
		if (w.nextIs("!") || w.nextIs("NOT"))
			return !not(o, w);
		if (w.nextIs("(")) {
			boolean result = or(o, w);
			w.expect(")");
			return result;
		}
		String left = w.next();
		if (left.equalsIgnoreCase("TRUE") || left.equalsIgnoreCase("FALSE"))
			return left.equalsIgnoreCase("TRUE");
		List<String> values = new ArrayList<>();
		for (String[] pair : select(o, left))
			values.add(pair[1]);
		if (values.isEmpty())
			values.add("");
		if (w.nextIs("==") || w.nextIs("!=")) {
			boolean equal = w.words.get(w.next - 1).equals("==");
			String right = literal(w.next());
			if (left.matches("(?i)property\\[[^\\]]*\\]") && (right.equalsIgnoreCase("TRUE") || right.equalsIgnoreCase("FALSE")))
				values = List.of(values.get(0).isEmpty() ? "FALSE" : "TRUE"); // a property as a boolean: it is there
			boolean found = false;
			for (String value : values)
				found |= value.equals(right) || (right.equalsIgnoreCase("TRUE") || right.equalsIgnoreCase("FALSE")) && value.equalsIgnoreCase(right);
			return found == equal;
		}
		if (w.nextIs("matchlist")) {
			String list = literal(w.next());
			String separator = literal(w.next());
			for (String item : list.split(Pattern.quote(separator)))
				if (values.contains(item))
					return true;
			return false;
		}
		return values.stream().anyMatch("TRUE"::equalsIgnoreCase);
	}

	/** An object or connection of the type pattern: its own type or one it derives from matches it. */
	private static boolean ofType(String kind, String type, MqlObject o) {
		MqlObject own = Mql.find(kind.equals("bus") ? "type" : "relationship", o.get("type"));
		return matches(type, o.get("type")) || own != null && ancestors(own).stream().anyMatch(a -> matches(type, a));
	}

	static List<MqlObject> query(Context context, String kind, String type, String name, String revision,
			String where) throws MatrixException {
		synchronized (Mql.class) {
			Mql.checkConnected();
			List<MqlObject> result = new ArrayList<>();
			for (MqlObject o : Mql.all(kind).values())
				if (ofType(kind, type, o) && matches(name, kind.equals("bus") ? o.get("name") : o.name)
						&& (kind.equals("connection") || matches(revision, o.get("revision")))
						&& (where == null || where.isBlank() || where(o, where)))
					result.add(o);
			return result;
		}
	}

	// ---- output ---------------------------------------------------------------------------------------------------

	/** The selects of a command and how they are dumped (null: key = value lines). */
	private static final class Output {
		final List<String> selects = new ArrayList<>();
		String dump;
	}

	private static Output output(Words w) throws MatrixException {
		Output out = new Output();
		if (w.nextIs("select"))
			while (w.has() && !w.peek().equalsIgnoreCase("dump"))
				out.selects.add(w.next());
		if (w.nextIs("dump"))
			out.dump = w.has() ? w.next() : ",";
		if (w.has())
			throw error("unexpected '" + w.peek() + "'");
		return out;
	}

	private static String format(List<MqlObject> objects, Output out, boolean single) throws MatrixException {
		StringBuilder sb = new StringBuilder();
		if ("json".equalsIgnoreCase(out.dump)) {
			JsonArrayBuilder array = Json.createArrayBuilder();
			String one = null;
			for (MqlObject o : objects) {
				Map<String, List<String>> grouped = new LinkedHashMap<>();
				for (String select : out.selects)
					for (String[] pair : select(o, select))
						grouped.computeIfAbsent(pair[0], k -> new ArrayList<>()).add(pair[1]);
				JsonObjectBuilder data = Json.createObjectBuilder();
				grouped.forEach((key, values) -> {
					if (values.size() == 1)
						data.add(key, values.get(0));
					else
						data.add(key, Json.createArrayBuilder(values));
				});
				JsonObject element = Json.createObjectBuilder().add("selectdata", data).build();
				array.add(element);
				one = element.toString();
			}
			return (single && one != null ? one : array.build().toString()) + "\n";
		}
		for (MqlObject o : objects) {
			if ("tcl".equalsIgnoreCase(out.dump)) {
				sb.append('{');
				for (String select : out.selects) {
					List<String[]> pairs = select(o, select);
					sb.append(sb.charAt(sb.length() - 1) == '{' ? "{" : " {");
					if (pairs.isEmpty())
						sb.append("{}");
					for (int i = 0; i < pairs.size(); i++)
						sb.append(i == 0 ? "{" : " {").append(pairs.get(i)[1].replaceAll("([{}\\\\])", "\\\\$1")).append('}');
					sb.append('}');
				}
				sb.append("}\n");
			} else if (out.dump != null) {
				List<String> values = new ArrayList<>();
				for (String select : out.selects)
					for (String[] pair : select(o, select))
						values.add(pair[1]);
				sb.append(String.join(out.dump, values)).append('\n');
			} else {
				sb.append(header(o)).append('\n');
				for (String select : out.selects)
					for (String[] pair : select(o, select))
						sb.append("    ").append(pair[0]).append(" = ").append(pair[1]).append('\n');
			}
		}
		return sb.toString();
	}

	/** The whole definition: a line a value, the path types, the properties last. */
	private static String definition(MqlObject o) throws MatrixException {
		StringBuilder sb = new StringBuilder(header(o)).append('\n');
		for (Map.Entry<String, List<String>> e : o.features.entrySet())
			if (!e.getKey().contains("[") && !e.getKey().equals("name") && !e.getKey().equals("ownerkind"))
				for (String value : e.getValue())
					sb.append("    ").append(e.getKey()).append(' ').append(value).append('\n');
		if (o.kind.equals("type") || o.kind.equals("relationship")) {
			List<String> pathTypes = new ArrayList<>();
			String end = o.kind.equals("type") ? "fromtype" : "fromrel";
			for (MqlObject p : Mql.all("pathtype").values())
				if (p.list(end).contains(o.name))
					pathTypes.add(p.name);
			if (!pathTypes.isEmpty())
				sb.append("    pathtype ").append(String.join(",", pathTypes)).append('\n');
		}
		for (String[] pair : select(o, "property"))
			sb.append("    property ").append(pair[1]).append('\n');
		return sb.toString();
	}

	// ---- read commands --------------------------------------------------------------------------------------------

	private String list(Words w) throws MatrixException {
		String word = w.next();
		if (word.equalsIgnoreCase("property"))
			return listProperty(w);
		String kind = kind(word);
		boolean tenantOnly = w.nextIs("tenantonly");
		String pattern = "*";
		if (w.has() && !Set.of("where", "select", "dump").contains(w.peek().toLowerCase()))
			pattern = w.next();
		String where = w.nextIs("where") ? w.next() : null;
		Output out = output(w);
		List<MqlObject> objects = new ArrayList<>();
		for (MqlObject o : Mql.all(kind).values())
			if (matches(pattern, o.name) && (!tenantOnly || !o.get("tenant").isEmpty())
					&& (where == null || where(o, where)))
				objects.add(o);
		if (!out.selects.isEmpty())
			return format(objects, out, false);
		StringBuilder sb = new StringBuilder();
		for (MqlObject o : objects)
			sb.append(o.name).append('\n');
		return sb.toString();
	}

	/** list property name N [value V]: lines "N on KIND NAME value V". */
	private String listProperty(Words w) throws MatrixException {
		w.expect("name");
		String name = w.next();
		String value = w.nextIs("value") ? w.next() : null;
		StringBuilder sb = new StringBuilder();
		for (String kind : new TreeMap<>(Mql.store).keySet()) {
			if (kind.equals("bus") || kind.equals("connection"))
				continue;
			for (MqlObject o : Mql.all(kind).values()) {
				MqlObject.Property p = o.properties.get(name);
				if (p != null && (value == null || value.equals(p.value)))
					sb.append(name).append(" on ").append(kind.equals("attribute") ? "att" : kind.equals("uniquekey") ? "UniqueKey" : kind)
							.append(' ').append(o.name).append(" value ").append(p.value == null ? "" : p.value).append('\n');
			}
		}
		return sb.toString();
	}

	private String print(Words w) throws MatrixException {
		String kind = kind(w.next());
		String name = w.next();
		MqlObject o = admin(kind, name);
		if (kind.equals("system"))
			return name + "=" + o.get("value") + "\n";
		Output out = output(w);
		return out.selects.isEmpty() ? definition(o) : format(List.of(o), out, true);
	}

	private String eval(Words w) throws MatrixException {
		w.expect("expr");
		String expression = w.next().trim();
		w.expect("on");
		List<MqlObject> objects;
		if (w.nextIs("temp")) {
			w.expect("query");
			w.expect("bus");
			String type = w.next(), name = w.next(), revision = w.next();
			objects = query(_context, "bus", type, name, revision, w.nextIs("where") ? w.next() : null);
		} else {
			w.expect("query");
			w.expect("connection");
			String type = w.nextIs("type") ? w.next() : "*";
			objects = query(_context, "connection", type, "*", "*", w.nextIs("where") ? w.next() : null);
		}
		// Only a "count" expression is evaluated here; any other form throws "unknown expression".
		// MQL's eval expr also takes other aggregate forms such as sum and average.
		if (!expression.toLowerCase().startsWith("count "))
			throw error("unknown expression '" + expression + "'");
		int count = 0;
		for (MqlObject o : objects)
			if (where(o, expression.substring(6)))
				count++;
		return count + "\n";
	}

	private String version() {
		StringBuilder sb = new StringBuilder();
		MqlObject counters = Mql.find("version", "admin");
		if (counters != null)
			counters.features.forEach((k, v) -> sb.append(k).append(' ').append(v.get(0)).append('\n'));
		return sb.toString();
	}

	private String runFile(String file) throws MatrixException {
		String script;
		try {
			script = Files.readString(Path.of(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw error("cannot read " + file + ": " + e.getMessage());
		}
		String errors = runScript(script);
		if (!errors.isEmpty())
			throw new MatrixException(errors);
		return "";
	}

	// ---- write commands -------------------------------------------------------------------------------------------

	/** Counts the changes of each kind of admin object ("version admin"). */
	private static void changed(String kind) {
		MqlObject counters = Mql.all("version").computeIfAbsent("admin", k -> new MqlObject("version", k));
		String key = "mx" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
		counters.set(key, Integer.toString(Integer.parseInt(counters.get(key).isEmpty() ? "0" : counters.get(key)) + 1));
	}

	private void add(Words w) throws MatrixException {
		String kind = kind(w.next());
		if (kind.equals("bus") || kind.equals("connection")) {
			addData(kind, w);
			return;
		}
		String name = w.next();
		MqlObject o = new MqlObject(kind, name);
		if (kind.equals("attribute")) {
			o.set("type", "string");
			o.set("hasdefault", "TRUE");
			o.set("maxlength", "0");
			o.set("default", "");
		}
		clauses(o, w);
		if (kind.equals("program") && !o.is("isjavaprogram") && !o.is("iseklprogram"))
			o.set("ismqlprogram", "TRUE");
		String key = name;
		MqlObject owner = null;
		if (!o.get("owner").isEmpty()) {
			owner = admin(o.get("ownerkind"), o.get("owner"));
			key = o.get("owner") + "." + name;
			o.set("name", name);
			o = copyAs(o, key);
		}
		if (Mql.find(kind, key) != null)
			throw error(kind + " '" + key + "' already exists");
		Mql.all(kind).put(key, o);
		if (owner != null)
			owner.add("attribute", key);
		changed(kind);
	}

	private static MqlObject copyAs(MqlObject o, String name) {
		MqlObject c = new MqlObject(o.kind, name);
		c.features.putAll(o.features);
		c.properties.putAll(o.properties);
		return c;
	}

	private void modify(Words w) throws MatrixException {
		String kind = kind(w.next());
		MqlObject o = kind.equals("bus") || kind.equals("connection") ? data(kind, w) : admin(kind, w.next());
		clauses(o, w);
		if (!kind.equals("bus") && !kind.equals("connection"))
			changed(kind);
	}

	private void delete(Words w) throws MatrixException {
		String kind = kind(w.next());
		String name = w.next();
		admin(kind, name);
		Mql.all(kind).remove(name);
		String member = memberLabel(kind) + " " + name;
		for (MqlObject p : Mql.all("package").values())
			p.remove("member", member);
		if (kind.equals("attribute"))
			for (String k : List.of("type", "relationship", "interface"))
				for (MqlObject o : Mql.all(k).values())
					o.remove("attribute", name);
		else // the local attributes go with their owner
			Mql.all("attribute").values().removeIf(a -> a.get("ownerkind").equals(kind) && a.get("owner").equals(name));
		changed(kind);
	}

	/** set system NAME value V: a system setting (print system NAME gives NAME=V). */
	private void setSystem(Words w) throws MatrixException {
		w.expect("system");
		String name = w.next();
		w.expect("value");
		MqlObject o = Mql.all("system").computeIfAbsent(name, k -> new MqlObject("system", k));
		o.set("value", w.next());
	}

	/** add bus TYPE NAME REV [policy P] [vault V] [interface I]...; add connection REL from T N R to T N R [interface I]. */
	private void addData(String kind, Words w) throws MatrixException {
		String type = w.next();
		admin(kind.equals("bus") ? "type" : "relationship", type);
		String id = Mql.newId();
		MqlObject o = new MqlObject(kind, id);
		o.set("type", type);
		if (kind.equals("bus")) {
			o.set("name", w.next());
			o.set("revision", w.next());
		} else {
			w.expect("from");
			o.set("from", find(w.next(), w.next(), w.next()).name);
			w.expect("to");
			o.set("to", find(w.next(), w.next(), w.next()).name);
		}
		clauses(o, w);
		Mql.all(kind).put(id, o);
	}

	private MqlObject find(String type, String name, String revision) throws MatrixException {
		for (MqlObject o : Mql.all("bus").values())
			if (o.get("type").equals(type) && o.get("name").equals(name) && o.get("revision").equals(revision))
				return o;
		throw error("business object '" + type + " " + name + " " + revision + "' does not exist");
	}

	/** A business object or connection named by its id (or a business object by type, name and revision). */
	private MqlObject data(String kind, Words w) throws MatrixException {
		String id = w.next();
		MqlObject o = Mql.find(kind, id);
		if (o == null && kind.equals("bus") && w.has())
			return find(id, w.next(), w.next());
		if (o == null)
			throw Mql.notFound(kind, id);
		return o;
	}

	private static List<String> split(String list) {
		List<String> values = new ArrayList<>();
		for (String value : list.split(","))
			if (!value.isBlank())
				values.add(value.trim());
		return values;
	}

	private static String bool(String word) {
		return word.equalsIgnoreCase("true") || word.equalsIgnoreCase("yes") ? "TRUE" : "FALSE";
	}

	/** The clauses of add and modify. */
	private void clauses(MqlObject o, Words w) throws MatrixException {
		while (w.has()) {
			String word = w.next().toLowerCase();
			boolean not = word.startsWith("!");
			if (not)
				word = word.substring(1);
			if (word.equals("add") || word.equals("remove")) {
				change(o, w.next().toLowerCase(), w, word.equals("add"));
			} else if (BOOLEANS.contains(word)) {
				String peek = w.peek().toLowerCase();
				o.set(word, peek.equals("true") || peek.equals("false") ? bool(w.next()) : not ? "FALSE" : "TRUE");
			} else if (word.equals("notmultiline")) {
				o.set("multiline", "FALSE");
			} else if (VALUES.contains(word)) {
				o.set(word, w.next());
			} else if (word.equals("type") && (o.kind.equals("attribute"))) {
				String type = w.next().toLowerCase();
				o.set("type", type.equals("date") ? "timestamp" : type.equals("double") ? "real" : type);
			} else if (word.equals("type") || word.equals("relationship") || word.equals("interface")
					|| word.equals("usespackage") || word.equals("access") || word.equals("derived")) {
				if (word.equals("derived") || o.kind.equals("uniquekey"))
					o.features.remove(word);
				for (String value : split(w.next()))
					o.add(word, value);
			} else if (word.equals("from") || word.equals("to")) {
				while (w.has()) {
					String end = w.peek().toLowerCase();
					if (end.equals("type") || end.equals("relationship")) {
						w.next();
						for (String value : split(w.next()))
							o.add(word + (end.equals("type") ? "type" : "rel"), value);
					} else if (w.nextIs("cardinality"))
						o.set(word + "cardinality", w.next().toLowerCase());
					else
						break;
				}
			} else if (word.equals("owner")) {
				o.set("ownerkind", kind(w.next()));
				o.set("owner", w.next());
			} else if (word.equals("java") || word.equals("mql") || word.equals("ekl")) {
				o.set("is" + word + "program", "TRUE");
			} else if (word.equals("method")) {
				o.set("isamethod", "TRUE");
			} else if (word.equals("unit")) {
				String unit = w.next();
				o.add("unit", unit);
				while (Set.of("label", "multiplier", "offset").contains(w.peek().toLowerCase())) {
					String part = w.next().toLowerCase();
					o.set("unit[" + unit + "]." + part, w.next());
				}
			} else if (word.equals("property") || word.equals("attribute") || word.equals("range")
					|| word.equals("member") || word.equals("field")) {
				change(o, word, w, true);
			} else
				throw error("unknown clause '" + word + "' for " + o.kind + " '" + o.name + "'");
		}
	}

	/** add|remove property, attribute, range, member, field, type, relationship, interface, usespackage, dimension. */
	private void change(MqlObject o, String what, Words w, boolean add) throws MatrixException {
		switch (what) {
		case "property": {
			String name = w.next();
			String value = null, toKind = null, toName = null;
			while (w.peek().equalsIgnoreCase("value") || w.peek().equalsIgnoreCase("to")) {
				if (w.next().equalsIgnoreCase("value"))
					value = w.next();
				else {
					toKind = kind(w.next());
					toName = w.next();
				}
			}
			if (add)
				o.properties.put(name, new MqlObject.Property(value, toKind, toName));
			else
				o.properties.remove(name);
			break;
		}
		case "attribute": {
			String name = w.next();
			if (add) {
				admin("attribute", name);
				o.add("attribute", name);
			} else
				o.remove("attribute", name);
			break;
		}
		case "range": {
			String operator = w.next();
			String value = operator.equalsIgnoreCase("value") ? "= " + w.next() : operator + " " + w.next();
			if (add)
				o.add("range", value);
			else
				o.remove("range", value);
			break;
		}
		case "member": {
			String member = memberLabel(kind(w.next())) + " " + w.next();
			if (add)
				o.add("member", member);
			else
				o.remove("member", member);
			break;
		}
		case "field":
			while (w.has() && !FIELD_END.contains(w.peek().toLowerCase())) {
				String field = w.next();
				if (field.equalsIgnoreCase("size")) {
					w.next();
					continue;
				}
				if (add)
					o.add("field", field);
				else
					o.remove("field", field);
			}
			break;
		case "dimension":
			w.next();
			o.set("dimension", add ? w.words.get(w.next - 1) : "");
			break;
		case "type":
		case "relationship":
		case "interface":
		case "usespackage":
			for (String value : split(w.next()))
				if (add)
					o.add(what, value);
				else
					o.remove(what, value);
			break;
		default:
			throw error("cannot " + (add ? "add" : "remove") + " '" + what + "' on " + o.kind + " '" + o.name + "'");
		}
	}
}
