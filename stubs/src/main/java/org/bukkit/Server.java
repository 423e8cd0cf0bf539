// Stand-in for a Paper server and its console. It reads plugin.yml from the class path, creates the
// plug-in, registers its commands and enables it; it then runs ticks, console lines, commands, events
// and timers, and prints what the plug-in sends with the § colour codes removed.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.yaml.snakeyaml.Yaml;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = this::print;
    private JavaPlugin plugin;

    public Server(PrintStream out) { this.out = out; }

    /** Starts the console: one tick every 50 ms, with the lines read from standard input run between ticks. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                    if (line.trim().equals("stop")) return;
                }
            } catch (IOException e) {
                server.print("Console input failed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; (line = lines.poll()) != null; )
                if (!server.console(line)) return;
            server.tick();
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000));
        }
    }

    public void load() throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the class path");
            yml = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this);
        Object declared = yml.get("commands");
        if (declared instanceof Map<?, ?> map) map.keySet().forEach(name -> commands.put(name.toString(), new Command()));
        plugin.onEnable();
        print("Enabled " + yml.get("name") + " " + yml.get("version"));
    }

    public void tick() { scheduler.tick(); }

    /** Runs one console line; false once the line was stop and the plug-in is disabled. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    plugin.onDisable();
                    print("Disabled the plug-in; the server stopped");
                    return false;
                }
                case "join" -> {
                    players.putIfAbsent(words[1], new Player(words[1], this::print));
                    print(words[1] + " joined the game");
                }
                case "give" -> {
                    ItemStack stack = stack(words);
                    player(words[1]).getInventory().addItem(stack);
                    print("Gave " + words[1] + " " + stack.getType() + " x" + stack.getAmount());
                }
                case "drop" -> {
                    Item item = new Item(stack(words));
                    pluginManager.callEvent(new PlayerDropItemEvent(player(words[1]), item));
                    ItemStack stack = item.getItemStack();
                    if (!item.isDead()) print(words[1] + "'s " + stack.getType() + " x" + stack.getAmount() + " lies on the ground");
                }
                case "as" -> command(player(words[1]), line, Arrays.copyOfRange(words, 2, words.length));
                case "look" -> look(player(words[1]));
                default -> command(console, line, words);
            }
        } catch (RuntimeException e) {
            print("Could not run \"" + line.trim() + "\": " + e);
        }
        return true;
    }

    private void command(CommandSender sender, String line, String[] words) {
        Command command = words.length == 0 ? null : commands.get(words[0].toLowerCase());
        if (command == null) print("Unknown line: " + line.trim());
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void look(Player player) {
        String name = player.getName();
        for (BossBar bar : bossBars)
            if (bar.getPlayers().contains(player))
                print(name + "'s boss bar: " + bar.getTitle() + " (" + Math.round(bar.getProgress() * 100) + "%, " + bar.getColor() + ")");
        print(name + "'s action bar: " + (player.getActionBar() == null ? "none" : text(player.getActionBar())));
        for (ItemStack item : player.getInventory().getContents()) {
            List<Component> lore = item.getItemMeta().lore();
            print(name + "'s " + item.getType() + " x" + item.getAmount()
                    + (lore == null ? "" : lore.stream().map(Server::text).collect(Collectors.joining(" | ", ": ", ""))));
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name + " is online");
        return player;
    }

    private static ItemStack stack(String[] words) {
        return new ItemStack(Material.valueOf(words[2].toUpperCase()), words.length > 3 ? Integer.parseInt(words[3]) : 1);
    }

    private static String text(Component component) { return ((TextComponent) component).content(); }

    private void print(String message) { out.println(message.replaceAll("§.", "")); }

    /**
     * This stub ignores the style and takes no flags, unlike Bukkit's createBossBar, whose bar
     * keeps both.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color);
        bossBars.add(bar);
        return bar;
    }

    /**
     * This stub prints the message once to the server output, unlike Bukkit, which also sends it
     * to each online player, so no "[NAME]" line appears for it here.
     */
    public void broadcastMessage(String message) { print(message); }

    public Collection<Player> getOnlinePlayers() { return players.values(); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    /**
     * This stub returns a plain Command for a name declared in plugin.yml, or null for any other
     * name, where Bukkit returns a PluginCommand.
     */
    public Command getPluginCommand(String name) { return commands.get(name); }
}
