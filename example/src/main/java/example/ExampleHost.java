/*
 * Builds the mod on a locally made mod bus plus the game bus, creates one server player and one
 * client player that share an id, and then drives both from typed lines. Every result a player
 * would notice is reported as one text line through the output consumer. The constructor's steps
 * run in a fixed order: mod and subscriber registration, then the registration events (payload
 * handlers, key mappings, commands), then the world and its entity join events, then the players,
 * the output sinks, the link between the players and the login event. handle takes one line at a
 * time. It sends "/" lines to the dispatcher as the player and every other line to action.
 * Afterwards it draws a frame if a screen is open, reports screen changes and prints new world log
 * entries. main feeds standard input to handle until input ends or a line reads "quit".
 */
package example;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;

import com.fenvedor.decals.FenveDorDecals;
import com.fenvedor.decals.client.DecalClient;
import com.fenvedor.decals.client.DecalKeyMappings;

/**
 * The start: does what NeoForge and the game do for the mod, on the stand-ins of stubs/, and turns
 * typed lines into the game's input. Everything a player would see is handed to the output.
 */
public final class ExampleHost {
    /**
     * Every reported line ends here through say; main passes System.out::println.
     */
    private final Consumer<String> out;
    /**
     * Lifecycle bus for this host. Payload and key mapping registration are posted here, game
     * events on NeoForge.EVENT_BUS.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    /**
     * Filled by the RegisterCommandsEvent the constructor posts. Player commands, console commands
     * and suggest all use it.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Kept as a field because this event instance holds the registered mappings, which keys and
     * bind list and index later.
     */
    private final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel();
    /**
     * Both players get one random UUID in the constructor, so the server side and the client side
     * stand for the same player.
     */
    final ServerPlayer serverPlayer;
    final LocalPlayer player;
    final ExampleWorld world;
    /**
     * Index into level.log of the first entry not yet printed. handle advances it, so each log
     * entry is printed once.
     */
    private int loggedSounds;
    /**
     * Last pointer position set by mouse; gui passes it to the open screen's render.
     */
    private int mouseX;
    private int mouseY;
    /**
     * Null until translate first runs, then filled from the mod's en_us.json.
     */
    private Map<String, String> lang;

