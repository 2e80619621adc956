/*
 * Stand-in for media3-effect's Crop (androidx.media3:media3-effect, not served at the media3 version
 * the build uses): holds the crop bounds (left, right, bottom, top, normalized from -1 to 1) as the
 * video effect that the preview hands to the player.
 */
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Crop implements Effect {
    public final float left;
    public final float right;
    public final float bottom;
    public final float top;

    public Crop(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }
}
