// Stand-in for the host.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public final class Component {
    /** en_us translations, filled by the launcher from the mod's lang file. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(String.format(LANGUAGE.getOrDefault(key, key), args));
    }

    public Component append(String text) {
        return new Component(this.text + text);
    }

    public String getString() {
        return text;
    }
}
