/*
 * Builds, once at class load, the fixed set of EffectSpec values the feature offers: ten
 * background overlays and twelve touch effects, each a public constant. One static block fills a
 * single reused EffectSpecBuilder entry by entry. Two arrays then list the constants with
 * EffectSpec.NONE in slot 0, and the lookup methods search those arrays by name. findEffect
 * returns the spec itself, while backgroundIndex and touchIndex return its array position, so any
 * caller that keeps an index depends on the array order; lookups that match nothing fall back to
 * NONE or to index 0, NONE's slot.
 */
package com.privolor.feature.libgdx;

import com.privolor.livewallpaperpro.R;

public class EffectCatalog {

    /**
     * Background overlays; each is built in the static block below and listed in
     * backgroundEffects.
     */
    public static final EffectSpec autumnBg;
    public static final EffectSpec confettiBg;
    public static final EffectSpec dustBg;
    public static final EffectSpec petalsBg;
    public static final EffectSpec glitterBg;
    public static final EffectSpec heartsBg;
    public static final EffectSpec rainBg;
    public static final EffectSpec snowBg;
    public static final EffectSpec christmasBg;
    public static final EffectSpec starsBg;

    /**
     * Touch effects; all twelve appear in touchEffects, in a different order from these
     * declarations.
     */
    public static final EffectSpec fireworksTouch;
    public static final EffectSpec heartsTouch;
    public static final EffectSpec explosionTouch;
    public static final EffectSpec starsTouch;
    public static final EffectSpec moneyTouch;
    public static final EffectSpec petalsTouch;
    public static final EffectSpec smokeTouch;
    public static final EffectSpec confettiTouch;
    public static final EffectSpec autumnTouch;
    public static final EffectSpec christmasTouch;
    public static final EffectSpec waterShaderTouch;
    public static final EffectSpec glassCracksTouch;

