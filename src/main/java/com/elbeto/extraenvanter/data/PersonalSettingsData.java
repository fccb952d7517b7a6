/*
 * Stores client-side preferences for each profile: theme, menu color, drawer width and numbered
 * custom layout slots. Every accessor goes through profile(). That call creates a missing profile
 * (a null or blank id maps to "local") and normalizes it, so a read can add a profile and never
 * sees null fields. Layouts are stored flattened, with merge groups packed as integer triples. A
 * layout is returned only when its stored module count matches the caller's and every module has a
 * position.
 */
package com.elbeto.extraenvanter.data;

import com.elbeto.extraenvanter.logic.CapacityMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PersonalSettingsData {
    /**
     * Colors are ARGB; setters and normalize force the alpha to 0xFF.
     */
    public static final int DEFAULT_MENU_COLOR = 0xFF5B341F;
    /**
     * normalize rewrites either of these two stored colors to the default and moves a DARK theme
     * back to GRAY.
     */
    private static final int LEGACY_DEFAULT_MENU_COLOR = 0xFF8B8B8B;
    private static final int REGRESSED_MENU_COLOR = 0xFF008B8B;
    public static final int MIN_DRAWER_WIDTH_PERCENT = -25;
    public static final int MAX_DRAWER_WIDTH_PERCENT = 25;

    public enum Theme {
        GRAY,
        LIGHT,
        DARK
    }

    public record SavedLayout(
            Map<Integer, LayoutData.PixelPosition> modulePositions,
            LayoutData.PixelPosition craftingPanelPosition,
            List<LayoutData.MergeGroup> mergeGroups
    ) {
        public SavedLayout {
            modulePositions = Map.copyOf(modulePositions);
            mergeGroups = mergeGroups == null ? List.of() : List.copyOf(mergeGroups);
        }
    }

    private int version = 1;
    private Map<String, ProfileData> profiles = new HashMap<>();

    /**
     * Repairs a null profile map and normalizes every profile, for data whose fields were filled
     * without the field initializers.
     */
    public void normalize() {
        if (profiles == null) {
            profiles = new HashMap<>();
        }
        profiles.values().forEach(ProfileData::normalize);
    }

    public Theme theme(String profileId) {
        return profile(profileId).theme;
    }

    public void setTheme(String profileId, Theme theme) {
        profile(profileId).theme = theme == null ? Theme.GRAY : theme;
    }

    public int menuColor(String profileId) {
        return profile(profileId).menuColor;
    }

    public void setMenuColor(String profileId, int color) {
        // Any input alpha is discarded, so 0x00123456 is stored as 0xFF123456.
        profile(profileId).menuColor = 0xFF000000 | (color & 0x00FFFFFF);
    }

    public int drawerWidthPercent(String profileId) {
        return profile(profileId).drawerWidthPercent;
    }

    public void setDrawerWidthPercent(String profileId, int percent) {
        // Values are clamped to the allowed range, so 40 becomes 25 and -30 becomes -25.
        profile(profileId).drawerWidthPercent = Math.max(MIN_DRAWER_WIDTH_PERCENT, Math.min(MAX_DRAWER_WIDTH_PERCENT, percent));
    }

    public boolean saveLayout(String profileId, int slot, int moduleCount, Map<Integer, LayoutData.PixelPosition> modulePositions,
            LayoutData.PixelPosition craftingPanelPosition, List<LayoutData.MergeGroup> mergeGroups) {
        // An invalid slot or a position map that does not cover exactly modules 0 to moduleCount-1
        // is rejected without touching stored data; otherwise any earlier layout in that slot is
        // replaced.
        if (!isValidSlot(slot) || !isComplete(moduleCount, modulePositions)) {
            return false;
        }
        SavedLayoutData saved = new SavedLayoutData();
        saved.moduleCount = moduleCount;
        saved.modulePositions = new LinkedHashMap<>(modulePositions);
        saved.craftingPanelPosition = craftingPanelPosition;
        saved.mergeGroups = flattenGroups(mergeGroups);
        profile(profileId).layouts.put(Integer.toString(slot), saved);
        return true;
    }

    public boolean hasLayout(String profileId, int slot, int moduleCount) {
        return loadLayout(profileId, slot, moduleCount).isPresent();
    }

    public Optional<SavedLayout> loadLayout(String profileId, int slot, int moduleCount) {
        if (!isValidSlot(slot)) {
            return Optional.empty();
        }
        SavedLayoutData saved = profile(profileId).layouts.get(Integer.toString(slot));
        // A layout saved for 4 modules is not offered to a belt with 5, and damaged position maps
        // are refused here as well.
        if (saved == null || saved.moduleCount != moduleCount || !isComplete(moduleCount, saved.modulePositions)) {
            return Optional.empty();
        }
        // Invalid merge data empties only the groups; the positions are still returned.
        return Optional.of(new SavedLayout(new LinkedHashMap<>(saved.modulePositions), saved.craftingPanelPosition, expandGroups(saved.mergeGroups, moduleCount)));
    }

    /**
     * Each group becomes one array of module, column and row triples, so cells (0,1,2) and (3,0,0)
     * become [0,1,2,3,0,0]. A null list gives an empty result.
     */
    private static List<int[]> flattenGroups(List<LayoutData.MergeGroup> groups) {
        List<int[]> flat = new ArrayList<>();
        if (groups == null) {
            return flat;
        }
        for (LayoutData.MergeGroup group : groups) {
            int[] cells = new int[group.size() * 3];
            for (int index = 0; index < group.size(); index++) {
                LayoutData.MergeCell cell = group.cells().get(index);
                cells[index * 3] = cell.moduleIndex();
                cells[index * 3 + 1] = cell.column();
                cells[index * 3 + 2] = cell.row();
            }
            flat.add(cells);
        }
        return flat;
    }

    private static List<LayoutData.MergeGroup> expandGroups(List<int[]> flat, int moduleCount) {
        if (flat == null || flat.isEmpty()) {
            return List.of();
        }
        List<LayoutData.MergeGroup> groups = new ArrayList<>(flat.size());
        Set<Integer> members = new HashSet<>();
        for (int[] cells : flat) {
            // A single malformed group, with a length not divisible by 3 or a size outside the
            // merge limits, discards every group, not just that one.
            if (cells == null || cells.length % 3 != 0 || cells.length / 3 < LayoutData.MIN_MERGE_GROUP_SIZE
                    || cells.length / 3 > LayoutData.MAX_MERGE_GROUP_SIZE) {
                return List.of();
            }
            List<LayoutData.MergeCell> parsed = new ArrayList<>(cells.length / 3);
            for (int index = 0; index < cells.length; index += 3) {
                int member = cells[index];
                // A module index out of range, or a module appearing twice in any group, also
                // discards every group.
                if (member < 0 || member >= moduleCount || !members.add(member)) {
                    return List.of();
                }
                parsed.add(new LayoutData.MergeCell(member, cells[index + 1], cells[index + 2]));
            }
            groups.add(new LayoutData.MergeGroup(parsed));
        }
        return groups;
    }

    private ProfileData profile(String profileId) {
        String key = profileId == null || profileId.isBlank() ? "local" : profileId;
        ProfileData profile = profiles.computeIfAbsent(key, ignored -> new ProfileData());
        profile.normalize();
        return profile;
    }

    private static boolean isValidSlot(int slot) {
        return slot >= 0 && slot < LayoutData.CUSTOM_LAYOUT_SLOT_COUNT;
    }

    private static boolean isComplete(int moduleCount, Map<Integer, LayoutData.PixelPosition> positions) {
        // With the size equal to moduleCount, every index from 0 to moduleCount-1 must be present
        // and non-null, which leaves no room for extra keys.
        if (moduleCount <= 0 || moduleCount > CapacityMath.MAX_MODULES || positions == null || positions.size() != moduleCount) {
            return false;
        }
        for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++) {
            if (positions.get(moduleIndex) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-profile settings with defaults of GRAY, the default color, zero width offset and no
     * layouts.
     */
    private static final class ProfileData {
        private Theme theme = Theme.GRAY;
        private int menuColor = DEFAULT_MENU_COLOR;
        private int drawerWidthPercent = 0;
        private Map<String, SavedLayoutData> layouts = new HashMap<>();

        private void normalize() {
            if (theme == null) {
                theme = Theme.GRAY;
            }
            // The alpha is forced before the comparison, so a stored legacy color matches whatever
            // alpha it was saved with.
            menuColor = 0xFF000000 | (menuColor & 0x00FFFFFF);
            if (menuColor == LEGACY_DEFAULT_MENU_COLOR || menuColor == REGRESSED_MENU_COLOR) {
                menuColor = DEFAULT_MENU_COLOR;
                if (theme == Theme.DARK) {
                    theme = Theme.GRAY;
                }
            }
            drawerWidthPercent = Math.max(MIN_DRAWER_WIDTH_PERCENT, Math.min(MAX_DRAWER_WIDTH_PERCENT, drawerWidthPercent));
            if (layouts == null) {
                layouts = new HashMap<>();
            }
        }
    }

    /**
     * Storage form of a layout: merge groups are kept as raw triples and checked only when loaded.
     */
    private static final class SavedLayoutData {
        private int moduleCount;
        private Map<Integer, LayoutData.PixelPosition> modulePositions = new LinkedHashMap<>();
        private LayoutData.PixelPosition craftingPanelPosition;
        private List<int[]> mergeGroups = new ArrayList<>();
    }
}
