/*
 * Sells timed flight for in-game money through a Vault economy and counts it down. A numeric
 * command charges the player and stores a pending purchase in timeleft with accepted set to false;
 * accept turns flight on, and a once-per-second task counts down only accepted entries, sending
 * configured warnings and turning flight off at the end. The three static maps keyed by Player are
 * shared by the command handler, the timer, the fall-damage listener and the quit listener.
 * onEnable has to run before any command, because it is where config, econ and plugin get set.
 */
package com.pridalia.PFly;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin implements Listener  {

    /**
     * Stays null when Vault or an economy provider is missing, and the buy branch checks for that
     * before charging.
     */
    public static Economy econ = null;
    /**
     * Seconds of flight bought or given per player. A non-null value means a purchase is pending
     * or in progress.
     */
    public static Map<Player, Integer> timeleft = new HashMap<Player, Integer>();
    /**
     * True once the purchase has been confirmed. The timer only counts down players whose value is
     * true.
     */
    public static Map<Player, Boolean> accepted = new HashMap<Player, Boolean>();
    /**
     * False means the player's next fall damage will be cancelled once. Ground contact seen by the
     * timer sets it back to true.
     */
    public static Map<Player, Boolean> landed = new HashMap<Player, Boolean>();
    public static FileConfiguration config = null;
    public static Plugin plugin;

    /**
     * Cancels one fall only for a player whose landed value is false, then marks them landed. This
     * lets a player whose flight ended in the air survive the drop, while later falls hurt
     * normally.
     */
    @EventHandler
    public void EntityDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) {
            return;
        }
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            for (Map.Entry<Player, Boolean> entry : landed.entrySet()) {
                Player player = (Player) e.getEntity();
                if (entry.getKey() == player) {
                    if (!landed.get(player)) {
                        landed.put(player, true);
                        e.setCancelled(true);
                    }
                }
            }
        }
    }

    /**
     * Drops all three entries on quit so the maps do not keep Player objects of players who are
     * gone.
     */
    @EventHandler
    public void PlayerLeave(PlayerQuitEvent e) {
        landed.remove(e.getPlayer());
        accepted.remove(e.getPlayer());
        timeleft.remove(e.getPlayer());
    }

    /**
     * The listener is registered and plugin is stored before the timer starts, since runTaskTimer
     * needs it. saveDefaultConfig writes the bundled config only if none exists, and getConfig is
     * cached afterwards.
     */
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);

        plugin = this;

        setupEconomy();

        saveDefaultConfig();

        config = getConfig();

        // Players already online at enable lose survival flight and get landed false, so their
        // next fall is forgiven.
        for (Player player : getServer().getOnlinePlayers()) {
            if (player.getGameMode() == GameMode.SURVIVAL) {
                player.setAllowFlight(false);
            }
            landed.put(player, false);
        }

        // Counts down the remaining flying time once per second
        new BukkitRunnable() {
            public void run() {
                // Iterates over a copy because the loop body puts into and removes from timeleft.
                for (Map.Entry<Player, Integer> entry : new HashMap<Player, Integer>(timeleft).entrySet()) {
                    Player player = entry.getKey();
                    Integer delay = entry.getValue();
                    if (player.isOnGround()) {
                        landed.put(player, true);
                    }
                    if (accepted.get(player)) {
                        timeleft.put(player, delay - 1);
                        // Each key under flying_countdown must parse as an integer. The old delay
                        // is compared, so a key "10" fires on the tick that stores 9.
                        for (String c : config.getConfigurationSection("flying_countdown").getKeys(false)) {
                            if (delay == Integer.parseInt(c)) {
                                player.sendMessage(cc(config.getString("flying_countdown." + c)));
                            }
                        }
                        // The check also uses the old value. For a purchase of 3, the ticks read
                        // 3, 2, 1 and 0, and flight ends on the fourth tick after accept.
                        if (delay < 1) {
                            timeleft.remove(player);
                            // Setting false here lets the fall that follows the end of flight be
                            // cancelled once by EntityDamage.
                            landed.put(player, false);
                            accepted.remove(player);
                            player.setAllowFlight(false);
                            player.sendMessage(cc(config.getString("flying_ended")));
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 20);
    }


    /**
     * True for any string Integer.parseInt accepts, including negative numbers. Strings outside
     * the int range give false.
     */
    public static boolean isInteger( String input ) {
        try {
            Integer.parseInt( input );
            return true;
        }
        catch( NumberFormatException e ) {
            return false;
        } catch( NullPointerException npe ) {
            return false;
        }
    }

    public static void print(Object s) {
        System.out.println(s);
    }

    /**
     * Turns '&' colour codes from the config into the codes Minecraft chat uses.
     */
    public String cc(String string) {
        return ChatColor.translateAlternateColorCodes('&', string);
    }

    /**
     * Placeholders are filled from the first player's entry, so that player must have a timeleft
     * value. For example, 30 seconds at pps 0.5 gives "<price>" as "15.0".
     */
    public String rs(String s, Player... player) {
        s = s.replace("<price>", Double.toString(timeleft.get(player[0]) * config.getDouble("pps")));
        s = s.replace("<timeleft>", String.valueOf(timeleft.get(player[0])));
        s = s.replace("<player>", player[0].getName());
        if (player.length > 1) {
            s = s.replace("<receivingplayer>", player[1].getName());
        }
        return s;
    }

    /**
     * Only players are handled. The command name is matched against the configured "command" value
     * rather than a fixed name.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args){
        if (!(sender instanceof Player)) {
            return false;
        }
        Player player = (Player) sender;

        if(cmd.getName().equalsIgnoreCase(config.getString("command"))) {

            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("accept")) {
                    if (player.hasPermission("pfly.accept")) {
                        if (timeleft.get(player) != null) {
                            accepted.put(player, true);
                            player.setAllowFlight(true);
                            player.sendMessage(cc(rs(config.getString("purchase_accepted"), player)));
                        } else {
                            player.sendMessage(cc(config.getString("not_pending")));
                        }
                    } else {
                        player.sendMessage(cc(config.getString("no_permission")));
                    }
                } else if (args[0].equalsIgnoreCase("cancel")) {
                    if (player.hasPermission("pfly.cancel")) {
                        // Cancelling works only before accept. It refunds stored seconds times the
                        // current pps and leaves a null timeleft value.
                        if (timeleft.get(player) != null && !Boolean.TRUE.equals(accepted.get(player))) {
                            player.sendMessage(cc(config.getString("purchase_canceled")));
                            econ.depositPlayer(player, timeleft.get(player) * config.getDouble("pps"));
                            timeleft.put(player, null);
                            accepted.put(player, false);
                        } else {
                            player.sendMessage(cc(config.getString("not_pending")));
                        }
                    } else {
                        player.sendMessage(cc(config.getString("no_permission")));
                    }
                } else if (args[0].equalsIgnoreCase("time")){
                    if (player.hasPermission("pfly.time")) {
                        if (Boolean.TRUE.equals(accepted.get(player))) {
                            player.sendMessage(cc(rs(config.getString("check_time"), player)));
                        } else {
                            player.sendMessage(cc(config.getString("not_flying_error")));
                        }
                    } else {
                        player.sendMessage(cc(config.getString("no_permission")));
                    }
                } else if (args[0].equalsIgnoreCase("refresh")){
                    if (player.hasPermission("pfly.refresh")) {
                        // Rebuilds the state for everyone online. No refunds are made, pending
                        // purchases are dropped, and survival players lose flight.
                        landed.clear();
                        accepted.clear();
                        timeleft.clear();
                        for (Player p : getServer().getOnlinePlayers()) {
                            landed.put(p, false);
                            accepted.put(p, false);
                            timeleft.put(p, null);
                            if (p.getGameMode() == GameMode.SURVIVAL) {
                                p.setAllowFlight(false);
                            }
                        }
                    } else {
                        player.sendMessage(cc(config.getString("no_permission")));
                    }
                } else {
                    // Becomes false when args[0] matches an online player's name, which suppresses
                    // the help text further down.
                    boolean help = true;
                    for (Player p : getServer().getOnlinePlayers()) {
                        if (args[0].equalsIgnoreCase(p.getName())) {
                            help = false;
                            if (player.hasPermission("pfly.other")) {
                                if (args.length > 1) {
                                    // Giving flight skips payment and the accept step: the target
                                    // is marked accepted at once and the countdown starts on the
                                    // next tick.
                                    if (isInteger(args[1])) {
                                        accepted.put(p, true);
                                        timeleft.put(p, Integer.parseInt(args[1]));
                                        p.setAllowFlight(true);
                                        player.sendMessage(cc(rs(config.getString("give_flying"), p)));
                                        p.sendMessage(cc(rs(config.getString("check_time"), p)));
                                    } else {
                                        player.sendMessage(cc(config.getString("no_time_error")));
                                    }
                                } else {
                                    player.sendMessage(cc(config.getString("no_time_error")));
                                }
                            } else {
                                player.sendMessage(cc(config.getString("no_permission")));
                            }
                        }
                    }
                    // This check runs even after a player-name match. It needs a positive integer,
                    // so "0" and negative amounts fall through to help.
                    if (isInteger(args[0]) && Integer.parseInt(args[0]) > 0) {
                        // Buying is refused while flight is allowed, which covers accepted
                        // purchases and any other source of flight.
                        if (!player.getAllowFlight()) {
                            if (player.hasPermission("pfly.buy")) {
                                // Cost is seconds times pps, for example 60 seconds at pps 0.25
                                // costs 15.0.
                                double cost = Integer.parseInt(args[0]) * config.getDouble("pps");
                                if (econ != null && econ.hasAccount(player)) {
                                    if (econ.getBalance(player) >= cost) {
                                        econ.withdrawPlayer(player, cost);
                                        // A previous unaccepted purchase is refunded before the
                                        // new one replaces it, so only one pending purchase is
                                        // ever charged.
                                        if (timeleft.get(player) != null) {
                                            econ.depositPlayer(player, timeleft.get(player) * config.getDouble("pps"));
                                        }
                                        timeleft.put(player, Integer.parseInt(args[0]));
                                        // Left false so the timer does not count down until the
                                        // player runs accept.
                                        accepted.put(player, false);
                                        player.sendMessage(cc(rs(config.getString("about_to_buy"), player)));
                                        player.sendMessage(cc(rs(config.getString("buy_accept_message"), player)));
                                        player.sendMessage(cc(rs(config.getString("buy_cancel_message"), player)));
                                    } else {
                                        player.sendMessage(cc(config.getString("not_enough_money").replace("<price>", Double.toString(cost))));
                                    }
                                } else {
                                    player.sendMessage(cc(config.getString("no_account")));
                                }
                            } else {
                                player.sendMessage(cc(config.getString("no_permission")));
                            }
                        } else {
                            player.sendMessage(cc(config.getString("already_flying")));
                        }
                    } else {
                        if (help) {
                            player.sendMessage(cc(config.getString("not_a_command")));
                            player.sendMessage(ChatColor.AQUA + "/PFly [amount]: " + ChatColor.GOLD + "Buys flying for [amount] seconds");
                            player.sendMessage(ChatColor.AQUA + "/PFly accept: " + ChatColor.GOLD + "Accepts the purchase");
                            player.sendMessage(ChatColor.AQUA + "/PFly cancel: " + ChatColor.GOLD + "Cancels the purchase");
                            player.sendMessage(ChatColor.AQUA + "/PFly [player] [amount]: " + ChatColor.GOLD + "Gives a player flying for [amount] seconds");
                        }
                    }
                }
            } else {
                player.sendMessage(ChatColor.AQUA + "This plugin is brought to you by ExampleDev");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when Vault is not loaded or no economy provider is registered. onEnable
     * ignores the result and relies on econ being null instead.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

}
