// Stand-in for NeoForge's RenderLevelStageEvent (the real loader is not available here): posted at
// each stage of drawing the world, with the stage, the frame's partial tick, the camera and the pose
// stack.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    /** A point in the world's draw order; compared by identity. */
    public static final class Stage {
        public static final Stage AFTER_SKY = new Stage();
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        private Stage() {
        }
    }
}
