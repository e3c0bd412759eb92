/*
 * A Minecraft client screen for painting pixel-art decals on a canvas of up to five equal-sized
 * ARGB layers, with pencil, fill, line, circle, text, box and lasso tools, a floating selection, a
 * static clipboard and a palette built from colors in the player's inventory. Mouse input is tried
 * in a fixed order: font picker, canvas scrollbars, paste ghost, the current tool's canvas action,
 * and last the palette. The field pixels always points at layers[activeLayer], so tools write
 * straight into the active layer, and syncActivePixels must run after any change to layers or
 * activeLayer. Edits usually call pushUndo first, which keeps deep snapshots on a five-entry
 * stack. Saving flattens all layers plus any floating selection into a PNG in the decal directory,
 * reloads local decals, asks the server to reload, and returns to the selection screen.
 */
package com.fenvedor.decals.client;

import com.fenvedor.DyeResolver;
import com.fenvedor.NamedPaintColor;
import com.fenvedor.PaintBucketData;
import com.fenvedor.decals.Decal;
import com.fenvedor.decals.DecalRepository;
import com.fenvedor.decals.RequestReloadDecalsPayload;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen state lives only in this instance's fields apart from the static clipboard; widgets are
 * rebuilt in init from the current field values, and render lays out the canvas again on every
 * frame.
 */
public class DecalEditorScreen extends Screen {
    /**
     * Allowed canvas edge lengths; the W and H buttons step through them and wrap from 128 back to
     * 16, and nearestAllowedSize snaps a loaded decal onto one of them.
     */
    private static final int[] SIZES = {16, 32, 64, 128};
    /**
     * Point sizes handed to the AWT Font in rasterizeText; the T button steps through them and
     * wraps from 32 back to 8.
     */
    private static final int[] TEXT_SIZES = {8, 12, 16, 24, 32};
    /**
     * Edge length of the square brush; paintBrushWithUndo offsets it by (size - 1) / 2, so even
     * sizes extend one pixel further right and down than left and up.
     */
    private static final int[] BRUSH_SIZES = {1, 2, 3, 5};
    /**
     * All five layer arrays are always allocated; layerCount says how many of them, counting from
     * index 0, are composited and reachable with the layer button.
     */
    private static final int MAX_LAYERS = 5;
    /**
     * Swatches are 10 px squares placed every 13 px; the 3 px gap leaves room for the 1 px frame
     * drawn around each one.
     */
    private static final int SWATCH_SIZE = 10;
    private static final int SWATCH_STEP = 13;
    /**
     * Colors below are ARGB ints as GuiGraphics.fill expects; the top byte is alpha, so 0xE0 gives
     * a slightly translucent panel.
     */
    private static final int PANEL_BG = 0xE0D7D7D7;
    private static final int PANEL_DARK = 0xFF202020;
    private static final int PANEL_BORDER = 0xFF111111;
    private static final int PANEL_HIGHLIGHT = 0xFFFFFFFF;
    private static final int PANEL_TEXT = 0xFF303030;
    private static final int HEADER_BG = 0xCC202020;
    /**
     * A zero-alpha pixel means empty: it is the eraser color, the value new layers are filled
     * with, and what lifted selection pixels leave behind.
     */
    private static final int TRANSPARENT = 0x00000000;
    /**
     * A second Escape press within this many milliseconds of the first leaves the editor.
     */
    private static final long ESCAPE_EXIT_PROMPT_MS = 3_000L;
    /**
     * Static, so a copied selection lives on after the screen closes and can be pasted into
     * another decal opened later in the same game session.
     */
    private static Selection clipboardSelection;

    /**
     * Decal being edited, or null for a new one; only read in the constructor and in init for the
     * title, size, pixels and initial name.
     */
    private final Decal source;
    private final boolean sourceLocalOnly;
    private EditBox nameBox;
    private EditBox textBox;
    /**
     * The 64x64 defaults only hold for a new decal; the constructor replaces them from a source
     * decal before initializeLayers allocates the layers.
     */
    private int widthPixels = 64;
    private int heightPixels = 64;
    /**
     * Replaced by initializeLayers in the constructor, after which it is an alias of the active
     * layer array rather than a separate buffer.
     */
    private int[] pixels = new int[widthPixels * heightPixels];
    private int[][] layers = new int[MAX_LAYERS][];
    private int layerCount = 1;
    private int activeLayer;
    private int selectedColor = 0xFF000000;
    private String selectedLabel = "Black";
    private Tool tool = Tool.PENCIL;
    private int textSize = 16;
    private int brushSize = 1;
    /**
     * Extra screen pixels per canvas pixel added to the fitted scale, kept between 0 and 12 by
     * mouseScrolled.
     */
    private int zoomSteps;
    /**
     * Scroll offsets in screen pixels, kept between 0 and maxScrollX/maxScrollY by clampScroll;
     * both are zero whenever the zoomed canvas fits the viewport.
     */
    private int scrollX;
    private int scrollY;
    private int fontPickerScroll;
    /**
     * Viewport rectangle in screen coordinates, recomputed by layoutCanvas on every render and
     * before zoom-anchored scrolling.
     */
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Screen position of canvas pixel (0,0); with scrolling it can lie left of or above the
     * viewport, and the scissor clips what falls outside.
     */
    private int canvasX;
    private int canvasY;
    /**
     * Screen pixels per canvas pixel, between 1 and 24; recomputed by layoutCanvas from the fit
     * scale plus zoomSteps.
     */
    private int canvasScale = 4;
    private boolean draggingHorizontalScrollbar;
    private boolean draggingVerticalScrollbar;
    private boolean draggingFontPickerScrollbar;
    private boolean fontPickerOpen;
    /**
     * Set by the text tool and text placement, consumed at the end of render by
     * applyPendingTextFocus.
     */
    private boolean focusTextInputNextRender;
    private boolean pastingSelection;
    /**
     * Canvas pixel under the cursor while a paste ghost or text preview is shown; -1 means the
     * cursor is off the canvas and nothing is drawn.
     */
    private int pastePreviewX = -1;
    private int pastePreviewY = -1;
    private int textPreviewX = -1;
    private int textPreviewY = -1;
    /**
     * Canvas pixels where a line, circle, box or lasso drag started and where it is now; -1 means
     * no drag is active.
     */
    private int dragStartX = -1;
    private int dragStartY = -1;
    private int dragCurrentX = -1;
    private int dragCurrentY = -1;
    /**
     * Mouse button that began the current canvas drag; drag and release events from any other
     * button are ignored until this one is released.
     */
    private int dragButton = -1;
    /**
     * True during any canvas drag, including selection moves and resizes, not only pencil strokes.
     */
    private boolean drawingStroke;
    /**
     * Makes a whole pencil stroke cost one undo entry: the first pixel change pushes a snapshot
     * and later changes in the same stroke do not.
     */
    private boolean strokeUndoPushed;
    private boolean movingSelection;
    private boolean resizingSelection;
    /**
     * Wall-clock time in milliseconds until which a further Escape press exits; zero when no
     * prompt is active.
     */
    private long escapeExitPromptUntil;
    private ResizeHandle resizeHandle = ResizeHandle.NONE;
    /**
     * Copy of the selection taken when a resize drag starts; each drag step rescales from this
     * copy, so shrinking and regrowing during one drag does not lose detail.
     */
    private Selection resizeOriginalSelection;
    /**
     * Offset of the grabbed pixel from the selection's top-left corner, so the selection keeps its
     * position relative to the pointer while moving.
     */
    private int selectionGrabX;
    private int selectionGrabY;
    /**
     * Copy of the active layer with the in-progress line or circle drawn on it; compositePixels
     * shows it in place of the layer until release commits or discards it.
     */
    private int[] previewPixels;
    private Button widthButton;
    private Button heightButton;
    private Button pencilButton;
    private Button brushButton;
    private Button fillButton;
    private Button lineButton;
    private Button circleButton;
    private Button textButton;
    private Button textSizeButton;
    private Button fontButton;
    private Button selectBoxButton;
    private Button lassoButton;
    private Button layerButton;
    private Button addLayerButton;
    private Button rotateButton;
    private Button mirrorButton;
    private Button verticalMirrorButton;
    private Button undoButton;
    /**
     * Snapshots ordered oldest first; pushUndo drops from the front once there are more than five.
     */
    private final List<EditorState> undoHistory = new ArrayList<>();
    /**
     * Canvas pixels visited by a lasso drag, in order; they form the polygon tested by
     * pointInPolygon when the drag ends.
     */
    private final List<PixelPoint> lassoPoints = new ArrayList<>();
    /**
     * Field initializers run before the constructor body, so the font list and default index are
     * ready before any widget or text selection uses them.
     */
    private final String[] fontFamilies = loadFontFamilies();
    private int fontIndex = defaultFontIndex(fontFamilies);
    /**
     * Floating pixels lifted out of the active layer; they are shown over the composite but only
     * written back to the layer by commitSelection.
     */
    private Selection selection;
    /**
     * Copy of the clipboard that follows the cursor until a canvas click turns it into the
     * selection.
     */
    private Selection pasteGhost;

    // A plain open starts with a blank canvas.
    public DecalEditorScreen() {
        this(null, false);
    }

    /**
     * Editing a decal snaps its size onto SIZES and resamples the pixels to fit; for a 40x100
     * source, 40 is nearest to 32 and 100 nearest to 128, so the canvas becomes 32x128.
     */
    public DecalEditorScreen(Decal source, boolean sourceLocalOnly) {
        super(Component.literal(source == null ? "Create Pixel Painter Decal" : "Edit Pixel Painter Decal"));
        this.source = source;
        this.sourceLocalOnly = sourceLocalOnly;
        if (source != null) {
            widthPixels = nearestAllowedSize(source.width());
            heightPixels = nearestAllowedSize(source.height());
            pixels = resample(source.pixels(), source.width(), source.height(), widthPixels, heightPixels);
        }
        // Runs for new and existing decals alike, copying the starting pixels into layer 0 and
        // pointing pixels at it.
        initializeLayers(pixels);
    }

