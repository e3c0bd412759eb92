// Stand-in for Minecraft's Direction (the real game is not available here): the six block faces with their unit steps.
package net.minecraft.core;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, Direction> STREAM_CODEC = StreamCodec.of(
            (buf, direction) -> buf.writeVarInt(direction.ordinal()),
            buf -> values()[buf.readVarInt()]);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The direction whose step has the largest dot product with the vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Minecraft starts from Float.MIN_VALUE and returns NORTH for a zero vector; here DOWN's
        // dot of 0 beats negative infinity first, so a zero vector gives DOWN.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }
}
