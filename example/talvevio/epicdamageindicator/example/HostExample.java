package talvevio.epicdamageindicator.example;

import talvevio.epicdamageindicator.EpicDamageIndicator;
import talvevio.epicdamageindicator.client.ClientRenderEvents;
import talvevio.epicdamageindicator.client.engine.DamageNumberManager;
import talvevio.epicdamageindicator.client.render.DamageDigitsRenderer;
import talvevio.epicdamageindicator.event.ModCommonEvents;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Plays the host's part (Minecraft with Forge, which can't be had here) for one run: loads the mod,
 * lets a player hit a target on the server, then ticks the client and draws the HUD. Not part of the
 * mod's jar.
 *
 * Arguments: an animation mode, then hits as damageTypeId:amount, with :crit for a hit made while
 * falling, e.g. {@code POPUP player:4 inFire:3 player:7:crit}.
 */
public final class HostExample {
    public static final int PLAYER_ID = 1;
    public static final int TARGET_ID = 2;

    public final Level serverLevel = new Level(false);
    public final ClientLevel clientLevel = new ClientLevel();
    public final ServerPlayer player = serverLevel.add(new ServerPlayer(PLAYER_ID, serverLevel));
    public final LivingEntity target = serverLevel.add(new LivingEntity(TARGET_ID, serverLevel));
    public final LivingEntity clientTarget = clientLevel.add(new LivingEntity(TARGET_ID, clientLevel));

    /**
     * Loads the mod and its client config, then sets up a target four blocks in front of the player
     * on both sides, and the client's camera at the player's eyes looking at it.
     */
    public HostExample(String animationMode) {
        new EpicDamageIndicator();
        ModLoadingContext.get().configs.get(EpicDamageIndicator.MOD_ID + "-client.toml").spec()
                .load("animations.animationMode", animationMode);

        target.z = clientTarget.z = 4.0;
        target.health = clientTarget.health = 100.0F;

        Minecraft mc = Minecraft.m_91087_();
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = clientLevel.add(new LocalPlayer(PLAYER_ID, clientLevel));
        mc.paused = false;
        mc.m_91268_().guiScaledWidth = 480;
        mc.m_91268_().guiScaledHeight = 270;
        mc.f_91066_.m_231837_().set(70);

        Camera camera = mc.f_91063_.m_109153_();
        camera.position = new Vec3(player.m_20185_(), player.m_20188_(), player.m_20189_());
        Vec3 look = new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_()).m_82546_(camera.position).m_82541_();
        camera.look.set((float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_);
        camera.up.set(0.0F, 1.0F, 0.0F);
    }

    /**
     * One hit of the player on the target, then a server tick that sends what is due.
     */
    public void hit(String hit) {
        String[] parts = hit.split(":");
        boolean falling = parts.length > 2 && parts[2].equals("crit");
        player.f_19789_ = falling ? 1.0F : 0.0F;
        player.onGround = !falling;

        DamageSource source = new DamageSource(new DamageType(parts[0]), player, player);
        ModCommonEvents.onLivingDamage(new LivingDamageEvent(target, source, Float.parseFloat(parts[1])));
        ModCommonEvents.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /**
     * One client tick, then one frame of the HUD; returns the sprites drawn.
     */
    public List<GuiGraphics.Sprite> clientTick() {
        ClientRenderEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        GuiGraphics guiGraphics = new GuiGraphics();
        ClientRenderEvents.onRenderGui(new RenderGuiEvent.Post(guiGraphics, 1.0F));
        return guiGraphics.sprites;
    }

    public static void main(String[] args) {
        String mode = args.length > 0 ? args[0] : "FLOATING";
        List<String> hits = args.length > 1
                ? Arrays.asList(args).subList(1, args.length)
                : List.of("player:4", "inFire:3", "player:7:crit");

        HostExample host = new HostExample(mode);
        System.out.println("mode " + mode + ", hits " + hits);
        hits.forEach(host::hit);

        int tick = 0;
        while (!DamageNumberManager.getAllRenderers().isEmpty() && tick < 200) {
            List<GuiGraphics.Sprite> sprites = host.clientTick();
            tick++;
            if (tick % 5 == 1) {
                System.out.println("tick " + tick + ":");
                for (GuiGraphics.Sprite sprite : sprites) {
                    System.out.printf("  %-24s digit %d at (%6.1f, %6.1f) size %4.1fx%4.1f alpha %.2f%n",
                            sprite.texture().path().replace("textures/gui/", ""),
                            (int) sprite.u() / DamageDigitsRenderer.CELL_WIDTH,
                            sprite.x(), sprite.y(), sprite.width(), sprite.height(), sprite.alpha());
                }
            }
        }
        System.out.println("every number gone after " + tick + " client ticks");
    }
}
