// Stand-in for the physics sub-level mod's per-level container of sub-levels: the host adds each body to its level.
package sublevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class SubLevelRegistry {
    private static final Map<Level, Map<UUID, SubLevel>> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private SubLevelRegistry() {
    }

    /** Adds (or replaces, by id) a sub-level in a level. */
    public static void add(Level level, SubLevel subLevel) {
        BY_LEVEL.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(subLevel.id(), subLevel);
    }

    /** The sub-level with that id in that level, or null. */
    public static SubLevel get(Level level, UUID id) {
        if (level == null || id == null) {
            return null;
        }
        Map<UUID, SubLevel> subLevels = BY_LEVEL.get(level);
        return subLevels == null ? null : subLevels.get(id);
    }

    /** Every sub-level of a level, in the order they were added. */
    public static List<SubLevel> all(Level level) {
        Map<UUID, SubLevel> subLevels = level == null ? null : BY_LEVEL.get(level);
        return subLevels == null ? List.of() : new ArrayList<>(subLevels.values());
    }
}
