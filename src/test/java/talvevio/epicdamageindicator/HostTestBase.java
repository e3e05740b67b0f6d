/*
 * Gives every test a shared setup and short helpers that drive the mod's static server and client
 * handlers directly. Pending hits and showing numbers live in static state that outlasts a test,
 * so startHost drains the server, clears the client manager and the loaded-mod list, and then
 * builds a new HostExample, which reloads the mod in FLOATING mode. The helpers wrap event
 * construction so tests read as hits, ticks and what is showing.
 */
package talvevio.epicdamageindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import talvevio.epicdamageindicator.client.ClientRenderEvents;
import talvevio.epicdamageindicator.client.engine.DamageNumberManager;
import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.engine.IDamageNumberRenderer;
import talvevio.epicdamageindicator.event.ModCommonEvents;
import talvevio.epicdamageindicator.example.HostExample;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.fml.ModList;

/**
 * Starts every test from a freshly loaded mod in the example's host, with nothing pending on the
 * server and no number showing on the client.
 */
public abstract class HostTestBase {
    protected HostExample host;

    @BeforeEach
    void startHost() {
        // Ticking first lets any batch a previous test left pending go out now rather than land in
        // this test.
        for (int i = 0; i < 3; i++) {
            serverTick();
        }
        // Cleared after the ticks, so numbers those ticks produced are dropped as well.
        DamageNumberManager.clear();
        // Emptied before the host loads the mod, so the RPG-crit switch starts off unless a test
        // adds attributecore and builds the mod again.
        ModList.get().loaded.clear();
        host = new HostExample("FLOATING");
    }

    protected static void serverTick() {
        ModCommonEvents.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    protected static void clientTick() {
        ClientRenderEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    protected static DamageSource source(String damageTypeId, Entity attacker) {
        return new DamageSource(new DamageType(damageTypeId), attacker, attacker);
    }

    /**
     * Calls the damage handler only; a hit is sent later on a server tick, or at once when it is
     * lethal.
     */
    protected static void damage(LivingEntity target, DamageSource source, float amount) {
        ModCommonEvents.onLivingDamage(new LivingDamageEvent(target, source, amount));
    }

    /** A hit by the example's player on its target, without a server tick. */
    protected void hit(String damageTypeId, float amount) {
        damage(host.target, source(damageTypeId, host.player), amount);
    }

    protected static List<IDamageNumberRenderer> renderers() {
        return DamageNumberManager.getAllRenderers();
    }

    protected static List<DamageNumberRenderData> shown() {
        // Partial tick 1.0 gives each renderer's view for the current frame.
        return renderers().stream().map(renderer -> renderer.getRenderData(1.0F)).toList();
    }

    /**
     * Fails the test unless exactly one number is showing.
     */
    protected static DamageNumberRenderData onlyShown() {
        List<DamageNumberRenderData> shown = shown();
        assertEquals(1, shown.size(), "numbers showing");
        return shown.get(0);
    }
}
