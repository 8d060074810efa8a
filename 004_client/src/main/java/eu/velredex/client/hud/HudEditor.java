/*
 * Runs the on-screen HUD layout editor. render draws each module's outline, handles, edit and
 * remove buttons and gesture overlays, and records the button hit boxes that the next click tests.
 * A pointer gesture goes click, then drag calls, then finishPointer or release, and these share
 * the dragging id, start bounds, offsets and the moved flag. Keyboard and scroll input change the
 * same shared selection. Each removal, drag, scroll or arrow-key change first calls remember, so
 * undo can restore every HUD module state.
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

/** Drag-to-place, resize, remove and undo for HUD modules. */
public final class HudEditor {
    /**
     * A 9-by-9 pixel edit or remove button for one module, rebuilt on every render; contains uses
     * half-open edges, so a button at x=10 covers 10 through 18.
     */
    private record Action(String id, boolean remove, int x, int y) {
        boolean contains(double px, double py) { return px >= x && px < x + 9 && py >= y && py < y + 9; }
    }

    /**
     * Undo snapshot: a deep copy of every HUD module state, plus the selection at the time it was
     * taken.
     */
    private record Undo(Map<String, ClientConfig.State> states, Set<String> selected) {}
    /**
     * Bounds of a just-removed module and the nanoTime it was removed, kept for a 180 ms
     * shrink-and-fade animation.
     */
    private record Removal(HudRenderer.Bounds bounds, long start) {}

