/*
 * Maps a world position to GUI screen coordinates with a pinhole camera model. It uses the
 * camera's position, its forward and up vectors, and the field of view read from the options.
 * Points behind or very near the camera, or well off screen, give null. Otherwise it returns the
 * point with a size factor that shrinks with distance and is clamped to a range.
 */
package talvevio.epicdamageindicator.client.render;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WorldToScreenProjector {

    private static final float MIN_DEPTH =
        0.05F;

    private static final float SCREEN_MARGIN =
        64.0F;

    private static final float BASE_TEXT_SCALE =
        0.03F;

    private static final float MIN_SCALE =
        0.85F;

    private static final float MAX_SCALE =
        3.75F;

    private WorldToScreenProjector() {
    }

    public static ScreenPoint project(
        Minecraft mc,
        Vec3 worldPosition
    ) {
        if (mc.f_91073_ == null || mc.f_91074_ == null || worldPosition == null) {
            return null;
        }

        Camera camera =
            mc.f_91063_.m_109153_();

        Vec3 cameraPos =
            camera.m_90583_();

        // Offset from the camera, which the dot products below project onto the camera axes.
        double dx =
            worldPosition.f_82479_ - cameraPos.f_82479_;

        double dy =
            worldPosition.f_82480_ - cameraPos.f_82480_;

        double dz =
            worldPosition.f_82481_ - cameraPos.f_82481_;

        Vector3f forward =
            camera.m_253058_();

        Vector3f up =
            camera.m_253028_();

        // right = forward x up
        double rightX =
            forward.y() * up.z() - forward.z() * up.y();

        double rightY =
            forward.z() * up.x() - forward.x() * up.z();

        double rightZ =
            forward.x() * up.y() - forward.y() * up.x();

        // Distance along the view direction; anything at 0.05 or less is behind or touching the
        // camera and is rejected.
        double depth =
            dx * forward.x()
                + dy * forward.y()
                + dz * forward.z();

        if (depth <= MIN_DEPTH) {
            return null;
        }

        double cameraX =
            dx * rightX
                + dy * rightY
                + dz * rightZ;

        // Height in the camera frame, which is subtracted below because screen y grows downward.
        double cameraY =
            dx * up.x()
                + dy * up.y()
                + dz * up.z();

        int screenWidth =
            mc.m_91268_().m_85445_();

        int screenHeight =
            mc.m_91268_().m_85446_();

        double fovDegrees =
            mc.f_91066_.m_231837_().m_231551_();

        double fovRadians =
            Math.toRadians(fovDegrees);

        // Perspective projection onto the GUI-scaled screen
        double focalLength =
            (screenHeight / 2.0)
                / Math.tan(fovRadians / 2.0);

        float screenX =
            (float)(
                screenWidth / 2.0
                    + cameraX * focalLength / depth
                );

        float screenY =
            (float)(
                screenHeight / 2.0
                    - cameraY * focalLength / depth
                );

        // The 64-unit margin keeps numbers whose centre is just off screen so their visible edge
        // is still drawn.
        if (
            screenX < -SCREEN_MARGIN
                || screenX > screenWidth + SCREEN_MARGIN
                || screenY < -SCREEN_MARGIN
                || screenY > screenHeight + SCREEN_MARGIN
        ) {
            return null;
        }

        // At a focal length of 171.4, depth 2 gives 0.03 * 171.4 / 2 ≈ 2.57, and depth 10 gives
        // about 0.51, which the clamp below raises to 0.85.
        float projectedScale =
            (float)(
                BASE_TEXT_SCALE
                    * focalLength
                    / depth
                );

        projectedScale =
            Math.max(
                MIN_SCALE,
                Math.min(
                    MAX_SCALE,
                    projectedScale
                )
            );

        return new ScreenPoint(
            screenX,
            screenY,
            projectedScale
        );
    }
}
