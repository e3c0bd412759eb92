// Stand-in for Minecraft's Entity (the real game is not available here): a positioned thing in a level with an id,
// a box, a look direction and a ray cast from its eyes.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A positioned entity in a level whose look ray is cast through Level.clip.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xOld;
    public double yOld;
    public double zOld;
    public float width = 0.6F;
    public float height = 1.8F;
    public float eyeHeight = 1.62F;
    private Vec3 viewVector = new Vec3(0.0D, 0.0D, 1.0D);
    private boolean shiftKeyDown;

    public Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setPos(double x, double y, double z) {
        // Unlike Minecraft's setPos, this shifts the current position into the old fields, so each
        // call acts as one tick step.
        this.xOld = this.x;
        this.yOld = this.y;
        this.zOld = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position());
    }

    /** The position between the previous tick (partialTick 0) and the current one (1). */
    public Vec3 interpolatedPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xOld, x), Mth.lerp(partialTick, yOld, y), Mth.lerp(partialTick, zOld, z));
    }

    public Vec3 getEyePosition(float partialTick) {
        return interpolatedPosition(partialTick).add(0.0D, eyeHeight, 0.0D);
    }

    public Vec3 getViewVector(float partialTick) {
        // Ignores partialTick and returns the stored vector, whereas Minecraft derives it from the
        // interpolated rotation.
        return viewVector;
    }

    public void setViewVector(Vec3 viewVector) {
        this.viewVector = viewVector.normalize();
    }

    public void lookAt(Vec3 target) {
        setViewVector(target.subtract(getEyePosition(1.0F)));
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position().distanceToSqr(point);
    }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        // fluids is ignored, unlike Minecraft.
        return level.clip(eye, eye.add(getViewVector(partialTick).scale(distance)));
    }
}
