// Stand-in for Fabric Loader: starts the game the way the loader does. It reads each mod jar's fabric.mod.json in
// <gameDir>/mods, applies the mods' mixins configs with the real Mixin library, then runs the game's main.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launch {
    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of(option(args, "--gameDir", "."));
        List<Path> jars = new ArrayList<>();
        Path mods = gameDir.resolve("mods");
        // Only jars placed directly in mods are taken, in path order; Fabric Loader also loads
        // jars nested inside mods and resolves their dependencies.
        if (Files.isDirectory(mods)) try (Stream<Path> files = Files.list(mods)) {
            files.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        FabricLoader.getInstance().addMod("minecraft", option(args, "--version", "26.1"));
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
        List<String> configs = new ArrayList<>();
        for (Path jar : jars) configs.addAll(mixinConfigs(jar));
        ClassLoader loader = applyMixins(urls, configs);

        Method main = Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Sets up Mixin with the mods' configs over a class loader for their jars: the game's classes load through it. */
    public static ClassLoader applyMixins(URL[] mods, List<String> configs) throws ReflectiveOperationException {
        GameClassLoader loader = new GameClassLoader(mods, Launch.class.getClassLoader());
        StandInMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);

        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : configs) Mixins.addConfiguration(config);
        MixinExtrasBootstrap.init();
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        return loader;
    }

    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    private static List<String> mixinConfigs(Path jar) throws Exception {
        List<String> configs = new ArrayList<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getEntry("fabric.mod.json");
            if (entry == null) return configs;
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
            FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            // Object entries give only their config name here; Fabric Loader also reads their
            // environment field and skips configs meant for the other side.
            if (mod.has("mixins")) for (JsonElement e : mod.getAsJsonArray("mixins"))
                configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
        }
        return configs;
    }
}
