// Stand-in for Minecraft's Camera (not the game): the host places it and points it.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    public Vec3 position = new Vec3(0, 0, 0);
    public final Vector3f look = new Vector3f(0, 0, 1);
    public final Vector3f up = new Vector3f(0, 1, 0);

    public Vec3 m_90583_() {
        return position;
    }

    public Vector3f m_253058_() {
        return look;
    }

    public Vector3f m_253028_() {
        return up;
    }
}
