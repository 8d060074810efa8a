/*
 * Lets the user select, drag, resize, rescale, nudge and remove HUD elements, storing positions as
 * fractions of the GUI-scaled window in each module's config state. render rebuilds the edit and
 * remove buttons that click hit-tests, so clicks see the buttons of the last frame. click arms a
 * drag, drag moves, resizes or grows a rubber-band selection, and finishPointer ends it through
 * release. Every edit first pushes a snapshot of all HUD module states so undo can restore it.
 * Ctrl press and release tracking toggles a sticky multi-select mode when Ctrl is tapped without
 * being used.
 */
package eu.velredex.client.hud;

import com.mojang.blaze3d.platform.Window;

import eu.velredex.client.PixoClient;
import eu.velredex.client.config.ClientConfig;
import eu.velredex.client.config.ModuleSpec;
import eu.velredex.client.config.Modules;
import eu.velredex.client.ui.InputState;
import eu.velredex.client.ui.MenuEffects;
import eu.velredex.client.ui.PixelIcons;
import eu.velredex.client.ui.PixelStyle;
import eu.velredex.client.ui.UiSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** Interactive visual layout editor with contextual editing, history, snapping and selection. */
public final class HudEditor {
    /**
     * Hit box of one 9 by 9 button; the range is half-open, so a point at x + 9 misses.
     */
    private record Action(String id, boolean remove, int x, int y) {boolean contains(double px, double py) {return px >= x && px < x + 9 && py >= y && py < y + 9;}}
    private record Undo(Map<String, ClientConfig.State> states, Set<String> selected) {}
    /**
     * A disabled element's bounds and start time, kept for the 180 ms shrink-out animation.
     */
    private record Removal(HudRenderer.Bounds bounds, long start) {}
    private final List<Removal> removals = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private final Deque<Undo> history = new ArrayDeque<>();
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Id of the box under the pointer at click; non-null means a drag is armed, and the whole
     * selection moves relative to it.
     */
    private String dragging;
    /**
     * Bounds of every selected box captured at click. Each drag step recomputes member positions
     * from these plus the total offset, so error never accumulates.
     */
    private List<HudRenderer.Bounds> groupStart = List.of();
    /**
     * moved stays false until the pointer travels more than 2 pixels. controlChord records that
     * Ctrl was used for something, so releasing it does not toggle multi-select.
     */
    private boolean resizing, selecting, multiSelect, controlChord, moved;
    /**
     * Bit 1 is left Ctrl and bit 2 is right Ctrl.
     */
    private int controlKeys;
    /**
     * A box to drop from an additive selection if the press ends without moving.
     */
    private String deselectOnClick;
    private double selectionX, selectionY, selectionEndX, selectionEndY;
    /**
     * Selection at the start of a rubber band, re-applied on each drag so boxes that leave the
     * rectangle are dropped again.
     */
    private final Set<String> selectionBase = new LinkedHashSet<>();
    private double offsetX, offsetY, startX, startY, startScale;
    /**
     * Union of the selected boxes at click time; drag and resize measure from it.
     */
    private HudRenderer.Bounds startBounds;
    /**
     * Last snap result, fed back into HudLayout.move and used by render to draw guide lines.
     */
    private HudLayout.Move snap;

    private ClientConfig config() {return PixoClient.config();}
    public boolean busy() {return dragging != null || selecting;}
    public boolean multiSelect() {return multiSelect;}
    public void resetSelectionMode() {controlChord=false; multiSelect=false; controlKeys=0;}
    /**
     * Additive while sticky mode is on or Ctrl is held.
     */
    private boolean additiveSelection() {return multiSelect || InputState.control();}
    /**
     * Marks Ctrl as used only if one is currently held down.
     */
    private void useControlChord() { if (controlKeys != 0) controlChord = true; }

    public void resetSession() {
        // Ends any drag first so no half-finished gesture survives into the next session.
        release();
        resetSelectionMode();
        history.clear();
        selected.clear();
        actions.clear();
    }

