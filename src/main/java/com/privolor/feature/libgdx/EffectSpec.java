/*
 * Describes one visual effect as a plain object with public, mutable fields: its name, icon
 * resource, particle file and folder, an EffectTimer, and the loops, fullScreen and waterShader
 * flags. Instances come only from EffectSpecBuilder.build, which hands the builder to the private
 * constructor; the constructor copies name, icon, paths, emitter and flags into the new spec, so
 * later setter calls on the same builder do not reach specs already built. NONE is built in the
 * static initializer as the empty entry.
 */
package com.privolor.feature.libgdx;

import com.privolor.livewallpaperpro.R;

public class EffectSpec {

    public static final EffectSpec NONE;

    static {
        EffectSpecBuilder vfxSpec = newBuilder();

        vfxSpec.setName("");
        vfxSpec.setIconRes(R.drawable.ic_none_effects);
        vfxSpec.setParticlePath("");
        vfxSpec.setAuxPath("");
        vfxSpec.setFolder("");
        // NONE holds EffectTimer.defaultPreset, the same object most catalog entries hold.
        vfxSpec.setEmitter(EffectTimer.defaultPreset);
        vfxSpec.setLoops(false);
        vfxSpec.setFullScreen(false);
        vfxSpec.setWaterShader(false);

        NONE = vfxSpec.build();

    }


    public static EffectSpecBuilder newBuilder() {
        return new EffectSpecBuilder();
    }


    /**
     * emitter is a reference, not a copy: specs built with the same EffectTimer share its mutable
     * state.
     */
    public EffectTimer emitter;

    public String name;

    public int iconRes;

    public String particlePath;

    public String folder;

    public boolean loops;

    public boolean fullScreen;

    public boolean waterShader;



    private EffectSpec(EffectSpecBuilder builder) {
        this.name = builder.name;
        this.iconRes = builder.iconRes;
        this.particlePath = builder.particlePath;
        this.folder = builder.folder;
        this.emitter = builder.emitter;
        this.loops = builder.loops;
        this.fullScreen = builder.fullScreen;
        this.waterShader = builder.waterShader;
    }

    /**
     * Setters return the builder so calls can chain, and every field keeps its last value between
     * builds; on a fresh builder the booleans start false, iconRes 0 and the references null.
     */
    public static final class EffectSpecBuilder {
        private String name;
        private int iconRes;
        private String particlePath;
        private String auxPath;
        private String folder;
        private EffectTimer emitter;
        private boolean loops;
        private boolean fullScreen;
        private boolean waterShader;

        private EffectSpecBuilder() {
        }

        public EffectSpecBuilder setIconRes(int resId) {
            this.iconRes = resId;
            return this;
        }

        public EffectSpecBuilder setParticlePath(String particlePath) {
            this.particlePath = particlePath;
            return this;
        }

        public EffectSpecBuilder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public EffectSpecBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public EffectSpecBuilder setAuxPath(String auxPath) {
            this.auxPath = auxPath;
            return this;
        }


        public EffectSpecBuilder setWaterShader(boolean waterShader) {
            this.waterShader = waterShader;
            return this;
        }
        public EffectSpecBuilder setLoops(boolean loops) {
            this.loops = loops;
            return this;
        }

        public EffectSpec build() {
            return new EffectSpec(this);
        }

        public EffectSpecBuilder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public EffectSpecBuilder setEmitter(EffectTimer emitter) {
            this.emitter = emitter;
            return this;
        }
    }
}
