// Stand-in for Fabric Loader: the class loader that hands the game's and the mods' classes to Mixin's transformer.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends URLClassLoader {
    private static final String[] TRANSFORMED = {"net.minecraft.", "com.mojang.", "eu.velredex.", "net.caffeinemc.",
            "de.maxhenkel.", "net.fabricmc.fabric."};
    IMixinTransformer transformer;

    GameClassLoader(URL[] mods, ClassLoader parent) { super("game", mods, parent); }

    static boolean transformed(String name) {
        for (String prefix : TRANSFORMED) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    byte[] bytes(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
