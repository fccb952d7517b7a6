package com.elbeto.extraenvanter.client;

/** Kontrol cekmecesi durumu: acik/kapali, kaydirma, genislik ve secimler. */
public final class ControlDrawerState {
    /**
     * How long a press keeps a button drawn as pressed, in milliseconds.
     */
    private static final int PULSE_MS = 150;
    /**
     * Pixels scrolled per wheel unit.
     */
    private static final int SCROLL_STEP = 16;

    private static boolean open;
    /**
     * The drawer starts collapsed to its title bar.
     */
    private static boolean menuBodyExpanded;
    private static int scrollOffset;
    /**
     * Written by ModuleLayoutManager each time it computes the drawer layout.
     */
    private static int maxScroll;
    private static boolean multiSelectMode;
    private static boolean menuColorOpen;
    private static boolean customMenuColorMode;
    private static int selectedModule;
    private static int selectedCustomLayoutSlot;

    private static boolean draggingScrollbar;
    private static boolean draggingMiddle;
    /**
     * Pointer y and scroll offset at the start of a scrollbar or middle-button drag; only one of
     * the two runs at a time.
     */
    private static int scrollAnchorY;
    private static int scrollAnchorOffset;

    private static boolean draggingWidth;
    private static int widthAnchorX;
    private static int widthAnchorPercent;
    private static boolean widthFromLeft;

    /**
     * -1 when no menu color channel is being dragged.
     */
    private static int draggingMenuColorChannel = -1;

    private static int pulseX;
    private static int pulseY;
    /**
     * Time of the last press; 0 means no press yet.
     */
    private static long pulseTime;

    private ControlDrawerState() {}

    public static boolean isOpen() { return open; }

    /**
     * Leaves body, scroll, selection and modes as they were.
     */
    public static void open() { open = true; }

    /**
     * Runs every frame on screens without a belt, so it only clears flags. Body, scroll,
     * selection and modes are kept.
     */
    public static void close() {
        open = false;
        cancelAllDrags();
    }

    /**
     * Restores every default and also ends edit mode, keeping the disabled modules that
     * EditModeState.reset would clear.
     */
    public static void reset() {
        open = false;
        menuBodyExpanded = false;
        scrollOffset = 0;
        maxScroll = 0;
        multiSelectMode = false;
        menuColorOpen = false;
        customMenuColorMode = false;
        selectedModule = 0;
        selectedCustomLayoutSlot = 0;
        cancelAllDrags();
        pulseTime = 0;
        EditModeState.deactivate();
    }

    /**
     * Stops the scrollbar, middle-button, width and menu color channel drags without saving
     * anything.
     */
    public static void cancelAllDrags() {
        draggingScrollbar = false;
        draggingMiddle = false;
        draggingWidth = false;
        draggingMenuColorChannel = -1;
    }

    public static boolean isMenuBodyExpanded() { return menuBodyExpanded; }

    public static void toggleMenuBody() { setMenuBodyExpanded(!menuBodyExpanded); }

    /**
     * Collapsing stops the drags that live in the body. The scroll offset follows through the
     * setMaxScroll(0) of the collapsed layout.
     */
    public static void setMenuBodyExpanded(boolean expanded) {
        menuBodyExpanded = expanded;
        if (!expanded) {
            draggingScrollbar = false;
            draggingMiddle = false;
            draggingMenuColorChannel = -1;
        }
    }

    public static int scrollOffset() { return scrollOffset; }

    /**
     * Clamped to 0..maxScroll, for example 50 becomes 30 when maxScroll is 30.
     */
    public static void setScrollOffset(int offset) {
        scrollOffset = Math.max(0, Math.min(offset, maxScroll));
    }

    public static int maxScroll() { return maxScroll; }

    /**
     * Also pulls the scroll offset back into range when the content shrinks. It must not call
     * back into ModuleLayoutManager, which calls it while computing the layout.
     */
    public static void setMaxScroll(int max) {
        maxScroll = max;
        scrollOffset = Math.min(scrollOffset, max);
    }

    /**
     * A positive amount (wheel up) moves toward offset 0. Returns false only for a zero amount;
     * a scroll already at its limit still counts as consumed.
     */
    public static boolean scrollDrawer(double amount) {
        if (amount == 0) return false;
        setScrollOffset(scrollOffset - (int) Math.round(amount * SCROLL_STEP));
        return true;
    }

    /**
     * The anchor is read after the caller's jump to the clicked position, so the drag continues
     * from there.
     */
    public static void startScrollbarDrag(int localY) {
        draggingScrollbar = true;
        draggingMiddle = false;
        draggingWidth = false;
        scrollAnchorY = localY;
        scrollAnchorOffset = scrollOffset;
    }

    /**
     * Uses the same scale as a click on the track: the whole track height spans maxScroll. For
     * example a 100 px track with maxScroll 80 scrolls 20 for 25 px of movement.
     */
    public static void updateScrollbarDrag(int localY, int trackHeight) {
        if (trackHeight <= 0) return;
        setScrollOffset(scrollAnchorOffset + Math.round((localY - scrollAnchorY) * maxScroll / (float) trackHeight));
    }

