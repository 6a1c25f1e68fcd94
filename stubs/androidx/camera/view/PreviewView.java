/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Rational;
import android.view.Surface;
import android.view.View;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

/** A plain black view; the stand-in shows no camera picture in it. */
public final class PreviewView extends View {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    public enum ScaleType { FILL_CENTER, FIT_CENTER }

    private ScaleType scaleType = ScaleType.FILL_CENTER;

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setImplementationMode(ImplementationMode mode) {
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return new Preview.SurfaceProvider() {
        };
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory();
    }

    /** Null until the view has a size, as before layout. */
    public ViewPort getViewPort() {
        if (getWidth() == 0 || getHeight() == 0) return null;
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()),
                getDisplay() == null ? Surface.ROTATION_0 : getDisplay().getRotation())
                .setScaleType(ViewPort.FIT).build();
    }
}
