// Stands in for Minecraft 1.20.1's ResourceLocation, for building and running the mod here.
package net.minecraft.resources;

/**
 * This record checks nothing, while Minecraft's constructor rejects invalid characters.
 */
public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 1 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]*") ? new ResourceLocation(namespace, path) : null;
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
