/*
 * Stand-in for the "p4search-filter" Elasticsearch plugin, used because the published plugin can't be had.
 * Script lang "p4", source "p4search-filter": keeps a document when the last permission line matching its
 * depotFile maps it (param "permissions", the JSON object {"lines":[{"path":"//depot/...","flag":"MfMap"}, ...]}).
 */
package stubs.elasticsearch.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.fielddata.ScriptDocValues;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.ScriptPlugin;
import org.elasticsearch.script.FilterScript;
import org.elasticsearch.script.ScriptContext;
import org.elasticsearch.script.ScriptEngine;

/**
 * Plugin registering the "p4" script engine.
 */
public class P4FilterPlugin extends Plugin implements ScriptPlugin {

    private static final String SOURCE = "p4search-filter";
    private static final String FIELD = "depotFile.keyword";

    /**
     * Returns the "p4" filter script engine.
     */
    @Override
    public ScriptEngine getScriptEngine(Settings settings, Collection<ScriptContext<?>> contexts) {
        return new ScriptEngine() {
            @Override
            public String getType() {
                return "p4";
            }

            @Override
            public <T> T compile(String name, String code, ScriptContext<T> context, Map<String, String> options) {
                if (!SOURCE.equals(code) || context != FilterScript.CONTEXT) {
                    throw new IllegalArgumentException("p4 scripts support only filter script " + SOURCE);
                }
                FilterScript.Factory factory = (params, lookup) -> {
                    List<Pattern> patterns = new ArrayList<>();
                    List<Boolean> maps = new ArrayList<>();
                    Map<?, ?> model = (Map<?, ?>) params.get("permissions");
                    for (Object item : (List<?>) model.get("lines")) {
                        Map<?, ?> line = (Map<?, ?>) item;
                        patterns.add(toPattern((String) line.get("path")));
                        maps.add(!"MfUnmap".equals(line.get("flag")));
                    }
                    return docReader -> new FilterScript(params, lookup, docReader) {
                        @Override
                        public boolean execute() {
                            Map<String, ScriptDocValues<?>> doc = getDoc();
                            if (!doc.containsKey(FIELD) || doc.get(FIELD).isEmpty()) {
                                return true;
                            }
                            String depotFile = String.valueOf(doc.get(FIELD).get(0));
                            for (int i = patterns.size() - 1; i >= 0; i--) {
                                if (patterns.get(i).matcher(depotFile).matches()) {
                                    return maps.get(i);
                                }
                            }
                            return false;
                        }
                    };
                };
                return context.factoryClazz.cast(factory);
            }

            @Override
            public Set<ScriptContext<?>> getSupportedContexts() {
                return Set.of(FilterScript.CONTEXT);
            }
        };
    }

    /**
     * Turns a depot path pattern into a regex: "..." any characters, "*" any but "/", the rest literal.
     */
    static Pattern toPattern(String path) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            if (path.startsWith("...", i)) {
                regex.append(".*");
                i += 2;
            } else {
                char c = path.charAt(i);
                regex.append(c == '*' ? "[^/]*" : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
