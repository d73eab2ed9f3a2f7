package com.torvetro.anticheat.discord;

/**
 * The interface to the JDA side of the bot. {@link DiscordManager} holds the bot
 * only through this type.
 */
public interface BotBridge {

    /** Connect and register the slash commands. Throws if it cannot. */
    void start() throws Exception;

    /** Disconnect. Safe to call when already stopped or never started. */
    void shutdown();

    /** Whether the bot is connected and usable. */
    boolean isReady();
}
