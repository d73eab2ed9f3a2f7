// Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException: unreadable YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