    /** Snapshots the state of every HUD module through a Gson round trip; at most 32 entries are kept. */
    private void remember(Collection<String> ids) {
        Map<String, ClientConfig.State> saved = new LinkedHashMap<>();
        for (String id : Modules.ALL.stream().filter(ModuleSpec::hud).map(ModuleSpec::id).toList()) {
            // Serialising and parsing back yields a separate object, so later edits to the live
            // state leave the snapshot unchanged.
            saved.put(id, ClientConfig.GSON.fromJson(ClientConfig.GSON.toJson(config().state(id)), ClientConfig.State.class));
        }
        history.push(new Undo(saved, Set.copyOf(ids)));
        while (history.size() > 32) history.removeLast();
    }

    private void remember(String id) {remember(List.of(id));}

    public void undo() {
        if (history.isEmpty()) return;
        Undo undo = history.pop();
        // Only HUD module ids are replaced; other modules in the profile keep their current state.
        config().profile().modules.putAll(undo.states);
        selected.clear();
        // The saved selection comes back only in additive mode; otherwise the editor ends up with
        // nothing selected.
        if (additiveSelection()) selected.addAll(undo.selected);
        PixoClient.apply();
        UiSounds.click();
    }

    public void render(GuiGraphicsExtractor g, int mx, int my) {
        actions.clear();
        long now = System.nanoTime();
        // Entries older than 180 ms are dropped, so t below stays between 0 and 1.
        removals.removeIf(r -> now - r.start > 180_000_000);
        if (MenuEffects.animated()) for (Removal removal : removals) {
            float t = (now - removal.start) / 180_000_000f; var b = removal.bounds;
            // Example at t 0.5: the box shrinks 2 pixels per side, fill alpha is 50 and border
            // alpha 115.
            int shrink = (int) (t * 4); PixelStyle.box(g,b.x()+shrink,b.y()+shrink,Math.max(1,b.w()-shrink*2),Math.max(1,b.h()-shrink*2),((int)((1-t)*100))<<24|0xb02d4e,((int)((1-t)*230))<<24|0xff6565);
        }
        // Only the dragged box's section is tinted; during a rubber band, dragging is null, so
        // nothing matches.
        if (busy() && config().profile().sections) HudRenderer.bounds().stream().filter(b -> b.id().equals(dragging)).findFirst().ifPresent(b -> {var section = HudLayout.section(new HudLayout.Rect(b.id(), b.x(), b.y(), b.w(), b.h()), g.guiWidth(), g.guiHeight()); g.fill(section.x(), section.y(), section.x() + section.w(), section.y() + section.h(), 0x18FFFFFF);});
        if (snap != null && busy()) {
            if (snap.guideX() != null) g.fill((int) Math.round(snap.guideX()), 0, (int) Math.round(snap.guideX()) + 1, g.guiHeight(), 0xE0FFFFFF);
            if (snap.guideY() != null) g.fill(0, (int) Math.round(snap.guideY()), g.guiWidth(), (int) Math.round(snap.guideY()) + 1, 0xE0FFFFFF);
        }
        if (selecting) {
            // Normalises the corners so the rectangle draws correctly whichever way the pointer
            // moved.
            int x=(int)Math.min(selectionX,selectionEndX), y=(int)Math.min(selectionY,selectionEndY), width=(int)Math.abs(selectionX-selectionEndX), height=(int)Math.abs(selectionY-selectionEndY);
            PixelStyle.box(g,x,y,width,height,0x227505ED,0xCCCF9AFF);
        }
        for (HudRenderer.Bounds b : HudRenderer.bounds()) {
            boolean selectedBox = selected.contains(b.id()), hovered = b.contains(mx, my);
            if (selectedBox || hovered) {
                PixelStyle.box(g, b.x() - 1, b.y() - 1, b.w() + 2, b.h() + 2, 0, selectedBox ? 0xFFB8B8B8 : 0x90888888);
                // A 3 by 3 grid of points minus the centre gives eight 2 by 2 handles on corners
                // and edge midpoints.
                for (int px : new int[]{b.x() - 1, b.x()+b.w()/2 - 1, b.x()+b.w() - 1}) for (int py : new int[]{b.y() - 1, b.y()+b.h()/2 - 1, b.y()+b.h() - 1}) if (px != b.x()+b.w()/2 - 1 || py != b.y()+b.h()/2 - 1) g.fill(px, py, px + 2, py + 2, PixelStyle.WHITE);
            }
            // Edit sits 11 pixels left and remove 2 pixels right, both clamped on screen; a box at
            // x 5 gets its edit button at 0.
            int editX = Math.max(0, b.x() - 11), removeX = Math.min(g.guiWidth() - 9, b.x() + b.w() + 2), y = Math.max(0, Math.min(g.guiHeight()-9, b.y()));
            Action edit = new Action(b.id(), false, editX, y), remove = new Action(b.id(), true, removeX, y);
            // Buttons are rebuilt every frame in draw order, so click uses the layout of the last
            // render.
            actions.add(edit); actions.add(remove);
            for (Action action : List.of(edit, remove)) {
                boolean over = action.contains(mx, my);
                PixelStyle.box(g, action.x, action.y, 9, 9, over ? PixelStyle.SURFACE : 0x660B0710, over ? PixelStyle.GOLD : 0x505050);
                int icon = action.remove ? 0xFFFF6565 : (over ? PixelStyle.GOLD : 0xFFB8AEC6);
                if (action.remove) PixelIcons.draw(g, "close", action.x, action.y, 1, icon);
                else PixelStyle.pencil(g, action.x + 1, action.y + 1, over ? PixelStyle.WHITE : PixelStyle.MUTED);
            }
            // A five-step staircase in the bottom-right corner marks the resize grip that click
            // detects within 7 pixels.
            for (int i = 0; i < 5; i++) g.fill(b.x() + b.w() - 5 + i, b.y() + b.h() - 1 - i, b.x() + b.w(), b.y() + b.h() - i, selectedBox ? PixelStyle.WHITE : PixelStyle.MUTED);
        }
    }

