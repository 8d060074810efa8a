/*
 * Computes the source rectangle of an image that fills a box at the same aspect ratio, cropping
 * the overflow.
 */
package eu.velredex.client.servermedia;

public final class ServerMediaLayout {
    public record Crop(float u, float v, int width, int height) {}

    public static Crop crop(
            int imageWidth, int imageHeight, int boxWidth, int boxHeight, boolean serverList
    ) {
        if (imageWidth < 1 || imageHeight < 1 || boxWidth < 1 || boxHeight < 1)
            throw new IllegalArgumentException("Image bounds");
        // Taking the larger ratio makes the image cover the box. For a 1600x900 image in a 300x44
        // box: scale 0.1875, crop 1600x235, v = 225 for the server list (a quarter down, capped at
        // 665) and 332.5 otherwise (centred).
        float scale = Math.max((float) boxWidth / imageWidth, (float) boxHeight / imageHeight);
        int w = Math.max(1, Math.min(imageWidth, Math.round(boxWidth / scale)));
        int h = Math.max(1, Math.min(imageHeight, Math.round(boxHeight / scale)));
        float v = serverList ? Math.min(imageHeight * 0.25F, imageHeight - h)
                : (imageHeight - h) * 0.5F;
        return new Crop((imageWidth - w) * 0.5F, v, w, h);
    }

    private ServerMediaLayout() {}
}
