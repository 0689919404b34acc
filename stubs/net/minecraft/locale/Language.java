// Stand-in for Minecraft 1.20.1 (net.minecraft.locale): plain replacement written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The English language table, read from each mod's assets/<modid>/lang/en_us.json on the class path. */
public class Language {
    private static final String[] NAMESPACES = {"minecraft", "welrolin"};
    private static Map<String, String> table;

    /**
     * A static lookup here; Minecraft reaches its table through Language.getInstance().
     */
    public static synchronized String getOrDefault(String key) {
        if (table == null) {
            table = new HashMap<>();
            for (String ns : NAMESPACES) {
                String path = "assets/" + ns + "/lang/en_us.json";
                try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) continue;
                    JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : obj.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + path, e);
                }
            }
        }
        return table.getOrDefault(key, key);
    }
}
