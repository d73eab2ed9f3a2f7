// Stand-in for Bukkit's org.bukkit.util.VoxelShape: a block's collision boxes, relative to the block's corner.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) { this.boxes = boxes; }

    /** Fresh copies on every call, as callers shift them. */
    public Collection<BoundingBox> getBoundingBoxes() { return boxes.stream().map(BoundingBox::clone).toList(); }
}
