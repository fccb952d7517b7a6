// Part of the stand-in game: a buffer source that records the vertices each render type gets, as quads.
package standin.game;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Vector3f;

public class QuadRecorder implements MultiBufferSource {
    private final Map<RenderType, List<Vector3f>> vertices = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        List<Vector3f> list = vertices.computeIfAbsent(renderType, type -> new ArrayList<>());
        // Only vertex positions are kept; colour, UV, overlay, light and normal calls are dropped.
        return new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { list.add(new Vector3f(x, y, z)); return this; }
            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setOverlay(int overlay) { return this; }
            @Override public VertexConsumer setLight(int light) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
    }

    /** Each render type's quad count, with the bounds of its vertices. */
    public Map<RenderType, String> summary() {
        Map<RenderType, String> lines = new LinkedHashMap<>();
        vertices.forEach((type, list) -> {
            Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
            list.forEach(v -> { min.min(v); max.max(v); });
            // Four vertices make a quad, so 24 vertices report 6 quads.
            lines.put(type, list.size() / 4 + " quads from " + min + " to " + max);
        });
        return lines;
    }
}
