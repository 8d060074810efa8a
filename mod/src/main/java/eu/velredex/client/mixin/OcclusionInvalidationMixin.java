/*
 * Keeps ClientOcclusion in step with changes on ClientLevel. setBlocksDirty and sendBlockUpdated
 * report a block position, and chunk loads and unloads report chunk coordinates. Every hook runs
 * at HEAD, before the level processes the change.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.performance.ClientOcclusion;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class OcclusionInvalidationMixin {
	@Inject(method = "setBlocksDirty", at = @At("HEAD"))
	private void pixo$blockChanged(BlockPos position, BlockState previous, BlockState current, CallbackInfo callback) {
		// Only the position is passed on; the previous and current states are ignored, so every
		// call counts as a change.
		ClientOcclusion.blockChanged(position);
	}

	@Inject(method = "sendBlockUpdated", at = @At("HEAD"))
	private void pixo$blockUpdated(BlockPos position, BlockState previous, BlockState current, int flags, CallbackInfo callback) {
		ClientOcclusion.blockChanged(position);
	}

	@Inject(method = "onChunkLoaded", at = @At("HEAD"))
	private void pixo$chunkLoaded(ChunkPos position, CallbackInfo callback) {
		// getMinBlockX() >> 4 turns the chunk's first block X back into a chunk coordinate; the
		// arithmetic shift floors, so block -32 gives chunk -2.
		ClientOcclusion.chunkChanged(position.getMinBlockX() >> 4, position.getMinBlockZ() >> 4);
	}

	@Inject(method = "unload", at = @At("HEAD"))
	private void pixo$chunkUnloaded(LevelChunk chunk, CallbackInfo callback) {
		ChunkPos position = chunk.getPos();
		ClientOcclusion.chunkChanged(position.getMinBlockX() >> 4, position.getMinBlockZ() >> 4);
	}
}
