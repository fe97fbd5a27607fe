// Stand-in for the Bukkit API: a player in survival; messages and flight changes are printed.
package org.bukkit.entity;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final boolean op;
    private final Map<?, ?> permissions;
    private boolean allowFlight;

    public Player(String name, boolean op, boolean allowFlight, Map<?, ?> permissions) {
        this.name = name;
        this.op = op;
        this.allowFlight = allowFlight;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    /**
     * Ops pass every check and others only for default: true in plugin.yml; Bukkit also honours op
     * and not op defaults.
     */
    public boolean hasPermission(String permission) {
        return op || permissions.get(permission) instanceof Map<?, ?> settings && Boolean.TRUE.equals(settings.get("default"));
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        if (this.allowFlight != allowFlight) {
            System.out.println("* " + name + (allowFlight ? " may fly" : " may not fly"));
        }
        this.allowFlight = allowFlight;
    }

    // A player who may fly is taken to be in the air
    public boolean isOnGround() {
        return !allowFlight;
    }
}
