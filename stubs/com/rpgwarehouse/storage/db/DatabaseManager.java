// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.db;

import com.rpgwarehouse.storage.WarehouseStorage;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import org.sqlite.Function;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Static access to the warehouse (kept in memory by WarehouseStorage) and the SQLite helpers. */
public class DatabaseManager {
    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    public static void ensureDriverLoaded(Path worldPath) throws ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
    }

    /** Opens the connection with foreign keys on and the REGEXP_REPLACE(text, pattern, replacement) function. */
    public static Connection getSQLiteConnection(String url) throws SQLException {
        Connection connection = DriverManager.getConnection(url);
        try {
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA foreign_keys = ON");
            }
            Function.create(connection, "REGEXP_REPLACE", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    String text = value_text(0);
                    String pattern = value_text(1);
                    String replacement = value_text(2);
                    if (text == null || pattern == null || replacement == null) {
                        result();
                        return;
                    }
                    try {
                        if (PATTERNS.size() > 256) PATTERNS.clear();
                        result(PATTERNS.computeIfAbsent(pattern, Pattern::compile).matcher(text).replaceAll(replacement));
                    } catch (RuntimeException e) {
                        error("REGEXP_REPLACE: " + e.getMessage());
                    }
                }
            }, 3, Function.FLAG_DETERMINISTIC);
        } catch (SQLException | RuntimeException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    /** A fresh list of size stacks (copies) of the tab. */
    public static NonNullList<ItemStack> getItems(UUID owner, int tab, int size) {
        return WarehouseStorage.get().getItems(owner, tab, size);
    }

    /** Stores copies of the stacks as the tab's first items.size() slots. */
    public static void saveItems(UUID owner, int tab, List<ItemStack> items) {
        WarehouseStorage.get().saveItems(owner, tab, items);
    }

    public static boolean isSlotLocked(UUID owner, int tab, int slot) {
        return WarehouseStorage.get().isSlotLocked(owner, tab, slot);
    }

    public static int getUnlockedTabs(UUID owner) {
        return WarehouseStorage.get().getUnlockedTabs(owner);
    }

    /** Tabs are never named here, so always null (the caller shows its default name). */
    public static String getTabName(UUID owner, int tab) {
        return null;
    }

    public static String getPlayerTheme(UUID owner) {
        return "default";
    }
}
