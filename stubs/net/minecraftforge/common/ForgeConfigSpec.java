// Stand-in for the host.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Takes each value from the config; a missing or out-of-range one keeps its default. */
    public void load(Config config) {
        values.forEach(value -> value.load(config));
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        /**
         * The comment text is dropped, whereas Forge writes it into the config file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            final BooleanValue value = new BooleanValue(pathOf(name), defaultValue);
            values.add(value);
            return value;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            final IntValue value = new IntValue(pathOf(name), defaultValue, min, max);
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }

        private String pathOf(String name) {
            return String.join(".", path) + "." + name;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final Predicate<Object> valid;
        private volatile T value;

        private ConfigValue(String path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.value = defaultValue;
            this.valid = valid;
        }

        @SuppressWarnings("unchecked")
        private void load(Config config) {
            final Object stored = config.get(path);
            // A missing or invalid value is simply skipped, whereas Forge corrects it and saves
            // the file.
            if (valid.test(stored)) value = (T) stored;
        }

        @Override
        public T get() {
            return value;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        private BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, Boolean.class::isInstance);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, stored -> stored instanceof Integer number && number >= min && number <= max);
        }
    }
}
