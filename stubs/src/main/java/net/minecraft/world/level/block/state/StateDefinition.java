// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties a block's states have, by name. */
public class StateDefinition {
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    public StateDefinition(List<Property<?>> properties) { for (Property<?> p : properties) this.properties.put(p.getName(), p); }
    public Property<?> getProperty(String name) { return properties.get(name); }
}
