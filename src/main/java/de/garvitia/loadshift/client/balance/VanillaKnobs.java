package de.garvitia.loadshift.client.balance;

import de.garvitia.loadshift.balance.GovernorPolicy;
import de.garvitia.loadshift.client.RefreshRateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

/**
 * Registry of vanilla-option tuning knobs exposed to the governor, mapped onto <em>live</em>
 * {@link Options} values. Each knob states its bounds, its unit step, whether it is a quality
 * knob, its {@link GovernorPolicy.Domain}, and whether it may only be raised while idle.
 *
 * <ul>
 *   <li><b>CPU domain</b>: particle density, entity distance, FPS cap, ambient occlusion,
 *       biome blend.</li>
 *   <li><b>GPU domain</b>: clouds, weather radius, render distance, improved transparency,
 *       cloud range, cutout leaves, entity shadows.</li>
 * </ul>
 *
 * <p>The ordinal / boolean / int ↔ double conversions are encoded once here.</p>
 */
public final class VanillaKnobs {

    /** A tunable knob: range + live accessors + quality/domain metadata. */
    public record Handle(
            String id, double min, double max, double step,
            DoubleSupplier get, DoubleConsumer set,
            boolean quality, GovernorPolicy.Domain domain, boolean idleRaiseOnly) {}

    private VanillaKnobs() {}

    /** Builds the full knob set (closures resolve options per call). */
    public static List<Handle> all() {
        final List<Handle> knobs = new ArrayList<>();
        // ---- CPU domain ----
        knobs.add(new Handle("particles", 0, 2, 1,
                () -> 2 - OptionsAccess.particles().ordinal(),
                v -> OptionsAccess.setParticles((int) Math.round(2 - v)),
                true, GovernorPolicy.Domain.CPU, false));
        knobs.add(new Handle("entityDistance", 0.5, 5, 0.25,
                OptionsAccess::entityDistance, OptionsAccess::setEntityDistance,
                true, GovernorPolicy.Domain.CPU, false));
        // ---- GPU domain ----
        knobs.add(new Handle("clouds", 0, 2, 1,
                () -> OptionsAccess.clouds().ordinal(),
                v -> OptionsAccess.setClouds(CloudStatus.values()[(int) Math.round(v)]),
                true, GovernorPolicy.Domain.GPU, false));
        knobs.add(new Handle("weather", 3, 10, 1,
                OptionsAccess::weatherRadius, v -> OptionsAccess.setWeatherRadius((int) Math.round(v)),
                true, GovernorPolicy.Domain.GPU, false));
        // FPS cap: the only non-quality knob.
        knobs.add(new Handle("fpsCap", 10, RefreshRateInfo.VANILLA_FPS_CAP, 10,
                OptionsAccess::framerateLimit, v -> OptionsAccess.setFramerateLimit((int) Math.round(v)),
                false, GovernorPolicy.Domain.CPU, false));
        // ---- GPU domain: knobs that may only be raised while idle ----
        knobs.add(new Handle("renderDistance", 2, 32, 1,
                OptionsAccess::renderDistance, v -> OptionsAccess.setRenderDistance((int) Math.round(v)),
                true, GovernorPolicy.Domain.GPU, true));
        knobs.add(new Handle("improvedTransparency", 0, 1, 1,
                () -> OptionsAccess.options().improvedTransparency().get() ? 1 : 0,
                v -> OptionsAccess.options().improvedTransparency().set(v >= 0.5),
                true, GovernorPolicy.Domain.GPU, true));
        knobs.add(new Handle("cloudRange", 2, 128, 16,
                () -> OptionsAccess.options().cloudRange().get(),
                v -> OptionsAccess.options().cloudRange().set((int) Math.round(v)),
                true, GovernorPolicy.Domain.GPU, true));
        knobs.add(new Handle("cutoutLeaves", 0, 1, 1,
                () -> OptionsAccess.options().cutoutLeaves().get() ? 1 : 0,
                v -> OptionsAccess.options().cutoutLeaves().set(v >= 0.5),
                true, GovernorPolicy.Domain.GPU, true));
        knobs.add(new Handle("entityShadows", 0, 1, 1,
                () -> OptionsAccess.options().entityShadows().get() ? 1 : 0,
                v -> OptionsAccess.options().entityShadows().set(v >= 0.5),
                true, GovernorPolicy.Domain.GPU, false));
        // ---- CPU domain: baked-lighting knobs ----
        knobs.add(new Handle("ambientOcclusion", 0, 1, 1,
                () -> OptionsAccess.options().ambientOcclusion().get() ? 1 : 0,
                v -> OptionsAccess.options().ambientOcclusion().set(v >= 0.5),
                true, GovernorPolicy.Domain.CPU, true));
        knobs.add(new Handle("biomeBlend", 0, 7, 1,
                () -> OptionsAccess.options().biomeBlendRadius().get(),
                v -> OptionsAccess.options().biomeBlendRadius().set((int) Math.round(v)),
                true, GovernorPolicy.Domain.CPU, true));
        return knobs;
    }

    /** Shorthand accessors for live option values, so this file stays a thin set of lambdas. */
    private static final class OptionsAccess {
        static Options options() { return Minecraft.getInstance().options; }

        static ParticleStatus particles() { return options().particles().get(); }
        static void setParticles(int ordinal) {
            options().particles().set(ParticleStatus.values()[
                    Math.floorMod(ordinal, ParticleStatus.values().length)]);
        }
        static double entityDistance() { return options().entityDistanceScaling().get(); }
        static void setEntityDistance(double v) { options().entityDistanceScaling().set(v); }
        static CloudStatus clouds() { return options().cloudStatus().get(); }
        static void setClouds(CloudStatus s) { options().cloudStatus().set(s); }
        static double weatherRadius() { return options().weatherRadius().get(); }
        static void setWeatherRadius(int v) { options().weatherRadius().set(v); }

        static double framerateLimit() { return options().framerateLimit().get(); }
        static void setFramerateLimit(int v) { options().framerateLimit().set(v); }
        static double renderDistance() { return options().renderDistance().get(); }
        static void setRenderDistance(int v) { options().renderDistance().set(v); }
    }
}