    /** Returns true only when a real HUD entry or element button consumed the event. */
    public boolean click(double x, double y, int button, Consumer<String> edit) {
        useControlChord();
        // Reversed order checks the last-drawn, topmost button first.
        for (Action action : actions.reversed()) if (action.contains(x, y)) {
            // A button on an unselected box replaces the selection with that box; on a selected
            // box, remove acts on the whole selection.
            if (!selected.contains(action.id)) {selected.clear(); selected.add(action.id);}
            if (action.remove) removeSelected(); else edit.accept(action.id);
            return true;
        }
        for (HudRenderer.Bounds b : HudRenderer.bounds().reversed()) if (b.contains(x, y)) {
            // Right-click opens the editor without touching the selection or starting a drag.
            if (button == 1) {edit.accept(b.id()); return true;}
            if (button != 0) return false;
            // Ctrl-clicking an already selected box schedules its removal from the selection in
            // case the pointer does not move.
            deselectOnClick = additiveSelection() && selected.contains(b.id()) ? b.id() : null;
            if (!selected.contains(b.id())) {if (!additiveSelection()) selected.clear(); selected.add(b.id());}
            groupStart = HudRenderer.bounds().stream().filter(v -> selected.contains(v.id())).toList();
            moved = false; dragging = b.id();
            HudLayout.Rect union = HudLayout.union(groupStart.stream().map(v -> new HudLayout.Rect(v.id(), v.x(), v.y(), v.w(), v.h())).toList());
            // The pointer offset is taken from the union corner, so a group drags as one rectangle
            // anchored to where it was grabbed.
            startBounds = new HudRenderer.Bounds(b.id(), (int)union.x(), (int)union.y(), (int)union.w(), (int)union.h()); offsetX = x - startBounds.x(); offsetY = y - startBounds.y(); startX = x; startY = y; startScale = config().state(b.id()).number("scale");
            // Resize needs a single selection and a press in the bottom-right 7 pixels; it cancels
            // any pending deselect.
            resizing = selected.size() == 1 && x >= b.x() + b.w() - 7 && y >= b.y() + b.h() - 7; if (resizing) deselectOnClick = null;
            return true;
        }
        // Left-clicking empty space clears the selection unless selection is additive.
        if (button == 0 && !additiveSelection()) selected.clear();
        return false;
    }

    private void removeSelected() {
        if (selected.isEmpty()) return;
        UiSounds.toggle(false); remember(selected);
        // Elements are disabled rather than deleted, and the snapshot is taken first, so undo
        // turns them back on.
        for (HudRenderer.Bounds b : HudRenderer.bounds()) if (selected.contains(b.id())) {removals.add(new Removal(b, System.nanoTime())); config().state(b.id()).enabled = false;}
        selected.clear(); PixoClient.apply();
    }