    public static void stopScrollbarDrag() { draggingScrollbar = false; }
    public static boolean isDraggingScrollbar() { return draggingScrollbar; }

    /**
     * A single press may start this twice with the same y, which only sets the same anchor
     * again.
     */
    public static void startMiddleScrollDrag(int localY) {
        draggingMiddle = true;
        draggingScrollbar = false;
        draggingWidth = false;
        scrollAnchorY = localY;
        scrollAnchorOffset = scrollOffset;
    }

    /**
     * Grab and pan 1:1, so moving the pointer down shows earlier content.
     */
    public static void updateMiddleScrollDrag(int localY) {
        setScrollOffset(scrollAnchorOffset - (localY - scrollAnchorY));
    }

    public static void stopMiddleScrollDrag() { draggingMiddle = false; }
    public static boolean isDraggingMiddleScroll() { return draggingMiddle; }

    public static void startWidthDrag(int localX, boolean leftHandle) {
        draggingWidth = true;
        draggingScrollbar = false;
        draggingMiddle = false;
        widthAnchorX = localX;
        widthFromLeft = leftHandle;
        widthAnchorPercent = ClientPersonalSettings.drawerWidthPercent();
    }

    /**
     * The width lives only in ClientPersonalSettings, which clamps it. Moving a handle outward by
     * 33 px adds round(33 * 100 / 132) = 25 percent; the left handle counts leftward movement as
     * outward.
     */
    public static void updateWidthDrag(int localX) {
        int delta = widthFromLeft ? widthAnchorX - localX : localX - widthAnchorX;
        ClientPersonalSettings.previewDrawerWidthPercent(
                widthAnchorPercent + Math.round(delta * 100f / ModuleLayoutManager.DRAWER_WIDTH));
    }

    public static void stopWidthDrag() {
        draggingWidth = false;
        ClientPersonalSettings.persistDrawerWidthPercent();
    }

    public static boolean isDraggingWidth() { return draggingWidth; }

    /**
     * Always within 0..moduleCount-1, and 0 when there are no modules.
     */
    public static int selectedModule(int moduleCount) {
        return moduleCount <= 0 ? 0 : Math.max(0, Math.min(selectedModule, moduleCount - 1));
    }

    public static void selectModule(int moduleIndex, int moduleCount) {
        selectedModule = moduleCount <= 0 ? 0 : Math.max(0, Math.min(moduleIndex, moduleCount - 1));
    }

    /**
     * Wraps around, so the first module steps back to the last.
     */
    public static void selectPreviousModule(int moduleCount) {
        selectedModule = moduleCount <= 0 ? 0 : Math.floorMod(selectedModule(moduleCount) - 1, moduleCount);
    }

    public static void selectNextModule(int moduleCount) {
        selectedModule = moduleCount <= 0 ? 0 : Math.floorMod(selectedModule(moduleCount) + 1, moduleCount);
    }

    public static boolean isMultiSelectMode() { return multiSelectMode; }

    /**
     * Leaving multi-select clears the selection, so edits fall back to the color editor's single
     * target.
     */
    public static void toggleMultiSelectMode() {
        multiSelectMode = !multiSelectMode;
        if (!multiSelectMode) EditModeState.clearSelection();
    }

    public static boolean isMenuColorOpen() { return menuColorOpen; }

    /**
     * Either way the panel shows presets first and any channel drag stops.
     */
    public static void toggleMenuColor() {
        menuColorOpen = !menuColorOpen;
        customMenuColorMode = false;
        draggingMenuColorChannel = -1;
    }

    public static boolean isCustomMenuColorMode() { return customMenuColorMode; }

    public static void openCustomMenuColorMode() {
        customMenuColorMode = true;
        draggingMenuColorChannel = -1;
    }

    public static void openPresetMenuColorMode() {
        customMenuColorMode = false;
        draggingMenuColorChannel = -1;
    }

    /**
     * Channel 0 is red, 1 green and 2 blue.
     */
    public static void startMenuColorChannelDrag(int channel) { draggingMenuColorChannel = channel; }
    public static int draggingMenuColorChannel() { return draggingMenuColorChannel; }
    public static boolean isDraggingMenuColorChannel() { return draggingMenuColorChannel >= 0; }

    /**
     * Saves nothing; the caller persists the menu color itself.
     */
    public static void stopMenuColorChannelDrag() { draggingMenuColorChannel = -1; }

    public static int selectedCustomLayoutSlot() { return selectedCustomLayoutSlot; }

    /**
     * Callers pass slots 0 to 2.
     */
    public static void selectCustomLayoutSlot(int slot) { selectedCustomLayoutSlot = slot; }

    /**
     * Records a press in local coordinates for isPressedInside.
     */
    public static void pulse(int localX, int localY) {
        pulseX = localX;
        pulseY = localY;
        pulseTime = System.currentTimeMillis();
    }

    /**
     * True for PULSE_MS after a press inside the rectangle. It is time-based because nothing
     * clears it on release.
     */
    public static boolean isPressedInside(int x, int y, int width, int height) {
        return System.currentTimeMillis() - pulseTime < PULSE_MS
                && pulseX >= x && pulseX < x + width
                && pulseY >= y && pulseY < y + height;
    }
}
