// Stand-in of the game for running Dynamo Core here: a namespaced id such as dynamocore:client_hello.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation parse(String id) {
        // An id with no colon throws; the game assumes minecraft.
        int colon = id.indexOf(':');
        return new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
