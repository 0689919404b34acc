// Stand-in for Minecraft 1.20.1 (net.minecraft.core): plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.function.Predicate;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** The horizontal direction a yaw (degrees) points to, as the game counts it: 0 south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yaw) {
        int index = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[index];
    }

    public String getSerializedName() { return name().toLowerCase(); }

    /**
     * The game's Plane can also be iterated over its directions, but this one cannot.
     */
    public enum Plane implements Predicate<Direction> {
        HORIZONTAL, VERTICAL;

        @Override public boolean test(Direction d) {
            boolean vertical = d == UP || d == DOWN;
            return this == VERTICAL ? vertical : !vertical;
        }
    }
}
