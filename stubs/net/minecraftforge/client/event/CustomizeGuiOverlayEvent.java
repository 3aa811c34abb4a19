// Stand-in for the host.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

public class CustomizeGuiOverlayEvent {
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final Side side;
        private final List<String> text = new ArrayList<>();

        public DebugText(Side side) {
            this.side = side;
        }

        public Side getSide() {
            return side;
        }

        public List<String> getText() {
            return text;
        }

        public enum Side { Left, Right }
    }
}
