package com.torvetro.anticheat.config;

import com.torvetro.anticheat.AntiCheatPlugin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Renders messages from {@code messages.yml} using MiniMessage. Placeholders are injected as named,
 * unparsed tags.
 */
public final class Messages {

    private final AntiCheatPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public Messages(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /** The configured prefix, prepended to most messages. */
    public Component prefix() {
        // The prefix is read and parsed on every call, so a reload takes effect right away.
        return miniMessage.deserialize(plugin.configs().main()
                .getString("general.prefix", "<gray>AC <dark_gray>» </dark_gray>"));
    }

    /**
     * Renders a message from messages.yml by key.
     *
     * @param key          dotted path into messages.yml
     * @param placeholders alternating name/value pairs
     */
    public Component get(String key, String... placeholders) {
        String raw = plugin.configs().messages().getString(key);
        if (raw == null) {
            // A missing message is shown visibly instead of failing.
            return Component.text("<missing message: " + key + ">");
        }
        return miniMessage.deserialize(raw, resolvers(placeholders));
    }

    /** Renders a message and prepends the prefix. */
    public Component prefixed(String key, String... placeholders) {
        return prefix().append(get(key, placeholders));
    }

    /**
     * Parses a message payload that does not live in messages.yml, with the same placeholder substitution
     * used everywhere else. A null payload renders as empty.
     */
    public Component parse(String raw, String... placeholders) {
        return miniMessage.deserialize(raw == null ? "" : raw, resolvers(placeholders));
    }

    /**
     * Renders a list-valued message as one block of lines. If the list is missing or empty, the single
     * message of the same key is rendered instead.
     */
    public Component getScreen(String key, String... placeholders) {
        List<String> lines = plugin.configs().messages().getStringList(key);
        // getStringList returns an empty list for a scalar value, so a plain string message falls
        // through to get(). A missing key ends in the visible missing-message text.
        if (lines.isEmpty()) {
            return get(key, placeholders);
        }
        // One resolver is built and shared by every line.
        TagResolver resolver = resolvers(placeholders);
        Component screen = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                screen = screen.append(Component.newline());
            }
            screen = screen.append(miniMessage.deserialize(lines.get(i), resolver));
        }
        return screen;
    }

    /** Renders a list-valued message as separate components, one per line. */
    public List<Component> getList(String key, String... placeholders) {
        // There is no fallback here. A missing or scalar key yields an empty list.
        List<String> raw = plugin.configs().messages().getStringList(key);
        TagResolver resolver = resolvers(placeholders);
        List<Component> lines = new ArrayList<>(raw.size());
        for (String line : raw) {
            lines.add(miniMessage.deserialize(line, resolver));
        }
        return lines;
    }

    private TagResolver resolvers(String... placeholders) {
        if (placeholders == null || placeholders.length == 0) {
            return TagResolver.empty();
        }
        // An odd count throws instead of silently dropping a name. For example ("player", "Steve",
        // "ping") has 3 values and fails.
        if (placeholders.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders must be name/value pairs, got "
                    + placeholders.length + " values");
        }
        TagResolver.Builder builder = TagResolver.builder();
        for (int i = 0; i < placeholders.length; i += 2) {
            // A null value renders as an empty string rather than failing.
            String value = placeholders[i + 1] == null ? "" : placeholders[i + 1];
            // unparsed() so that player-supplied text cannot smuggle in tags.
            builder.resolver(Placeholder.unparsed(placeholders[i], value));
        }
        return builder.build();
    }
}
