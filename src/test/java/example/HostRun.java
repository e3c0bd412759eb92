package example;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Starts the example host, as its main does, on a config folder of the test's, and collects what it
 * prints. The mod keeps its state in statics, so each test class starts one host in its own JVM.
 */
final class HostRun {
    final List<String> output = new ArrayList<>();
    final Path configDir;
    final ExampleHost host;

    HostRun(Path configDir) {
        this.configDir = configDir;
        this.host = new ExampleHost(configDir, output::add);
    }

    /** Feeds the lines to the host and answers what it printed for them, one printed line an element. */
    List<String> run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            host.handle(line);
        }
        return printed(from);
    }

    /** Sends a payload to the server as the client code does; answers what the host printed for it. */
    List<String> send(CustomPacketPayload payload) {
        int from = output.size();
        PacketDistributor.sendToServer(payload);
        host.handle("tick 0"); // prints the world's sounds and block updates, as after every input line
        return printed(from);
    }

    /** The open screen's widget of that type whose label, less a leading "> ", starts with the text. */
    <T extends AbstractWidget> T widget(Class<T> type, String label) {
        for (AbstractWidget widget : Minecraft.getInstance().screen.children()) {
            if (type.isInstance(widget) && widget.getMessage().getString().replaceFirst("^> ", "").startsWith(label)) {
                return type.cast(widget);
            }
        }
        throw new AssertionError("no " + label + " on " + Minecraft.getInstance().screen);
    }

    /** Clicks the middle of a widget of the open screen, as a player would. */
    List<String> click(AbstractWidget widget) {
        return run("click " + (widget.getX() + widget.getWidth() / 2) + " " + (widget.getY() + widget.getHeight() / 2));
    }

    /** Clicks the open screen's button with that label (see widget). */
    List<String> press(String label) {
        return click(widget(Button.class, label));
    }

    private List<String> printed(int from) {
        List<String> printed = new ArrayList<>();
        output.subList(from, output.size()).forEach(text -> printed.addAll(List.of(text.split("\n"))));
        return printed;
    }

    static Path decalDir(Path configDir) {
        return configDir.resolve("fenvedor").resolve("decals");
    }

    /** Writes a width x height PNG of one colour into the config folder's decal folder. */
    static void decal(Path configDir, String fileName, int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        try {
            Files.createDirectories(decalDir(configDir));
            ImageIO.write(image, "png", decalDir(configDir).resolve(fileName).toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