    /**
     * render clears and refills actions, so click tests the buttons of the last drawn frame.
     */
    private final List<Removal> removals = new ArrayList<>(); private final List<Action> actions = new ArrayList<>();
    private final Deque<Undo> history = new ArrayDeque<>(); private final Set<String> selected = new LinkedHashSet<>();
    private String dragging; private List<HudRenderer.Bounds> groupStart = List.of();
    /**
     * controlKeys is a bitmask of held control keys from controlBit. controlChord records that a
     * control key was combined with another input, which stops its release from toggling
     * multiSelect. deselectOnClick names a module to drop from the selection if the press ends
     * without a drag.
     */
    private boolean resizing, selecting, multiSelect, controlChord, moved; private int controlKeys; private String deselectOnClick;
    private double selectionX, selectionY, selectionEndX, selectionEndY;
    private final Set<String> selectionBase = new LinkedHashSet<>();
    /**
     * The offsets are the pointer's distance from the group's top-left at press. The start values
     * are the press point, the clicked module's scale and the union of the selected boxes, all
     * fixed for the gesture.
     */
    private double offsetX, offsetY, startX, startY, startScale; private HudRenderer.Bounds startBounds; private HudLayout.Move snap;
    private ClientConfig config() { return PixoClient.config(); }
    public boolean busy() { return dragging != null || selecting; }
    public boolean multiSelect() { return multiSelect; }
    public void resetSelectionMode() { controlChord = false; multiSelect = false; controlKeys = 0; }
    /**
     * Selection adds to the current one when sticky multiSelect is on or a control key is held.
     */
    private boolean additiveSelection() { return multiSelect || InputState.control(); }
    private void useControlChord() { if (controlKeys != 0) controlChord = true; }
    public void resetSession() { release(); resetSelectionMode(); history.clear(); selected.clear(); actions.clear(); }
    /**
     * Round-trips each HUD module state through JSON so the snapshot shares no objects with the
     * live config; pushing to the front and trimming from the back keeps the 32 newest.
     */
    private void remember(Collection<String> ids) {
        Map<String, ClientConfig.State> states = new LinkedHashMap<>();
        for (String id : Modules.ALL.stream().filter(ModuleSpec::hud).map(ModuleSpec::id).toList())
            states.put(id, ClientConfig.GSON.fromJson(ClientConfig.GSON.toJson(config().state(id)), ClientConfig.State.class));
        history.push(new Undo(states, Set.copyOf(ids))); while (history.size() > 32) history.removeLast();
    }
    private void remember(String id) { remember(List.of(id)); }
    /**
     * Replaces module states with the snapshot; the stored selection comes back only in additive
     * mode, otherwise nothing stays selected.
     */
    public void undo() {
        if (history.isEmpty()) return; Undo previous = history.pop();
        config().profile().modules.putAll(previous.states); selected.clear();
        if (additiveSelection()) selected.addAll(previous.selected);
        PixoClient.apply(); UiSounds.click();
    }
    public void render(GuiGraphicsExtractor g, int mx, int my) {
        // Removals expire after 180 ms. While animated, t runs from 0 to 1, so at 90 ms the box is
        // inset 2 px with fill alpha 50 and border alpha 115.
        actions.clear(); long now = System.nanoTime(); removals.removeIf(removal -> now - removal.start > 180_000_000L);
        if (MenuEffects.animated()) for (Removal r : removals) {
            float t = (now - r.start) / 180_000_000f; HudRenderer.Bounds b = r.bounds; int inset = (int) (t * 4);
            PixelStyle.box(g, b.x() + inset, b.y() + inset, Math.max(1, b.w() - inset * 2), Math.max(1, b.h() - inset * 2), ((int) ((1f - t) * 100) << 24) | 0xb02d4e, ((int) ((1f - t) * 230) << 24) | 0xff6565);
        }
        // While dragging with sections on, tints the layout section that holds the dragged module;
        // during a box selection dragging is null, so nothing matches.
        if (busy() && config().profile().sections) HudRenderer.bounds().stream().filter(b -> b.id().equals(dragging)).findFirst()
                .ifPresent(b -> { HudLayout.Section section = HudLayout.section(new HudLayout.Rect(b.id(), b.x(), b.y(), b.w(), b.h()), g.guiWidth(), g.guiHeight()); g.fill(section.x(), section.y(), section.x() + section.w(), section.y() + section.h(), 0x18ffffff); });
        // Snap guides are 1 px full-screen lines at the guide coordinates returned by the last
        // move.
        if (snap != null && busy()) {
            if (snap.guideX() != null) g.fill((int) Math.round(snap.guideX()), 0, (int) Math.round(snap.guideX()) + 1, g.guiHeight(), 0xe0ffffff);
            if (snap.guideY() != null) g.fill(0, (int) Math.round(snap.guideY()), g.guiWidth(), (int) Math.round(snap.guideY()) + 1, 0xe0ffffff);
        }
        // Orders the two corners so the box draws the same whichever way the pointer went.
        if (selecting) { int x = (int) Math.min(selectionX, selectionEndX), y = (int) Math.min(selectionY, selectionEndY), w = (int) Math.abs(selectionX - selectionEndX), h = (int) Math.abs(selectionY - selectionEndY); PixelStyle.box(g, x, y, w, h, 0x227505ed, 0xcccf9aff); }
        for (HudRenderer.Bounds b : HudRenderer.bounds()) {
            boolean focus = selected.contains(b.id()); boolean hover = b.contains(mx, my);
            // The outline sits 1 px outside the module. Handles are 2 px squares on the 3-by-3
            // grid of corners and edge midpoints, skipping the centre, so eight are drawn.
            if (focus || hover) { PixelStyle.box(g, b.x() - 1, b.y() - 1, b.w() + 2, b.h() + 2, 0, focus ? 0xffb8b8b8 : 0x90888888);
                for (int px : new int[]{b.x() - 1, b.x() + b.w() / 2 - 1, b.x() + b.w() - 1}) for (int py : new int[]{b.y() - 1, b.y() + b.h() / 2 - 1, b.y() + b.h() - 1}) if (px != b.x() + b.w() / 2 - 1 || py != b.y() + b.h() / 2 - 1) g.fill(px, py, px + 2, py + 2, PixelStyle.WHITE);
            }
            // Edit sits 11 px left and remove 2 px right, both clamped on screen; a module at x=5
            // gets its edit button at 0.
            int editX = Math.max(0, b.x() - 11), removeX = Math.min(g.guiWidth() - 9, b.x() + b.w() + 2), ay = Math.max(0, Math.min(g.guiHeight() - 9, b.y()));
            Action edit = new Action(b.id(), false, editX, ay), remove = new Action(b.id(), true, removeX, ay); actions.add(edit); actions.add(remove);
            for (Action a : List.of(edit, remove)) {
                boolean over = a.contains(mx, my); PixelStyle.box(g, a.x, a.y, 9, 9, over ? PixelStyle.SURFACE : 0x660b0710, over ? PixelStyle.GOLD : 0x505050);
                int c = a.remove ? 0xffff6565 : (over ? PixelStyle.GOLD : 0xffb8aec6);
                if (a.remove) PixelIcons.draw(g, "close", a.x, a.y, 1, c); else PixelStyle.pencil(g, a.x + 1, a.y + 1, over ? PixelStyle.WHITE : PixelStyle.MUTED);
            }
            // Five 1 px rows of growing width draw a stepped triangle in the bottom-right corner
            // as the resize grip.
            for (int i = 0; i < 5; i++) g.fill(b.x() + b.w() - 5 + i, b.y() + b.h() - 1 - i, b.x() + b.w(), b.y() + b.h() - i, focus ? PixelStyle.WHITE : PixelStyle.MUTED);
        }
    }
    public boolean click(double x, double y, int button, Consumer<String> edit) {
        useControlChord();
        // Buttons and modules are tested in reverse drawing order so the topmost wins. A button on
        // an unselected module first makes that module the only selection, so remove deletes the
        // whole selection only when the clicked module is part of it.
        for (Action a : actions.reversed()) if (a.contains(x, y)) { if (!selected.contains(a.id)) { selected.clear(); selected.add(a.id); } if (a.remove) removeSelected(); else edit.accept(a.id); return true; }
        for (HudRenderer.Bounds b : HudRenderer.bounds().reversed()) {
            if (!b.contains(x, y)) continue;
            // Right-click opens the editor; other non-left buttons are not consumed.
            if (button == 1) { edit.accept(b.id()); return true; }
            // Clicking an already selected module in additive mode marks it to be toggled off if
            // the press ends without moving.
            if (button != 0) return false; deselectOnClick = additiveSelection() && selected.contains(b.id()) ? b.id() : null;
            if (!selected.contains(b.id())) { if (!additiveSelection()) selected.clear(); selected.add(b.id()); }
            // The drag moves every selected module as one block: startBounds is the union of their
            // boxes, and each member keeps its offset from that union's corner.
            groupStart = HudRenderer.bounds().stream().filter(item -> selected.contains(item.id())).toList(); moved = false;
            dragging = b.id(); HudLayout.Rect union = HudLayout.union(groupStart.stream().map(item -> new HudLayout.Rect(item.id(), item.x(), item.y(), item.w(), item.h())).toList());
            startBounds = new HudRenderer.Bounds(b.id(), (int) union.x(), (int) union.y(), (int) union.w(), (int) union.h());
            offsetX = x - startBounds.x(); offsetY = y - startBounds.y();
            startX = x; startY = y; startScale = config().state(b.id()).number("scale");
            // Resize applies only to a single selection and a press within 7 px of the
            // bottom-right corner, a little larger than the 5 px grip.
            resizing = selected.size() == 1 && x >= b.x() + b.w() - 7 && y >= b.y() + b.h() - 7; if (resizing) deselectOnClick = null; return true;
        }
        // A left click on empty space clears the selection unless selection is additive; returning
        // false leaves the click to the caller.
        if (button == 0 && !additiveSelection()) selected.clear(); return false;
    }
    private void removeSelected() {
        // The snapshot is taken before disabling so undo re-enables the modules; each removed
        // module also gets a fade animation.
        if (selected.isEmpty()) return; UiSounds.toggle(false); remember(selected);
        for (HudRenderer.Bounds b : HudRenderer.bounds()) if (selected.contains(b.id())) { removals.add(new Removal(b, System.nanoTime())); config().state(b.id()).enabled = false; }
        selected.clear(); PixoClient.apply();
    }
    public boolean beginSelection(double x, double y) {
        // Box selection needs a held control key, which makes additiveSelection true, so the
        // existing selection becomes the base the box adds to.
        if (!InputState.control()) return false; useControlChord();
        selecting = true; selectionEndX = selectionX = x; selectionEndY = selectionY = y;
        selectionBase.clear(); if (additiveSelection()) selectionBase.addAll(selected); else selected.clear(); return true;
    }
    public boolean drag(double x, double y) {
        // Each update rebuilds the selection from the base plus every module the box intersects,
        // but only once the box exceeds 2 px in width or height, so a plain click adds nothing.
        if (selecting) { selectionEndX = x; selectionEndY = y; selected.clear(); selected.addAll(selectionBase); HudLayout.Rect rect = HudLayout.selection(selectionX, selectionY, x, y); if (rect.w() > 2 || rect.h() > 2) for (HudRenderer.Bounds b : HudRenderer.bounds()) if (HudLayout.intersects(rect, new HudLayout.Rect(b.id(), b.x(), b.y(), b.w(), b.h()))) selected.add(b.id()); return true; }
        // Movement within 2 px of the press is ignored; the first larger move pushes one undo
        // snapshot and cancels the pending deselect.
        if (dragging == null) return false; if (!moved) { if (Math.hypot(x - startX, y - startY) <= 2) return true; remember(selected); moved = true; deselectOnClick = null; }
        ClientConfig.State state = config().state(dragging);
        if (resizing) {
            double scale = HudLayout.resize(startBounds.w(), startBounds.h(), startScale, x - startX, y - startY); Window window = Minecraft.getInstance().getWindow();
            // baseW and baseH are the unscaled size. Scale is capped so the box fits right of and
            // below its fixed top-left corner; baseW 50 at x=300 on a 400-wide screen allows at
            // most 2.
            double baseW = startBounds.w() / startScale, baseH = startBounds.h() / startScale; scale = Math.min(scale, Math.min((window.getGuiScaledWidth() - startBounds.x()) / baseW, (window.getGuiScaledHeight() - startBounds.y()) / baseH));
            // Snapping takes the first other module whose width is within 3 px of the new width;
            // holding Alt turns it off.
            if (config().profile().snap && !InputState.alt()) for (HudRenderer.Bounds o : HudRenderer.bounds()) if (!o.id().equals(dragging) && Math.abs(o.w() - baseW * scale) < 3) { scale = o.w() / baseW; break; }
            // Scale is clamped to 0.25 through 4, and position is stored as screen fractions with
            // anchors and placement cleared.
            state.set("scale", Math.max(0.25, Math.min(4, scale))); state.widthReference = baseW; state.x = (double) startBounds.x() / window.getGuiScaledWidth(); state.y = (double) startBounds.y() / window.getGuiScaledHeight(); state.anchorY = -1; state.anchorX = -1; state.placement = null; return true;
        }
        Minecraft mc = Minecraft.getInstance(); int width = mc.getWindow().getGuiScaledWidth(), height = mc.getWindow().getGuiScaledHeight();
        HudLayout.Rect rect = new HudLayout.Rect(dragging, startBounds.x(), startBounds.y(), startBounds.w(), startBounds.h());
        // Only unselected modules are snap targets, so the group never snaps to itself; the
        // previous snap result is passed back in.
        List<HudLayout.Rect> others = HudRenderer.bounds().stream().filter(item -> !selected.contains(item.id())).map(item -> new HudLayout.Rect(item.id(), item.x(), item.y(), item.w(), item.h())).toList();
        snap = HudLayout.move(rect, x - offsetX, y - offsetY, width, height, others, config().profile().snap && !InputState.alt(), snap);
        // Each member moves by the group's displacement: a member at x=120 in a group starting at
        // 100 that snaps to 150 ends at 170/width. Snap anchors apply only when one module is
        // selected.
        for (HudRenderer.Bounds b : groupStart) { ClientConfig.State member = config().state(b.id()); member.x = (b.x() + snap.x() - startBounds.x()) / width; member.widthReference = b.w() / member.number("scale"); member.y = (b.y() + snap.y() - startBounds.y()) / height; member.anchorX = selected.size() == 1 ? snap.anchorX() : -1; member.anchorY = selected.size() == 1 ? snap.anchorY() : -1; member.placement = null; }
        return true;
    }
    /**
     * Ends any gesture but keeps the selection and history.
     */
    public void release() { selecting = false; dragging = null; resizing = false; snap = null; deselectOnClick = null; moved = false; }
    /** Deselects an unmoved additively clicked module, then ends the pointer gesture. */
    public void finishPointer() {
        if (!moved && deselectOnClick != null) selected.remove(deselectOnClick);
        // && binds tighter than ||, so the drop sound plays after a real drag, or after a box
        // selection that left something selected.
        if (moved || selecting && !selected.isEmpty()) UiSounds.drop();
        // Outside additive mode the selection lasts only for the gesture.
        release(); if (!additiveSelection()) selected.clear();
    }
    public boolean scroll(double x, double y, double delta) {
        useControlChord();
        // Scales the topmost hovered module by 0.05 per event in the sign of delta, rounded to
        // hundredths and clamped, so 1.00 scrolled up becomes 1.05. A snapshot is pushed even when
        // delta is 0 and the scale is unchanged.
        for (HudRenderer.Bounds b : HudRenderer.bounds().reversed()) if (b.contains(x, y)) { remember(b.id()); selected.clear(); if (additiveSelection()) selected.add(b.id()); ClientConfig.State state = config().state(b.id()); state.set("scale", Math.max(0.25, Math.min(4, Math.round((state.number("scale") + Math.signum(delta) * .05) * 100) / 100.0))); return true; }
        return false;
    }
    public boolean key(int key, int modifiers, String keyName) {
        int control = controlBit(key);
        // A control key press only updates the held mask; pressing the first one starts a fresh
        // chord, so a later lone release can toggle multiSelect.
        if (control != 0) { if (controlKeys == 0) controlChord = false; controlKeys |= control; return true; }
        useControlChord();
        // With a modifier in that mask, A selects every shown module; Z undoes with such a
        // modifier or a held control key.
        if (keyName.equalsIgnoreCase("a") && (modifiers & 192) != 0) { selected.clear(); HudRenderer.bounds().forEach(b -> selected.add(b.id())); return true; }
        if (keyName.equalsIgnoreCase("z") && ((modifiers & 192) != 0 || InputState.control())) { undo(); return true; }
        // Ids of disabled modules are pruned before the remaining keys act on the selection.
        selected.removeIf(id -> !config().enabled(id)); if (selected.isEmpty()) return false;
        // Key 76 removes the selection; 80 and 79 give dx -1 and +1, 82 and 81 give dy -1 and +1;
        // any other key is left unhandled.
        if (key == 76) { removeSelected(); return true; } int dx = key == 80 ? -1 : key == 79 ? 1 : 0, dy = key == 82 ? -1 : key == 81 ? 1 : 0; if (dx == 0 && dy == 0) return false;
        // Each arrow press pushes its own undo snapshot before moving.
        List<HudRenderer.Bounds> members = HudRenderer.bounds().stream().filter(b -> selected.contains(b.id())).toList(); if (members.isEmpty()) return false; remember(selected); Window window = Minecraft.getInstance().getWindow();
        // The selection's union moves as one block, 10 px per press when either of the low two
        // modifier bits is set, otherwise 1, with no other modules and snapping off.
        HudLayout.Rect group = HudLayout.union(members.stream().map(b -> new HudLayout.Rect(b.id(), b.x(), b.y(), b.w(), b.h())).toList()); int step = (modifiers & 3) != 0 ? 10 : 1;
        HudLayout.Move moved = HudLayout.move(group, group.x() + dx * step, group.y() + dy * step, window.getGuiScaledWidth(), window.getGuiScaledHeight(), List.of(), false, null);
        for (HudRenderer.Bounds b : members) { ClientConfig.State state = config().state(b.id()); state.x = (b.x() + moved.x() - group.x()) / window.getGuiScaledWidth(); state.widthReference = b.w() / state.number("scale"); state.y = (b.y() + moved.y() - group.y()) / window.getGuiScaledHeight(); state.anchorY = -1; state.anchorX = -1; state.placement = null; } return true;
    }
    public boolean keyReleased(int key) {
        // Ignores keys that are not held control keys. Releasing the last one with no chord in
        // between toggles sticky multiSelect, so a lone tap switches modes.
        int control = controlBit(key); if ((controlKeys & control) == 0) return false; controlKeys &= ~control;
        if (controlKeys == 0 && !controlChord) multiSelect = !multiSelect; return true;
    }
    /**
     * Gives the two control key codes separate bits so each can be held and released on its own.
     */
    private static int controlBit(int key) { return key == 224 ? 1 : key == 228 ? 2 : 0; }
}
