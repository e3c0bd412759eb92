/*
 * Shows a centered, scrollable list of the decals in ClientDecalStore, filtered by a search box.
 * Each row can select, edit or delete a decal, and buttons create a decal, open the decal folder,
 * reload the list or close the screen. Rows are drawn and hit-tested by hand rather than as
 * widgets, and both paths use the same geometry helpers so hover and clicks line up. The
 * decalScroll offset is reclamped whenever the filtered list may have shrunk: each frame, on each
 * list click, after a reload or delete, and when tick sees the store's revision change. Escape
 * needs two presses within three seconds to close.
 */
package com.fenvedor.decals.client;

import com.fenvedor.decals.Decal;
import com.fenvedor.decals.DecalRepository;
import com.fenvedor.decals.RequestDecalSyncPayload;
import com.fenvedor.decals.RequestReloadDecalsPayload;
import com.fenvedor.decals.RequestSelectDecalPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class DecalSelectionScreen extends Screen {
    private static final int BUTTON_WIDTH = 260;
    private static final int BUTTON_HEIGHT = 20;
    private static final int EDIT_BUTTON_WIDTH = 44;
    private static final int DELETE_BUTTON_SIZE = 20;
    private static final int ROW_GAP = 4;
    /**
     * Vertical pitch of one list row; row i starts at listTop() + i * 24.
     */
    private static final int ROW_HEIGHT = BUTTON_HEIGHT + ROW_GAP;
    private static final int PANEL_BG = 0xE0D7D7D7;
    private static final int PANEL_BORDER = 0xFF111111;
    private static final int PANEL_TEXT = 0xFF303030;
    private static final int BOTTOM_GAP = 8;
    /**
     * Window after the first Escape press in which a second press closes the screen.
     */
    private static final long ESCAPE_EXIT_PROMPT_MS = 3000L;

    private EditBox searchBox;
    /**
     * Kept on the screen as well as in the box, so rebuilding the widgets in init puts the typed
     * query back.
     */
    private String searchText = "";
    /**
     * Index into filteredIds() of the first row shown; kept within 0..maxDecalScroll by
     * clampDecalScroll.
     */
    private int decalScroll;
    /**
     * Starts at -1 until init reads the store's current revision.
     */
    private int knownRevision = -1;
    /**
     * Epoch milliseconds until which a second Escape closes the screen; 0 disarms it.
     */
    private long escapeExitPromptUntil;

    public DecalSelectionScreen() {
        super(Component.literal("Pixel Painter Decals"));
    }

    @Override
    protected void init() {
        // Asks the server for a fresh decal list each time the widgets are built; a later change
        // in the store's revision is noticed by tick.
        PacketDistributor.sendToServer(new RequestDecalSyncPayload());
        knownRevision = ClientDecalStore.revision();
        int x = listX();
        addRenderableWidget(Button.builder(Component.literal("CREATE DECAL"), button -> minecraft.setScreen(new DecalEditorScreen()))
                .bounds(x, 42, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        searchBox = new EditBox(font, x, 66, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Search decals"));
        searchBox.setMaxLength(64);
        searchBox.setValue(searchText);
        // Any edit to the query jumps back to the first row, because the old offset may point past
        // the end of the new match list.
        searchBox.setResponder(value -> {
            searchText = value == null ? "" : value;
            decalScroll = 0;
        });
        addRenderableWidget(searchBox);
        addRenderableWidget(Button.builder(Component.literal("Open Decal Folder"), button -> openDecalFolder())
                .bounds(x, folderButtonY(), BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        // Reload and Close split the width with an 8 px gap: (260 - 8) / 2 = 126 px each, with
        // Close starting at x + 134.
        int halfWidth = (BUTTON_WIDTH - BOTTOM_GAP) / 2;
        addRenderableWidget(Button.builder(Component.literal("Reload list"), button -> reloadDecals())
                .bounds(x, bottomButtonY(), halfWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose())
                .bounds(x + halfWidth + BOTTOM_GAP, bottomButtonY(), halfWidth, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public void tick() {
        // Polling the revision catches list changes made outside this screen and reclamps the
        // scroll so the view does not stay past the end of a shorter list.
        int syncedRevision = ClientDecalStore.revision();
        if (syncedRevision != knownRevision) {
            knownRevision = syncedRevision;
            clampDecalScroll();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        drawCenteredText(graphics, "DECAL SELECTION", width / 2, 18, PANEL_TEXT);
        renderDecalList(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen, then draws a panel 12 px wider than the list on each side.
        graphics.fill(0, 0, width, height, 0x88000000);
        drawPanel(graphics, listX() - 12, 8, BUTTON_WIDTH + 24, height - 16);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first; only clicks they ignore reach the hand-drawn rows.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return clickDecalList(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overDecalList(mouseX, mouseY)) {
            // Moves one row per wheel event whatever the scroll amount; a positive scrollY (wheel
            // up) moves toward the top of the list.
            decalScroll += scrollY > 0 ? -1 : 1;
            clampDecalScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key code; it is consumed here so the base Screen never handles it.
        if (keyCode == 256) {
            handleEscapeKey();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Keeps the base class from closing on Escape, so closing goes through the two-press rule
        // in handleEscapeKey.
        return false;
    }

    private void handleEscapeKey() {
        // With the search box focused, Escape only drops focus and disarms any pending exit
        // prompt.
        if (searchBox != null && searchBox.isFocused()) {
            searchBox.setFocused(false);
            setFocused(null);
            escapeExitPromptUntil = 0L;
            return;
        }

        long now = System.currentTimeMillis();
        // A press inside the window closes. For example, a first press at t=10000 arms the window
        // until 13000, so a press at 12500 closes and one at 13500 re-arms.
        if (now <= escapeExitPromptUntil) {
            onClose();
            return;
        }

        escapeExitPromptUntil = now + ESCAPE_EXIT_PROMPT_MS;
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal("press escape again to exit"), true);
        }
    }

    private void renderDecalList(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = listX();
        int top = listTop();
        int bottom = listBottom();
        List<String> ids = filteredIds();
        // Clamped against the list used for drawing, so a list that shrank since the last tick
        // does not leave the view scrolled past its last rows.
        clampDecalScroll(ids);

        graphics.fill(x - 2, top - 2, x + BUTTON_WIDTH + 2, bottom + 2, 0xFF202020);
        if (ids.isEmpty()) {
            // The empty message depends on whether a search is active.
            drawCenteredText(graphics, searchText.isBlank() ? "No decals loaded" : "No matching decals", width / 2, top + 12, 0xFFE8E8E8);
            return;
        }

        int visibleRows = visibleRows();
        for (int row = 0; row < visibleRows; row++) {
            int index = decalScroll + row;
            if (index >= ids.size()) {
                break;
            }
            String id = ids.get(index);
            Decal decal = ClientDecalStore.get(id);
            String size = decal == null ? "" : " (" + decal.width() + "x" + decal.height() + ")";
            String owner = ClientDecalStore.isLocalOnly(id) ? " [local]" : "";
            // The label is the id, prefixed with "> " for the selected decal and followed by its
            // size when known and a [local] tag for local-only decals.
            String label = (id.equals(ClientDecalStore.selectedId()) ? "> " : "") + id + size + owner;
            int y = top + row * ROW_HEIGHT;
            // With x as the list's left edge, a row splits into the select area x..x+188, Edit at
            // x+192..x+236 and delete at x+240..x+260, with 4 px gaps.
            int editX = editButtonX(x);
            int trashX = deleteButtonX(x);
            int previewRight = selectRight(x);
            boolean previewHovered = mouseX >= x && mouseX < previewRight && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
            boolean editHovered = mouseX >= editX && mouseX < editX + EDIT_BUTTON_WIDTH && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
            boolean trashHovered = mouseX >= trashX && mouseX < trashX + DELETE_BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
            graphics.fill(x, y, previewRight, y + BUTTON_HEIGHT, previewHovered ? 0xFF606060 : 0xFF404040);
            graphics.fill(editX, y, editX + EDIT_BUTTON_WIDTH, y + BUTTON_HEIGHT, editHovered ? 0xFF606060 : 0xFF404040);
            graphics.fill(trashX, y, trashX + DELETE_BUTTON_SIZE, y + BUTTON_HEIGHT, trashHovered ? 0xFF743838 : 0xFF4A3030);
            renderDecalThumbnail(graphics, decal, x + 4, y + 2, BUTTON_HEIGHT - 4);
            // Text starts after the 20 px thumbnail column and is cut to 188 - 20 - 10 = 158 px so
            // it stays clear of the Edit button.
            graphics.drawString(font, trimToWidth(label, previewRight - x - BUTTON_HEIGHT - 10), x + BUTTON_HEIGHT + 6, y + 6, 0xFFFFFFFF, false);
            drawCenteredText(graphics, "Edit", editX + EDIT_BUTTON_WIDTH / 2, y + 6, 0xFFFFFFFF);
            renderTrashIcon(graphics, trashX + DELETE_BUTTON_SIZE / 2, y + BUTTON_HEIGHT / 2, trashHovered ? 0xFFFFFFFF : 0xFFE8E8E8);
        }
        renderListScrollbar(graphics, ids.size());
    }

    private void drawCenteredText(GuiGraphics graphics, String text, int centerX, int y, int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    private void renderDecalThumbnail(GuiGraphics graphics, Decal decal, int x, int y, int size) {
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF111111);
        // A missing decal or one with no size gets a plain grey square.
        if (decal == null || decal.width() <= 0 || decal.height() <= 0) {
            graphics.fill(x, y, x + size, y + size, 0xFF303030);
            return;
        }

        int[] pixels = decal.pixels();
        // Nearest-neighbour scaling: each thumbnail pixel reads source index p * dim / size,
        // capped at dim - 1, so for a 32-wide decal at size 16, px 5 reads column 10. Pixels are
        // indexed row-major with width entries per row.
        for (int py = 0; py < size; py++) {
            int sourceY = Math.min(decal.height() - 1, (py * decal.height()) / size);
            for (int px = 0; px < size; px++) {
                int sourceX = Math.min(decal.width() - 1, (px * decal.width()) / size);
                int argb = pixels[sourceY * decal.width() + sourceX];
                // Fully transparent source pixels become a two-tone checkerboard so empty areas
                // show against the dark frame.
                if ((argb >>> 24) == 0) {
                    argb = ((px + py) & 1) == 0 ? 0xFFB8B8B8 : 0xFFD8D8D8;
                }
                graphics.fill(x + px, y + py, x + px + 1, y + py + 1, argb);
            }
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, PANEL_BG);
        // White top and left edges with dark bottom and right edges give a raised look, and the
        // inner lines add a highlight and a shadow.
        graphics.hLine(x, x + w, y, 0xFFFFFFFF);
        graphics.vLine(x, y, y + h, 0xFFFFFFFF);
        graphics.hLine(x, x + w, y + h, PANEL_BORDER);
        graphics.vLine(x + w, y, y + h, PANEL_BORDER);
        graphics.fill(x + 2, y + 2, x + w - 2, y + 3, 0xAAFFFFFF);
        graphics.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, 0x66000000);
    }

    private void renderListScrollbar(GuiGraphics graphics, int total) {
        int maxScroll = maxDecalScroll(total);
        if (maxScroll <= 0) {
            return;
        }
        // Drawn 5 px right of the list, outside overDecalList's bounds, so the bar takes no clicks
        // and does not scroll through mouseScrolled.
        int barX = listX() + BUTTON_WIDTH + 5;
        int top = listTop();
        int height = listBottom() - top;
        // Thumb size follows the visible share, with a 12 px minimum. For example, a 76 px track
        // with 3 visible rows and 10 decals gives max(12, 22) = 22, leaving 54 px of travel, and
        // scroll 3 of 7 puts the thumb 23 px down.
        int thumbHeight = Math.max(12, height * visibleRows() / Math.max(1, total));
        int thumbTravel = Math.max(1, height - thumbHeight);
        int thumbY = top + (int) Math.round((double) decalScroll / maxScroll * thumbTravel);
        graphics.fill(barX, top, barX + 5, top + height, 0xAA000000);
        graphics.fill(barX, thumbY, barX + 5, thumbY + thumbHeight, 0xFFE0E0E0);
    }

    private void renderTrashIcon(GuiGraphics graphics, int centerX, int centerY, int color) {
        // Builds a trash can from rectangles around the center (handle, lid, two walls, base and
        // two inner ribs), about 12 px wide and 14 px tall.
        graphics.fill(centerX - 2, centerY - 8, centerX + 2, centerY - 6, color);
        graphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, color);
        graphics.fill(centerX - 5, centerY - 3, centerX - 3, centerY + 6, color);
        graphics.fill(centerX + 3, centerY - 3, centerX + 5, centerY + 6, color);
        graphics.fill(centerX - 5, centerY + 4, centerX + 5, centerY + 6, color);
        graphics.fill(centerX - 1, centerY - 2, centerX, centerY + 3, color);
        graphics.fill(centerX + 2, centerY - 2, centerX + 3, centerY + 3, color);
    }

    private boolean clickDecalList(double mouseX, double mouseY) {
        if (!overDecalList(mouseX, mouseY)) {
            return false;
        }
        // overDecalList guarantees mouseY >= listTop, so row is never negative. The strip below the
        // last drawn row is rejected here, rows past the end of a short list below.
        int row = ((int) mouseY - listTop()) / ROW_HEIGHT;
        // For example, a 76 px list holds 3 rows of 24, so a click 74 px down gives row 3 and is
        // rejected.
        if (row >= visibleRows()) {
            return false;
        }
        List<String> ids = filteredIds();
        // Clamped as in rendering so the clicked row maps to the same id that was drawn.
        clampDecalScroll(ids);
        int index = decalScroll + row;
        if (index < 0 || index >= ids.size()) {
            return false;
        }
        String id = ids.get(index);
        int x = listX();
        int editX = editButtonX(x);
        int trashX = deleteButtonX(x);
        // Delete is tested first, then Edit, then select; clicks in the 4 px gaps fall through to
        // false.
        if (mouseX >= trashX && mouseX < trashX + DELETE_BUTTON_SIZE) {
            deleteDecal(id);
            return true;
        }
        if (mouseX >= editX && mouseX < editX + EDIT_BUTTON_WIDTH) {
            Decal decal = ClientDecalStore.get(id);
            // A click on Edit is consumed even when the store has no data for the id, in which
            // case nothing opens.
            if (decal != null) {
                minecraft.setScreen(new DecalEditorScreen(decal, ClientDecalStore.isLocalOnly(id)));
            }
            return true;
        }
        if (mouseX >= x && mouseX < selectRight(x)) {
            ClientDecalStore.select(id);
            // Local-only decals are selected on the client alone; others also notify the server,
            // and the screen closes either way.
            if (!ClientDecalStore.isLocalOnly(id)) {
                PacketDistributor.sendToServer(new RequestSelectDecalPayload(id));
            }
            onClose();
            return true;
        }
        return false;
    }

    private void deleteDecal(String id) {
        try {
            boolean deleted = DecalRepository.deleteLocal(id);
            if (!deleted) {
                showStatus("This decal is not in your local decal folder.");
                return;
            }
            // After the file is deleted, local decals are reread and the server is asked to
            // reload. knownRevision is updated so tick treats this revision as already handled.
            ClientDecalStore.reloadLocalDecals();
            PacketDistributor.sendToServer(new RequestReloadDecalsPayload());
            knownRevision = ClientDecalStore.revision();
            clampDecalScroll();
            showStatus("Deleted Pixel Painter decal: " + id);
        } catch (IOException e) {
            showStatus("Could not delete decal: " + e.getMessage());
        }
    }

    private void showStatus(String message) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), true);
        }
    }

    private boolean overDecalList(double mouseX, double mouseY) {
        int x = listX();
        return mouseX >= x && mouseX < x + BUTTON_WIDTH && mouseY >= listTop() && mouseY < listBottom();
    }

    private List<String> filteredIds() {
        // Matching is a case-insensitive substring test on the trimmed query, using Locale.ROOT to
        // avoid locale-specific case rules; a blank query keeps every id in the store's order.
        String query = searchText == null ? "" : searchText.toLowerCase(Locale.ROOT).trim();
        List<String> ids = new ArrayList<>();
        for (String id : ClientDecalStore.ids()) {
            if (!query.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            ids.add(id);
        }
        return ids;
    }

    private int visibleRows() {
        // At least one row, even when the list area is shorter than a row.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    private int maxDecalScroll(int total) {
        // The largest first-row index that still fills the view: 10 ids with 3 rows give 7, and
        // fewer ids than rows give 0.
        return Math.max(0, total - visibleRows());
    }

    private void clampDecalScroll() {
        clampDecalScroll(filteredIds());
    }

    private void clampDecalScroll(List<String> ids) {
        decalScroll = Math.max(0, Math.min(decalScroll, maxDecalScroll(ids.size())));
    }

    private int listX() {
        return (width - BUTTON_WIDTH) / 2;
    }

    private int editButtonX(int x) {
        // x + 260 - 20 - 4 - 44 = x + 192, so Edit sits one gap left of the delete square.
        return x + BUTTON_WIDTH - DELETE_BUTTON_SIZE - ROW_GAP - EDIT_BUTTON_WIDTH;
    }

    private int deleteButtonX(int x) {
        return x + BUTTON_WIDTH - DELETE_BUTTON_SIZE;
    }

    private int selectRight(int x) {
        return editButtonX(x) - ROW_GAP;
    }

    private int listTop() {
        // Fixed just below the search box, which ends at 66 + 20 = 86.
        return 92;
    }

    private int listBottom() {
        // Stops 14 px above the folder button but is never shorter than one row; for example,
        // height 240 puts the folder button at 182 and the list bottom at 168.
        return Math.max(listTop() + ROW_HEIGHT, folderButtonY() - 14);
    }

    private int bottomButtonY() {
        return height - BUTTON_HEIGHT - 14;
    }

    private int folderButtonY() {
        return bottomButtonY() - BUTTON_HEIGHT - 4;
    }

    private void openDecalFolder() {
        try {
            // The folder is created before opening so it exists even before any decal is saved; an
            // IOException reports the path in the action bar instead.
            Files.createDirectories(DecalRepository.decalDir());
            Util.getPlatform().openPath(DecalRepository.decalDir());
        } catch (IOException e) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("Could not open decal folder: " + DecalRepository.decalDir()), true);
            }
        }
    }

    private void reloadDecals() {
        ClientDecalStore.reloadLocalDecals();
        PacketDistributor.sendToServer(new RequestReloadDecalsPayload());
        // Same follow-up as after a delete: record the new revision and reclamp against the
        // reloaded list.
        knownRevision = ClientDecalStore.revision();
        clampDecalScroll();
    }

    private static String trim(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(1, max - 1)) + ".";
    }

    private String trimToWidth(String value, int maxWidth) {
        // Tries prefixes from longest to shortest and returns the first that fits with a trailing
        // "."; if none fits, "." alone is returned.
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = ".";
        int suffixWidth = font.width(suffix);
        for (int length = value.length(); length > 0; length--) {
            String candidate = value.substring(0, length);
            if (font.width(candidate) + suffixWidth <= maxWidth) {
                return candidate + suffix;
            }
        }
        return suffix;
    }

}
