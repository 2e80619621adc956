/* Stand-in for CameraX (androidx.camera), which no registry serves: the members ScanActivity calls. */
package androidx.camera.core;

public final class FocusMeteringAction {
    public final MeteringPoint point;
    public final boolean autoCancel;

    private FocusMeteringAction(MeteringPoint point, boolean autoCancel) {
        this.point = point;
        this.autoCancel = autoCancel;
    }

    public static final class Builder {
        private final MeteringPoint point;
        /**
         * Only a flag here; CameraX also cancels after a default duration.
         */
        private boolean autoCancel = true;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public Builder disableAutoCancel() {
            autoCancel = false;
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point, autoCancel);
        }
    }
}