    public ExampleHost(Path configDir, Consumer<String> out) {
        this.out = out;
        // Runs before the mod is constructed, so the mod sees the given folder from its first
        // step.
        FMLPaths.setConfigDir(configDir);
        // The mod registers its own listeners on modBus here. The two client classes follow,
        // placed by register on the bus their annotation names.
        new FenveDorDecals(modBus, new ModContainer());
        register(DecalClient.class);
        register(DecalKeyMappings.class);
        // Registration events go out only after every listener above is registered, so no listener
        // misses them.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(keyMappings);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // ExampleWorld places its entities into level first. Each one then gets a join event, as
        // if the world had loaded with them.
        world = new ExampleWorld(level);
        for (Entity entity : level.getEntities()) {
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, false));
        }

        UUID id = UUID.randomUUID();
        serverPlayer = new ServerPlayer(server, level, id, "Steve");
        player = new LocalPlayer(level, id, "Steve");
        // Both sides get the same feet position, look target and inventory, so a client-side pick
        // agrees with the server's checks. The player starts facing the stone wall at z 4.
        for (Player each : List.of(serverPlayer, player)) {
            each.setPos(0.5D, 64.0D, 0.5D);
            each.lookAt(new Vec3(0.5D, 65.5D, 4.0D));
            world.fillInventory(each);
        }
        // Only messages addressed to one of the two players are printed, tagged as action bar or
        // chat.
        Player.messageSink = (target, message, actionBar) -> {
            if (target == player || target == serverPlayer) {
                say((actionBar ? "[action bar] " : "[chat] ") + message.getString());
            }
        };
        CommandSourceStack.feedback = (source, message, failure) -> say((failure ? "[chat, red] " : "[chat] ") + message.getString());
        // Payloads are printed rather than sent over a network, with their contents shortened by
        // describe.
        PacketDistributor.clientSink = (target, payload) -> say("[payload to " + ((Player) target).getName() + "] " + describe(payload));
        PacketDistributor.serverSink = (target, payload) -> say("[payload to server] " + describe(payload));
        Util.openPathHook = path -> say("[desktop] opens " + path);
        PacketDistributor.connect(player, serverPlayer);
        // The client globals and the server player list are set before the login event, so login
        // listeners can find the player.
        mc.level = level;
        mc.player = player;
        server.getPlayerList().add(serverPlayer);
        level.addFreshEntity(serverPlayer);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
    }

    /** Registers a class annotated with @EventBusSubscriber on the bus its annotation names. */
    private void register(Class<?> subscriber) {
        // The class must carry @EventBusSubscriber, otherwise annotation is null here. MOD goes to
        // modBus; any other bus value goes to the game bus.
        EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
        (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
    }

    /**
     * The first argument is the config folder, with run/config relative to the working directory
     * as the default; it is made absolute. Each line is echoed with "> " before it is handled.
     */
    public static void main(String[] args) throws IOException {
        Path configDir = Path.of(args.length > 0 ? args[0] : "run/config").toAbsolutePath();
        ExampleHost host = new ExampleHost(configDir, System.out::println);
        System.out.println("Config folder: " + configDir + ". Type 'help' for the input lines.");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null && !line.trim().equals("quit"); line = reader.readLine()) {
            System.out.println("> " + line);
            host.handle(line);
        }
    }

    void say(String line) {
        out.accept(line);
    }

    /** One input line: one action of the player, the client or the host. */
    public void handle(String line) {
        String trimmed = line.trim();
        // Blank lines and lines starting with "#" are skipped, so input scripts can carry notes.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        // Remembered so a screen that opens or closes during this line can be reported below.
        Screen before = mc.screen;
        // Split on any whitespace; words[0] names the action. A too-short line throws
        // ArrayIndexOutOfBoundsException in action, which the catch below reports.
        String[] words = trimmed.split("\\s+");
        try {
            if (trimmed.startsWith("/")) {
                // The leading "/" is stripped and the command runs with the server player as its
                // source.
                command(trimmed.substring(1), new CommandSourceStack(serverPlayer));
            } else {
                action(words, trimmed);
            }
        } catch (RuntimeException | IOException exception) {
            say("[host] " + exception);
        }
        if (mc.screen != null) {
            gui(); // the game draws a frame between inputs; screens lay themselves out while drawing
        }
        // The check compares identity, so if one screen replaces another the new one is reported
        // as opened.
        if (mc.screen != before) {
            say(mc.screen == null ? "[screen] closed" : "[screen] opened " + mc.screen.getClass().getSimpleName());
        }
        for (; loggedSounds < level.log.size(); loggedSounds++) {
            say("[world] " + level.log.get(loggedSounds));
        }
    }

    /**
     * Only syntax errors become red chat here; any other exception goes on to handle's catch.
     */
    private void command(String input, CommandSourceStack source) {
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            say("[chat, red] " + exception.getMessage());
        }
    }

    /**
     * Every case that reads the text after the first word uses indexOf(' '). With no space that
     * gives -1, so the whole line, action name included, is used.
     */
    private void action(String[] words, String line) throws IOException {
        switch (words[0]) {
            case "help" -> say(HELP);
            // The console source has permission level 4, the same line run as the player uses the
            // player's own level.
            case "console" -> command(line.substring(line.indexOf(' ') + 1), new CommandSourceStack(server, 4));
            // A space is appended so the dispatcher completes the word that would follow the typed
            // text, not the last word itself.
            case "suggest" -> say("[suggestions] " + String.join(", ",
                    dispatcher.suggest(line.substring(line.indexOf(' ') + 1) + " ", new CommandSourceStack(serverPlayer))));
            // Both players face the same point so the client pick and the server check see the
            // same target.
            case "look" -> {
                Vec3 target = new Vec3(number(words[1]), number(words[2]), number(words[3]));
                serverPlayer.lookAt(target);
                player.lookAt(target);
            }
            case "move" -> {
                serverPlayer.setPos(number(words[1]), number(words[2]), number(words[3]));
                player.setPos(number(words[1]), number(words[2]), number(words[3]));
            }
            case "sneak" -> {
                serverPlayer.setShiftKeyDown(words[1].equals("on"));
                player.setShiftKeyDown(words[1].equals("on"));
            }
            // The client side gets its own copy so the two inventories never share one stack.
            case "book" -> {
                ItemStack offhand = words[1].equals("on") ? new ItemStack(Items.WRITABLE_BOOK) : ItemStack.EMPTY;
                serverPlayer.getInventory().offhand.set(0, offhand);
                player.getInventory().offhand.set(0, offhand.copy());
            }
            // op and build change the server player only, since permission and build rights are
            // judged on the server.
            case "op" -> serverPlayer.setPermissionLevel(Integer.parseInt(words[1]));
            case "build" -> serverPlayer.setMayBuild(words[1].equals("on"));
            case "use" -> use();
            case "keys" -> keyMappings.getMappings().forEach(this::sayMapping);
            case "bind" -> {
                // As the controls screen does: rebind, then rebuild the key lookup.
                KeyMapping mapping = keyMappings.getMappings().get(Integer.parseInt(words[1]) - 1);
                mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode(words[2])));
                KeyMapping.resetMapping();
                sayMapping(mapping);
            }
            // MODS is optional and defaults to 0.
            case "key" -> key(keyCode(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "tick" -> {
                // With no count, one tick runs; "tick 20" runs twenty.
                for (int i = 0, n = words.length > 1 ? Integer.parseInt(words[1]) : 1; i < n; i++) {
                    tick();
                }
            }
            case "render" -> render();
            // These four pass the line's X and Y (mouse also stores them) and button 0 to the open
            // screen. With no screen open, mc.screen is null and handle reports the exception.
            case "click" -> mc.screen.mouseClicked(mouse(words), number(words[2]), 0);
            case "drag" -> mc.screen.mouseDragged(mouse(words), number(words[2]), 0, number(words[3]), number(words[4]));
            case "release" -> mc.screen.mouseReleased(mouse(words), number(words[2]), 0);
            case "scroll" -> mc.screen.mouseScrolled(mouse(words), number(words[2]), 0.0D, number(words[3]));
            // Each character after the first space goes to the screen in turn, spaces included.
            case "type" -> line.substring(line.indexOf(' ') + 1).chars().forEach(c -> mc.screen.charTyped((char) c, 0));
            case "screenshot" -> screenshot(Path.of(words[1]));
            case "face" -> world.printFace(words, this::say);
            // The new contraption gets the same join event that entities present at startup
            // received.
            case "assemble" -> NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(
                    world.assemble(words[1], new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]))), level, false));
            default -> say("[host] unknown input; type 'help'");
        }
    }

    private void use() {
        // The client's hit result is refreshed first, so the interaction handlers see what the
        // player looks at now.
        mc.hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(true);
        NeoForge.EVENT_BUS.post(event);
        // A cancelled event means a listener took the click; otherwise the game's own handling
        // would run.
        say(event.isCanceled() ? "[use] handled by the mod" + (event.shouldSwingHand() ? ", hand swings" : "") : "[use] left to the game");
    }

    /** One registered key mapping as the controls screen lists it: category, name (from the lang file) and key. */
    private void sayMapping(KeyMapping mapping) {
        // Codes from 33 to 126 are printed as their character, for example 44 as ",". Anything
        // else is printed as a number, for example 256 as "key 256" and a space as "key 32".
        int code = mapping.getKey().getValue();
        say("[key mapping] " + (keyMappings.getMappings().indexOf(mapping) + 1) + ". " + translate(mapping.getCategory()) + ": "
                + translate(mapping.getName()) + " = " + (code > 32 && code < 127 ? String.valueOf((char) code) : "key " + code));
    }

    /**
     * Reads flat string pairs from the lang file with a regular expression, not a JSON parser. A
     * missing file gives an empty map, and a key with no entry is returned unchanged.
     */
    private String translate(String key) {
        if (lang == null) {
            lang = new HashMap<>();
            try (var in = ExampleHost.class.getResourceAsStream("/assets/" + FenveDorDecals.MODID + "/lang/en_us.json")) {
                Matcher entry = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"")
                        .matcher(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (entry.find()) {
                    lang.put(entry.group(1), entry.group(2));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return lang.getOrDefault(key, key);
    }

    /** A key press: to the open screen, else to the key mappings; the physical key is down for one tick. */
    private void key(int keyCode, int modifiers) {
        // With a screen open, only the screen gets the key; key mappings are not clicked.
        if (mc.screen != null) {
            mc.screen.keyPressed(keyCode, 0, modifiers);
            return;
        }
        // The mapping click and the physical key state both hold for exactly one tick, so code
        // that polls the key during that tick sees it down.
        KeyMapping.click(keyCode);
        GLFW.setKeyDown(keyCode, true);
        tick();
        GLFW.setKeyDown(keyCode, false);
    }

    private void tick() {
        // The open screen ticks before listeners get the client tick event.
        if (mc.screen != null) {
            mc.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void render() {
        // The hit result is refreshed as in use, so the preview listener draws against the current
        // target.
        mc.hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
        var buffers = mc.renderBuffers().bufferSource();
        // The quad count is read before and after the level-stage event. The difference is what
        // listeners drew: 120 before and 126 after prints 6 quads.
        long before = buffers.drawnQuads();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), tracker -> 1.0F,
                new Camera(player.getEyePosition(1.0F))));
        say("[render] ghost preview: " + (buffers.drawnQuads() - before) + " quads");
        List<String> text = gui().drawnText();
        say("[render] HUD: " + (text.isEmpty() ? "nothing drawn" : String.join(" | ", text)));
    }

    /**
     * A fresh canvas at the scaled window size each call. The screen draws first and the HUD event
     * draws over it. The flush comes before the return, so drawnText and savePng see both.
     */
    private GuiGraphics gui() {
        GuiGraphics graphics = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        if (mc.screen != null) {
            mc.screen.render(graphics, mouseX, mouseY, 1.0F);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        graphics.flush();
        return graphics;
    }

    private void screenshot(Path file) throws IOException {
        gui().savePng(file);
        say("[host] saved " + file.toAbsolutePath());
    }

    /** Moves the mouse to the line's X Y and answers X. */
    private double mouse(String[] words) {
        mouseX = (int) number(words[1]);
        mouseY = (int) number(words[2]);
        return number(words[1]);
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    /**
     * Named keys map to GLFW key codes (256 escape, 257 enter, 259 backspace, 261 delete). One
     * character is upper-cased to its char code, so "a" gives 65 like GLFW's A key and "5" gives
     * 53. Any other text must be a number, or it throws NumberFormatException.
     */
    private static int keyCode(String name) {
        return switch (name) {
            case "," -> 44;
            case "." -> 46;
            case "[" -> 91;
            case "]" -> 93;
            case "escape" -> 256;
            case "enter" -> 257;
            case "backspace" -> 259;
            case "delete" -> 261;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
    }

    /** A payload's record components, with pixel arrays and lists shortened to their size. */
    static String describe(CustomPacketPayload payload) {
        StringBuilder text = new StringBuilder(payload.getClass().getSimpleName()).append('(');
        RecordComponent[] components = payload.getClass().getRecordComponents();
        for (int i = 0; components != null && i < components.length; i++) {
            try {
                Object value = components[i].getAccessor().invoke(payload);
                String shown = value instanceof int[] pixels ? pixels.length + " px"
                        : value instanceof List<?> list ? list.size() + " item(s)" : String.valueOf(value);
                text.append(i == 0 ? "" : ", ").append(components[i].getName()).append('=').append(shown);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return text.append(')').toString();
    }

    /**
     * The text printed by the help input; it lists every action handles.
     */
    private static final String HELP = String.join("\n",
            "/ppdecals ...            run a command as the player",
            "console /ppdecals ...    run a command as the server console (level 4)",
            "suggest /ppdecals ...    the completions for the word that would follow the line",
            "look X Y Z | move X Y Z  turn the player to a point | move the player's feet",
            "sneak on|off, book on|off, op LEVEL, build on|off",
            "use                      a use-click",
            "keys, bind N KEY         list the registered key mappings | rebind the Nth as the controls screen does",
            "key K [MODS]             press a key (, . [ ] escape enter backspace delete, a letter, or a code)",
            "tick [N], render         client ticks | a frame: the ghost preview and the HUD",
            "click X Y, drag X Y DX DY, release X Y, scroll X Y AMOUNT, type TEXT   on the open screen",
            "screenshot FILE.png      the open screen and HUD as an image",
            "assemble NAME X Y Z      lift a world block into a new contraption",
            "face world X Y Z DIR | face canvas X Y Z | face easel CX CY | face contraption NAME X Y Z DIR",
            "face sublevel X Y Z DIR | face armor SLOT | face mob armored|plain   print painted pixels (armor, mob: every painted panel)",
            "quit");
}
