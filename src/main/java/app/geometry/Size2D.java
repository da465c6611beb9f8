/*
 * An immutable width and height pair with value equality, a hash code and a "WxH" text form.
 */
package app.geometry;

import androidx.annotation.RecentlyNonNull;

public final class Size2D {
    private final int width;
    private final int height;

    public Size2D(@RecentlyNonNull int width, @RecentlyNonNull int height) {
        this.width = width;
        this.height = height;
    }

    @RecentlyNonNull
    public final int getHeight() {
        return this.height;
    }

    @RecentlyNonNull
    public final int getWidth() {
        return this.width;
    }

    @Override
    @RecentlyNonNull
    public final boolean equals(Object obj) {
        if (obj != null) {
            if (this != obj) {
                if (obj instanceof Size2D) {
                    Size2D size2D = (Size2D) obj;
                    if (this.width != size2D.width || this.height != size2D.height) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    @RecentlyNonNull
    public final int hashCode() {
        // Rotates width by 16 bits and XORs in height. For example, 1920x1080 gives 1920 << 16 =
        // 125829120, XOR 1080 = 125830200, while 1080x1920 gives a different value.
        return this.height ^ (this.width >>> 16 | (this.width << 16));
    }

    @Override
    @RecentlyNonNull
    public final String toString() {
        // A capacity of 23 fits two ints of up to 11 characters each plus the "x", giving a result
        // such as "1920x1080".
        return new StringBuilder(23).append(this.width).append("x").append(this.height).toString();
    }
}
