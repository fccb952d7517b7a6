// Stand-in of Minecraft's language table for the stand-in game: en_us.json of every loaded namespace.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Language load() {
        Language language = new Language();
        language.read("minecraft");
        try {
            // Every namespace's en_us.json is found through the one file listing the mods' ids.
            Enumeration<URL> tomls = Language.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                String toml = new String(tomls.nextElement().openStream().readAllBytes(), StandardCharsets.UTF_8);
                for (String line : toml.split("\n")) {
                    line = line.trim();
                    if (!line.startsWith("modId")) continue;
                    language.read(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return language;
    }

    private void read(String namespace) {
        InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
        if (in == null) return;
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
    }

    /** The translated text with its %s/%d arguments filled in, or the key when untranslated. */
    public String format(String key, Object[] args) {
        String pattern = table.getOrDefault(key, key);
        try {
            // Formatted with Java's String.format, which Minecraft's translated text does not use;
            // a pattern that fails to format is returned unfilled.
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
