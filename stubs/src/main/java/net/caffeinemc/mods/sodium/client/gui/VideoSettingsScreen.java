// Stand-in for Sodium: only what Velredex uses, written from its callers.
package net.caffeinemc.mods.sodium.client.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.gui.widgets.CenteredFlatWidget;
import net.caffeinemc.mods.sodium.client.gui.widgets.FlatButtonWidget;
import net.caffeinemc.mods.sodium.client.util.Dim2i;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Sodium's options: page tabs at the left, the page's options at the right. Clicking an option changes it (on/off,
 * or the next chunk builder thread count, 0 meaning automatic) and saves the options.
 */
public class VideoSettingsScreen extends Screen {
    private record Option(String page, String name, Supplier<Object> value, Consumer<Object> next) {}
    private final Screen prevScreen;
    private String page = "Performance";

    private VideoSettingsScreen(Screen prevScreen) { super(Component.literal("Sodium Options")); this.prevScreen = prevScreen; }
    public static Screen createScreen(Screen prevScreen) { return new VideoSettingsScreen(prevScreen); }

    private static List<Option> options() {
        SodiumOptions o = SodiumClientMod.options();
        int cores = Runtime.getRuntime().availableProcessors();
        // Sodium's own screen also has General and Quality pages and many more options. This stub
        // offers two pages and seven options, each changed by a single click.
        return List.of(
            new Option("Performance", "Chunk Builder Threads", () -> o.performance.chunkBuilderThreads == 0 ? "Auto" : o.performance.chunkBuilderThreads, v -> o.performance.chunkBuilderThreads = (o.performance.chunkBuilderThreads + 1) % (cores + 1)),
            new Option("Performance", "Animate Only Visible Textures", () -> o.performance.animateOnlyVisibleTextures, v -> o.performance.animateOnlyVisibleTextures ^= true),
            new Option("Performance", "Use Entity Culling", () -> o.performance.useEntityCulling, v -> o.performance.useEntityCulling ^= true),
            new Option("Performance", "Use Fog Occlusion", () -> o.performance.useFogOcclusion, v -> o.performance.useFogOcclusion ^= true),
            new Option("Performance", "Use Block Face Culling", () -> o.performance.useBlockFaceCulling, v -> o.performance.useBlockFaceCulling ^= true),
            new Option("Advanced", "Use Advanced Staging Buffers", () -> o.advanced.useAdvancedStagingBuffers, v -> o.advanced.useAdvancedStagingBuffers ^= true),
            new Option("Advanced", "Enable Memory Tracing", () -> o.advanced.enableMemoryTracing, v -> o.advanced.enableMemoryTracing ^= true));
    }

    @Override protected void init() {
        List<String> pages = List.of("Performance", "Advanced");
        for (int i = 0; i < pages.size(); i++) {
            String name = pages.get(i);
            CenteredFlatWidget tab = addRenderableWidget(new CenteredFlatWidget(new Dim2i(5, 5 + i * 24, 120, 20), Component.literal(name), () -> { page = name; rebuildWidgets(); }));
            tab.setSelected(name.equals(page));
        }
        int row = 0;
        for (Option option : options()) {
            if (!option.page().equals(page)) continue;
            Object value = option.value().get();
            String shown = value instanceof Boolean b ? (b ? "On" : "Off") : String.valueOf(value);
            addRenderableWidget(new FlatButtonWidget(new Dim2i(135, 5 + row++ * 22, Math.max(100, width - 140), 20), Component.literal(option.name() + ": " + shown), () -> {
                option.next().accept(null);
                ConfigManager.CONFIG.applyAllOptions();
                rebuildWidgets();
            }, true, true));
        }
    }
    @Override public void onClose() { minecraft.setScreen(prevScreen); }
}
