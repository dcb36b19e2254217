// Stand-in for the game's Language: en_us translations of the loaded mods; %s and %1$s take the
// arguments in order or by index, an unknown key prints as the key.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Language INSTANCE = new Language();
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final Map<String, String> translations = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** Host: adds the entries of one en_us.json. */
    public void load(InputStream in) {
        JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        obj.entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
    }

    public String format(String key, Object[] args) {
        String pattern = translations.get(key);
        if (pattern == null) {
            return key;
        }
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if ("%".equals(m.group(2))) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument becomes empty text here, whereas the game shows the
                // unformatted translation when an index is out of range.
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