    public boolean beginSelection(double x, double y) {
        // A rubber band starts only while Ctrl is physically held.
        if (!InputState.control()) return false;
        useControlChord();
        selecting=true; selectionEndX=selectionX=x; selectionEndY=selectionY=y; selectionBase.clear();
        if (additiveSelection()) selectionBase.addAll(selected); else selected.clear();
        return true;
    }
    public boolean drag(double x, double y) {
        if (selecting) {
            // The selection is rebuilt from the base on every move rather than only added to.
            selectionEndX=x; selectionEndY=y; selected.clear(); selected.addAll(selectionBase);
            var rect = HudLayout.selection(selectionX,selectionY,x,y);
            // Rectangles at most 2 pixels on both sides select nothing, so a plain Ctrl-click does
            // not pick up the box under it.
            if (rect.w()>2||rect.h()>2) for (var b : HudRenderer.bounds()) if (HudLayout.intersects(rect,new HudLayout.Rect(b.id(),b.x(),b.y(),b.w(),b.h()))) selected.add(b.id());
            return true;
        }
        if (dragging == null) return false;
        // 2-pixel dead zone. The snapshot is taken once at the first real movement, so a whole
        // drag is one undo step and a click is none.
        if (!moved) {if (Math.hypot(x - startX, y - startY) <= 2) return true; remember(selected); moved = true; deselectOnClick = null;}
        ClientConfig.State state = config().state(dragging);
        if (resizing) {
            double value = HudLayout.resize(startBounds.w(), startBounds.h(), startScale, x - startX, y - startY);
            Window window = Minecraft.getInstance().getWindow(); double baseWidth=startBounds.w()/startScale, baseHeight=startBounds.h()/startScale;
            // Caps scale so the box still fits the window from its fixed top-left. With base width
            // 100, start x 300 and window width 480, the cap is 1.8.
            value = Math.min(value, Math.min((window.getGuiScaledWidth()-startBounds.x())/baseWidth, (window.getGuiScaledHeight()-startBounds.y())/baseHeight));
            // Snaps the width to any other box whose width is within 3 pixels; holding Alt
            // disables it.
            if (config().profile().snap&&!InputState.alt()) for (var other : HudRenderer.bounds()) if (!other.id().equals(dragging)&&Math.abs(other.w()-baseWidth*value)<3) {value=other.w()/baseWidth; break;}
            state.set("scale", Math.max(.25, Math.min(4, value)));
            // Position is stored as window fractions with anchors cleared, so the top-left corner
            // stays put while the size changes.
            state.widthReference = baseWidth; state.x = startBounds.x()/(double)window.getGuiScaledWidth(); state.y=startBounds.y()/(double)window.getGuiScaledHeight(); state.anchorY=-1; state.anchorX=-1; state.placement=null; return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int width = minecraft.getWindow().getGuiScaledWidth(), height = minecraft.getWindow().getGuiScaledHeight();
        HudLayout.Rect rect = new HudLayout.Rect(dragging, startBounds.x(), startBounds.y(), startBounds.w(), startBounds.h());
        // Selected boxes are excluded so the group never snaps to itself.
        List<HudLayout.Rect> others = HudRenderer.bounds().stream().filter(b -> !selected.contains(b.id())).map(b -> new HudLayout.Rect(b.id(), b.x(), b.y(), b.w(), b.h())).toList();
        snap = HudLayout.move(rect, x - offsetX, y - offsetY, width, height, others, config().profile().snap && !InputState.alt(), snap);
        for (var member : groupStart) {
            ClientConfig.State group = config().state(member.id());
            // Every member moves by the same offset as the union; anchors are kept only when a
            // single box is dragged.
            group.x = (member.x()+snap.x()-startBounds.x())/width;
            group.widthReference = member.w()/group.number("scale");
            group.y = (member.y()+snap.y()-startBounds.y())/height; group.anchorX = selected.size()==1?snap.anchorX():-1; group.anchorY = selected.size()==1?snap.anchorY():-1; group.placement = null;
        }
        return true;
    }

    public void release() {selecting=false; dragging = null; resizing = false; snap = null; deselectOnClick = null; moved = false;}
    /** Ends a click or drag: applies a pending deselection, plays the drop sound and clears a non-additive selection. */
    public void finishPointer() {if (!moved && deselectOnClick != null) selected.remove(deselectOnClick); if (moved || selecting && !selected.isEmpty()) UiSounds.drop(); release(); if (!additiveSelection()) selected.clear();}

    public boolean scroll(double x, double y, double delta) {
        useControlChord();
        for (HudRenderer.Bounds b : HudRenderer.bounds().reversed()) if (b.contains(x, y)) {
            remember(b.id());
            // In additive mode the scrolled box becomes the only selection; otherwise nothing
            // stays selected.
            selected.clear(); if (additiveSelection()) selected.add(b.id());
            ClientConfig.State state = config().state(b.id());
            // Each notch changes scale by 0.05, rounded to hundredths so repeated steps do not
            // drift, then clamped to 0.25..4. Example: 1.00 becomes 1.05.
            state.set("scale", Math.max(.25, Math.min(4, Math.round((state.number("scale") + Math.signum(delta) * .05) * 100) / 100.0)));
            return true;
        }
        return false;
    }

    public boolean key(int key, int modifiers, String typed) {
        int side=controlBit(key);
        // A Ctrl press is consumed. The first one down resets the chord flag so a new tap can
        // toggle the mode.
        if (side!=0) { if (controlKeys==0) controlChord=false; controlKeys|=side; return true; }
        useControlChord();
        // Ctrl+A selects every box currently laid out.
        if (typed.equalsIgnoreCase("a")&&(modifiers&GLFW.GLFW_MOD_CONTROL)!=0) {selected.clear(); HudRenderer.bounds().forEach(b->selected.add(b.id())); return true;}
        // Ctrl+Z works from either the event modifier or the held-key state.
        if (typed.equalsIgnoreCase("z") && ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 || InputState.control())) {undo(); return true;}
        // Ids of disabled modules are pruned so hidden elements are never moved or removed.
        selected.removeIf(id -> !config().enabled(id));
        if (selected.isEmpty()) return false;
        if (key == GLFW.GLFW_KEY_DELETE) {removeSelected(); return true;}
        int dx = key == GLFW.GLFW_KEY_LEFT ? -1 : key == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
        int dy = key == GLFW.GLFW_KEY_UP ? -1 : key == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return false;
        List<HudRenderer.Bounds> bounds = HudRenderer.bounds().stream().filter(b -> selected.contains(b.id())).toList();
        if (bounds.isEmpty()) return false;
        remember(selected);
        Window window = Minecraft.getInstance().getWindow(); var rect = HudLayout.union(bounds.stream().map(b->new HudLayout.Rect(b.id(),b.x(),b.y(),b.w(),b.h())).toList());
        // Shift nudges 10 pixels instead of 1.
        int step = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? 10 : 1;
        // Snapping is off and no neighbours are passed, so the union moves by exactly the key step
        // as far as HudLayout.move allows.
        var moved = HudLayout.move(rect,rect.x()+dx*step,rect.y()+dy*step,window.getGuiScaledWidth(),window.getGuiScaledHeight(),List.of(),false,null);
        for (HudRenderer.Bounds b : bounds) {
            ClientConfig.State state = config().state(b.id());
            double left = (b.x()+moved.x()-rect.x()) / (double)window.getGuiScaledWidth();
            state.x = left; state.widthReference = b.w()/state.number("scale"); state.y = (b.y()+moved.y()-rect.y()) / (double)window.getGuiScaledHeight();
            state.anchorY = -1; state.anchorX = -1; state.placement = null;
        }
        return true;
    }
    /** Releasing Ctrl without using it for a click, scroll, selection or other key toggles the click-selection mode. */
    public boolean keyReleased(int key) {
        int side=controlBit(key);
        // Non-Ctrl keys (bit 0) and releases without a recorded press are not consumed.
        if ((controlKeys&side)==0) return false;
        controlKeys&=~side;
        // The mode toggles only when the last held Ctrl comes up and neither was used in between.
        if (controlKeys==0&&!controlChord) multiSelect=!multiSelect;
        return true;
    }
    private static int controlBit(int key) { return key==GLFW.GLFW_KEY_LEFT_CONTROL?1:key==GLFW.GLFW_KEY_RIGHT_CONTROL?2:0; }

}
