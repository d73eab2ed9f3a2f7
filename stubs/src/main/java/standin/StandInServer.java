// Stand-in host for Paper: boots the plugin named by paper-plugin.yml, runs the main thread and schedulers, and
// offers players, a world, commands, ban lists and the actions that fire the Bukkit events the plugin listens to.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.bootstrap.PluginProviderContext;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final boolean QUIET = Boolean.getBoolean("standin.quiet");

    static {
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        org.slf4j.LoggerFactory.getILoggerFactory(); // initialise logging before threads race to do it
    }

    private final Path dir;
    private final Tasks tasks = new Tasks(this::error);
    private final PluginManager pluginManager = new PluginManager(this::error);
    private final Messenger messenger = new Messenger();
    private final Permissions permissions = new Permissions();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final Map<UUID, String> kicks = new ConcurrentHashMap<>();
    private final List<String> consoleMessages = new CopyOnWriteArrayList<>(), dispatched = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final ProfileBanList profileBans = new ProfileBanList();
    private final IpBanList ipBans = new IpBanList();
    private final Console console = new Console();
    private volatile double tps = 20.0;
    private volatile String lastRefusal;
    private volatile boolean stopped;
    private PluginMeta meta;
    private File dataFolder;
    private JavaPlugin main;

    private record Meta(String getName, String getVersion, String getMainClass) implements PluginMeta { }
    private record Source(CommandSender getSender) implements CommandSourceStack { }

    private StandInServer(Path dir) {
        this.dir = dir.toAbsolutePath();
        world("world");
    }

    // ------------------------------------------------------------------ boot and stop

    public static StandInServer start(Path dir) { return start(dir, s -> { }); }

    /**
     * Boots: reads paper-plugin.yml from the classpath, runs {@code beforeEnable} (install plugins, write config files
     * into {@link #dataFolder()}), runs the loader, creates and enables {@code main}, then the COMMANDS handlers.
     */
    public static StandInServer start(Path dir, Consumer<StandInServer> beforeEnable) {
        if (Bukkit.getServer() instanceof StandInServer s && !s.stopped) throw new IllegalStateException("A stand-in server is running; stop() it first");
        standin.services.Tls.server(); // sets javax.net.ssl.trustStore before the plugin builds its HTTPS clients
        StandInServer server = new StandInServer(dir);
        Bukkit.setServer(server);
        try {
            server.boot(beforeEnable);
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void boot(Consumer<StandInServer> beforeEnable) {
        Map<String, Object> yml;
        try (InputStream in = classLoader().getResourceAsStream("paper-plugin.yml")) {
            if (in == null) throw new IllegalStateException("paper-plugin.yml is not on the classpath");
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        meta = new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        dataFolder = dir.resolve("plugins").resolve(meta.getName()).toFile();
        if (!dataFolder.mkdirs() && !dataFolder.isDirectory()) throw new IllegalStateException("Cannot create " + dataFolder);
        permissions.define(yml.get("permissions"));
        print("[server] Starting the stand-in Paper server in " + dir);
        beforeEnable.accept(this);
        if (yml.get("loader") != null) runLoader(String.valueOf(yml.get("loader")));
        main = (JavaPlugin) instantiate(meta.getMainClass());
        enable(main, meta, dataFolder);
        print("[server] Done: " + meta.getDisplayName() + " is enabled");
    }

    /** Runs the paper-plugin.yml loader and logs the libraries its resolvers asked for. */
    private void runLoader(String className) {
        List<ClassPathLibrary> libraries = new ArrayList<>();
        PluginProviderContext context = new PluginProviderContext() {
            public PluginMeta getConfiguration() { return meta; }
            public Path getDataDirectory() { return dataFolder.toPath(); }
        };
        ((PluginLoader) instantiate(className)).classloader(new PluginClasspathBuilder() {
            public PluginClasspathBuilder addLibrary(ClassPathLibrary library) { libraries.add(library); return this; }
            public PluginProviderContext getContext() { return context; }
        });
        for (ClassPathLibrary library : libraries) {
            if (!(library instanceof MavenLibraryResolver maven)) continue;
            maven.dependencies().forEach(d -> print("[loader] library " + d.getArtifact().getGroupId() + ":"
                    + d.getArtifact().getArtifactId() + ":" + d.getArtifact().getVersion()));
        }
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className, true, classLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : StandInServer.class.getClassLoader();
    }

    private void enable(JavaPlugin plugin, PluginMeta pluginMeta, File folder) {
        plugin.init(this, pluginMeta, folder);
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        print("[server] Enabling " + pluginMeta.getDisplayName());
        sync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                error("Error occurred while enabling " + pluginMeta.getDisplayName(), t);
                plugin.setEnabled(false);
                throw new IllegalStateException("Enabling " + pluginMeta.getName() + " failed", t);
            }
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar(plugin));
            return null;
        });
    }

    /** Another plugin present under a name (e.g. "GrimAC"), enabled and doing nothing. */
    public Plugin installPlugin(String name) { return installPlugin(new JavaPlugin() { }, name, "1.0.0"); }

    /** Installs and enables another plugin under a name; its data folder is {@code <dir>/plugins/<name>/}. */
    public <P extends JavaPlugin> P installPlugin(P plugin, String name, String version) {
        enable(plugin, new Meta(name, version, plugin.getClass().getName()), dir.resolve("plugins").resolve(name).toFile());
        return plugin;
    }

    /** Kicks everyone ("Server closed"), lets the work that caused finish, disables the plugins (last first), ends the threads. */
    public void stop() {
        if (stopped) return;
        try {
            sync(() -> {
                for (Player p : online.values()) { printKick(p, Component.text("Server closed")); disconnect(p, "kicked"); }
                return null;
            });
            try { if (!tasks.isMain()) awaitIdle(); } catch (IllegalStateException e) { print("[server] " + e.getMessage() + "; disabling anyway"); }
            sync(() -> {
                for (int i = plugins.size() - 1; i >= 0; i--) {
                    JavaPlugin p = plugins.get(i);
                    try { p.setEnabled(false); } catch (Throwable t) { error("Error occurred while disabling " + p.getName(), t); }
                    messenger.unregisterIncomingPluginChannel(p);
                    tasks.cancelAll(p);
                }
                return null;
            });
        } finally {
            stopped = true;
            HandlerList.unregisterAll();
            tasks.shutdown();
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
            print("[server] Stopped");
        }
    }

    /** The running server. */
    public static StandInServer host() {
        if (Bukkit.getServer() instanceof StandInServer s) return s;
        throw new IllegalStateException("No stand-in server is running");
    }

    public JavaPlugin plugin() { return main; }
    /** The plugin's data folder, {@code <dir>/plugins/<name>/}. */
    public File dataFolder() { return dataFolder; }

    // ------------------------------------------------------------------ threads and output

    /** Waits until nothing is queued for now on the main thread and nothing runs on the async pool. */
    public void awaitIdle() { tasks.awaitIdle(); }
    /** Waits for n server ticks (50 ms each). */
    public void tick(int n) { tasks.waitTicks(n); }
    public void setTps(double tps) { this.tps = tps; }
    /** Runs work on the main thread and waits for its result. */
    public <T> T sync(Callable<T> work) { return tasks.sync(work); }
    /** What event handlers, tasks and commands threw (also printed). */
    public List<Throwable> errors() { return List.copyOf(errors); }

    private void error(String what, Throwable t) {
        Throwable e = t != null ? t : new IllegalStateException(what);
        errors.add(e);
        System.err.println("[error] " + what);
        e.printStackTrace();
    }

    /** Prints a line of the host's output (not with -Dstandin.quiet=true). */
    public static void print(String line) { if (!QUIET) System.out.println(line); }

    public static InetAddress inet(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an address: " + ip, e);
        }
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        return !(event instanceof Cancellable c) || !c.isCancelled();
    }

    // ------------------------------------------------------------------ players

    /** Joins with the name's offline-mode UUID and an address of its own (10.0.0.1, 10.0.0.2, ...). */
    public Player join(String name) {
        String address = addresses.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> "10.0." + addresses.size() / 250 + "." + (addresses.size() % 250 + 1));
        return join(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), address);
    }

    /**
     * The asynchronous pre-login (ban lists first, then the listeners), then the join on the main thread.
     * Returns null when the login is refused; {@link #lastRefusal()} says why.
     */
    public Player join(String name, UUID uuid, String address) {
        if (tasks.isMain()) throw new IllegalStateException("join() waits for the asynchronous pre-login; call it off the main thread");
        InetAddress inet = inet(address);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, inet, uuid);
        tasks.onAsync(() -> {
            BanEntry<PlayerProfile> ban = profileBans.getBanEntry(new PlayerProfile(uuid, name));
            BanEntry<InetAddress> ipBan = ipBans.getBanEntry(inet);
            if (ban != null) pre.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen("You are banned from this server.", ban));
            else if (ipBan != null) pre.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen("Your IP address is banned from this server.", ipBan));
            return fire(pre);
        });
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            lastRefusal = plain(pre.kickMessage());
            print("[login] " + name + " (" + address + ") was refused: " + lastRefusal.replace("\n", " | "));
            return null;
        }
        return sync(() -> {
            Player old = online.containsKey(uuid) ? online.get(uuid) : getPlayerExact(name);
            if (old != null) { printKick(old, Component.text("You logged in from another location")); disconnect(old, "kicked"); }
            Player p = new Player(name, uuid, new InetSocketAddress(inet, 50000 + online.size()), world().getSpawnLocation());
            online.put(uuid, p);
            print("[server] " + name + " joined from " + address);
            fire(new PlayerJoinEvent(p));
            return p;
        });
    }

    private static Component banScreen(String head, BanEntry<?> ban) {
        return Component.text(head + "\nReason: " + ban.getReason()
                + (ban.getExpiration() == null ? "" : "\nYour ban will be removed on " + ban.getExpiration()));
    }

    /** Why the last refused login was refused (plain text), or null. */
    public String lastRefusal() { return lastRefusal; }

    public void quit(Player player) { sync(() -> disconnect(player, "disconnected")); }

    private boolean disconnect(Player p, String how) {
        if (online.get(p.getUniqueId()) != p) return false;
        fire(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId(), p);
        p.setVehicle(null);
        p.remove();
        print("[server] " + p.getName() + " left (" + how + ")");
        return true;
    }

    /** Player#kick comes here: prints the screen now; the player quits on the main thread right after. */
    public void kick(Player player, Component message) {
        printKick(player, message);
        tasks.submitMain(() -> disconnect(player, "kicked"));
    }

    private void printKick(Player player, Component message) {
        String text = plain(message);
        kicks.put(player.getUniqueId(), text);
        print("[kick] " + player.getName() + " was kicked:\n    " + text.replace("\n", "\n    "));
    }

    /** The plain text of the player's last kick screen, or null. */
    public String kickMessage(Player player) { return kicks.get(player.getUniqueId()); }

    public void grant(Player player, String permission) { permissions.set(player, permission, true); }
    public void revoke(Player player, String permission) { permissions.set(player, permission, false); }
    public boolean hasPermission(Player player, String permission) { return permissions.has(player, permission); }

    /** The plain-text lines the console received. */
    public List<String> consoleMessages() { return List.copyOf(consoleMessages); }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public void sendMessage(String message) { consoleMessages.add(message); print("[console] " + message); }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * Every permission is granted here, even one declared with default false, which Paper's
         * console does not have unless it is set for it.
         */
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // ------------------------------------------------------------------ player actions (each runs on the main thread)

    public boolean move(Player p, double x, double y, double z, boolean clientOnGround) {
        Location at = p.getLocation();
        return move(p, x, y, z, at.getYaw(), at.getPitch(), clientOnGround);
    }

    /**
     * A movement packet: sets the client's on-ground claim, fires PlayerMoveEvent and unless it is cancelled moves
     * the player, sets its velocity to the move's delta and keeps the fall distance as vanilla does from the claim.
     */
    public boolean move(Player p, double x, double y, double z, float yaw, float pitch, boolean clientOnGround) {
        return sync(() -> {
            if (!p.isOnline()) return false;
            Location from = p.getLocation();
            p.setOnGround(clientOnGround);
            PlayerMoveEvent e = new PlayerMoveEvent(p, from, new Location(from.getWorld(), x, y, z, yaw, pitch));
            if (!fire(e)) return false;
            Location to = e.getTo();
            p.setLocation(to);
            p.setVelocity(to.toVector().subtract(from.toVector()));
            double dy = to.getY() - from.getY();
            p.setFallDistance(clientOnGround ? 0 : dy < 0 ? (float) (p.getFallDistance() - dy) : p.getFallDistance());
            return true;
        });
    }

    /** A rotation-only move. */
    public boolean rotate(Player p, float yaw, float pitch) {
        Location at = p.getLocation();
        return move(p, at.getX(), at.getY(), at.getZ(), yaw, pitch, p.isOnGround());
    }

    /** Fires the event on the main thread and, unless it ends cancelled, applies it there; true when applied. */
    private boolean act(Event event, Runnable apply) {
        return sync(() -> {
            if (!fire(event)) return false;
            apply.run();
            return true;
        });
    }

    private boolean act(Event event) { return act(event, () -> { }); }

    public boolean teleport(Player p, Location to) { return teleport(p, to, TeleportCause.COMMAND); }

    /** PlayerTeleportEvent, then (across worlds) PlayerChangedWorldEvent. Player#teleport comes here. */
    public boolean teleport(Player p, Location to, TeleportCause cause) {
        Location from = p.getLocation(), target = to.clone();
        if (target.getWorld() == null) target.setWorld(from.getWorld());
        PlayerTeleportEvent e = new PlayerTeleportEvent(p, from, target, cause);
        return act(e, () -> land(p, from, e.getTo()));
    }

    private void land(Player p, Location from, Location to) {
        p.setLocation(to);
        p.setVelocity(new Vector());
        p.setFallDistance(0);
        if (to.getWorld() != from.getWorld()) fire(new PlayerChangedWorldEvent(p, from.getWorld()));
    }

    /** A melee hit: EntityDamageByEntityEvent (ENTITY_ATTACK). Knockback is a separate velocity(). */
    public boolean attack(Player attacker, Entity victim, boolean critical) {
        return act(new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, 1.0, critical));
    }

    public boolean swing(Player p) { return act(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING)); }

    public boolean velocity(Player p, Vector v) {
        PlayerVelocityEvent e = new PlayerVelocityEvent(p, v.clone());
        return act(e, () -> p.setVelocity(e.getVelocity()));
    }

    /** Releases the main-hand bow (else a new bow); the draw time is the hand-raised time. The hand goes down. */
    public boolean shootBow(Player p, float force) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        boolean bow = hand.getType() == Material.BOW || hand.getType() == Material.CROSSBOW;
        return act(new EntityShootBowEvent(p, bow ? hand : new ItemStack(Material.BOW), force), p::clearActiveItem);
    }

    /** Finishes eating or drinking; the use time is the hand-raised time. The hand goes down. */
    public boolean consume(Player p, ItemStack item) { return act(new PlayerItemConsumeEvent(p, item), p::clearActiveItem); }

    public boolean inventoryClick(Player p) { return act(new InventoryClickEvent(p)); }

    public boolean swapHands(Player p) {
        PlayerInventory inv = p.getInventory();
        PlayerSwapHandItemsEvent e = new PlayerSwapHandItemsEvent(p, inv.getItemInOffHand(), inv.getItemInMainHand());
        return act(e, () -> { inv.setItemInMainHand(e.getMainHandItem()); inv.setItemInOffHand(e.getOffHandItem()); });
    }

    /** A totem of undying saves the player (one goes into the off hand if neither hand holds one) and is used up. */
    public boolean totemPop(Player p) {
        PlayerInventory inv = p.getInventory();
        boolean main = inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        if (!main && inv.getItemInOffHand().getType() != Material.TOTEM_OF_UNDYING) inv.setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        return act(new EntityResurrectEvent(p), () -> { if (main) inv.setItemInMainHand(null); else inv.setItemInOffHand(null); });
    }

    /** Sets the block to {@code type}, fires BlockPlaceEvent and puts the old block back if it is cancelled. */
    public boolean place(Player p, Block block, Material type, Block against) {
        return sync(() -> {
            Material old = block.getType();
            block.setType(type);
            if (fire(new BlockPlaceEvent(block, against, new ItemStack(type), p))) return true;
            block.setType(old);
            return false;
        });
    }

    public boolean breakBlock(Player p, Block block) { return act(new BlockBreakEvent(block, p), () -> block.setType(Material.AIR)); }

    /** A click with the main-hand item (block null for a click in the air; the face clicked is UP). */
    public boolean interact(Player p, Block block, Action action) {
        return act(new PlayerInteractEvent(p, action, p.getInventory().getItemInMainHand(), block, block == null ? null : BlockFace.UP));
    }

    /** PlayerRespawnEvent at the world spawn; the player goes where the event says. */
    public void respawn(Player p) {
        PlayerRespawnEvent e = new PlayerRespawnEvent(p, world().getSpawnLocation());
        act(e, () -> land(p, p.getLocation(), e.getRespawnLocation()));
    }

    /** Teleports between "world" and "world_nether" (created on first use): teleport and changed-world events. */
    public boolean changeWorld(Player p) {
        return teleport(p, (p.getWorld() == world() ? world("world_nether") : world()).getSpawnLocation(), TeleportCause.PLUGIN);
    }

    /** PlayerGameModeChangeEvent, then the change (with vanilla's flight rules). */
    public boolean setGameMode(Player p, GameMode mode) {
        return p.getGameMode() != mode && act(new PlayerGameModeChangeEvent(p, mode), () -> p.setGameMode(mode));
    }

    /** EntityPotionEffectEvent (ADDED or CHANGED), then the effect. */
    public boolean addEffect(Player p, PotionEffect effect) {
        PotionEffect old = p.getPotionEffect(effect.getType());
        EntityPotionEffectEvent.Action action = old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED;
        return act(new EntityPotionEffectEvent(p, old, effect, action), () -> p.addPotionEffect(effect));
    }

    /** A boat at the player, then VehicleEnterEvent; the boat, or null when the event was cancelled. */
    public Vehicle enterVehicle(Player p) {
        Vehicle v = new Vehicle(p.getLocation());
        return act(new VehicleEnterEvent(v, p), () -> p.setVehicle(v)) ? v : null;
    }

    /** VehicleExitEvent, then the dismount. */
    public boolean exitVehicle(Player p) {
        return p.getVehicle() instanceof Vehicle v && act(new VehicleExitEvent(v, p), () -> p.setVehicle(null));
    }

    public boolean glide(Player p, boolean gliding) { return act(new EntityToggleGlideEvent(p, gliding), () -> p.setGliding(gliding)); }

    /** PlayerRiptideEvent with the main-hand trident (else a Riptide III one); the player riptides for 20 ticks. */
    public void riptide(Player p) {
        ItemStack trident = p.getInventory().getItemInMainHand();
        if (trident.getType() != Material.TRIDENT) {
            trident = new ItemStack(Material.TRIDENT);
            trident.addEnchantment(Enchantment.RIPTIDE, 3);
        }
        act(new PlayerRiptideEvent(p, trident), () -> p.setRiptidingFor(20));
    }

    /** Damage from an explosion nearby: EntityDamageEvent with BLOCK_EXPLOSION. */
    public boolean explode(Player p) { return act(new EntityDamageEvent(p, DamageCause.BLOCK_EXPLOSION, 4.0)); }

    public boolean piston(Block piston) { return piston(piston, true); }

    /** BlockPistonExtendEvent (or Retract) for the piston block. */
    public boolean piston(Block piston, boolean extend) { return act(extend ? new BlockPistonExtendEvent(piston) : new BlockPistonRetractEvent(piston)); }

    /** A plain living entity (a zombie) to hit. */
    public Zombie spawnEntity(Location at) { return new Zombie(at); }

    /** The client registers a plugin channel: PlayerRegisterChannelEvent. */
    public void registerChannel(Player p, String channel) { act(new PlayerRegisterChannelEvent(p, channel)); }

    /** A plugin message from the client, delivered to the listeners on its channel. */
    public void pluginMessage(Player p, String channel, byte[] message) {
        sync(() -> {
            try { messenger.dispatchIncomingMessage(p, channel, message); } catch (Throwable t) { error("Could not deliver a plugin message on " + channel, t); }
            return null;
        });
    }

    /** The client's brand on minecraft:brand, as the game sends it (a length-prefixed string). */
    public void brand(Player p, String brand) {
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int v = text.length;
        for (; (v & ~0x7F) != 0; v >>>= 7) out.write((v & 0x7F) | 0x80);
        out.write(v);
        out.writeBytes(text);
        pluginMessage(p, "minecraft:brand", out.toByteArray());
    }

    // ------------------------------------------------------------------ world

    public World world() { return world("world"); }
    /** A world by name, created (same ground) on first use. */
    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    // ------------------------------------------------------------------ commands

    private Commands registrar(Plugin plugin) {
        return (label, description, aliases, command) -> {
            Set<String> done = new LinkedHashSet<>();
            List<String> names = new ArrayList<>(List.of(label, plugin.getName().toLowerCase(Locale.ROOT) + ":" + label));
            names.addAll(aliases);
            for (String n : names) if (commands.putIfAbsent(n.toLowerCase(Locale.ROOT), command) == null) done.add(n);
            return done;
        };
    }

    /** Runs a console command line, e.g. "ac vl Bob". */
    public boolean console(String line) { return sync(() -> run(console, line)); }

    /** Runs a command line as a player (canUse, then execute). */
    public boolean command(Player player, String line) { return sync(() -> run(player, line)); }

    private boolean run(CommandSender sender, String line) {
        String s = line.strip().replaceFirst("^/", "");
        print(sender == console ? "> " + s : "[" + sender.getName() + " issued] /" + s);
        String[] words = s.split("\\s+");
        BasicCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.canUse(sender)) {
            sender.sendMessage("Unknown or incomplete command, see below for error");
            return false;
        }
        try {
            command.execute(new Source(sender), Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            error("Command /" + s + " failed", t);
            sender.sendMessage("An unexpected error occurred trying to execute that command");
        }
        return true;
    }

    /** Tab completion of the arguments through the command's suggest(): "ac vl " asks for ["vl", ""]. */
    public List<String> complete(CommandSender sender, String line) {
        return sync(() -> {
            String s = line.replaceFirst("^/", "");
            int sp = s.indexOf(' ');
            BasicCommand command = sp < 0 ? null : commands.get(s.substring(0, sp).toLowerCase(Locale.ROOT));
            if (command == null || !command.canUse(sender)) return List.of();
            String rest = s.substring(sp + 1);
            List<String> args = new ArrayList<>(Arrays.asList(rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+")));
            if (!rest.isBlank() && rest.endsWith(" ")) args.add("");
            return new ArrayList<>(command.suggest(new Source(sender), args.toArray(new String[0])));
        });
    }

    /** Every line given to Bukkit.dispatchCommand, in order. */
    public List<String> dispatched() { return List.copyOf(dispatched); }

    /** Runs a registered command, else logs the line ("[command] ..."). */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        dispatched.add(commandLine);
        String s = commandLine.strip().replaceFirst("^/", "");
        if (commands.containsKey(s.split("\\s+")[0].toLowerCase(Locale.ROOT))) return sync(() -> run(sender, s));
        // A line that no registered command takes is only logged and still returns true, unlike
        // Paper, which sends its unknown-command message and returns false.
        print("[command] " + s);
        return true;
    }

    // ------------------------------------------------------------------ Server

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public Messenger getMessenger() { return messenger; }
    /**
     * A snapshot taken now, so players who join or leave later don't show in it, unlike Paper,
     * which returns a live read-only view.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    /**
     * All three entries are the one value set by setTps, unlike Paper, where they are the 1, 5 and
     * 15 minute averages.
     */
    @Override public double[] getTPS() { return new double[] {tps, tps, tps}; }
    @Override public int getCurrentTick() { return tasks.tick(); }
    @Override public boolean isPrimaryThread() { return tasks.isMain(); }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks.global; }
    @Override public AsyncScheduler getAsyncScheduler() { return tasks.asyncScheduler; }
    public EntityScheduler entityScheduler(Entity entity) { return tasks.entityScheduler(entity); }
    @SuppressWarnings("unchecked")
    @Override public <B extends BanList<E>, E> B getBanList(BanListType<B> type) { return (B) (type == BanListType.IP ? ipBans : profileBans); }
    @Override public PlayerProfile createProfile(UUID id, String name) { return new PlayerProfile(id, name); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
}
