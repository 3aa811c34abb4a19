// Stand-in for the host.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYBOARD }
}
