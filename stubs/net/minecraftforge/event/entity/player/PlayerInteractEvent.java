// Stands in for Forge 47's PlayerInteractEvent, for building and running the mod here.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() {
        return this.hand;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    public ItemStack getItemStack() {
        return getEntity().m_21120_(this.hand);
    }

    // The stand-in host has no vanilla use of the block or item to allow or deny after the event.
    public void setCancellationResult(InteractionResult result) {
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
            super(player, hand, pos);
        }

        public void setUseBlock(Event.Result result) {
        }

        public void setUseItem(Event.Result result) {
        }
    }
}