    static {
        // One builder serves every entry: build copies the builder's current values into a new
        // EffectSpec and nothing is cleared afterwards, so each block must set every field it
        // relies on or it inherits the previous entry's value. Calling EffectSpec.newBuilder first
        // initialises EffectSpec, so EffectSpec.NONE exists before any entry here is built.
        EffectSpec.EffectSpecBuilder vfxSpec = EffectSpec.newBuilder();

        /** Background effects */
        vfxSpec.setName("autumn_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_autumn);
        // Background entries each name their own <effect>_bg.p file inside their folder.
        vfxSpec.setParticlePath("vfx/overlay/autumn/autumn_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/autumn");
        // defaultPreset is one EffectTimer object, so every spec given it holds that same
        // instance, and its position, origin and countdown are shared rather than kept per effect.
        // Its values are a 0.3 second duration and a 25 unit arrival distance.
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        autumnBg = vfxSpec.build();

        vfxSpec.setName("confetti_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_confetti);
        vfxSpec.setParticlePath("vfx/overlay/confetti/confetti_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/confetti");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        confettiBg = vfxSpec.build();

        vfxSpec.setName("dust_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_dust);
        vfxSpec.setParticlePath("vfx/overlay/dust/dust_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/dust");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        dustBg = vfxSpec.build();

        vfxSpec.setName("petals_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_petals);
        vfxSpec.setParticlePath("vfx/overlay/petals/petals_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/petals");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        petalsBg = vfxSpec.build();

        vfxSpec.setName("glitter_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_glitter);
        vfxSpec.setParticlePath("vfx/overlay/glitter/glitter_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/glitter");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        glitterBg = vfxSpec.build();

        vfxSpec.setName("hearts_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_hearts);
        vfxSpec.setParticlePath("vfx/overlay/hearts/hearts_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/hearts");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        heartsBg = vfxSpec.build();

        vfxSpec.setName("rain_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_rain);
        vfxSpec.setParticlePath("vfx/overlay/rain/rain_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/rain");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        rainBg = vfxSpec.build();

        vfxSpec.setName("snow_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_snow);
        vfxSpec.setParticlePath("vfx/overlay/snow/snow_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/snow");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        snowBg = vfxSpec.build();

        vfxSpec.setName("christmas_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_christmas);
        vfxSpec.setParticlePath("vfx/overlay/christmas/christmas_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/christmas");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        christmasBg = vfxSpec.build();

        vfxSpec.setName("stars_bg");
        vfxSpec.setIconRes(R.drawable.ic_overlay_stars);
        vfxSpec.setParticlePath("vfx/overlay/stars/stars_bg.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/overlay/stars");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        starsBg = vfxSpec.build();


        /** Touch effects */
        vfxSpec.setName("autumn_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_autumn);
        // Most touch entries use a file named particle_touch.p and differ only by folder;
        // christmas and stars use their own file names.
        vfxSpec.setParticlePath("vfx/touch/autumn/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/autumn");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        autumnTouch = vfxSpec.build();

        vfxSpec.setName("confetti_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_confetti);
        vfxSpec.setParticlePath("vfx/touch/confetti/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/confetti");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        confettiTouch = vfxSpec.build();

        vfxSpec.setName("explosion_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_explosion);
        vfxSpec.setParticlePath("vfx/touch/explosion/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/explosion");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        explosionTouch = vfxSpec.build();

        vfxSpec.setName("fireworks_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_fireworks);
        vfxSpec.setParticlePath("vfx/touch/fireworks/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/fireworks");
        // Fireworks gets its own timer instead of the shared preset: isFinished turns true 1
        // second after restart, or earlier once the position is 200 or more from the origin,
        // against 0.3 seconds and 25 for the preset.
        EffectTimer.EffectTimerBuilder effectTimerBuilder = EffectTimer.newBuilder();
        effectTimerBuilder.setArrivalDistance(200);
        effectTimerBuilder.setDuration(1f);
        vfxSpec.setEmitter(effectTimerBuilder.build());
        vfxSpec.setLoops(false);
        // Fireworks is the only entry built with fullScreen true; the next block sets the builder
        // back to false.
        vfxSpec.setFullScreen(true);
        fireworksTouch = vfxSpec.build();

        vfxSpec.setName("glass_cracks_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_glasscraks);
        vfxSpec.setParticlePath("vfx/touch/glasscracks/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/glasscracks");
        effectTimerBuilder = EffectTimer.newBuilder();
        effectTimerBuilder.setArrivalDistance(250);
        // Float.MAX_VALUE makes the countdown effectively endless once restarted, so this timer
        // then finishes only through the 250 distance rule.
        effectTimerBuilder.setDuration(Float.MAX_VALUE);
        vfxSpec.setEmitter(effectTimerBuilder.build());
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        glassCracksTouch = vfxSpec.build();

        vfxSpec.setName("hearts_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_hearts);
        vfxSpec.setParticlePath("vfx/touch/hearts/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/hearts");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        heartsTouch = vfxSpec.build();

        vfxSpec.setName("money_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_money);
        vfxSpec.setParticlePath("vfx/touch/money/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/money");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        moneyTouch = vfxSpec.build();

        vfxSpec.setName("petals_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_petals);
        vfxSpec.setParticlePath("vfx/touch/petals/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/petals");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        petalsTouch = vfxSpec.build();

        vfxSpec.setName("smoke_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_smoke);
        vfxSpec.setParticlePath("vfx/touch/smoke/particle_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/smoke");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        smokeTouch = vfxSpec.build();

        vfxSpec.setName("christmas_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_christmas);
        vfxSpec.setParticlePath("vfx/touch/christmas/christmas_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/christmas");
         effectTimerBuilder = EffectTimer.newBuilder();
        // Christmas keeps the preset's 0.3 second duration but widens the distance to 150, and
        // gets its own timer object rather than the shared one.
        effectTimerBuilder.setDuration(0.3f);
        effectTimerBuilder.setArrivalDistance(150);
        vfxSpec.setEmitter(effectTimerBuilder.build());
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        christmasTouch = vfxSpec.build();

        vfxSpec.setName("stars_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_stars);
        vfxSpec.setParticlePath("vfx/touch/stars/stars_touch.p");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("vfx/touch/stars");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        starsTouch = vfxSpec.build();

        vfxSpec.setName("water_shader_touch");
        vfxSpec.setIconRes(R.drawable.ic_touch_waterripple);
        // Particle path and folder are set empty here, unlike every other entry built in this
        // block.
        vfxSpec.setParticlePath("");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("");
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        // waterShader is set only here and never reset, so an entry added after this one without
        // setWaterShader(false) would inherit true; every earlier entry gets false from the fresh
        // builder's default.
        vfxSpec.setWaterShader(true);
        waterShaderTouch = vfxSpec.build();
    }

    /**
     * These initializers sit after the static block in the source, so Java runs them after it and
     * they see the built specs; placed above it, they would capture null. NONE takes slot 0 and
     * waterShaderTouch slot 1.
     */
    public static final EffectSpec[] touchEffects =
            {
                    EffectSpec.NONE,
                    waterShaderTouch,
                    fireworksTouch,
                    glassCracksTouch,
                    heartsTouch,
                    explosionTouch,
                    starsTouch,
                    moneyTouch,
                    smokeTouch,
                    petalsTouch,
                    confettiTouch,
                    autumnTouch,
                    christmasTouch
            };

    /**
     * Same slot-0 convention as touchEffects; for example backgroundIndex("rain_bg") gives 4
     * because NONE, snow, dust and hearts come first.
     */
    public static final EffectSpec[] backgroundEffects =
            {   EffectSpec.NONE,
                    snowBg,
                    dustBg,
                    heartsBg,
                    rainBg,
                    starsBg,
                    glitterBg,
                    petalsBg,
                    confettiBg,
                    autumnBg,
                    christmasBg
            };


    /**
     * Searches touchEffects and then backgroundEffects by exact, case-sensitive name and returns
     * the first hit, so a name present in both arrays resolves to the touch entry. Catalog names
     * are never null, so a null argument matches nothing and yields NONE, as does any unknown
     * name.
     */
    public static EffectSpec findEffect(String effectName) {

        for (EffectSpec spec : EffectCatalog.touchEffects) {
            if (spec.name.equals(effectName)) return spec;
        }
        for (EffectSpec spec : EffectCatalog.backgroundEffects) {
            if (spec.name.equals(effectName)) return spec;
        }

        return EffectSpec.NONE;
    }

    /**
     * Returns the position of name within backgroundEffects, a value that changes if the array is
     * reordered.
     */
    public static int backgroundIndex(String name) {
        for (int i = 0; i < EffectCatalog.backgroundEffects.length; i++) {
            if (EffectCatalog.backgroundEffects[i].name.equals(name)) {
                return i;
            }
        }
        // Unknown names map to 0, the same slot as NONE, so an unknown name and NONE cannot be
        // told apart by index alone.
        return 0;
    }

    /**
     * Same search over touchEffects; for example touchIndex("fireworks_touch") returns 2,
     * touchIndex("glass_cracks_touch") returns 3, and unknown names return 0.
     */
    public static int touchIndex(String name) {
        for (int i = 0; i < EffectCatalog.touchEffects.length; i++) {
            if (EffectCatalog.touchEffects[i].name.equals(name)) {
                return i;
            }
        }
        return 0;
    }
}
