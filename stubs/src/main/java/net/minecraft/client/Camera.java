// Stand-in for Minecraft's Camera (the real renderer is not available here): where the view is, which
// the host sets (e.g. the player's eye).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }
}
