// Stand-in for Bukkit's FireworkEffect and its builder; the stand-in server shows no fireworks.
package org.bukkit;

public final class FireworkEffect {
    public enum Type { BALL_LARGE }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder withColor(Color color) {
            return this;
        }

        public Builder withFade(Color color) {
            return this;
        }

        public Builder with(Type type) {
            return this;
        }

        public Builder trail(boolean trail) {
            return this;
        }

        /**
         * Arguments above are ignored, and build never fails here; Bukkit's build rejects an
         * effect with no colour.
         */
        public FireworkEffect build() {
            return new FireworkEffect();
        }
    }
}
