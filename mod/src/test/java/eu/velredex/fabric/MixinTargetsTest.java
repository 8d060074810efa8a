/*
 * Builds a class loader with the mod's mixin config applied, then reads each mixin listed under
 * "client" with ASM to find its targets from its @Mixin annotation. Each target is loaded once
 * without initialization, so Mixin transforms it, and any load failure is kept with its cause
 * chain. Every mixin is then checked: that Mixin recorded it as applied, that its targets loaded,
 * and that each method named by a multi-selector injector exists in the target. All misses are
 * collected and reported in one assertion.
 */
package eu.velredex.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.launch.Launch;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Loads every target class of the mixins config through the loader stand-in, as the game does: each mixin applies,
 * each injector finds its targets (strict config; Mixin counts every injection), and each method an injector names
 * is in its target.
 */
class MixinTargetsTest {
    @Test
    void everyMixinAndInjectorLandsOnTheGame() throws Exception {
        System.setProperty("mixin.debug.countInjections", "true"); // an injector with require = 0 that finds no target fails too
        ClassLoader loader = Launch.applyMixins(new URL[0], List.of("velredex.mixins.json"));
        Thread.currentThread().setContextClassLoader(MixinTargetsTest.class.getClassLoader());
        JsonObject config = JsonParser.parseString(read(loader, "velredex.mixins.json")).getAsJsonObject();
        Map<String, ClassNode> mixins = new LinkedHashMap<>();
        // Only the "client" list is checked, and each name there is relative to the config's
        // "package".
        for (JsonElement name : config.getAsJsonArray("client")) {
            String mixin = config.get("package").getAsString() + "." + name.getAsString();
            ClassNode node = new ClassNode();
            // SKIP_CODE is enough because only annotations and method signatures are read.
            try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) { new ClassReader(in).accept(node, ClassReader.SKIP_CODE); }
            mixins.put(mixin, node);
        }
        Map<String, String> errors = new HashMap<>();
        for (ClassNode mixin : mixins.values()) for (String target : targets(mixin)) {
            if (errors.containsKey(target)) continue;
            // Null marks a target as seen and loaded, so a target shared by several mixins is
            // loaded only once.
            errors.put(target, null);
            try {
                // initialize false loads, and so transforms, the class without running its static
                // initializers.
                Class.forName(target, false, loader);
            } catch (Throwable e) {
                StringBuilder why = new StringBuilder();
                // Puts the whole cause chain on indented lines, so the message shows the root
                // cause.
                for (Throwable t = e; t != null; t = t.getCause()) why.append("\n    ").append(t);
                errors.put(target, why.toString());
            }
        }
        List<String> missed = new ArrayList<>();
        mixins.forEach((mixin, node) -> {
            // Mixin records on the mixin's own class info that it applied; a target that failed to load names why
            if (ClassInfo.forName(mixin).getAppliedMixins().isEmpty()) missed.add(mixin + ": not applied");
            for (String target : targets(node)) {
                // A target that failed to load is reported with its cause, and its methods are not
                // checked.
                if (errors.get(target) != null) missed.add(mixin + " -> " + target + errors.get(target));
                else unnamedMethods(node, target, missed);
            }
        });
        assertTrue(missed.isEmpty(), missed.size() + " misses:\n" + String.join("\n", missed));
    }

    private static List<String> targets(ClassNode mixin) {
        List<String> targets = new ArrayList<>();
        // @Mixin is looked for among the class-retained annotations. ASM keeps annotation values
        // as alternating name and value, hence the step of 2. Class literals come as Type, while
        // "targets" strings use slashes, so "a/b/C" becomes "a.b.C".
        for (AnnotationNode a : mixin.invisibleAnnotations) if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))
            for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i + 1) instanceof List<?> list) for (Object target : list) {
                if (target instanceof Type type) targets.add(type.getClassName());
                else if (a.values.get(i).equals("targets")) targets.add(((String) target).replace('/', '.'));
            }
        return targets;
    }

    /** An injector that names several methods passes Mixin's count when one is found; each must be in the target. */
    private static void unnamedMethods(ClassNode mixin, String target, List<String> missed) {
        ClassInfo info = ClassInfo.forName(target);
        for (MethodNode method : mixin.methods) if (method.visibleAnnotations != null) for (AnnotationNode a : method.visibleAnnotations) {
            if (!a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/") && !a.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")) continue;
            // Only "method" arrays holding more than one selector are checked here.
            for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals("method") && a.values.get(i + 1) instanceof List<?> selectors && selectors.size() > 1) for (Object selector : selectors) {
                // Strips a leading owner. For example, "La/B;tick()V" gives name "tick" and
                // descriptor "()V", and a bare "tick" gives a null descriptor that matches any
                // descriptor.
                String member = ((String) selector).replaceFirst("^L[^;]+;", "");
                int open = member.indexOf('(');
                String name = open < 0 ? member : member.substring(0, open), desc = open < 0 ? null : member.substring(open);
                // Compares against the target's original names and descriptors as ClassInfo
                // records them.
                if (info.getMethods().stream().noneMatch(m -> m.getOriginalName().equals(name) && (desc == null || m.getOriginalDesc().equals(desc))))
                    missed.add(mixin.name.replace('/', '.') + " -> " + target + ": " + Type.getType(a.desc).getClassName().replaceFirst(".*\\.", "@") + " on " + method.name + " names " + selector + ", which is not there");
            }
        }
    }

    private static String read(ClassLoader loader, String name) throws Exception {
        try (InputStream in = loader.getResourceAsStream(name)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