    @Override
    protected void init() {
        // Compact mode shrinks button sizes, row spacing and field offsets so the tool grid fits
        // small windows; the same two values per setting appear in toolButtonX and fontPickerWidth
        // and must match.
        boolean compact = compactLayout();
        int leftButtonX = toolButtonX();
        int leftPanelX = toolPanelX();
        int smallButtonWidth = compact ? 44 : 62;
        int buttonHeight = compact ? 14 : 20;
        int row = compact ? 15 : 23;
        int column = compact ? 48 : 68;
        int topRow = compact ? 76 : 92;
        int fieldX = leftPanelX + (compact ? 32 : 44);
        // The name and text fields are at least 86 px wide and at most 112 (compact) or 160 px,
        // otherwise filling the space up to 34 px short of the canvas panel.
        int fieldWidth = Math.max(86, Math.min(compact ? 112 : 160, canvasPanelX() - fieldX - 34));
        // A local-only source keeps its id as the name, any other source gets "_edit" appended,
        // and a new decal starts as new_decal; save sanitizes this value into the file name.
        String initialName = source == null ? "new_decal" : sourceLocalOnly ? source.id() : source.id() + "_edit";
        nameBox = new EditBox(font, fieldX, compact ? 24 : 34, fieldWidth, compact ? 16 : 20, Component.literal("Name"));
        nameBox.setMaxLength(48);
        nameBox.setValue(initialName);
        addRenderableWidget(nameBox);

        textBox = new EditBox(font, fieldX, compact ? 44 : 58, fieldWidth, compact ? 16 : 20, Component.literal("Text"));
        textBox.setMaxLength(64);
        textBox.setValue("TEXT");
        // Each keystroke re-rasterizes a floating text selection so the canvas shows the new
        // wording at once.
        textBox.setResponder(value -> updateEditableTextSelection());
        addRenderableWidget(textBox);

        // The selection is committed before the snapshot so undo restores it as part of the layer,
        // and the resize is undoable because the snapshot is taken before resizeCanvas crops or
        // pads.
        widthButton = addRenderableWidget(Button.builder(Component.literal("W: " + widthPixels), button -> {
            commitSelection();
            pushUndo();
            resizeCanvas(nextSize(widthPixels), heightPixels);
            updateButtons();
        }).bounds(leftButtonX, topRow - row, smallButtonWidth, buttonHeight).build());
        heightButton = addRenderableWidget(Button.builder(Component.literal("H: " + heightPixels), button -> {
            commitSelection();
            pushUndo();
            resizeCanvas(widthPixels, nextSize(heightPixels));
            updateButtons();
        }).bounds(leftButtonX + column, topRow - row, smallButtonWidth, buttonHeight).build());
        pencilButton = addRenderableWidget(Button.builder(Component.literal("Pencil"), button -> setTool(Tool.PENCIL))
                .bounds(leftButtonX, topRow, smallButtonWidth, buttonHeight).build());
        // Brush size only affects later pencil strokes, so no undo entry is needed.
        brushButton = addRenderableWidget(Button.builder(Component.literal("B: " + brushSize), button -> {
            brushSize = nextBrushSize(brushSize);
            updateButtons();
        }).bounds(leftButtonX + column, topRow, smallButtonWidth, buttonHeight).build());
        fillButton = addRenderableWidget(Button.builder(Component.literal("Fill"), button -> setTool(Tool.FILL))
                .bounds(leftButtonX, topRow + row, smallButtonWidth, buttonHeight).build());
        lineButton = addRenderableWidget(Button.builder(Component.literal("Line"), button -> setTool(Tool.LINE))
                .bounds(leftButtonX + column, topRow + row, smallButtonWidth, buttonHeight).build());
        circleButton = addRenderableWidget(Button.builder(Component.literal("Circle"), button -> setTool(Tool.CIRCLE))
                .bounds(leftButtonX, topRow + row * 2, smallButtonWidth, buttonHeight).build());
        textButton = addRenderableWidget(Button.builder(Component.literal("Text"), button -> setTool(Tool.TEXT))
                .bounds(leftButtonX + column, topRow + row * 2, smallButtonWidth, buttonHeight).build());
        // Changing the size also rebuilds a floating text selection in place.
        textSizeButton = addRenderableWidget(Button.builder(Component.literal("T: " + textSize), button -> {
                    textSize = nextTextSize(textSize);
                    updateEditableTextSelection();
                    updateButtons();
        }). bounds(leftButtonX, topRow + row * 3, smallButtonWidth, buttonHeight).build());
        // The scroll value is clamped on each toggle so a stale offset cannot point past the end
        // of the font list.
        fontButton = addRenderableWidget(Button.builder(Component.literal("Font"), button -> {
            fontPickerOpen = !fontPickerOpen;
            fontPickerScroll = Math.max(0, Math.min(fontPickerScroll, maxFontPickerScroll()));
            updateButtons();
        }).bounds(leftButtonX + column, topRow + row * 3, smallButtonWidth, buttonHeight).build());
        selectBoxButton = addRenderableWidget(Button.builder(Component.literal("Select"), button -> setTool(Tool.SELECT_BOX))
                .bounds(leftButtonX, topRow + row * 4, smallButtonWidth, buttonHeight).build());
        lassoButton = addRenderableWidget(Button.builder(Component.literal("Lasso"), button -> setTool(Tool.LASSO))
                .bounds(leftButtonX + column, topRow + row * 4, smallButtonWidth, buttonHeight).build());
        layerButton = addRenderableWidget(Button.builder(Component.literal("L 1/1"), button -> nextLayer())
                .bounds(leftButtonX, topRow + row * 5, smallButtonWidth, buttonHeight).build());
        addLayerButton = addRenderableWidget(Button.builder(Component.literal("+Layer"), button -> addLayer())
                .bounds(leftButtonX + column, topRow + row * 5, smallButtonWidth, buttonHeight).build());
        rotateButton = addRenderableWidget(Button.builder(Component.literal("Rotate"), button -> rotateSelection())
                .bounds(leftButtonX, topRow + row * 6, smallButtonWidth, buttonHeight).build());
        mirrorButton = addRenderableWidget(Button.builder(Component.literal("Flip H"), button -> mirrorSelection())
                .bounds(leftButtonX + column, topRow + row * 6, smallButtonWidth, buttonHeight).build());
        verticalMirrorButton = addRenderableWidget(Button.builder(Component.literal("Flip V"), button -> verticalMirrorSelection())
                .bounds(leftButtonX, topRow + row * 7, smallButtonWidth, buttonHeight).build());
        undoButton = addRenderableWidget(Button.builder(Component.literal("Undo"), button -> undo())
                .bounds(leftButtonX + column, topRow + row * 7, smallButtonWidth, buttonHeight).build());
        updateButtons();

        // The three bottom actions are centered in the left panel; in compact mode with
        // canvasPanelX 152, actionWidth is 136, buttonWidth min(44, max(32, 38)) = 38 and startX 8
        // + max(6, 6) = 14.
        int actionHeight = compact ? 14 : 22;
        int bottomActionsY = height - (compact ? 30 : 42);
        int actionLeft = 8;
        int actionWidth = canvasPanelX() - 16;
        int gap = compact ? 5 : 6;
        int buttonWidth = Math.min(smallButtonWidth, Math.max(32, (actionWidth - gap * 2 - 12) / 3));
        int startX = actionLeft + Math.max(6, (actionWidth - buttonWidth * 3 - gap * 2) / 2);
        addRenderableWidget(Button.builder(Component.literal("Clear"), button -> clearCanvas())
                .bounds(startX, bottomActionsY, buttonWidth, actionHeight).build());
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> save())
                .bounds(startX + buttonWidth + gap, bottomActionsY, buttonWidth, actionHeight).build());
        // Exit goes straight back without saving and without the Escape confirmation.
        addRenderableWidget(Button.builder(Component.literal("Exit"), button -> minecraft.setScreen(new DecalSelectionScreen()))
                .bounds(startX + (buttonWidth + gap) * 2, bottomActionsY, buttonWidth, actionHeight).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Layout must be refreshed before any hit test or drawing below, because window size and
        // zoom may have changed since the last frame.
        layoutCanvas();
        // Preview positions are taken from the mouse without clamping, so moving off the canvas
        // sets them to -1 and hides the previews.
        PixelPoint textPreview = tool == Tool.TEXT ? canvasPoint(mouseX, mouseY, false) : null;
        textPreviewX = textPreview == null ? -1 : textPreview.x();
        textPreviewY = textPreview == null ? -1 : textPreview.y();
        PixelPoint pasteGhostPoint = pastingSelection ? canvasPoint(mouseX, mouseY, false) : null;
        pastePreviewX = pasteGhostPoint == null ? -1 : pasteGhostPoint.x();
        pastePreviewY = pasteGhostPoint == null ? -1 : pasteGhostPoint.y();
        // super.render draws the background panels and the widgets; the canvas, palette, legend
        // and font picker are drawn afterwards so they sit on top.
        super.render(graphics, mouseX, mouseY, delta);
        boolean compact = compactLayout();
        drawPanelTitleText(graphics, title.getString(), (canvasPanelX() + palettePanelX()) / 2, compact ? 16 : 20);
        graphics.drawString(font, "Name:", toolPanelX(), compact ? 28 : 40, PANEL_TEXT, false);
        graphics.drawString(font, "Text:", toolPanelX(), compact ? 48 : 64, PANEL_TEXT, false);
        renderCanvas(graphics, mouseX, mouseY);
        renderPalette(graphics, mouseX, mouseY);
        renderControlLegend(graphics);
        renderFontPicker(graphics, mouseX, mouseY);
        // Focus is applied after drawing so it lands on the text box as it exists after this
        // frame's widget pass.
        applyPendingTextFocus();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Replaces the default background with a flat dim layer and the bevelled panels.
        renderCrispOverlay(graphics, width, height);
        renderEditorPanels(graphics);
    }

    private void renderEditorPanels(GuiGraphics graphics) {
        // Non-compact layouts get a third, bottom panel under the canvas and palette that holds
        // the control legend; compact layouts stretch the canvas and palette panels to the bottom
        // instead.
        boolean compact = compactLayout();
        int leftPanelX = 8;
        int leftPanelWidth = canvasPanelX() - 16;
        int centerPanelX = canvasPanelX() - 8;
        int centerPanelWidth = palettePanelX() - centerPanelX - 8;
        int rightPanelX = palettePanelX() - 4;
        int rightPanelWidth = Math.min(68, width - rightPanelX - 8);
        int topPanelY = 8;
        // The split between canvas area and legend panel sits 92 px above the bottom edge but
        // never above y = 110.
        int midPanelY = Math.max(110, height - 92);
        drawPanel(graphics, leftPanelX, topPanelY, leftPanelWidth, height - 16);
        if (compact) {
            drawPanel(graphics, centerPanelX, topPanelY, centerPanelWidth, height - 28);
            drawPanel(graphics, rightPanelX, topPanelY, rightPanelWidth, height - 28);
        } else {
            drawPanel(graphics, centerPanelX, topPanelY, centerPanelWidth, midPanelY - topPanelY - 6);
            drawPanel(graphics, rightPanelX, topPanelY, rightPanelWidth, midPanelY - topPanelY - 6);
            drawPanel(graphics, centerPanelX, midPanelY, width - centerPanelX - 8, height - midPanelY - 8);
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        // Zero or negative sizes occur when the window is too narrow for a panel; nothing is drawn
        // then.
        if (w <= 0 || h <= 0) {
            return;
        }
        // White top and left edges with dark bottom and right edges give a raised look, plus a
        // faint inner highlight and shadow line.
        graphics.fill(x, y, x + w, y + h, PANEL_BG);
        graphics.hLine(x, x + w, y, PANEL_HIGHLIGHT);
        graphics.vLine(x, y, y + h, PANEL_HIGHLIGHT);
        graphics.hLine(x, x + w, y + h, PANEL_BORDER);
        graphics.vLine(x + w, y, y + h, PANEL_BORDER);
        graphics.fill(x + 2, y + 2, x + w - 2, y + 3, 0xAAFFFFFF);
        graphics.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, 0x66000000);
    }

    private void drawHeaderText(GuiGraphics graphics, String text, int centerX, int y) {
        int w = font.width(text);
        graphics.drawString(font, text, centerX - w / 2, y, PANEL_TEXT, false);
    }

    private void drawPanelTitleText(GuiGraphics graphics, String text, int centerX, int y) {
        int w = font.width(text);
        graphics.drawString(font, text, centerX - w / 2, y, PANEL_TEXT, false);
    }

    private void renderControlLegend(GuiGraphics graphics) {
        // Compact windows show a single line of shortcuts on a dark strip; the full layout shows
        // up to three labelled columns.
        if (compactLayout()) {
            int x = canvasPanelX();
            int y = height - 14;
            graphics.fill(x - 3, y - 3, x + font.width("Wheel zoom | Ctrl+C/V/Z | Del deletes selection") + 3, y + 11, HEADER_BG);
            graphics.drawString(font, "Wheel zoom | Ctrl+C/V/Z | Del deletes selection", x, y, 0xFFFFFFFF, false);
            return;
        }
        int x = canvasPanelX() + 8;
        int y = Math.max(112, height - 80);
        int column2 = x + 176;
        int column3 = column2 + 168;
        drawHeaderText(graphics, "KEYBOARD / MOUSE CONTROLS", (width + canvasPanelX()) / 2, y - 14);
        graphics.drawString(font, "Mouse wheel: Zoom", x, y + 2, PANEL_TEXT, false);
        graphics.drawString(font, "Ctrl + C: Copy selection", x, y + 16, PANEL_TEXT, false);
        graphics.drawString(font, "Ctrl + V: Paste ghost", x, y + 30, PANEL_TEXT, false);
        graphics.drawString(font, "Ctrl + Z: Undo", x, y + 44, PANEL_TEXT, false);
        graphics.drawString(font, "Del / Backspace: Delete", x, y + 58, PANEL_TEXT, false);
        graphics.vLine(column2 - 14, y, y + 66, 0x66111111);
        graphics.drawString(font, "Drag selection: Move", column2, y + 8, PANEL_TEXT, false);
        graphics.drawString(font, "Drag corners/sides: Scale", column2, y + 26, PANEL_TEXT, false);
        graphics.drawString(font, "Tool: " + tool.label() + "  Layer " + (activeLayer + 1), column2, y + 44, PANEL_TEXT, false);
        // The third column is drawn only if its 110 px of text fit inside the window.
        if (column3 + 110 < width) {
            graphics.vLine(column3 - 14, y, y + 66, 0x66111111);
            graphics.drawString(font, "Selection: dashed box", column3, y + 8, PANEL_TEXT, false);
            graphics.drawString(font, "Paste: gray ghost", column3, y + 26, PANEL_TEXT, false);
            graphics.drawString(font, "Transparency: checker", column3, y + 44, PANEL_TEXT, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks on the open font picker are handled first so they never reach the canvas beneath
        // it.
        if (fontPickerOpen && startFontPickerScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        // A click outside the picker closes it and returns false, so the same click still goes on
        // to scrollbars, canvas or palette.
        if (fontPickerOpen && handleFontPickerClick(mouseX, mouseY)) {
            return true;
        }
        if (startScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        PixelPoint point = canvasPoint(mouseX, mouseY, false);
        // While a paste ghost is active the next canvas click places it, whatever the current tool
        // is.
        if (point != null && placePasteGhost(point)) {
            return true;
        }
        if (point != null && startCanvasAction(point, button)) {
            return true;
        }
        // The palette is checked after the canvas; the two areas do not overlap, so the order only
        // matters for speed.
        if (selectPalette(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An active scrollbar drag owns all drag events until release, even when the pointer moves
        // over the canvas.
        if (draggingFontPickerScrollbar) {
            scrollFontPickerTo(mouseY);
            return true;
        }
        if (draggingHorizontalScrollbar || draggingVerticalScrollbar) {
            updateScrollbarDrag(mouseX, mouseY);
            return true;
        }
        // Returns false when no canvas drag is in progress or a different button is dragging,
        // letting widgets such as the text fields receive the event.
        if (continueCanvasAction(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends at most one kind of drag; a canvas action is finished only when no
        // scrollbar was being dragged.
        if (draggingFontPickerScrollbar) {
            draggingFontPickerScrollbar = false;
            return true;
        }
        if (draggingHorizontalScrollbar || draggingVerticalScrollbar) {
            draggingHorizontalScrollbar = false;
            draggingVerticalScrollbar = false;
            return true;
        }
        if (finishCanvasAction(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel over the open font picker scrolls its list instead of zooming.
        if (fontPickerOpen && overFontPicker(mouseX, mouseY)) {
            fontPickerScroll = Math.max(0, Math.min(maxFontPickerScroll(), fontPickerScroll + (scrollY > 0.0 ? -1 : 1)));
            return true;
        }
        // Zoom keeps the pointed-at canvas pixel under the cursor: with point.x 10, new scale 8
        // and the cursor 50 px into the viewport, scrollX becomes 10 * 8 - 50 = 30, then clamping
        // and origin update apply it.
        if (canvasPoint(mouseX, mouseY, false) != null) {
            PixelPoint point = canvasPoint(mouseX, mouseY, false);
            // One wheel notch changes zoom by one step regardless of how far the wheel moved.
            zoomSteps = Math.max(0, Math.min(12, zoomSteps + (scrollY > 0.0 ? 1 : -1)));
            layoutCanvas();
            if (point != null) {
                this.scrollX = (int) Math.round(point.x() * canvasScale - (mouseX - viewportX));
                this.scrollY = (int) Math.round(point.y() * canvasScale - (mouseY - viewportY));
                clampScroll();
                updateCanvasOrigin();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Bit value 2 is the GLFW Control modifier, and 67, 86 and 90 are the GLFW key codes for
        // C, V and Z; these shortcuts are checked before widgets, so they act even while a text
        // field has focus.
        if ((modifiers & 2) != 0) {
            if (keyCode == 67 && selection != null) {
                copySelection();
                return true;
            }
            if (keyCode == 86 && clipboardSelection != null) {
                startPasteSelection();
                return true;
            }
            if (keyCode == 90) {
                undo();
                return true;
            }
        }
        // 256 is the GLFW Escape key; it is always consumed here because shouldCloseOnEsc returns
        // false.
        if (keyCode == 256) {
            handleEscapeKey();
            return true;
        }
        // 261 and 259 are GLFW Delete and Backspace; when neither text field has focus they
        // discard the floating selection, whose pixels were already removed from the layer, after
        // a snapshot that lets undo bring them back.
        if ((keyCode == 261 || keyCode == 259) && selection != null && !(textBox != null && textBox.isFocused())
                && !(nameBox != null && nameBox.isFocused())) {
            pushUndo();
            selection = null;
            movingSelection = false;
            resizingSelection = false;
            resizeHandle = ResizeHandle.NONE;
            resizeOriginalSelection = null;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is handled in keyPressed: it cancels the current action or asks for a second press.
        return false;
    }

    private void handleEscapeKey() {
        // An Escape that cancels something also clears any pending exit prompt, so it never counts
        // as the first of the two presses.
        if (cancelCurrentAction()) {
            escapeExitPromptUntil = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // Pressing at time t arms the prompt until t + 3000; a press at t + 2000 exits, while a
        // press at t + 4000 only arms it again.
        if (now <= escapeExitPromptUntil) {
            minecraft.setScreen(new DecalSelectionScreen());
            return;
        }
        escapeExitPromptUntil = now + ESCAPE_EXIT_PROMPT_MS;
        if (minecraft != null && minecraft.player != null) {
            // The true flag shows the message in the action bar rather than the chat history.
            minecraft.player.displayClientMessage(Component.literal("press escape again to exit"), true);
        }
    }

    private boolean cancelCurrentAction() {
        // Only the first applicable item is cancelled per Escape press, in this order: paste
        // ghost, font picker, running drag, focused text field, floating selection.
        if (pastingSelection) {
            cancelPaste();
            updateButtons();
            return true;
        }
        if (fontPickerOpen) {
            fontPickerOpen = false;
            draggingFontPickerScrollbar = false;
            updateButtons();
            return true;
        }
        if (drawingStroke || movingSelection || resizingSelection) {
            // Moves and resizes always pushed a snapshot when they began, and a pencil stroke did
            // once it changed a pixel, so popping it restores the state before the drag.
            if ((movingSelection || resizingSelection || strokeUndoPushed) && !undoHistory.isEmpty()) {
                undo();
            } else if (resizingSelection && resizeOriginalSelection != null) {
                selection = resizeOriginalSelection.copy();
                clearInProgressAction();
            } else {
                // A line or circle drag has not changed the layer yet, so dropping the preview and
                // drag state is enough.
                clearInProgressAction();
            }
            updateButtons();
            return true;
        }
        if (nameBox != null && nameBox.isFocused()) {
            nameBox.setFocused(false);
            setFocused(null);
            return true;
        }
        if (textBox != null && textBox.isFocused()) {
            textBox.setFocused(false);
            setFocused(null);
            return true;
        }
        // Escape stamps a floating selection back into the layer; it does not delete it.
        if (selection != null) {
            commitSelection();
            updateButtons();
            return true;
        }
        return false;
    }

    /**
     * Resets every drag and preview flag without touching pixels, layers or the selection.
     */
    private void clearInProgressAction() {
        previewPixels = null;
        drawingStroke = false;
        strokeUndoPushed = false;
        movingSelection = false;
        resizingSelection = false;
        resizeHandle = ResizeHandle.NONE;
        resizeOriginalSelection = null;
        draggingHorizontalScrollbar = false;
        draggingVerticalScrollbar = false;
        draggingFontPickerScrollbar = false;
        dragButton = -1;
        dragStartX = -1;
        dragStartY = -1;
        dragCurrentX = -1;
        dragCurrentY = -1;
        lassoPoints.clear();
    }

    private void layoutCanvas() {
        int usedX = canvasPanelX();
        // The canvas gets the space between the tool panel and the palette; the height leaves room
        // for the title and, outside compact mode, the 130 px legend area, and neither value drops
        // below 64.
        int availableWidth = Math.max(64, palettePanelX() - usedX - 16);
        int availableHeight = Math.max(64, height - (compactLayout() ? 62 : 130));
        // Zoom steps are added on top of the scale that fits the canvas into the viewport.
        int fitScale = Math.max(1, Math.min(availableWidth / widthPixels, availableHeight / heightPixels));
        canvasScale = Math.min(24, Math.max(1, fitScale + zoomSteps));
        viewportX = usedX;
        viewportY = compactLayout() ? 30 : 40;
        viewportWidth = availableWidth;
        viewportHeight = availableHeight;
        clampScroll();
        updateCanvasOrigin();
    }

    /**
     * Each canvas pixel is drawn as a checker cell and then, if its alpha is non-zero, its color,
     * so translucent pixels show the checker through them.
     */
    private void renderCanvas(GuiGraphics graphics, int mouseX, int mouseY) {
        int contentWidth = widthPixels * canvasScale;
        int contentHeight = heightPixels * canvasScale;
        // The full composite is rebuilt every frame from all visible layers, the line or circle
        // preview and the floating selection.
        int[] displayPixels = compositePixels(previewPixels);
        graphics.fill(viewportX - 2, viewportY - 2, viewportX + viewportWidth + 2, viewportY + viewportHeight + 2, PANEL_DARK);
        // The scissor keeps zoomed-in canvas cells, overlays and the cursor from spilling outside
        // the viewport; scrollbars sit outside it and are drawn after it is disabled.
        graphics.enableScissor(viewportX, viewportY, viewportX + viewportWidth, viewportY + viewportHeight);
        for (int y = 0; y < heightPixels; y++) {
            for (int x = 0; x < widthPixels; x++) {
                int px = canvasX + x * canvasScale;
                int py = canvasY + y * canvasScale;
                int checker = ((x + y) & 1) == 0 ? 0xFFB8B8B8 : 0xFFD8D8D8;
                graphics.fill(px, py, px + canvasScale, py + canvasScale, checker);
                int argb = displayPixels[y * widthPixels + x];
                if (argb >>> 24 != 0) {
                    graphics.fill(px, py, px + canvasScale, py + canvasScale, argb);
                }
            }
        }
        // Grid lines are added only at 5 or more screen pixels per canvas pixel, where they still
        // leave visible cell area.
        if (canvasScale >= 5) {
            int grid = 0x40303030;
            for (int x = 0; x <= widthPixels; x++) {
                graphics.vLine(canvasX + x * canvasScale, canvasY, canvasY + contentHeight, grid);
            }
            for (int y = 0; y <= heightPixels; y++) {
                graphics.hLine(canvasX, canvasX + contentWidth, canvasY + y * canvasScale, grid);
            }
        }
        renderSelectionOverlay(graphics);
        renderTextPreview(graphics);
        renderPastePreview(graphics);
        renderPencilCursor(graphics, mouseX, mouseY);
        graphics.disableScissor();
        renderScrollbars(graphics);
    }

    private void renderPalette(GuiGraphics graphics, int mouseX, int mouseY) {
        // The palette is rebuilt from the inventory every frame, so swatches appear and disappear
        // as the player picks up or drops dyes.
        List<PaletteEntry> entries = palette();
        int columns = paletteColumns();
        int startX = paletteX();
        int startY = paletteY(entries.size(), columns);
        // Swatches that do not fit the window height are neither drawn nor clickable.
        int visibleCount = visiblePaletteCount(entries.size(), columns);
        drawPanelTitleText(graphics, "PALETTE", palettePanelX() + palettePanelWidth() / 2, 24);
        for (int i = 0; i < visibleCount; i++) {
            PaletteEntry entry = entries.get(i);
            int x = startX + i % columns * SWATCH_STEP;
            int y = startY + i / columns * SWATCH_STEP;
            // The selected color gets a white frame, others a dark one; matching is by ARGB value,
            // so two entries with the same color would both be framed.
            graphics.fill(x - 1, y - 1, x + SWATCH_SIZE + 1, y + SWATCH_SIZE + 1, entry.argb() == selectedColor ? 0xFFFFFFFF : 0xFF242424);
            // The eraser swatch is drawn as a two-tone checker instead of its zero-alpha color.
            if (entry.argb() >>> 24 == 0) {
                int half = SWATCH_SIZE / 2;
                graphics.fill(x, y, x + SWATCH_SIZE, y + SWATCH_SIZE, 0xFFB8B8B8);
                graphics.fill(x + half, y, x + SWATCH_SIZE, y + half, 0xFFD8D8D8);
                graphics.fill(x, y + half, x + half, y + SWATCH_SIZE, 0xFFD8D8D8);
            } else {
                graphics.fill(x, y, x + SWATCH_SIZE, y + SWATCH_SIZE, entry.argb());
            }
            if (mouseX >= x && mouseX < x + SWATCH_SIZE && mouseY >= y && mouseY < y + SWATCH_SIZE) {
                graphics.renderTooltip(font, Component.literal(entry.label()), mouseX, mouseY);
            }
        }
    }

    private void renderFontPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!fontPickerOpen) {
            return;
        }
        int x = fontPickerX();
        int y = fontPickerY();
        int width = fontPickerWidth();
        int rowHeight = fontPickerRowHeight();
        int rows = fontPickerVisibleRows();
        // The panel adds an 18 px header above the rows, matching the height used by
        // overFontPicker.
        drawPanel(graphics, x - 2, y - 2, width + 4, rows * rowHeight + 18 + 4);
        graphics.drawString(font, "Font", x + 5, y + 5, PANEL_TEXT, false);
        int listY = y + 17;
        for (int i = 0; i < rows; i++) {
            int fontIndexForRow = fontPickerScroll + i;
            // The loop stops early when the list is shorter than the visible row count.
            if (fontIndexForRow >= fontFamilies.length) {
                break;
            }
            int rowY = listY + i * rowHeight;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + rowHeight;
            int bg = fontIndexForRow == fontIndex ? 0xFFC7D4E1 : hovered ? 0xFFE8E8E8 : TRANSPARENT;
            graphics.fill(x + 2, rowY, x + width - 2, rowY + rowHeight - 1, bg);
            graphics.drawString(font, trimToWidth(fontFamilies[fontIndexForRow], 16), x + 5, rowY + 3, PANEL_TEXT, false);
        }
        if (maxFontPickerScroll() > 0) {
            int barX = x + width - 6;
            int barY = listY;
            int barHeight = rows * rowHeight;
            // With 30 families and 9 rows of 14 px the bar is 126 px, the thumb max(12, 126 * 9 /
            // 30) = 37 px, and it travels 89 px over 21 scroll positions.
            int thumbHeight = Math.max(12, barHeight * rows / fontFamilies.length);
            int travel = Math.max(1, barHeight - thumbHeight);
            int thumbY = barY + (int) Math.round((double) fontPickerScroll / maxFontPickerScroll() * travel);
            graphics.fill(barX, barY, barX + 4, barY + barHeight, 0x55303030);
            graphics.fill(barX, thumbY, barX + 4, thumbY + thumbHeight, PANEL_TEXT);
        }
    }

    private boolean startCanvasAction(PixelPoint point, int button) {
        // Right-click (button 1) paints transparent for most tools; see colorForButton.
        int drawColor = colorForButton(button);
        switch (tool) {
            case PENCIL:
                // Every non-selection tool stamps the floating selection into the layer first, so
                // it cannot be painted around or lost.
                commitSelection();
                drawingStroke = true;
                dragButton = button;
                strokeUndoPushed = false;
                // The pencil paints on press, so a click without dragging still sets pixels.
                paintBrushWithUndo(point.x(), point.y(), drawColor);
                return true;
            case FILL:
                commitSelection();
                // Fill is a single-click action and leaves drawingStroke false, so later drag and
                // release events for it are ignored.
                fill(point.x(), point.y(), drawColor);
                return true;
            case LINE:
            case CIRCLE:
                commitSelection();
                drawingStroke = true;
                dragButton = button;
                dragStartX = point.x();
                dragStartY = point.y();
                dragCurrentX = point.x();
                dragCurrentY = point.y();
                // Building the preview right away shows a one-pixel line or dot before the mouse
                // moves.
                updateShapePreview(point);
                return true;
            case TEXT:
                commitSelection();
                // Text placement creates a floating selection and switches to the select tool, so
                // the following drag moves the text.
                placeEditableText(point.x(), point.y());
                return true;
            case SELECT_BOX:
            case LASSO:
                // Handles are tested before the body so a click on or within one pixel of an edge
                // handle resizes rather than moves.
                ResizeHandle existingHandle = selection == null ? ResizeHandle.NONE : selection.handleAt(point.x(), point.y());
                if (existingHandle != ResizeHandle.NONE) {
                    // Moves and resizes push the snapshot when they begin, which is what
                    // cancelCurrentAction undoes on Escape.
                    pushUndo();
                    resizingSelection = true;
                    resizeHandle = existingHandle;
                    resizeOriginalSelection = selection.copy();
                    drawingStroke = true;
                    dragButton = button;
                    return true;
                }
                // contains honours the mask, so a click in a transparent gap of a lasso shape
                // falls through and starts a new selection.
                if (selection != null && selection.contains(point.x(), point.y())) {
                    // This is a move handler, not to be confused with resizing.
                    pushUndo();
                    movingSelection = true;
                    drawingStroke = true;
                    dragButton = button;
                    selectionGrabX = point.x() - selection.x;
                    selectionGrabY = point.y() - selection.y;
                    return true;
                }
                // Starting a new box or lasso stamps the previous selection into the layer first.
                commitSelection();
                drawingStroke = true;
                dragButton = button;
                dragStartX = point.x();
                dragStartY = point.y();
                dragCurrentX = point.x();
                dragCurrentY = point.y();
                lassoPoints.clear();
                lassoPoints.add(point);
                return true;
            default:
                return false;
        }
    }

    private boolean continueCanvasAction(double mouseX, double mouseY, int button) {
        if (!drawingStroke || button != dragButton) {
            return false;
        }
        // Shape and selection tools clamp the pointer to the canvas edge so dragging past it keeps
        // extending; the pencil gets null off the canvas and simply skips those points.
        PixelPoint point = canvasPoint(mouseX, mouseY, tool.dragsWithClamp());
        if (point == null) {
            // Off-canvas pencil drags are still reported as handled; other tools give up the
            // event.
            return tool == Tool.PENCIL;
        }
        if (tool == Tool.PENCIL) {
            paintBrushWithUndo(point.x(), point.y(), colorForButton(button));
        } else if (tool == Tool.SELECT_BOX || tool == Tool.LASSO) {
            if (resizingSelection && resizeOriginalSelection != null) {
                resizeSelectionTo(point.x(), point.y());
            } else if (movingSelection && selection != null) {
                // The selection may be dragged partly off the canvas; pixels outside it stay in
                // the selection but are skipped by commitSelection.
                selection.x = point.x() - selectionGrabX;
                selection.y = point.y() - selectionGrabY;
            } else {
                dragCurrentX = point.x();
                dragCurrentY = point.y();
                if (tool == Tool.LASSO) {
                    lassoPoints.add(point);
                }
            }
        } else {
            // Line and circle redraw their preview from a fresh layer copy at each drag step.
            updateShapePreview(point);
        }
        return true;
    }

    private boolean finishCanvasAction(double mouseX, double mouseY, int button) {
        if (!drawingStroke || button != dragButton) {
            return false;
        }
        if (tool == Tool.LINE || tool == Tool.CIRCLE) {
            // The release point is clamped, so releasing outside the viewport ends the shape at
            // the nearest edge pixel.
            PixelPoint point = canvasPoint(mouseX, mouseY, true);
            if (point != null) {
                updateShapePreview(point);
            }
            // A snapshot is pushed only when the shape actually changed pixels, and the preview
            // array then becomes the layer itself through setActivePixels.
            if (previewPixels != null && !pixelsMatch(pixels, previewPixels)) {
                pushUndo();
                setActivePixels(previewPixels);
            }
        }
        if (tool == Tool.SELECT_BOX || tool == Tool.LASSO) {
            PixelPoint point = canvasPoint(mouseX, mouseY, true);
            if (point != null) {
                dragCurrentX = point.x();
                dragCurrentY = point.y();
            }
            // Releasing after a move or resize keeps the selection as it is; only a fresh drag
            // builds a new one.
            if (!movingSelection && !resizingSelection) {
                createSelection();
            }
        }
        // All drag state is cleared whatever the tool, so the next press starts from scratch.
        previewPixels = null;
        drawingStroke = false;
        strokeUndoPushed = false;
        movingSelection = false;
        resizingSelection = false;
        resizeHandle = ResizeHandle.NONE;
        resizeOriginalSelection = null;
        dragButton = -1;
        dragStartX = -1;
        dragStartY = -1;
        dragCurrentX = -1;
        dragCurrentY = -1;
        lassoPoints.clear();
        return true;
    }

    private void updateShapePreview(PixelPoint point) {
        // The preview always starts from the current layer, so earlier preview shapes from the
        // same drag vanish.
        previewPixels = pixels.clone();
        // Uses dragButton rather than a button argument, because updateShapePreview is also called
        // from the release handler.
        int drawColor = colorForButton(dragButton);
        if (tool == Tool.LINE) {
            drawLine(previewPixels, dragStartX, dragStartY, point.x(), point.y(), drawColor, widthPixels, heightPixels);
        } else if (tool == Tool.CIRCLE) {
            drawCircle(previewPixels, dragStartX, dragStartY, point.x(), point.y(), drawColor, widthPixels, heightPixels);
        }
    }

    private void paintBrushWithUndo(int centerX, int centerY, int color) {
        // Brush size 3 centered on (5,5) covers 4..6 on both axes; size 2 covers 5..6, because (2
        // - 1) / 2 is 0.
        int start = centerX - (brushSize - 1) / 2;
        int top = centerY - (brushSize - 1) / 2;
        // A first pass checks whether any in-range pixel would change, so strokes over
        // already-painted pixels create no undo entry.
        boolean changes = false;
        for (int y = top; y < top + brushSize; y++) {
            if (y < 0 || y >= heightPixels) {
                continue;
            }
            for (int x = start; x < start + brushSize; x++) {
                if (x >= 0 && x < widthPixels && pixels[y * widthPixels + x] != color) {
                    changes = true;
                    break;
                }
            }
            if (changes) {
                break;
            }
        }
        if (!changes) {
            return;
        }
        if (!strokeUndoPushed) {
            pushUndo();
            strokeUndoPushed = true;
        }
        for (int y = top; y < top + brushSize; y++) {
            if (y < 0 || y >= heightPixels) {
                continue;
            }
            for (int x = start; x < start + brushSize; x++) {
                if (x >= 0 && x < widthPixels) {
                    pixels[y * widthPixels + x] = color;
                }
            }
        }
    }

    private void fill(int startX, int startY, int replacement) {
        // The start point comes from canvasPoint without clamping, so it is always inside the
        // canvas.
        int startIndex = startY * widthPixels + startX;
        int target = pixels[startIndex];
        // Filling with the color already present would change nothing, so no undo entry is created
        // for it.
        if (target == replacement) {
            return;
        }
        pushUndo();
        // A breadth-first flood over 4-connected neighbours matching the start color exactly,
        // alpha included; the queued flags enqueue each index at most once, so a queue sized to
        // the pixel count cannot overflow.
        int[] queue = new int[pixels.length];
        boolean[] queued = new boolean[pixels.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = startIndex;
        queued[startIndex] = true;

        while (head < tail) {
            int index = queue[head++];
            // Defensive recheck when dequeued; an index is only queued when it held the target
            // color.
            if (pixels[index] != target) {
                continue;
            }
            pixels[index] = replacement;
            int x = index % widthPixels;
            int y = index / widthPixels;
            if (x > 0) {
                tail = queueFillPixel(queue, queued, tail, index - 1, target);
            }
            if (x + 1 < widthPixels) {
                tail = queueFillPixel(queue, queued, tail, index + 1, target);
            }
            if (y > 0) {
                tail = queueFillPixel(queue, queued, tail, index - widthPixels, target);
            }
            if (y + 1 < heightPixels) {
                tail = queueFillPixel(queue, queued, tail, index + widthPixels, target);
            }
        }
    }

    private int queueFillPixel(int[] queue, boolean[] queued, int tail, int index, int target) {
        // Pixels already queued or of a different color are skipped, so colors that differ only in
        // alpha stop the fill.
        if (!queued[index] && pixels[index] == target) {
            queued[index] = true;
            queue[tail++] = index;
        }
        return tail;
    }

    private PixelPoint canvasPoint(double mouseX, double mouseY, boolean clamp) {
        // Clamp mode first pins the mouse inside the viewport and then the result to the canvas,
        // so it never returns null; without clamp anything outside either gives null.
        if (clamp) {
            mouseX = Math.max(viewportX, Math.min(viewportX + viewportWidth - 1, mouseX));
            mouseY = Math.max(viewportY, Math.min(viewportY + viewportHeight - 1, mouseY));
        } else if (mouseX < viewportX || mouseY < viewportY || mouseX >= viewportX + viewportWidth || mouseY >= viewportY + viewportHeight) {
            return null;
        }
        // Floor keeps points left of or above the canvas negative; with canvasX 100, scale 4 and
        // mouseX 113 the pixel is 3.
        int px = (int) Math.floor((mouseX - canvasX) / canvasScale);
        int py = (int) Math.floor((mouseY - canvasY) / canvasScale);
        if (clamp) {
            px = Math.max(0, Math.min(widthPixels - 1, px));
            py = Math.max(0, Math.min(heightPixels - 1, py));
        } else if (px < 0 || py < 0 || px >= widthPixels || py >= heightPixels) {
            return null;
        }
        return new PixelPoint(px, py);
    }

    private int colorForButton(int button) {
        // The circle tool draws in the selected color with either mouse button, so right-drag does
        // not erase it.
        if (tool == Tool.CIRCLE) {
            return selectedColor;
        }
        return button == 1 ? TRANSPARENT : selectedColor;
    }

    private boolean selectPalette(double mouseX, double mouseY) {
        List<PaletteEntry> entries = palette();
        int columns = paletteColumns();
        int startX = paletteX();
        int startY = paletteY(entries.size(), columns);
        int visibleCount = visiblePaletteCount(entries.size(), columns);
        for (int i = 0; i < visibleCount; i++) {
            int x = startX + i % columns * SWATCH_STEP;
            int y = startY + i / columns * SWATCH_STEP;
            if (mouseX >= x && mouseX < x + SWATCH_SIZE && mouseY >= y && mouseY < y + SWATCH_SIZE) {
                PaletteEntry entry = entries.get(i);
                // The label is stored alongside the color; a floating text selection is
                // re-rendered in the new color straight away.
                selectedColor = entry.argb();
                selectedLabel = entry.label();
                updateEditableTextSelection();
                return true;
            }
        }
        return false;
    }

    private List<PaletteEntry> palette() {
        // Keyed by ARGB so repeated colors appear once; putIfAbsent in addDyes keeps the first
        // label seen, with the main inventory before armor and offhand.
        LinkedHashMap<Integer, PaletteEntry> dyes = new LinkedHashMap<>();
        dyes.put(TRANSPARENT, new PaletteEntry("Erase", TRANSPARENT));
        dyes.put(0xFFFFFFFF, new PaletteEntry("White", 0xFFFFFFFF));
        dyes.put(0xFF000000, new PaletteEntry("Black", 0xFF000000));
        if (minecraft != null && minecraft.player != null) {
            addDyes(dyes, minecraft.player.getInventory().items);
            addDyes(dyes, minecraft.player.getInventory().armor);
            addDyes(dyes, minecraft.player.getInventory().offhand);
        }
        // Erase, White and Black always lead in insertion order; every other color follows, sorted
        // by comparePaletteEntries.
        List<PaletteEntry> ordered = new ArrayList<>();
        List<PaletteEntry> colored = new ArrayList<>();
        for (PaletteEntry entry : dyes.values()) {
            if (entry.argb() == TRANSPARENT || entry.argb() == 0xFFFFFFFF || entry.argb() == 0xFF000000) {
                ordered.add(entry);
            } else {
                colored.add(entry);
            }
        }
        colored.sort(DecalEditorScreen::comparePaletteEntries);
        ordered.addAll(colored);
        return ordered;
    }

    private static int comparePaletteEntries(PaletteEntry a, PaletteEntry b) {
        // Near-grays (saturation under 0.12) sort ahead of saturated colors, then hue ascends,
        // saturation and brightness descend, and the case-insensitive label breaks ties.
        int aCategory = paletteColorCategory(a.argb());
        int bCategory = paletteColorCategory(b.argb());
        if (aCategory != bCategory) {
            return Integer.compare(aCategory, bCategory);
        }
        float[] aHsb = paletteHsb(a.argb());
        float[] bHsb = paletteHsb(b.argb());
        int hue = Float.compare(aHsb[0], bHsb[0]);
        if (hue != 0) {
            return hue;
        }
        int saturation = Float.compare(bHsb[1], aHsb[1]);
        if (saturation != 0) {
            return saturation;
        }
        int brightness = Float.compare(bHsb[2], aHsb[2]);
        if (brightness != 0) {
            return brightness;
        }
        return a.label().compareToIgnoreCase(b.label());
    }

    private static int paletteColorCategory(int argb) {
        // The 0.12 saturation threshold separates grays and browns with little tint from colored
        // dyes.
        return paletteHsb(argb)[1] < 0.12F ? 0 : 1;
    }

    private static float[] paletteHsb(int argb) {
        // Alpha is ignored; HSB is computed from the RGB bytes only.
        return Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
    }

    private static void addDyes(LinkedHashMap<Integer, PaletteEntry> dyes, Iterable<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            // A color is taken from a named paint color, then a raw paint-bucket ARGB, then a dye
            // lookup; stacks yielding none are skipped.
            NamedPaintColor named = PaintBucketData.color(stack);
            Integer argb;
            if (named == null) {
                argb = PaintBucketData.argb(stack);
            } else {
                argb = named.argb();
            }
            if (argb == null) {
                argb = DyeResolver.resolve(stack);
            }
            if (argb == null) {
                continue;
            }
            // Forces full alpha so inventory colors always paint opaque pixels, whatever alpha the
            // source reported.
            int alphaOpaque = 0xFF000000 | (argb & 0x00FFFFFF);
            String label = named == null ? stack.getHoverName().getString() : named.name();
            dyes.putIfAbsent(alphaOpaque, new PaletteEntry(label, alphaOpaque));
        }
    }

    private void initializeLayers(int[] base) {
        // Every layer slot is allocated even though only layer 0 starts in use, so later code can
        // index any of the five without null checks.
        int count = widthPixels * heightPixels;
        for (int i = 0; i < MAX_LAYERS; i++) {
            layers[i] = new int[count];
        }
        // Copying at most count values tolerates a base array of a different length.
        System.arraycopy(base, 0, layers[0], 0, Math.min(base.length, count));
        layerCount = 1;
        activeLayer = 0;
        syncActivePixels();
    }

    private void syncActivePixels() {
        // Assigns the array itself, not a copy, so writes through pixels change the active layer.
        pixels = layers[activeLayer];
    }

    private void setActivePixels(int[] newPixels) {
        // Used to swap in a new array, such as a committed shape preview or a cleared layer, while
        // keeping the pixels alias in step.
        layers[activeLayer] = newPixels;
        syncActivePixels();
    }

    private int paletteColumns() {
        return 3;
    }

    private int paletteX() {
        return palettePanelX() + 7;
    }

    private int paletteY(int paletteSize, int columns) {
        return 46;
    }

    private int visiblePaletteCount(int paletteSize, int columns) {
        int top = paletteY(paletteSize, columns);
        // Leaves 64 px below the swatches; in a 300 px tall window there are 300 - 64 - 46 = 190
        // px, 14 rows and so at most 42 swatches.
        int available = Math.max(1, height - 64 - top);
        int visibleRows = Math.max(1, available / SWATCH_STEP);
        return Math.min(paletteSize, columns * visibleRows);
    }

    private int toolPanelX() {
        return compactLayout() ? 12 : 18;
    }

    private int toolButtonX() {
        boolean compact = compactLayout();
        int buttonWidth = compact ? 44 : 62;
        int column = compact ? 48 : 68;
        int availableWidth = canvasPanelX() - 16;
        // Centers the two-column button block in the left panel, but never further right than 16
        // or 28 px past the panel's text x.
        int leftPadding = Math.max(6, (availableWidth - (column + buttonWidth)) / 2);
        return Math.min(8 + leftPadding, toolPanelX() + (compact ? 16 : 28));
    }

    private int canvasPanelX() {
        // The canvas panel starts at a third of the width, bounded to 152..206 px in compact mode
        // and 232..260 px otherwise; a 900 px wide full layout gives min(260, 276) = 260.
        return compactLayout() ? Math.max(152, Math.min(206, width / 3 - 16)) : Math.max(232, Math.min(260, width / 3 - 24));
    }

    private int palettePanelX() {
        // The palette hugs the right edge 62 px in, but never starts less than 80 px to the right
        // of the canvas panel.
        return Math.max(canvasPanelX() + 80, width - 62);
    }

    private int palettePanelWidth() {
        return Math.min(68, width - palettePanelX() - 8);
    }

    private boolean compactLayout() {
        // Below 760x430 screen units the layout switches to its compact form.
        return width < 760 || height < 430;
    }

    private void updateCanvasOrigin() {
        int contentWidth = widthPixels * canvasScale;
        int contentHeight = heightPixels * canvasScale;
        // A canvas smaller than the viewport is centered, for example 22 px in when 256 px of
        // content sit in 300 px; a larger one is shifted by the scroll offset instead.
        canvasX = viewportX + Math.max(0, (viewportWidth - contentWidth) / 2) - scrollX;
        canvasY = viewportY + Math.max(0, (viewportHeight - contentHeight) / 2) - scrollY;
    }

    private void clampScroll() {
        scrollX = Math.max(0, Math.min(scrollX, maxScrollX()));
        scrollY = Math.max(0, Math.min(scrollY, maxScrollY()));
    }

    private int maxScrollX() {
        // Zero when the content fits, which hides the scrollbar and disables scroll dragging on
        // that axis.
        return Math.max(0, widthPixels * canvasScale - viewportWidth);
    }

    private int maxScrollY() {
        return Math.max(0, heightPixels * canvasScale - viewportHeight);
    }

    private boolean startScrollbarDrag(double mouseX, double mouseY) {
        if (maxScrollX() > 0 && overHorizontalScrollbar(mouseX, mouseY)) {
            draggingHorizontalScrollbar = true;
            // A click on the track jumps the thumb center to the cursor before any drag.
            scrollHorizontalTo(mouseX);
            return true;
        }
        if (maxScrollY() > 0 && overVerticalScrollbar(mouseX, mouseY)) {
            draggingVerticalScrollbar = true;
            scrollVerticalTo(mouseY);
            return true;
        }
        return false;
    }

    private void updateScrollbarDrag(double mouseX, double mouseY) {
        if (draggingHorizontalScrollbar) {
            scrollHorizontalTo(mouseX);
        }
        if (draggingVerticalScrollbar) {
            scrollVerticalTo(mouseY);
        }
    }

    private boolean overHorizontalScrollbar(double mouseX, double mouseY) {
        int y = viewportY + viewportHeight + 4;
        return mouseX >= viewportX && mouseX < viewportX + viewportWidth && mouseY >= y && mouseY < y + 6;
    }

    private boolean overVerticalScrollbar(double mouseX, double mouseY) {
        int x = viewportX + viewportWidth + 4;
        return mouseX >= x && mouseX < x + 6 && mouseY >= viewportY && mouseY < viewportY + viewportHeight;
    }

    private void scrollHorizontalTo(double mouseX) {
        int thumbWidth = horizontalThumbSize();
        int travel = Math.max(1, viewportWidth - thumbWidth);
        // The cursor is mapped to the thumb center: with a 300 px viewport over 600 px of content
        // the thumb is 150 px and travel 150 px, so a cursor 150 px in gives (150 - 75) / 150 =
        // 0.5 and scrollX 150.
        double normalized = Math.max(0.0, Math.min(1.0, (mouseX - viewportX - thumbWidth / 2.0) / travel));
        scrollX = (int) Math.round(normalized * maxScrollX());
        updateCanvasOrigin();
    }

    private void scrollVerticalTo(double mouseY) {
        int thumbHeight = verticalThumbSize();
        int travel = Math.max(1, viewportHeight - thumbHeight);
        double normalized = Math.max(0.0, Math.min(1.0, (mouseY - viewportY - thumbHeight / 2.0) / travel));
        scrollY = (int) Math.round(normalized * maxScrollY());
        updateCanvasOrigin();
    }

    private int horizontalThumbSize() {
        int contentWidth = widthPixels * canvasScale;
        // The thumb is as long as the visible fraction of the content, at least 14 px and never
        // longer than the viewport.
        return Math.max(14, Math.min(viewportWidth, viewportWidth * viewportWidth / Math.max(1, contentWidth)));
    }

    private int verticalThumbSize() {
        int contentHeight = heightPixels * canvasScale;
        return Math.max(14, Math.min(viewportHeight, viewportHeight * viewportHeight / Math.max(1, contentHeight)));
    }

    private void renderScrollbars(GuiGraphics graphics) {
        if (maxScrollX() > 0) {
            int barY = viewportY + viewportHeight + 4;
            int thumbWidth = horizontalThumbSize();
            int travel = Math.max(1, viewportWidth - thumbWidth);
            // The inverse of scrollHorizontalTo: scrollX / maxScrollX places the thumb along the
            // same travel distance.
            int thumbX = viewportX + (int) Math.round((double) scrollX / maxScrollX() * travel);
            graphics.fill(viewportX, barY, viewportX + viewportWidth, barY + 6, 0xAA202020);
            graphics.fill(thumbX, barY, thumbX + thumbWidth, barY + 6, 0xFFE0E0E0);
        }
        if (maxScrollY() > 0) {
            int barX = viewportX + viewportWidth + 4;
            int thumbHeight = verticalThumbSize();
            int travel = Math.max(1, viewportHeight - thumbHeight);
            int thumbY = viewportY + (int) Math.round((double) scrollY / maxScrollY() * travel);
            graphics.fill(barX, viewportY, barX + 6, viewportY + viewportHeight, 0xAA202020);
            graphics.fill(barX, thumbY, barX + 6, thumbY + thumbHeight, 0xFFE0E0E0);
        }
    }

    private boolean handleFontPickerClick(double mouseX, double mouseY) {
        if (!overFontPicker(mouseX, mouseY)) {
            // Closing on outside clicks returns false so the click still reaches whatever lies
            // under the cursor.
            fontPickerOpen = false;
            return false;
        }
        int rowHeight = fontPickerRowHeight();
        // Rows start 17 px below the picker top, under the "Font" header.
        int row = (int) Math.floor((mouseY - (fontPickerY() + 17)) / rowHeight);
        if (row >= 0 && row < fontPickerVisibleRows()) {
            int index = fontPickerScroll + row;
            if (index >= 0 && index < fontFamilies.length) {
                fontIndex = index;
                fontPickerOpen = false;
                updateEditableTextSelection();
                updateButtons();
            }
        }
        // Clicks inside the picker are consumed even on the header or on empty rows, so they never
        // reach the canvas.
        return true;
    }

    private boolean overFontPicker(double mouseX, double mouseY) {
        int x = fontPickerX();
        int y = fontPickerY();
        int height = fontPickerVisibleRows() * fontPickerRowHeight() + 18;
        return mouseX >= x && mouseX < x + fontPickerWidth() && mouseY >= y && mouseY < y + height;
    }

    private boolean startFontPickerScrollbarDrag(double mouseX, double mouseY) {
        if (maxFontPickerScroll() <= 0 || !overFontPickerScrollbar(mouseX, mouseY)) {
            return false;
        }
        draggingFontPickerScrollbar = true;
        scrollFontPickerTo(mouseY);
        return true;
    }

    private boolean overFontPickerScrollbar(double mouseX, double mouseY) {
        int barX = fontPickerScrollbarX();
        int barY = fontPickerListY();
        int barHeight = fontPickerScrollbarHeight();
        // The hit area reaches 2 px left of the 4 px bar to make it easier to grab.
        return mouseX >= barX - 2 && mouseX < barX + 6 && mouseY >= barY && mouseY < barY + barHeight;
    }

    private void scrollFontPickerTo(double mouseY) {
        int thumbHeight = fontPickerThumbHeight();
        int travel = Math.max(1, fontPickerScrollbarHeight() - thumbHeight);
        double normalized = Math.max(0.0, Math.min(1.0, (mouseY - fontPickerListY() - thumbHeight / 2.0) / travel));
        // Same thumb-center mapping as the canvas scrollbars, rounded to a whole row index.
        fontPickerScroll = (int) Math.round(normalized * maxFontPickerScroll());
    }

    private int fontPickerListY() {
        return fontPickerY() + 17;
    }

    private int fontPickerScrollbarX() {
        return fontPickerX() + fontPickerWidth() - 6;
    }

    private int fontPickerScrollbarHeight() {
        return fontPickerVisibleRows() * fontPickerRowHeight();
    }

    private int fontPickerThumbHeight() {
        return Math.max(12, fontPickerScrollbarHeight() * fontPickerVisibleRows() / Math.max(1, fontFamilies.length));
    }

    private int fontPickerX() {
        // The picker prefers the spot right of the Font button but is pulled left to stay clear of
        // the canvas panel, and never left of the tool panel.
        int preferred = fontButton == null ? toolButtonX() + (compactLayout() ? 98 : 136) : fontButton.getX() + fontButton.getWidth() + 6;
        int maxX = canvasPanelX() - fontPickerWidth() - 10;
        return Math.max(toolPanelX(), Math.min(preferred, maxX));
    }

    private int fontPickerY() {
        return compactLayout() ? 84 : 104;
    }

    private int fontPickerWidth() {
        return Math.max(72, Math.min(compactLayout() ? 112 : 122, canvasPanelX() - (toolButtonX() + (compactLayout() ? 98 : 136)) - 12));
    }

    private int fontPickerRowHeight() {
        return 14;
    }

    private int fontPickerVisibleRows() {
        // Up to nine rows are visible, fewer for a shorter list, never fewer than one.
        return Math.min(9, Math.max(1, fontFamilies.length));
    }

    private int maxFontPickerScroll() {
        return Math.max(0, fontFamilies.length - fontPickerVisibleRows());
    }

    private int[] compositePixels(int[] preview) {
        // Layers blend bottom to top from a fully transparent start, with the preview replacing
        // the active layer, and the floating selection is blended last; save calls this with null
        // for the final image.
        int[] result = new int[widthPixels * heightPixels];
        for (int layer = 0; layer < layerCount; layer++) {
            int[] source = layer == activeLayer && preview != null ? preview : layers[layer];
            // Layers below layerCount are always allocated, so this skip never applies to them.
            if (source == null) {
                continue;
            }
            for (int i = 0; i < result.length; i++) {
                result[i] = blendPixel(result[i], source[i]);
            }
        }
        overlaySelection(result);
        return result;
    }

    /**
     * Only masked, non-transparent selection pixels inside the canvas are blended, matching what
     * commitSelection would write.
     */
    private void overlaySelection(int[] target) {
        if (selection == null) {
            return;
        }
        for (int y = 0; y < selection.height; y++) {
            int py = selection.y + y;
            if (py < 0 || py >= heightPixels) {
                continue;
            }
            for (int x = 0; x < selection.width; x++) {
                int px = selection.x + x;
                if (px < 0 || px >= widthPixels || !selection.mask[y * selection.width + x]) {
                    continue;
                }
                int argb = selection.pixels[y * selection.width + x];
                if (argb >>> 24 == 0) {
                    continue;
                }
                int targetIndex = py * widthPixels + px;
                target[targetIndex] = blendPixel(target[targetIndex], argb);
            }
        }
    }

    private void renderSelectionOverlay(GuiGraphics graphics) {
        if (selection != null) {
            drawCanvasRect(graphics, selection.x, selection.y, selection.width, selection.height, 0xFFFFFFFF);
            drawSelectionHandles(graphics, selection);
        }
        // Past the outline, the marquee or lasso trail is shown only while a new selection is
        // being dragged.
        if (!drawingStroke || movingSelection) {
            return;
        }
        if (tool == Tool.SELECT_BOX && dragStartX >= 0 && dragCurrentX >= 0) {
            int x = Math.min(dragStartX, dragCurrentX);
            int y = Math.min(dragStartY, dragCurrentY);
            // Both corners are inclusive, so a drag from (2,3) to (5,3) outlines a 4x1 box.
            int w = Math.abs(dragCurrentX - dragStartX) + 1;
            int h = Math.abs(dragCurrentY - dragStartY) + 1;
            drawCanvasRect(graphics, x, y, w, h, 0xFFFFFF00);
        } else if (tool == Tool.LASSO) {
            for (PixelPoint point : lassoPoints) {
                int px = canvasX + point.x() * canvasScale;
                int py = canvasY + point.y() * canvasScale;
                graphics.fill(px, py, px + Math.max(1, canvasScale), py + Math.max(1, canvasScale), 0xFFFFFF00);
            }
        }
    }

    private void renderTextPreview(GuiGraphics graphics) {
        if (tool != Tool.TEXT || textPreviewX < 0 || textPreviewY < 0) {
            return;
        }
        String value = textBox == null ? "" : textBox.getValue();
        if (value == null || value.isBlank()) {
            return;
        }
        // The preview uses the selected RGB at alpha 0x88 so it reads as a ghost; the text is
        // rasterized again every frame.
        int color = 0x88000000 | (selectedColor & 0x00FFFFFF);
        TextPixels textPixels = rasterizeText(value, textSize, currentFontFamily(), color);
        for (int y = 0; y < textPixels.height(); y++) {
            int py = textPreviewY + y;
            if (py < 0 || py >= heightPixels) {
                continue;
            }
            for (int x = 0; x < textPixels.width(); x++) {
                int px = textPreviewX + x;
                if (px < 0 || px >= widthPixels) {
                    continue;
                }
                int argb = textPixels.pixels()[y * textPixels.width() + x];
                if (argb >>> 24 == 0) {
                    continue;
                }
                int cellX = canvasX + px * canvasScale;
                int cellY = canvasY + py * canvasScale;
                graphics.fill(cellX, cellY, cellX + canvasScale, cellY + canvasScale, argb);
            }
        }
        // The outline covers the whole rasterized box, including its one pixel of padding on each
        // side.
        drawCanvasRect(graphics, textPreviewX, textPreviewY, textPixels.width(), textPixels.height(), 0xAAFFFFFF);
    }

    private void renderPastePreview(GuiGraphics graphics) {
        if (!pastingSelection || pasteGhost == null || pastePreviewX < 0 || pastePreviewY < 0) {
            return;
        }
        // The ghost's top-left corner sits on the hovered pixel, the same spot placePasteGhost
        // uses.
        drawSelectionPixels(graphics, pasteGhost, pastePreviewX, pastePreviewY, true);
        // Clipboard paste follows the cursor as a ghost until a click places it.
        drawCanvasRect(graphics, pastePreviewX, pastePreviewY, pasteGhost.width, pasteGhost.height, 0xAAFFFFFF);
    }

    private void renderPencilCursor(GuiGraphics graphics, int mouseX, int mouseY) {
        // The brush outline is hidden while pasting or picking a font, so it does not overlap
        // those previews.
        if (tool != Tool.PENCIL || pastingSelection || fontPickerOpen) {
            return;
        }
        PixelPoint point = canvasPoint(mouseX, mouseY, false);
        if (point == null) {
            return;
        }
        int start = point.x() - (brushSize - 1) / 2;
        int top = point.y() - (brushSize - 1) / 2;
        int alpha = selectedColor >>> 24;
        // The hover preview caps alpha at 150 so the pixels beneath stay visible; the eraser
        // instead gets a translucent checker.
        int previewColor = alpha == 0 ? 0 : (Math.min(alpha, 150) << 24) | (selectedColor & 0x00FFFFFF);
        for (int y = top; y < top + brushSize; y++) {
            if (y < 0 || y >= heightPixels) {
                continue;
            }
            for (int x = start; x < start + brushSize; x++) {
                if (x < 0 || x >= widthPixels) {
                    continue;
                }
                int px = canvasX + x * canvasScale;
                int py = canvasY + y * canvasScale;
                if (alpha == 0) {
                    int check = ((x + y) & 1) == 0 ? 0x99FFFFFF : 0x99404040;
                    graphics.fill(px, py, px + canvasScale, py + canvasScale, check);
                } else {
                    graphics.fill(px, py, px + canvasScale, py + canvasScale, previewColor);
                }
            }
        }
        // The black outline shows the full brush square, including parts that hang off the canvas
        // edge.
        drawCanvasRect(graphics, start, top, brushSize, brushSize, 0xFF000000);
    }

    private void drawSelectionPixels(GuiGraphics graphics, Selection sel, int originX, int originY, boolean ghost) {
        for (int y = 0; y < sel.height; y++) {
            int py = originY + y;
            if (py < 0 || py >= heightPixels) {
                continue;
            }
            for (int x = 0; x < sel.width; x++) {
                int px = originX + x;
                int index = y * sel.width + x;
                if (px < 0 || px >= widthPixels || !sel.mask[index]) {
                    continue;
                }
                int argb = sel.pixels[index];
                int alpha = argb >>> 24;
                if (alpha == 0) {
                    continue;
                }
                if (ghost) {
                    // Ghost drawing caps alpha at 150 while keeping the RGB, so pasted content
                    // looks faded until placed.
                    argb = (Math.min(alpha, 150) << 24) | (argb & 0x00FFFFFF);
                }
                int cellX = canvasX + px * canvasScale;
                int cellY = canvasY + py * canvasScale;
                graphics.fill(cellX, cellY, cellX + canvasScale, cellY + canvasScale, argb);
            }
        }
    }

    private void drawSelectionHandles(GuiGraphics graphics, Selection sel) {
        int left = sel.x;
        int right = sel.x + sel.width - 1;
        int top = sel.y;
        int bottom = sel.y + sel.height - 1;
        // The eight handle positions match the positions handleAt tests, with the middles at width
        // / 2 and height / 2.
        int midX = sel.x + sel.width / 2;
        int midY = sel.y + sel.height / 2;
        drawHandle(graphics, left, top);
        drawHandle(graphics, midX, top);
        drawHandle(graphics, right, top);
        drawHandle(graphics, left, midY);
        drawHandle(graphics, right, midY);
        drawHandle(graphics, left, bottom);
        drawHandle(graphics, midX, bottom);
        drawHandle(graphics, right, bottom);
    }

    private void drawHandle(GuiGraphics graphics, int pixelX, int pixelY) {
        // Handles are at least 3 px even at small zoom and are centered on the cell they mark.
        int size = Math.max(3, canvasScale);
        int x = canvasX + pixelX * canvasScale + canvasScale / 2 - size / 2;
        int y = canvasY + pixelY * canvasScale + canvasScale / 2 - size / 2;
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF000000);
        graphics.fill(x, y, x + size, y + size, 0xFFFFFFFF);
    }

    private void drawCanvasRect(GuiGraphics graphics, int pixelX, int pixelY, int rectWidth, int rectHeight, int color) {
        int left = canvasX + pixelX * canvasScale;
        int top = canvasY + pixelY * canvasScale;
        // The right and bottom lines sit on the boundary after the last pixel, so the outline
        // encloses every cell of the range.
        int right = canvasX + (pixelX + rectWidth) * canvasScale;
        int bottom = canvasY + (pixelY + rectHeight) * canvasScale;
        graphics.hLine(left, right, top, color);
        graphics.hLine(left, right, bottom, color);
        graphics.vLine(left, top, bottom, color);
        graphics.vLine(right, top, bottom, color);
    }

    private void createSelection() {
        if (tool == Tool.SELECT_BOX) {
            int minX = Math.min(dragStartX, dragCurrentX);
            int minY = Math.min(dragStartY, dragCurrentY);
            int maxX = Math.max(dragStartX, dragCurrentX);
            int maxY = Math.max(dragStartY, dragCurrentY);
            // The mask is canvas-sized and indexed like the layer; extractSelection cuts it down
            // to the bounding box.
            boolean[] mask = new boolean[widthPixels * heightPixels];
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    mask[y * widthPixels + x] = true;
                }
            }
            extractSelection(minX, minY, maxX, maxY, mask);
            return;
        }
        // Fewer than three lasso points cannot enclose an area, so such a drag makes no selection
        // and leaves the old one committed.
        if (tool == Tool.LASSO && lassoPoints.size() >= 3) {
            int minX = widthPixels - 1;
            int minY = heightPixels - 1;
            int maxX = 0;
            int maxY = 0;
            for (PixelPoint point : lassoPoints) {
                minX = Math.min(minX, point.x());
                minY = Math.min(minY, point.y());
                maxX = Math.max(maxX, point.x());
                maxY = Math.max(maxY, point.y());
            }
            boolean[] mask = new boolean[widthPixels * heightPixels];
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    // Each cell is tested at its center with even-odd ray casting against the
                    // lasso path closed back to its first point.
                    if (pointInPolygon(x + 0.5, y + 0.5, lassoPoints)) {
                        mask[y * widthPixels + x] = true;
                    }
                }
            }
            extractSelection(minX, minY, maxX, maxY, mask);
        }
    }

    private void extractSelection(int minX, int minY, int maxX, int maxY, boolean[] mask) {
        // Guards against an inverted box; with corners taken through min and max it does not occur
        // here.
        if (minX > maxX || minY > maxY) {
            return;
        }
        boolean any = false;
        // Only create a selection when the masked area holds at least one visible pixel.
        for (int y = minY; y <= maxY && !any; y++) {
            for (int x = minX; x <= maxX; x++) {
                int index = y * widthPixels + x;
                if (mask[index] && (pixels[index] >>> 24) != 0) {
                    any = true;
                    break;
                }
            }
        }
        if (!any) {
            selection = null;
            return;
        }
        // The snapshot is taken before any pixel is lifted, so undo returns the layer to its uncut
        // state.
        pushUndo();
        int selectionWidth = maxX - minX + 1;
        int selectionHeight = maxY - minY + 1;
        int[] selectedPixels = new int[selectionWidth * selectionHeight];
        boolean[] selectionMask = new boolean[selectedPixels.length];
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int index = y * widthPixels + x;
                if (!mask[index]) {
                    continue;
                }
                // Masked pixels are copied into selection space and cleared from the layer;
                // transparent masked pixels are kept in the mask but are skipped when drawn or
                // committed.
                int local = (y - minY) * selectionWidth + (x - minX);
                selectedPixels[local] = pixels[index];
                selectionMask[local] = true;
                pixels[index] = TRANSPARENT;
            }
        }
        selection = new Selection(minX, minY, selectionWidth, selectionHeight, selectedPixels, selectionMask);
    }

    /**
     * Stamps the selection onto whatever layer is active; nextLayer and addLayer commit before
     * switching, so this is the layer it came from. No undo entry is pushed here.
     */
    private void commitSelection() {
        if (selection == null) {
            return;
        }
        for (int y = 0; y < selection.height; y++) {
            int py = selection.y + y;
            if (py < 0 || py >= heightPixels) {
                continue;
            }
            for (int x = 0; x < selection.width; x++) {
                int px = selection.x + x;
                if (px < 0 || px >= widthPixels || !selection.mask[y * selection.width + x]) {
                    continue;
                }
                int argb = selection.pixels[y * selection.width + x];
                if (argb >>> 24 == 0) {
                    continue;
                }
                int targetIndex = py * widthPixels + px;
                // Selection pixels blend over the layer rather than replacing it, so translucent
                // selected pixels mix with what lies beneath.
                pixels[targetIndex] = blendPixel(pixels[targetIndex], argb);
            }
        }
        selection = null;
    }

    private void resizeSelectionTo(int mouseX, int mouseY) {
        if (resizeOriginalSelection == null || resizeHandle == ResizeHandle.NONE) {
            return;
        }
        int left = resizeOriginalSelection.x;
        int top = resizeOriginalSelection.y;
        int right = resizeOriginalSelection.x + resizeOriginalSelection.width - 1;
        int bottom = resizeOriginalSelection.y + resizeOriginalSelection.height - 1;
        // Each flag moves one edge to the pointer without letting it cross the opposite edge, so
        // the width and height never drop below one.
        if (resizeHandle.west) {
            left = Math.min(mouseX, right);
        }
        if (resizeHandle.east) {
            right = Math.max(mouseX, left);
        }
        if (resizeHandle.north) {
            top = Math.min(mouseY, bottom);
        }
        if (resizeHandle.south) {
            bottom = Math.max(mouseY, top);
        }
        int newWidth = Math.max(1, right - left + 1);
        int newHeight = Math.max(1, bottom - top + 1);
        int[] newPixels = new int[newWidth * newHeight];
        boolean[] newMask = new boolean[newPixels.length];
        for (int y = 0; y < newHeight; y++) {
            // Nearest-neighbour scaling from the original: with a 4 px wide original stretched to
            // 8, target x maps to x * 4 / 8, so each source column appears twice.
            int sourceY = Math.min(resizeOriginalSelection.height - 1, (int) ((double) y * resizeOriginalSelection.height / newHeight));
            for (int x = 0; x < newWidth; x++) {
                int sourceX = Math.min(resizeOriginalSelection.width - 1, (int) ((double) x * resizeOriginalSelection.width / newWidth));
                int sourceIndex = sourceY * resizeOriginalSelection.width + sourceX;
                int targetIndex = y * newWidth + x;
                newPixels[targetIndex] = resizeOriginalSelection.pixels[sourceIndex];
                newMask[targetIndex] = resizeOriginalSelection.mask[sourceIndex];
            }
        }
        // The result is a plain selection, so a resized text selection can no longer be re-edited
        // as text.
        selection = new Selection(left, top, newWidth, newHeight, newPixels, newMask);
    }

    private void copySelection() {
        if (selection != null) {
            // Stores a copy so later moves or edits of the selection leave the clipboard
            // unchanged.
            clipboardSelection = selection.copy();
        }
    }

    private void startPasteSelection() {
        if (clipboardSelection == null) {
            return;
        }
        // Any existing selection is stamped down first, since only one floating selection can
        // exist.
        commitSelection();
        pasteGhost = clipboardSelection.copy();
        pastingSelection = true;
        pastePreviewX = -1;
        pastePreviewY = -1;
        // Switching to the select tool means that after placement the pasted pixels can be dragged
        // straight away.
        tool = Tool.SELECT_BOX;
        fontPickerOpen = false;
        updateButtons();
    }

    private boolean placePasteGhost(PixelPoint point) {
        if (!pastingSelection || pasteGhost == null) {
            return false;
        }
        // The pasted pixels become the floating selection with their top-left at the clicked
        // pixel; they reach the layer only when committed.
        pushUndo();
        selection = pasteGhost.copy();
        selection.x = point.x();
        selection.y = point.y();
        cancelPaste();
        updateButtons();
        return true;
    }

    private void cancelPaste() {
        pastingSelection = false;
        pasteGhost = null;
        pastePreviewX = -1;
        pastePreviewY = -1;
    }

    private void rotateSelection() {
        if (selection == null) {
            return;
        }
        pushUndo();
        selection = rotatedSelection(selection);
    }

    private void mirrorSelection() {
        if (selection == null) {
            return;
        }
        pushUndo();
        selection = mirroredSelection(selection);
    }

    private void verticalMirrorSelection() {
        if (selection == null) {
            return;
        }
        pushUndo();
        selection = verticallyMirroredSelection(selection);
    }

    /**
     * Rotates 90 degrees clockwise: source (x, y) moves to column height - 1 - y of row x, so the
     * top-left pixel ends at the top-right.
     */
    private static Selection rotatedSelection(Selection selection) {
        int newWidth = selection.height;
        int newHeight = selection.width;
        int[] rotatedPixels = new int[newWidth * newHeight];
        boolean[] rotatedMask = new boolean[rotatedPixels.length];
        for (int y = 0; y < selection.height; y++) {
            for (int x = 0; x < selection.width; x++) {
                int source = y * selection.width + x;
                int target = x * newWidth + (selection.height - 1 - y);
                rotatedPixels[target] = selection.pixels[source];
                rotatedMask[target] = selection.mask[source];
            }
        }
        // Keeps the center roughly in place: a 6x2 selection at (10,10) becomes 2x6 at (12, 8);
        // integer division rounds toward zero for odd differences.
        int newX = selection.x + (selection.width - newWidth) / 2;
        int newY = selection.y + (selection.height - newHeight) / 2;
        // Rotation builds a plain selection, so a rotated text selection loses its text settings.
        return new Selection(newX, newY, newWidth, newHeight, rotatedPixels, rotatedMask);
    }

    /**
     * Horizontal flip in place: column x swaps with width - 1 - x, position and size unchanged.
     */
    private static Selection mirroredSelection(Selection selection) {
        int[] mirroredPixels = new int[selection.width * selection.height];
        boolean[] mirroredMask = new boolean[mirroredPixels.length];
        for (int y = 0; y < selection.height; y++) {
            for (int x = 0; x < selection.width; x++) {
                int source = y * selection.width + x;
                int target = y * selection.width + (selection.width - 1 - x);
                mirroredPixels[target] = selection.pixels[source];
                mirroredMask[target] = selection.mask[source];
            }
        }
        return new Selection(selection.x, selection.y, selection.width, selection.height, mirroredPixels, mirroredMask);
    }

    /**
     * Vertical flip in place: row y swaps with height - 1 - y.
     */
    private static Selection verticallyMirroredSelection(Selection selection) {
        int[] mirroredPixels = new int[selection.width * selection.height];
        boolean[] mirroredMask = new boolean[mirroredPixels.length];
        for (int y = 0; y < selection.height; y++) {
            for (int x = 0; x < selection.width; x++) {
                int source = y * selection.width + x;
                int target = (selection.height - 1 - y) * selection.width + x;
                mirroredPixels[target] = selection.pixels[source];
                mirroredMask[target] = selection.mask[source];
            }
        }
        return new Selection(selection.x, selection.y, selection.width, selection.height, mirroredPixels, mirroredMask);
    }

    private void placeEditableText(int startX, int startY) {
        String value = textBox == null ? "" : textBox.getValue();
        if (value == null || value.isBlank()) {
            return;
        }
        // Blank text or text that renders no visible pixels places nothing and leaves no undo
        // entry.
        Selection textSelection = textSelection(startX, startY, value, textSize, currentFontFamily(), selectedColor);
        if (textSelection == null) {
            return;
        }
        pushUndo();
        selection = textSelection;
        // Placed text floats as a text selection that can be moved, or re-rasterized by editing
        // the field, size, font or color.
        tool = Tool.SELECT_BOX;
        focusTextInputNextRender = true;
        updateButtons();
    }

    private void updateEditableTextSelection() {
        if (selection == null || !selection.isTextSelection() || textBox == null) {
            return;
        }
        // The text is rebuilt at the same top-left; if the field becomes blank the previous
        // rendering is kept rather than removing the selection.
        Selection updated = textSelection(selection.x, selection.y, textBox.getValue(), textSize, currentFontFamily(), selectedColor);
        if (updated != null) {
            selection = updated;
        }
    }

    private Selection textSelection(int startX, int startY, String value, int requestedSize, String fontFamily, int color) {
        if (value == null || value.isBlank()) {
            return null;
        }
        TextPixels text = rasterizeText(value, requestedSize, fontFamily, color);
        // rasterizeText returns at least 1x1, so this mainly guards against a changed rasterizer.
        if (text.width() <= 0 || text.height() <= 0) {
            return null;
        }
        boolean[] mask = new boolean[text.width() * text.height()];
        boolean any = false;
        for (int i = 0; i < mask.length; i++) {
            // The mask marks exactly the drawn glyph pixels, so moving or committing the text
            // leaves the pixels around the letters untouched.
            mask[i] = (text.pixels()[i] >>> 24) != 0;
            any |= mask[i];
        }
        if (!any) {
            return null;
        }
        return Selection.text(startX, startY, text.width(), text.height(), text.pixels(), mask, value, requestedSize, fontFamily, color);
    }

    private void nextLayer() {
        // Committing before the switch makes sure the selection lands on the layer it was lifted
        // from.
        commitSelection();
        // Cycles through in-use layers only, wrapping from the last back to layer 1.
        activeLayer = (activeLayer + 1) % layerCount;
        syncActivePixels();
        updateButtons();
    }

    private void addLayer() {
        // The selection is committed even when the layer limit stops a layer from being added.
        commitSelection();
        if (layerCount >= MAX_LAYERS) {
            return;
        }
        pushUndo();
        // The new layer is always fresh and blank, even if an undo had left old content in that
        // slot.
        layers[layerCount] = new int[widthPixels * heightPixels];
        activeLayer = layerCount;
        layerCount++;
        syncActivePixels();
        updateButtons();
    }

    private void resizeCanvas(int newWidth, int newHeight) {
        previewPixels = null;
        // The floating selection is discarded without being committed; the width and height
        // buttons commit it before calling this.
        selection = null;
        int oldWidth = widthPixels;
        // Content stays anchored at the top-left: shrinking 64 to 32 wide keeps columns 0..31 and
        // growing pads the right and bottom with transparent pixels, for all five slots.
        int copyWidth = Math.min(oldWidth, newWidth);
        int copyHeight = Math.min(heightPixels, newHeight);
        for (int i = 0; i < MAX_LAYERS; i++) {
            int[] old = layers[i];
            int[] next = new int[newWidth * newHeight];
            if (old != null) {
                for (int y = 0; y < copyHeight; y++) {
                    System.arraycopy(old, y * oldWidth, next, y * newWidth, copyWidth);
                }
            }
            layers[i] = next;
        }
        widthPixels = newWidth;
        heightPixels = newHeight;
        syncActivePixels();
    }

    private void clearCanvas() {
        // isBlank looks at the active layer and the selection only, so clearing an empty layer
        // adds no undo entry even if others have content.
        if (isBlank()) {
            return;
        }
        pushUndo();
        previewPixels = null;
        selection = null;
        // Only the active layer is cleared; the floating selection is dropped along with it.
        setActivePixels(new int[widthPixels * heightPixels]);
    }

    private boolean isBlank() {
        if (selection != null) {
            return false;
        }
        for (int pixel : pixels) {
            if (pixel >>> 24 != 0) {
                return false;
            }
        }
        return true;
    }

    private void setTool(Tool newTool) {
        // Choosing Text while a text selection floats keeps it floating so its settings can be
        // loaded back into the controls for editing.
        boolean editingText = newTool == Tool.TEXT && selection != null && selection.isTextSelection();
        if (!newTool.isSelectionTool() && !editingText) {
            commitSelection();
        }
        tool = newTool;
        if (textBox != null) {
            if (newTool == Tool.TEXT) {
                loadSelectedTextIntoControls();
                focusTextInputNextRender = true;
            } else {
                textBox.setFocused(false);
            }
        }
        // Switching tools abandons any drag in progress without touching pixels.
        previewPixels = null;
        drawingStroke = false;
        movingSelection = false;
        resizingSelection = false;
        resizeHandle = ResizeHandle.NONE;
        resizeOriginalSelection = null;
        updateButtons();
    }

    private void loadSelectedTextIntoControls() {
        if (selection == null || !selection.isTextSelection() || textBox == null) {
            return;
        }
        // Load the selected text's size, font, color and value into the controls.
        textSize = selection.textSize;
        for (int i = 0; i < fontFamilies.length; i++) {
            // Font names match exactly; if the stored font is not in the current list the font
            // index is left unchanged.
            if (fontFamilies[i].equals(selection.textFont)) {
                fontIndex = i;
                break;
            }
        }
        selectedColor = selection.textColor;
        selectedLabel = "Text";
        // The value is set only when it differs, since setValue fires the responder and would
        // rebuild the selection.
        if (!selection.textValue.equals(textBox.getValue())) {
            textBox.setValue(selection.textValue);
        }
    }

    private void updateButtons() {
        if (pencilButton != null) {
            // A leading "> " marks the active tool's button.
            pencilButton.setMessage(Component.literal(tool == Tool.PENCIL ? "> Pencil" : "Pencil"));
        }
        if (brushButton != null) {
            brushButton.setMessage(Component.literal("B: " + brushSize));
        }
        if (fillButton != null) {
            fillButton.setMessage(Component.literal(tool == Tool.FILL ? "> Fill" : "Fill"));
        }
        if (lineButton != null) {
            lineButton.setMessage(Component.literal(tool == Tool.LINE ? "> Line" : "Line"));
        }
        if (circleButton != null) {
            circleButton.setMessage(Component.literal(tool == Tool.CIRCLE ? "> Circle" : "Circle"));
        }
        if (textButton != null) {
            textButton.setMessage(Component.literal(tool == Tool.TEXT ? "> Text" : "Text"));
        }
        if (selectBoxButton != null) {
            selectBoxButton.setMessage(Component.literal(tool == Tool.SELECT_BOX ? "> Select" : "Select"));
        }
        if (lassoButton != null) {
            lassoButton.setMessage(Component.literal(tool == Tool.LASSO ? "> Lasso" : "Lasso"));
        }
        if (textSizeButton != null) {
            textSizeButton.setMessage(Component.literal("T: " + textSize));
        }
        if (fontButton != null) {
            // Compact mode has no room for the font name, so only the full layout shows its first
            // eight characters.
            fontButton.setMessage(Component.literal(compactLayout() ? "Font" : "F: " + shortFontName(currentFontFamily())));
        }
        if (widthButton != null) {
            widthButton.setMessage(Component.literal("W: " + widthPixels));
        }
        if (heightButton != null) {
            heightButton.setMessage(Component.literal("H: " + heightPixels));
        }
        if (layerButton != null) {
            layerButton.setMessage(Component.literal("L " + (activeLayer + 1) + "/" + layerCount));
        }
        if (addLayerButton != null) {
            // The add-layer button is disabled once all five slots are in use.
            addLayerButton.active = layerCount < MAX_LAYERS;
        }
        if (rotateButton != null) {
            rotateButton.setMessage(Component.literal("Rotate"));
            rotateButton.active = true;
        }
        if (mirrorButton != null) {
            mirrorButton.setMessage(Component.literal("Flip H"));
            mirrorButton.active = true;
        }
        if (verticalMirrorButton != null) {
            verticalMirrorButton.setMessage(Component.literal("Flip V"));
            verticalMirrorButton.active = true;
        }
    }

    private void pushUndo() {
        // EditorState deep-copies the layers and selection, so later edits to the live arrays
        // cannot alter the snapshot.
        undoHistory.add(new EditorState(widthPixels, heightPixels, layerCount, activeLayer, layers, selection));
        // Only the five most recent states are kept; older edits cannot be undone.
        while (undoHistory.size() > 5) {
            undoHistory.remove(0);
        }
    }

    private void undo() {
        if (undoHistory.isEmpty()) {
            return;
        }
        EditorState state = undoHistory.remove(undoHistory.size() - 1);
        widthPixels = state.width();
        heightPixels = state.height();
        layerCount = state.layerCount();
        activeLayer = state.activeLayer();
        // Clones the stored arrays again, so the restored layers are independent of the snapshot
        // object.
        layers = cloneLayers(state.layers(), widthPixels, heightPixels);
        selection = state.selection() == null ? null : state.selection().copy();
        // pixels must be re-pointed, because layers is now a new array of arrays.
        syncActivePixels();
        previewPixels = null;
        drawingStroke = false;
        movingSelection = false;
        resizingSelection = false;
        resizeHandle = ResizeHandle.NONE;
        resizeOriginalSelection = null;
        updateButtons();
    }

    private String toolHint() {
        // Short hint per tool; as a switch expression over the enum it must cover every Tool
        // constant.
        return switch (tool) {
            case PENCIL -> "Brush " + brushSize + "x" + brushSize;
            case FILL -> "Click fills an area";
            case LINE -> "Drag to draw a line";
            case CIRCLE -> "Right-drag from center";
            case TEXT -> "Type text, click to place";
            case SELECT_BOX -> "Drag select, then drag move";
            case LASSO -> "Drag loop, then drag move";
        };
    }

    private void applyPendingTextFocus() {
        if (!focusTextInputNextRender || textBox == null) {
            return;
        }
        focusTextInputNextRender = false;
        // Text editing and the open font picker are kept apart, so taking focus closes the picker.
        fontPickerOpen = false;
        textBox.setFocused(true);
        setFocused(textBox);
    }

    private void save() {
        // Committing first means the saved file and any later reopen see the selection as part of
        // the layer.
        commitSelection();
        // Lowercasing and replacement turn " My Decal! " into "my_decal_"; an empty result falls
        // back to new_decal.
        String savedName = sanitize(nameBox.getValue());
        if (savedName.isBlank()) {
            savedName = "new_decal";
        }
        try {
            Files.createDirectories(DecalRepository.decalDir());
            Path file = DecalRepository.decalDir().resolve(savedName + ".png");
            BufferedImage image = new BufferedImage(widthPixels, heightPixels, BufferedImage.TYPE_INT_ARGB);
            // The PNG holds the flattened composite of all in-use layers, not the individual
            // layers.
            image.setRGB(0, 0, widthPixels, heightPixels, compositePixels(null), 0, widthPixels);
            ImageIO.write(image, "PNG", file.toFile());
            // Local decals are reloaded and the saved one selected before the server is asked to
            // reload too.
            ClientDecalStore.reloadLocalDecals();
            ClientDecalStore.select(savedName);
            PacketDistributor.sendToServer(new RequestReloadDecalsPayload());
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("Saved Pixel Painter decal: " + savedName), true);
            }
            minecraft.setScreen(new DecalSelectionScreen());
        } catch (IOException exception) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("Could not save decal: " + exception.getMessage()), true);
            }
        }
    }

    private static int nextSize(int current) {
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] == current) {
                return SIZES[(i + 1) % SIZES.length];
            }
        }
        // A value not in the list falls back to 64, the default size.
        return 64;
    }

    private static int nextTextSize(int current) {
        for (int i = 0; i < TEXT_SIZES.length; i++) {
            if (TEXT_SIZES[i] == current) {
                return TEXT_SIZES[(i + 1) % TEXT_SIZES.length];
            }
        }
        return 16;
    }

    private static int nextBrushSize(int current) {
        for (int i = 0; i < BRUSH_SIZES.length; i++) {
            if (BRUSH_SIZES[i] == current) {
                return BRUSH_SIZES[(i + 1) % BRUSH_SIZES.length];
            }
        }
        return 1;
    }

    private static int nearestAllowedSize(int requested) {
        int best = SIZES[0];
        int bestDistance = Math.abs(requested - best);
        for (int size : SIZES) {
            int distance = Math.abs(requested - size);
            // Strict less-than keeps the first, smaller size on ties: 48 is 16 away from both 32
            // and 64 and snaps to 32.
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static int[] resample(int[] old, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        int[] result = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            // Samples each target pixel at its center: shrinking 128 rows to 64 maps row y to
            // source row (y + 0.5) * 2, that is 2y + 1.
            int srcY = Math.min(oldHeight - 1, (int) ((y + 0.5) * oldHeight / newHeight));
            for (int x = 0; x < newWidth; x++) {
                int srcX = Math.min(oldWidth - 1, (int) ((x + 0.5) * oldWidth / newWidth));
                result[y * newWidth + x] = old[srcY * oldWidth + srcX];
            }
        }
        return result;
    }

    private static String sanitize(String input) {
        // Null becomes empty; every character outside a-z, 0-9, underscore, dot and hyphen becomes
        // an underscore.
        return input == null ? "" : input.toLowerCase(Locale.ROOT).trim().replaceAll("[^a-z0-9_.-]", "_");
    }

    private static String titleCase(String value) {
        if (value == null || value.isBlank()) {
            return "Dye";
        }
        // Underscores become spaces and each word is capitalized, so "light_blue" turns into
        // "Light Blue"; blank input gives "Dye".
        String lower = value.replace('_', ' ').toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(lower.length());
        boolean upper = true;
        for (int i = 0; i < lower.length(); i++) {
            char current = lower.charAt(i);
            builder.append(upper ? Character.toUpperCase(current) : current);
            upper = current == ' ';
        }
        return builder.toString();
    }

    private static void renderCrispOverlay(GuiGraphics graphics, int width, int height) {
        // Dims the whole screen with translucent black before the panels are drawn.
        graphics.fill(0, 0, width, height, 0x88000000);
    }

    private String currentFontFamily() {
        if (fontFamilies.length == 0) {
            // Falls back to the Java logical monospaced font when the list is empty, and clamps
            // the index into range otherwise.
            return Font.MONOSPACED;
        }
        return fontFamilies[Math.max(0, Math.min(fontFamilies.length - 1, fontIndex))];
    }

    private static String[] loadFontFamilies() {
        try {
            // Font discovery throws in headless AWT environments; the catch falls back to the
            // three Java logical font names.
            String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT);
            if (families.length > 0) {
                return families;
            }
        } catch (RuntimeException ignored) {
        }
        return new String[] { Font.MONOSPACED, Font.SANS_SERIF, Font.SERIF };
    }

    private static int defaultFontIndex(String[] families) {
        for (int i = 0; i < families.length; i++) {
            // Picks the first family equal to Font.MONOSPACED ignoring case, otherwise index 0.
            if (Font.MONOSPACED.equalsIgnoreCase(families[i]) || Font.MONOSPACED.equalsIgnoreCase(families[i])) {
                return i;
            }
        }
        return 0;
    }

    private static String shortFontName(String value) {
        if (value.length() <= 8) {
            return value;
        }
        return value.substring(0, 8);
    }

    private static String trimToWidth(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        // Limits by character count, not pixel width: a 20-character name at max 16 becomes its
        // first 15 characters plus ".".
        return value.substring(0, Math.max(1, max - 1)) + ".";
    }

    private static TextPixels rasterizeText(String value, int requestedSize, String fontFamily, int color) {
        // Text is always bold at the requested point size; the font's own metrics decide the image
        // size.
        Font font = new Font(fontFamily, Font.BOLD, requestedSize);
        BufferedImage measureImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D measureGraphics = measureImage.createGraphics();
        measureGraphics.setFont(font);
        FontMetrics measureMetrics = measureGraphics.getFontMetrics();
        // A throwaway 1x1 image supplies font metrics; one pixel of padding goes on each side,
        // with the baseline one pixel below the top padding plus the ascent.
        int textWidth = Math.max(1, measureMetrics.stringWidth(value) + 2);
        int textHeight = Math.max(1, measureMetrics.getAscent() + measureMetrics.getDescent() + 2);
        int baseline = measureMetrics.getAscent() + 1;
        measureGraphics.dispose();

        BufferedImage textImage = new BufferedImage(textWidth, textHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = textImage.createGraphics();
        // Antialiasing is off so every drawn pixel carries exactly the requested color and alpha,
        // giving crisp pixel-art text and a clean mask.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setFont(font);
        // The true flag keeps the alpha byte, which the translucent preview color relies on.
        graphics.setColor(new Color(color, true));
        graphics.drawString(value, 1, baseline);
        graphics.dispose();

        int[] textPixels = new int[textWidth * textHeight];
        textImage.getRGB(0, 0, textWidth, textHeight, textPixels, 0, textWidth);
        return new TextPixels(textWidth, textHeight, textPixels);
    }

    private static boolean pointInPolygon(double x, double y, List<PixelPoint> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PixelPoint a = polygon.get(i);
            PixelPoint b = polygon.get(j);
            // Even-odd ray casting: an edge counts only when it straddles the test row, so
            // horizontal edges never reach the division by zero.
            if ((a.y() > y) != (b.y() > y) && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static int blendPixel(int below, int above) {
        int aboveAlpha = above >>> 24;
        // Fully transparent or fully opaque top pixels short-circuit, which covers most painting
        // without arithmetic.
        if (aboveAlpha == 0) {
            return below;
        }
        if (aboveAlpha == 255) {
            return above;
        }
        int belowAlpha = below >>> 24;
        // Source-over: alpha 128 red over opaque blue gives outAlpha 128 + 255 * 127 / 255 = 255,
        // red 255 * 128 / 255 = 128 and blue 255 * 127 / 255 = 127, that is 0xFF80007F.
        int outAlpha = aboveAlpha + (belowAlpha * (255 - aboveAlpha)) / 255;
        if (outAlpha <= 0) {
            return TRANSPARENT;
        }
        int aboveRed = (above >> 16) & 0xFF;
        int aboveGreen = (above >> 8) & 0xFF;
        int aboveBlue = above & 0xFF;
        int belowRed = (below >> 16) & 0xFF;
        int belowGreen = (below >> 8) & 0xFF;
        int belowBlue = below & 0xFF;
        int belowWeight = belowAlpha * (255 - aboveAlpha) / 255;
        // Channels are weighted by effective coverage and divided by the output alpha, giving
        // straight, non-premultiplied ARGB like the inputs.
        int red = (aboveRed * aboveAlpha + belowRed * belowWeight) / outAlpha;
        int green = (aboveGreen * aboveAlpha + belowGreen * belowWeight) / outAlpha;
        int blue = (aboveBlue * aboveAlpha + belowBlue * belowWeight) / outAlpha;
        return (outAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

    // Bresenham line between the two points.
    private static void drawLine(int[] target, int startX, int startY, int endX, int endY, int color, int width, int height) {
        int dx = Math.abs(endX - startX);
        int stepX = startX < endX ? 1 : -1;
        // dy is kept negative as in the all-octant form, so one error term handles every direction
        // and both endpoints are drawn.
        int dy = -Math.abs(endY - startY);
        int stepY = startY < endY ? 1 : -1;
        int error = dx + dy;
        int x = startX;
        int y = startY;
        while (true) {
            setPixel(target, x, y, color, width, height);
            if (x == endX && y == endY) {
                return;
            }
            int doubled = error * 2;
            if (doubled >= dy) {
                error += dy;
                x += stepX;
            }
            if (doubled <= dx) {
                error += dx;
                y += stepY;
            }
        }
    }

    // Midpoint circle around the center, with the radius reaching the edge point.
    private static void drawCircle(int[] target, int centerX, int centerY, int edgeX, int edgeY, int color, int width, int height) {
        // The radius is the rounded distance to the edge point: an edge 3 right and 4 down gives
        // 5; a zero radius marks just the center.
        int radius = (int) Math.round(Math.sqrt((edgeX - centerX) * (edgeX - centerX) + (edgeY - centerY) * (edgeY - centerY)));
        if (radius <= 0) {
            setPixel(target, centerX, centerY, color, width, height);
            return;
        }
        int x = radius;
        int y = 0;
        int decision = 0;
        // Walks one octant from (radius, 0) up to the diagonal; the decision value picks between
        // stepping up only or up and inward.
        while (x >= y) {
            setCirclePixels(target, centerX, centerY, x, y, color, width, height);
            y++;
            if (decision <= 0) {
                decision += 2 * y + 1;
            } else {
                x--;
                decision -= 2 * x + 1;
            }
        }
    }

    private static void setCirclePixels(int[] target, int centerX, int centerY, int x, int y, int color, int width, int height) {
        // Mirrors one octant point into all eight octants.
        setPixel(target, centerX + x, centerY + y, color, width, height);
        setPixel(target, centerX + y, centerY + x, color, width, height);
        setPixel(target, centerX - y, centerY + x, color, width, height);
        setPixel(target, centerX - x, centerY + y, color, width, height);
        setPixel(target, centerX - x, centerY - y, color, width, height);
        setPixel(target, centerX - y, centerY - x, color, width, height);
        setPixel(target, centerX + y, centerY - x, color, width, height);
        setPixel(target, centerX + x, centerY - y, color, width, height);
    }

    private static void setPixel(int[] target, int x, int y, int color, int width, int height) {
        // Points outside the canvas are dropped, so shapes may run off the edge without errors.
        if (x >= 0 && y >= 0 && x < width && y < height) {
            target[y * width + x] = color;
        }
    }

    private static boolean pixelsMatch(int[] first, int[] second) {
        // Used to skip an undo entry when a released shape left the layer unchanged.
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    private enum Tool {
        PENCIL("Pencil"),
        FILL("Fill"),
        LINE("Line"),
        CIRCLE("Circle"),
        TEXT("Text"),
        SELECT_BOX("Select"),
        LASSO("Lasso");

        private final String label;

        Tool(String label) {
            this.label = label;
        }

        private String label() {
            return label;
        }

        /**
         * These tools clamp drag points to the canvas, so a drag leaving the viewport keeps
         * tracking the nearest edge; the pencil does not.
         */
        private boolean dragsWithClamp() {
            return this == LINE || this == CIRCLE || this == SELECT_BOX || this == LASSO;
        }

        /**
         * Switching to these tools keeps a floating selection instead of committing it.
         */
        private boolean isSelectionTool() {
            return this == SELECT_BOX || this == LASSO;
        }
    }

    private enum ResizeHandle {
        /**
         * Each handle lists which edges follow the pointer during a resize: corners move two
         * edges, side handles one.
         */
        NONE(false, false, false, false),
        NORTH(false, false, true, false),
        SOUTH(false, false, false, true),
        WEST(true, false, false, false),
        EAST(false, true, false, false),
        NORTH_WEST(true, false, true, false),
        NORTH_EAST(false, true, true, false),
        SOUTH_WEST(true, false, false, true),
        SOUTH_EAST(false, true, false, true);

        private final boolean west;
        private final boolean east;
        private final boolean north;
        private final boolean south;

        ResizeHandle(boolean west, boolean east, boolean north, boolean south) {
            this.west = west;
            this.east = east;
            this.north = north;
            this.south = south;
        }
    }

    private record PixelPoint(int x, int y) {
    }

    private record TextPixels(int width, int height, int[] pixels) {
        /**
         * Copies the array so the record does not share it with the caller.
         */
        private TextPixels {
            pixels = pixels.clone();
        }
    }

    private record EditorState(int width, int height, int layerCount, int activeLayer, int[][] layers, Selection selection) {
        /**
         * Deep copies make snapshots immune to later edits of the live layers and selection.
         */
        private EditorState {
            layers = cloneLayers(layers, width, height);
            selection = selection == null ? null : selection.copy();
        }
    }

    private record PaletteEntry(String label, int argb) {
    }

    /**
     * Floating pixels with their own origin, size, ARGB array and mask; x and y change in place
     * while moving, while any size change builds a new instance.
     */
    private static final class Selection {
        private int x;
        private int y;
        private final int width;
        private final int height;
        private final int[] pixels;
        private final boolean[] mask;
        /**
         * Null for plain selections; text selections keep their source string, size, font and
         * color so the text can be re-rasterized.
         */
        private final String textValue;
        private final int textSize;
        private final String textFont;
        private final int textColor;

        private Selection(int x, int y, int width, int height, int[] pixels, boolean[] mask) {
            this(x, y, width, height, pixels, mask, null, 0, null, 0);
        }

        private Selection(int x, int y, int width, int height, int[] pixels, boolean[] mask,
                          String textValue, int textSize, String textFont, int textColor) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // Arrays are copied so each selection owns its data; copy relies on this.
            this.pixels = pixels.clone();
            this.mask = mask.clone();
            this.textValue = textValue;
            this.textSize = textSize;
            this.textFont = textFont;
            this.textColor = textColor;
        }

        // Keeps the text source values so the selection can be edited as text later.
        private static Selection text(int x, int y, int width, int height, int[] pixels, boolean[] mask,
                                      String textValue, int textSize, String textFont, int textColor) {
            return new Selection(x, y, width, height, pixels, mask, textValue, textSize, textFont, textColor);
        }

        private boolean isTextSelection() {
            // True only for selections built through text; rotate, flip and resize produce plain
            // ones.
            return textValue != null && textFont != null;
        }

        private boolean contains(int px, int py) {
            int localX = px - x;
            int localY = py - y;
            // Inside the bounding box only masked cells count, so holes in a lasso shape are not
            // part of the selection.
            return localX >= 0 && localY >= 0 && localX < width && localY < height && mask[localY * width + localX];
        }

        private ResizeHandle handleAt(int px, int py) {
            int left = x;
            int right = x + width - 1;
            int top = y;
            int bottom = y + height - 1;
            int midX = x + width / 2;
            int midY = y + height / 2;
            // Each handle reacts within one pixel; corners are tested first, so on a selection
            // three pixels wide and tall every pixel selects a corner handle.
            boolean nearLeft = Math.abs(px - left) <= 1;
            boolean nearRight = Math.abs(px - right) <= 1;
            boolean nearTop = Math.abs(py - top) <= 1;
            boolean nearBottom = Math.abs(py - bottom) <= 1;
            boolean nearMidX = Math.abs(px - midX) <= 1;
            boolean nearMidY = Math.abs(py - midY) <= 1;
            if (nearLeft && nearTop) {
                return ResizeHandle.NORTH_WEST;
            }
            if (nearRight && nearTop) {
                return ResizeHandle.NORTH_EAST;
            }
            if (nearLeft && nearBottom) {
                return ResizeHandle.SOUTH_WEST;
            }
            if (nearRight && nearBottom) {
                return ResizeHandle.SOUTH_EAST;
            }
            if (nearMidX && nearTop) {
                return ResizeHandle.NORTH;
            }
            if (nearMidX && nearBottom) {
                return ResizeHandle.SOUTH;
            }
            if (nearLeft && nearMidY) {
                return ResizeHandle.WEST;
            }
            if (nearRight && nearMidY) {
                return ResizeHandle.EAST;
            }
            return ResizeHandle.NONE;
        }

        private Selection copy() {
            // Carries the text settings along, unlike rotate, flip and resize.
            return new Selection(x, y, width, height, pixels, mask, textValue, textSize, textFont, textColor);
        }
    }

    private static int[][] cloneLayers(int[][] old, int width, int height) {
        // Always returns five arrays; missing or null slots become blank arrays sized width *
        // height.
        int[][] clone = new int[MAX_LAYERS][];
        int count = width * height;
        for (int i = 0; i < MAX_LAYERS; i++) {
            clone[i] = old != null && i < old.length && old[i] != null ? old[i].clone() : new int[count];
        }
        return clone;
    }
}
