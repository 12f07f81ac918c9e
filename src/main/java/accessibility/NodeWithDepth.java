package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A node queued by a breadth-first walk of the node tree, with its depth (the root is 1).
 */
public class NodeWithDepth {
    private final AccessibilityNodeInfo node;
    private final int depth;

    public NodeWithDepth(AccessibilityNodeInfo node, int depth) {
        this.node = node;
        this.depth = depth;
    }

    public AccessibilityNodeInfo getNode() {
        return node;
    }

    public int getDepth() {
        return depth;
    }
}
