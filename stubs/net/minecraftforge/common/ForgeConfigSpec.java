// Stand-in for Forge's ForgeConfigSpec (not Forge): enum values under dotted keys, which the host
// sets from the config file's text.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private final Map<String, EnumValue<?>> values;

    private ForgeConfigSpec(Map<String, EnumValue<?>> values) {
        this.values = values;
    }

    public Map<String, EnumValue<?>> getValues() {
        return values;
    }

    /** Sets one value from its text, as the host does when it reads the config file. */
    public void load(String key, String text) {
        values.get(key).load(text);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, EnumValue<?>> values = new LinkedHashMap<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        /**
         * The text is ignored here; Forge's builder attaches it to the next value defined.
         */
        public Builder comment(String... comment) {
            return this;
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            EnumValue<V> value = new EnumValue<>(defaultValue);
            values.put(String.join(".", key), value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class EnumValue<T extends Enum<T>> {
        private final T defaultValue;
        private T value;

        private EnumValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Before any load, this returns the default here; Forge's value throws if its config is
         * not yet loaded.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        private void load(String text) {
            set(Enum.valueOf(defaultValue.getDeclaringClass(), text));
        }
    }
}
