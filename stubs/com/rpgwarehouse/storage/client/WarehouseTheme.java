// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.client;

/** GUI colours (ARGB). Only one theme here: the plain grey look of vanilla containers. */
public class WarehouseTheme {
    public static final WarehouseTheme DEFAULT = new WarehouseTheme("default");

    public static WarehouseTheme activeTheme = DEFAULT;

    public final String name;
    public int textColor = 0xFF404040;
    public int textInactiveColor = 0xFF808080;
    public int textActiveColor = 0xFFFFFFA0;
    public int panelBg = 0xFFC6C6C6;
    public int panelBorder = 0xFF000000;
    public int panelHighlight = 0xFFFFFFFF;
    public int panelShadow = 0xFF555555;
    public int slotBg = 0xFF8B8B8B;
    public int slotShadow = 0xFF373737;
    public int slotHighlight = 0xFFFFFFFF;
    public int buttonBg = 0xFFA0A0A0;
    public int buttonDisabledBg = 0xFF6B6B6B;

    private WarehouseTheme(String name) {
        this.name = name;
    }

    /** The theme of that name; unknown names (and null) give the default theme. */
    public static WarehouseTheme forName(String name) {
        return DEFAULT;
    }
}
