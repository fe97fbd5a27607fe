// Stand-in for a Minecraft server with Bukkit and Vault: runs a plug-in's jar for players typing on a console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final Economy economy = new Economy();
    private final Map<?, ?> commands;
    private final JavaPlugin plugin;
    private long ticks;

    public Server(File pluginsFolder, URL jar, String... playerSpecs) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar}, Server.class.getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        commands = (Map<?, ?>) description.get("commands");
        for (String spec : playerSpecs) {
            List<String> parts = List.of(spec.split(":"));
            Player player = new Player(parts.get(0), parts.contains("op"), parts.contains("fly"), (Map<?, ?>) description.get("permissions"));
            players.put(player.getName(), player);
            String balance = parts.get(parts.size() - 1);
            if (parts.size() > 1 && balance.matches("[0-9.]+")) {
                economy.depositPlayer(player, Double.parseDouble(balance));
            }
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
    }

    /**
     * Returns the server itself, whereas Bukkit returns a separate PluginManager;
     * getServicesManager does the same in place of a ServicesManager.
     */
    public Server getPluginManager() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    /**
     * Gives a placeholder plugin only for the name Vault and null for any other, whereas Bukkit
     * looks up the plugins actually loaded.
     */
    public Plugin getPlugin(String name) {
        return name.equals("Vault") ? () -> this : null;
    }

    /**
     * Ignores which service is asked for and casts the one economy, so any other class throws
     * ClassCastException, whereas Bukkit returns null when nothing is registered.
     */
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return new RegisteredServiceProvider<>(service.cast(economy));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Tasks are never removed and nothing is returned, unlike Bukkit, which returns a task that
     * can be cancelled.
     */
    public void runTaskTimer(Runnable task, long delay, long period) {
        long[] due = {ticks + delay};
        tasks.add(() -> {
            if (ticks >= due[0]) {
                due[0] += period;
                task.run();
            }
        });
    }

    // One tick; 20 make a second
    public void tick() {
        tasks.forEach(Runnable::run);
        ticks++;
    }

    private void callEvent(Object event) throws Exception {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
    }

    // Runs "<player> /<command> <args>", "<player> fall", "<player> quit" or the server's "console /<command> <args>"
    public void console(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Player player = players.get(words[0]);
        CommandSender sender = words[0].equals("console") ? new CommandSender() {} : player;
        String action = words.length > 1 && sender != null ? words[1] : "";
        String label = action.startsWith("/") ? action.substring(1).toLowerCase() : "";
        Map<?, ?> command = (Map<?, ?>) commands.get(label);
        if (command != null) {
            if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 2, words.length))) {
                System.out.println("[" + words[0] + "] " + command.get("usage"));
            }
        } else if (action.equals("fall") && player != null) {
            EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL);
            callEvent(event);
            System.out.println("* " + player.getName() + "'s fall damage " + (event.isCancelled() ? "cancelled" : "taken"));
        } else if (action.equals("quit") && player != null) {
            callEvent(new PlayerQuitEvent(player));
            players.remove(player.getName());
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), new File(args[0]).toURI().toURL(), Arrays.copyOfRange(args, 1, args.length));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.start();
        while (reader.isAlive() || !lines.isEmpty()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            try {
                if (line == null) {
                    server.tick();
                } else {
                    server.console(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
